/*
 * Walks the menus from the main menu to a story level. It declines the offer, picks story, the
 * second character, world 1 and its first level, then checks the level, character and mode the
 * game started with.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.InputState;

public class MenusPlayTest {
    @Test
    public void storyThenACharacterAWorldAndALevelStartsTheLevel() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        // FIRE on the main menu brings the one-time offer. Its decline must finish before the next
        // FIRE, or that FIRE would land on the offer.
        Phone.tap(Phone.FIRE, 1);
        Phone.waitFor("the offer of the full version, once", () -> InputState.hasPending());
        Phone.tap(Phone.RIGHT_SOFT, 1);
        Phone.waitFor("the offer declined", () -> !InputState.hasPending());
        Phone.tap(Phone.FIRE, 1);
        assertEquals("the modes", -28, Phone.menu());
        Phone.tap(Phone.FIRE, 1);
        assertEquals("story: the characters", -25, Phone.menu());
        // RIGHT moves to the second character, index 1.
        Phone.tap(Phone.RIGHT, 1);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("the worlds", -29, Phone.menu());
        Phone.tap(Phone.FIRE, 1);
        assertEquals("the levels of world 1", -33, Phone.menu());
        Phone.tap(Phone.FIRE, 1);
        Phone.waitFor("the level", () -> GameEngine.screenState == 9);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        assertEquals("the first level", 0, level.getLevel());
        assertEquals("the second character", 1, level.getCharacter());
        // Mode 0 is taken as a story run.
        assertEquals("a story run", 0, Phone.get(level, "mode"));
    }
}
