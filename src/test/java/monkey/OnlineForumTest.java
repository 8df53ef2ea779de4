package monkey;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import QQForum.QQForum_2;
import unnamed.GameEngine;

public class OnlineForumTest {
    @Test
    public void qqZoneOpensFromTheMainMenuAndThePauseMenuAndBackReturnsToTheGame() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        Thread.sleep(1000); // the menu's first frames are slow; a quick press could fall between them
        select(game, 1);
        pressUntil(Phone.FIRE, () -> game.isInForum());
        back(game);
        pressUntil(Phone.FIRE, () -> !(Boolean) Phone.get(game, "paused")); // the pause shown on return
        Phone.waitFor("the main menu again", () -> GameEngine.screenState == 8 && Phone.menu() == -16);

        // The first Play shows the offer; the next presses refuse and close it, then lead on to a level.
        pressUntil(Phone.FIRE, () -> GameEngine.screenState != 8);
        Phone.waitFor("play", () -> Racer.state == 2);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        pressUntil(Phone.RIGHT_SOFT, () -> Racer.state == 9);
        pressUntil(Phone.DOWN, () -> level.menuActions[level.cursor] == 258);
        pressUntil(Phone.FIRE, () -> game.isInForum());
        back(game);
        assertEquals("still the pause menu", 9, Racer.state);
        pressUntil(Phone.UP, () -> level.cursor == 0);
        pressUntil(Phone.FIRE, () -> Racer.state == 2);
        assertEquals("play again", 2, Racer.state);
    }

    /** Waits for the forum screen, takes its Back command and waits for the game's canvas. */
    private static void back(MonkeyCanvas game) throws Exception {
        Phone.waitFor("the forum", () -> game.isInForum() && Monkey.display.getCurrent() instanceof Form);
        QQForum_2 forum = (QQForum_2) Phone.get(game, "forum");
        forum.commandAction((Command) Phone.get(forum, "backCommand"), Monkey.display.getCurrent());
        Phone.waitFor("the game", () -> !game.isInForum() && Monkey.display.getCurrent() == game);
    }

    /** Presses a key until the condition holds (a press that falls between two slow frames is lost). */
    private static void pressUntil(int key, Phone.Condition done) throws Exception {
        for (int i = 0; i < 10 && !done.holds(); i++) {
            Phone.press(key);
        }
    }

    /** Turns the main menu's wheel to option n (a press may be lost or repeated, so it checks). */
    private static void select(MonkeyCanvas game, int n) throws Exception {
        for (int i = 0; i < 12 && (Integer) Phone.get(Phone.get(game, "scenePlayer"), "selection") != n; i++) {
            Phone.press((Integer) Phone.get(Phone.get(game, "scenePlayer"), "selection") < n ? Phone.RIGHT : Phone.LEFT);
        }
    }
}
