package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Billing;

public class ModeNameEntryTest {
    @Test
    public void aPartyScoreThatRanksAsksForTheNameAndFilesIt() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        GameScreen menus = (GameScreen) Phone.get(game, "scenePlayer");
        hold(Phone.LEFT_SOFT, "the modes", () -> Phone.menu() == -28);
        hold(Phone.RIGHT, "party", () -> menus.selection == 1);
        for (int row : new int[] {-37, -9, -5}) {
            hold(Phone.LEFT_SOFT, "menu " + row, () -> Phone.menu() == row);
        }
        hold(Phone.LEFT_SOFT, "the party", () -> Racer.state == 1);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        assertEquals("landed", 4, play(Phone.RIGHT));
        Phone.waitFor("the level-end menu", () -> Racer.state == 12);
        hold(Phone.DOWN, "back to the menus", () -> level.cursor == 1);
        hold(Phone.FIRE, "its confirm", () -> level.menuSlot == 62);
        hold(Phone.DOWN, "yes", () -> level.cursor == 1);
        hold(Phone.FIRE, "the party's end", () -> Racer.state == 15);
        int score = GameScreen2.levelTable[0][1];
        hold(Phone.FIRE, "the name entry", () -> Phone.menu() == -26);
        hold(Phone.LEFT_SOFT, "the letter A", () -> (Integer) Phone.get(menus, "bufferLen") == 1);
        hold(Phone.LEFT, "the end cell", () -> menus.selection == 37);
        hold(Phone.LEFT_SOFT, "the records", () -> Phone.menu() == -23);
        assertEquals("world 1's table", 0, menus.selection);
        int row = 0;
        while (game.rankScores[0][row] != score) {
            row++;
        }
        assertEquals('A', game.rankFlags[0][row][0]);
        assertEquals(0, game.rankFlags[0][row][1]);
    }

    /** Holds a key until the game shows what it should lead to. */
    private static void hold(int key, String what, Phone.Condition until) throws Exception {
        Phone.game.keyPressed(key);
        Phone.waitFor(what, until);
        Phone.game.keyReleased(key);
        Thread.sleep(100);
    }

    /** Skips the intro, tilts the bar until the ball rolls; returns 4 when it landed, 3 when it fell. */
    private static int play(int key) throws Exception {
        hold(Phone.FIRE, "play", () -> Racer.state == 2);
        int x = Geometry.origin.x;
        hold(key, "the ball rolling", () -> Math.abs(Geometry.origin.x - x) > 5 << 12);
        Phone.waitFor("the level's end", () -> Racer.state != 2);
        return Racer.state;
    }
}
