package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.InputState;

public class MenusPlayTest {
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
    public void storyThenACharacterAWorldAndALevelStartsTheLevel() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        tap(Phone.FIRE, 1);
        Phone.waitFor("the offer of the full version, once", () -> InputState.hasPending());
        tap(Phone.RIGHT_SOFT, 1);
        Phone.waitFor("the offer declined", () -> !InputState.hasPending());
        tap(Phone.FIRE, 1);
        assertEquals("the modes", -28, Phone.menu());
        tap(Phone.FIRE, 1);
        assertEquals("story: the characters", -25, Phone.menu());
        tap(Phone.RIGHT, 1);
        tap(Phone.FIRE, 1);
        assertEquals("the worlds", -29, Phone.menu());
        tap(Phone.FIRE, 1);
        assertEquals("the levels of world 1", -33, Phone.menu());
        tap(Phone.FIRE, 1);
        Phone.waitFor("the level", () -> GameEngine.screenState == 9);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        assertEquals("the first level", 0, level.getLevel());
        assertEquals("the second character", 1, level.getX());
        assertEquals("a story run", 0, Phone.get(level, "mode"));
    }
}
