package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.InputState;

public class MenusCheatTest {
    /** Presses a key and holds it until the menu has used it (at most 5 s), then lets go. */
    private static void tap(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Thread.sleep(200);
            Phone.game.keyPressed(key);
            for (int t = 0; t < 500 && GameEngine.keyActive == 1; t++) {
                Thread.sleep(10);
            }
            Phone.game.keyReleased(key);
        }
    }

    @Test
    public void theHiddenKeySequenceOpensEveryLevelForPlay() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        tap(Phone.FIRE, 1);
        Phone.waitFor("the offer of the full version, once", () -> InputState.hasPending());
        tap(Phone.RIGHT_SOFT, 1);
        tap(Phone.FIRE, 3);
        assertEquals("the worlds", -29, Phone.menu());
        tap(Phone.RIGHT, 1);
        tap(Phone.FIRE, 1);
        assertEquals("world 2 is locked", -29, Phone.menu());
        int[] sequence = {Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT,
                Phone.LEFT_SOFT};
        for (int key : sequence) {
            tap(key, 1);
        }
        assertTrue("everything open", game.disabled);
        assertEquals("the last key also selects world 2", -33, Phone.menu());
        tap(Phone.RIGHT, 4);
        tap(Phone.FIRE, 1);
        Phone.waitFor("the level", () -> GameEngine.screenState == 9);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        assertEquals("the fifth level of world 2", MonkeyCanvas.startIndex(1) + 4, level.getLevel());
    }
}
