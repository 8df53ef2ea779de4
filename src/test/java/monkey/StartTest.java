/*
 * Starts the game without toMenu so each start screen can be checked: the sound question (state
 * 3), then the loading bar (14) and the splash (7). By the splash, string 96 must be loaded and
 * the music mode set to 2. A fire press then leads to the main menu, code -16.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.ItemTable;

public class StartTest {
    @Test
    public void asksForSoundLoadsShowsTheSplashAndAfterAKeyTheMainMenu() throws Exception {
        MonkeyCanvas game = Phone.start(240, 320);
        Phone.waitFor("the sound question", () -> GameEngine.screenState == 3);
        // Left soft answers the question with yes; toMenu answers it with the right soft key.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the loading bar", () -> GameEngine.screenState == 14);
        Phone.waitFor("the splash", () -> GameEngine.screenState == 7);
        assertTrue("the texts are loaded", ItemTable.strings[96] != null);
        assertEquals("sound on at the middle volume", 2, MonkeyCanvas.musicMode);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> GameEngine.screenState == 8 && Phone.menu() == -16);
    }
}
