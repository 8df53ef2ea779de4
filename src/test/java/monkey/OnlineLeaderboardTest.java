/*
 * Uploads two scores, 99 then 1234, and opens the records menu (option 3) and its online list. The
 * list must come back best first, with two rows of score text and player name. It then opens the
 * service screen from the list, takes the forum's Back command directly and dismisses the pause
 * shown on return. It expects to land on the online list again and then leave it for the records
 * menu.
 */
package monkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import QQForum.QQForum_2;

public class OnlineLeaderboardTest {
    @Test
    public void recordsShowTheUploadedScoresAndViewScoresOpensTheServiceAndComesBack() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        Thread.sleep(1000); // the menu's first frames are slow; a quick press could fall between them
        game.score = 99;
        // Uploading 99 before 1234 means a best-first list cannot just be the upload order.
        game.uploadScore();
        game.score = 1234;
        game.uploadScore();
        Phone.selectOption(game, 3);
        Phone.pressUntil(Phone.FIRE, () -> Phone.menu() == -23);
        Phone.pressUntil(Phone.LEFT_SOFT, () -> Phone.menu() == -42);
        Phone.waitFor("the top list", () -> game.payItems != null);
        assertEquals("best first", 2, game.payItems.length);
        assertArrayEquals(new String[] {"1234", "本机玩家"}, game.payItems[0]);
        assertArrayEquals(new String[] {"99", "本机玩家"}, game.payItems[1]);

        Phone.pressUntil(Phone.LEFT_SOFT, () -> Monkey.display.getCurrent() instanceof Form);
        QQForum_2 forum = (QQForum_2) Phone.get(game, "forum");
        // Takes Back by calling the forum's command handler with its own backCommand and the
        // screen shown.
        forum.commandAction((Command) Phone.get(forum, "backCommand"), Monkey.display.getCurrent());
        Phone.waitFor("the game", () -> Monkey.display.getCurrent() == game);
        Phone.pressUntil(Phone.FIRE, () -> !(Boolean) Phone.get(game, "paused")); // the pause shown on return
        Phone.waitFor("the online list again", () -> Phone.menu() == -42);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -23);
        assertEquals(-23, Phone.menu());
    }
}
