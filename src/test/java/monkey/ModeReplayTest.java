package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Billing;

public class ModeReplayTest {
    @Test
    public void aClearedLevelAsksToReplayAndTheReplayStartsItAgain() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        for (int row : new int[] {-28, -25, -29, -33}) {
            hold(Phone.LEFT_SOFT, "menu " + row, () -> Phone.menu() == row);
        }
        hold(Phone.LEFT_SOFT, "the story run", () -> Racer.state == 1);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        assertEquals("landed", 4, play(Phone.RIGHT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        hold(Phone.DOWN, "main menu item", () -> level.cursor == 1);
        hold(Phone.FIRE, "its confirm", () -> level.menuSlot == 16);
        hold(Phone.DOWN, "yes", () -> level.cursor == 1);
        hold(Phone.FIRE, "the leave screen", () -> Racer.state == 15);
        hold(Phone.FIRE, "the main menu", () -> Phone.menu() == -16);
        for (int row : new int[] {-28, -25, -29, -33, -13}) {
            hold(Phone.LEFT_SOFT, "menu " + row, () -> Phone.menu() == row);
        }
        hold(Phone.LEFT_SOFT, "the replay", () -> Racer.state == 1);
        GameScreen2 replay = (GameScreen2) Phone.get(game, "gameScene");
        assertEquals("single-level replay", 1, replay.mode);
        assertEquals("landed", 4, play(Phone.RIGHT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        assertEquals("the menu offers to replay", 114, replay.menuActions[0]);
        assertTrue("scored", Racer.points > 0);
        hold(Phone.FIRE, "the same level again", () -> Racer.state == 1);
        assertEquals(0, replay.trackIndex);
        assertEquals("from the total it started with", 0, Racer.points);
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
