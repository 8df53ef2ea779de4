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
        Phone.selectOption(game, 1);
        Phone.pressUntil(Phone.FIRE, () -> game.isInForum());
        back(game);
        Phone.pressUntil(Phone.FIRE, () -> !(Boolean) Phone.get(game, "paused")); // the pause shown on return
        Phone.waitFor("the main menu again", () -> GameEngine.screenState == 8 && Phone.menu() == -16);

        // The first Play shows the offer; the next presses refuse and close it, then lead on to a level.
        Phone.pressUntil(Phone.FIRE, () -> GameEngine.screenState != 8);
        Phone.waitFor("play", () -> Racer.state == 2);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> Racer.state == 9);
        Phone.pressUntil(Phone.DOWN, () -> level.menuActions[level.cursor] == 258);
        Phone.pressUntil(Phone.FIRE, () -> game.isInForum());
        back(game);
        assertEquals("still the pause menu", 9, Racer.state);
        Phone.pressUntil(Phone.UP, () -> level.cursor == 0);
        Phone.pressUntil(Phone.FIRE, () -> Racer.state == 2);
        assertEquals("play again", 2, Racer.state);
    }

    /** Waits for the forum screen, takes its Back command and waits for the game's canvas. */
    private static void back(MonkeyCanvas game) throws Exception {
        Phone.waitFor("the forum", () -> game.isInForum() && Monkey.display.getCurrent() instanceof Form);
        QQForum_2 forum = (QQForum_2) Phone.get(game, "forum");
        forum.commandAction((Command) Phone.get(forum, "backCommand"), Monkey.display.getCurrent());
        Phone.waitFor("the game", () -> !game.isInForum() && Monkey.display.getCurrent() == game);
    }
}
