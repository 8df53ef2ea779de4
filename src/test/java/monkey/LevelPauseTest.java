/*
 * Checks the in-level pause menu. It opens with the right soft key and stops the clock, and
 * continuing returns to play. Options further down toggle the sound, step the music volume and,
 * after a confirm, quit to the level select. The option steps are counted in DOWN presses, so they
 * depend on the menu's order.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameEngine;

public class LevelPauseTest {
    @Test
    public void pauseMenuContinuesTogglesSoundAndMusicAndQuitsAfterItsConfirm() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        // Play, Story, the first character, world and level
        while (GameEngine.screenState == 8) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("play", () -> GameEngine.screenState == 9 && Racer.state == 2);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        // The pause menu is state 9. The distance read after it opens must not change during a
        // one-second wait.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Racer.state == 9);
        int timeLeft = level.distance;
        Thread.sleep(1000);
        assertEquals("the clock stands", timeLeft, level.distance);
        Phone.press(Phone.FIRE);
        Phone.waitFor("continue", () -> Racer.state == 2);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Racer.state == 9);
        // The values are saved first, so the waits below detect a change whatever the starting
        // setting.
        boolean sound = MonkeyCanvas.soundOn;
        int music = MonkeyCanvas.musicMode;
        // Three DOWNs reach the sound option.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound switched", () -> MonkeyCanvas.soundOn != sound);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The music mode steps through 0 to 3 and wraps, so mode 3 goes to 0.
        Phone.waitFor("the next music volume", () -> MonkeyCanvas.musicMode == (music + 1) % 4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Main menu does not quit at once: sub-state 1 is its confirm, and FIRE on the first
        // answer returns to sub-state 0.
        Phone.waitFor("main menu asks first", () -> level.subState == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("no keeps the pause menu", () -> level.subState == 0);
        // These presses reach main menu again; DOWN moves the confirm to the second answer, which
        // ends the level in state 15.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level's end", () -> Racer.state == 15);
        Phone.press(Phone.FIRE);
        // After the level's end, FIRE leads back to menu state 8 on the level select, -33.
        Phone.waitFor("the level select", () -> GameEngine.screenState == 8 && Phone.menu() == -33);
    }
}
