/*
 * Plays level one of the story run with payment on, leaves through the level-end menu to the main
 * menu, then walks the same menus plus row -13 to start a single-level replay of that level. After
 * landing in the replay, the level-end menu's first action must be replay, and confirming it must
 * restart track 0 with the points back at 0. Each step holds a key until the state it should lead
 * to shows.
 */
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
        // Each left soft press must lead to the next of these menu codes, ending at the level
        // list.
        for (int row : new int[] {-28, -25, -29, -33}) {
            Phone.holdUntil(Phone.LEFT_SOFT, "menu " + row, () -> Phone.menu() == row);
        }
        Phone.holdUntil(Phone.LEFT_SOFT, "the story run", () -> Racer.state == 1);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        assertEquals("landed", 4, Phone.playLevel(Phone.RIGHT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        Phone.holdUntil(Phone.DOWN, "main menu item", () -> level.cursor == 1);
        Phone.holdUntil(Phone.FIRE, "its confirm", () -> level.menuSlot == 16);
        Phone.holdUntil(Phone.DOWN, "yes", () -> level.cursor == 1);
        Phone.holdUntil(Phone.FIRE, "the leave screen", () -> Racer.state == 15);
        Phone.holdUntil(Phone.FIRE, "the main menu", () -> Phone.menu() == -16);
        // The same path as at the start plus -13, the row that starts the replay instead of the
        // story run.
        for (int row : new int[] {-28, -25, -29, -33, -13}) {
            Phone.holdUntil(Phone.LEFT_SOFT, "menu " + row, () -> Phone.menu() == row);
        }
        Phone.holdUntil(Phone.LEFT_SOFT, "the replay", () -> Racer.state == 1);
        GameScene replay = (GameScene) Phone.get(game, "gameScene");
        assertEquals("single-level replay", 1, replay.mode);
        assertEquals("landed", 4, Phone.playLevel(Phone.RIGHT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        assertEquals("the menu offers to replay", 114, replay.menuActions[0]);
        // Points must be above zero here, so the check after the restart shows a real reset and
        // not a total that stayed 0.
        assertTrue("scored", Racer.points > 0);
        Phone.holdUntil(Phone.FIRE, "the same level again", () -> Racer.state == 1);
        assertEquals(0, replay.trackIndex);
        assertEquals("from the total it started with", 0, Racer.points);
    }
}
