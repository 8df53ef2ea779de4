/*
 * Checks that a hidden key sequence on the world menu unlocks every level. Before the sequence,
 * FIRE on world 2 leaves the menu unchanged. Afterwards the game's disabled flag is set, world 2's
 * level list opens, and its fifth level can be played.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.InputState;

public class MenusCheatTest {
    @Test
    public void theHiddenKeySequenceOpensEveryLevelForPlay() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        // The first FIRE on the main menu brings the full-version offer once, and the right soft
        // key declines it.
        Phone.tap(Phone.FIRE, 1);
        Phone.waitFor("the offer of the full version, once", () -> InputState.hasPending());
        Phone.tap(Phone.RIGHT_SOFT, 1);
        // Three FIREs pass the modes, story and the character choice to reach the worlds.
        Phone.tap(Phone.FIRE, 3);
        assertEquals("the worlds", -29, Phone.menu());
        Phone.tap(Phone.RIGHT, 1);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("world 2 is locked", -29, Phone.menu());
        int[] sequence = {Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT,
                Phone.LEFT_SOFT};
        for (int key : sequence) {
            Phone.tap(key, 1);
        }
        // The last key of the sequence both sets the flag and opens world 2's levels, -33.
        assertTrue("everything open", game.disabled);
        assertEquals("the last key also selects world 2", -33, Phone.menu());
        Phone.tap(Phone.RIGHT, 4);
        Phone.tap(Phone.FIRE, 1);
        Phone.waitFor("the level", () -> GameEngine.screenState == 9);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        // Four RIGHTs move from the first level to the fifth, so the level is world 2's first
        // index plus 4.
        assertEquals("the fifth level of world 2", MonkeyCanvas.startIndex(1) + 4, level.getLevel());
    }
}
