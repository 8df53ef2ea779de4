/*
 * Starts a paid random challenge and checks its route of fifteen levels. The route holds five
 * levels from each of three worlds in turn, with none drawn twice, and the run starts at the first
 * draw. Winning that level leads to the second draw.
 */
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
        GameScreen menus = (GameScreen) Phone.get(game, "menuScreen");
        Phone.holdUntil(Phone.LEFT_SOFT, "the modes", () -> Phone.menu() == -28);
        for (int i = 1; i <= 3; i++) {
            // A copy of i is needed for the lambda below.
            int option = i;
            Phone.holdUntil(Phone.RIGHT, "option " + i, () -> menus.selection == option);
        }
        Phone.holdUntil(Phone.LEFT_SOFT, "the players", () -> Phone.menu() == -22);
        Phone.holdUntil(Phone.LEFT_SOFT, "the monkey", () -> Phone.menu() == -31);
        Phone.holdUntil(Phone.LEFT_SOFT, "the tour", () -> Racer.state == 1);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        // Each route entry is a level id with 15 levels per world.
        int[] route = (int[]) Phone.get(level, "routeIds");
        assertEquals(4, level.mode);
        assertEquals(15, route.length);
        for (int i = 0; i < route.length; i++) {
            // Id / 15 is the world, so entries 5 to 9 must lie in 15 to 29.
            assertEquals("level " + i + " in world " + i / 5, i / 5, route[i] / 15);
            for (int j = 0; j < i; j++) {
                assertNotEquals("drawn once", route[j], route[i]);
            }
        }
        // trackIndex is the current level id.
        assertEquals("starts at the first draw", route[0], level.trackIndex);
        // Offset 5 is the bonus level: it ends as soon as every banana is taken.
        assertEquals("landed", route[0] % 15 == 5 ? 13 : 4, Phone.playLevel(route[0] % 2 == 0 ? Phone.RIGHT : Phone.LEFT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        // FIRE on the level-end menu moves on to the second draw.
        Phone.holdUntil(Phone.FIRE, "the next level of the tour", () -> Racer.state == 1);
        assertEquals(route[1], level.trackIndex);
    }
}
