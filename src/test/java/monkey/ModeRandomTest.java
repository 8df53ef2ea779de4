package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import unnamed.Billing;

public class ModeRandomTest {
    @Test
    public void theRandomChallengeToursFiveLevelsOfEachWorldInTurn() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        GameScreen menus = (GameScreen) Phone.get(game, "scenePlayer");
        hold(Phone.LEFT_SOFT, "the modes", () -> Phone.menu() == -28);
        for (int i = 1; i <= 3; i++) {
            int option = i;
            hold(Phone.RIGHT, "option " + i, () -> menus.selection == option);
        }
        hold(Phone.LEFT_SOFT, "the players", () -> Phone.menu() == -22);
        hold(Phone.LEFT_SOFT, "the monkey", () -> Phone.menu() == -31);
        hold(Phone.LEFT_SOFT, "the tour", () -> Racer.state == 1);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        int[] route = (int[]) Phone.get(level, "routeIds");
        assertEquals(4, level.mode);
        assertEquals(15, route.length);
        for (int i = 0; i < route.length; i++) {
            assertEquals("level " + i + " in world " + i / 5, i / 5, route[i] / 15);
            for (int j = 0; j < i; j++) {
                assertNotEquals("drawn once", route[j], route[i]);
            }
        }
        assertEquals("starts at the first draw", route[0], level.trackIndex);
        assertEquals("landed", 4, play(route[0] % 2 == 0 ? Phone.RIGHT : Phone.LEFT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        hold(Phone.FIRE, "the next level of the tour", () -> Racer.state == 1);
        assertEquals(route[1], level.trackIndex);
    }

    /** Holds a key until the game shows what it should lead to. */
    private static void hold(int key, String what, Phone.Condition until) throws Exception {
        Phone.game.keyPressed(key);
        Phone.waitFor(what, until);
        Phone.game.keyReleased(key);
        Thread.sleep(100);
    }

    /** Skips the intro, tilts the bar until the ball rolls; returns 4 when it landed, 3 when it fell. */
    private static int play(int key) throws Exception {
        hold(Phone.FIRE, "play", () -> Racer.state == 2);
        int x = Geometry.origin.x;
        hold(key, "the ball rolling", () -> Math.abs(Geometry.origin.x - x) > 5 << 12);
        Phone.waitFor("the level's end", () -> Racer.state != 2);
        return Racer.state;
    }
}
