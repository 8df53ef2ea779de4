/*
 * Plays a one-player party with a winning level, then quits to the menus. The party's score is
 * read from the level table and reaches the name entry. Entering the single letter A and moving to
 * the end cell files the name, and the records show world 1's table with an A in the row holding
 * that score.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Billing;

public class ModeNameEntryTest {
    @Test
    public void aPartyScoreThatRanksAsksForTheNameAndFilesIt() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        GameScreen menus = (GameScreen) Phone.get(game, "menuScreen");
        // holdUntil presses the key until the condition holds, so a lagging key press does not
        // lose a step.
        Phone.holdUntil(Phone.LEFT_SOFT, "the modes", () -> Phone.menu() == -28);
        Phone.holdUntil(Phone.RIGHT, "party", () -> menus.selection == 1);
        // The left soft key accepts the defaults on the players, monkey and world menus.
        for (int row : new int[] {-37, -9, -5}) {
            Phone.holdUntil(Phone.LEFT_SOFT, "menu " + row, () -> Phone.menu() == row);
        }
        Phone.holdUntil(Phone.LEFT_SOFT, "the party", () -> Racer.state == 1);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        assertEquals("landed", 4, Phone.playLevel(Phone.RIGHT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        // After winning, the second level-end option leads back to the menus. Its confirm is slot
        // 62, where yes is the second answer.
        Phone.holdUntil(Phone.DOWN, "back to the menus", () -> level.cursor == 1);
        Phone.holdUntil(Phone.FIRE, "its confirm", () -> level.menuSlot == 62);
        Phone.holdUntil(Phone.DOWN, "yes", () -> level.cursor == 1);
        Phone.holdUntil(Phone.FIRE, "the party's end", () -> Racer.state == 15);
        // The score is read before the name entry.
        int score = GameScene.levelTable[0][1];
        Phone.holdUntil(Phone.FIRE, "the name entry", () -> Phone.menu() == -26);
        Phone.holdUntil(Phone.LEFT_SOFT, "the letter A", () -> (Integer) Phone.get(menus, "bufferLen") == 1);
        // LEFT from the first letter wraps to the end cell, 37, and selecting it files the name.
        Phone.holdUntil(Phone.LEFT, "the end cell", () -> menus.selection == 37);
        Phone.holdUntil(Phone.LEFT_SOFT, "the records", () -> Phone.menu() == -23);
        assertEquals("world 1's table", 0, menus.selection);
        int row = 0;
        // The loop finds the row by score and throws if that score was never filed.
        while (game.rankScores[0][row] != score) {
            row++;
        }
        assertEquals('A', game.rankNames[0][row][0]);
        // The name is one letter followed by 0.
        assertEquals(0, game.rankNames[0][row][1]);
    }
}
