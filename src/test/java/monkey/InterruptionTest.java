/*
 * Checks that hiding the canvas or calling pauseApp pauses the game on the menu. When the game
 * comes back it asks whether to continue, and only FIRE answers. Both tests work on the shared
 * emulator game and end with it unpaused.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.GameEngine;

public class InterruptionTest {
    @Test
    public void hiddenInTheMenusTheGamePausesAndAsksToContinue() throws Exception {
        // Reuses the game when an earlier test has already reached it, and otherwise starts the
        // emulator and goes to the menu.
        MonkeyCanvas game = Phone.game == null ? Phone.toMenu() : Phone.game;
        // Making another screen current hides the canvas, which the game must treat as an
        // interruption.
        Monkey.display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> (Boolean) Phone.get(game, "paused"));
        Monkey.display.setCurrent(game);
        Phone.waitFor("the continue question", () -> (Boolean) Phone.get(game, "resumePending"));
        // A key other than FIRE must neither end the pause nor move the menu cursor. The sleep
        // gives the game time to react wrongly before the checks.
        Phone.press(Phone.RIGHT);
        Thread.sleep(300);
        assertTrue("other keys leave it waiting", (Boolean) Phone.get(game, "paused"));
        assertEquals(0, ((BaseScreen) Phone.get(game, "menuScreen")).selection);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu again", () -> !(Boolean) Phone.get(game, "paused"));
        assertEquals(8, GameEngine.screenState);
    }

    @Test
    public void pauseAppPausesTheGameAndStartAppAsksToContinue() throws Exception {
        MonkeyCanvas game = Phone.game == null ? Phone.toMenu() : Phone.game;
        // pauseApp and startApp are called on the MIDlet directly, so the pause and the question
        // can be checked at once, without waiting.
        Monkey midlet = (Monkey) Phone.get(game, "midlet");
        midlet.pauseApp();
        assertTrue((Boolean) Phone.get(game, "paused"));
        assertEquals("the menu waits", 8, GameEngine.screenState);
        midlet.startApp();
        assertTrue("the continue question", (Boolean) Phone.get(game, "resumePending"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu again", () -> !(Boolean) Phone.get(game, "paused"));
    }
}
