/*
 * Sets up a two-player time-attack race through the menus, lands player 1's ball and checks that
 * the level time is stored as the level's best record and in player 1's slot of
 * GameScene.levelTable. Player 2's run then starts on levelIndex 1, with player 1's run as the
 * ghost. The ghost's path index is the time divided by 250.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Billing;

public class ModeTimeAttackTest {
    @Test
    public void aLandedRunSetsTheBestTimeAndTheNextPlayerRacesItsGhost() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        GameScreen menus = (GameScreen) Phone.get(game, "menuScreen");
        Phone.holdUntil(Phone.LEFT_SOFT, "the modes", () -> Phone.menu() == -28);
        Phone.holdUntil(Phone.RIGHT, "party", () -> menus.selection == 1);
        Phone.holdUntil(Phone.RIGHT, "time attack", () -> menus.selection == 2);
        Phone.holdUntil(Phone.LEFT_SOFT, "the players", () -> Phone.menu() == -20);
        Phone.holdUntil(Phone.RIGHT, "two players", () -> menus.selection == 1);
        Phone.holdUntil(Phone.LEFT_SOFT, "player 1's monkey", () -> Phone.menu() == -40);
        // After player 1's monkey the menu code does not change, so stackTop moving to 1 is the
        // sign that player 2 is choosing.
        Phone.holdUntil(Phone.LEFT_SOFT, "player 2's monkey", () -> menus.stackTop == 1);
        Phone.holdUntil(Phone.LEFT_SOFT, "the worlds", () -> Phone.menu() == -36);
        Phone.holdUntil(Phone.LEFT_SOFT, "the levels", () -> Phone.menu() == -1);
        Phone.holdUntil(Phone.LEFT_SOFT, "the race", () -> Racer.state == 1);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        assertEquals(3, level.mode);
        assertEquals("landed", 4, Phone.playLevel(Phone.RIGHT));
        Phone.waitFor("the times", () -> Racer.state == 6);
        // Read at the times screen (state 6). The same value must appear in both records checked
        // below.
        int time = level.levelTicks;
        assertTrue("a time", time > 0);
        assertEquals("the best time of the level", time, game.levelRecords[0]);
        assertEquals("player 1's time", time, GameScene.levelTable[0][5]);
        Phone.holdUntil(Phone.FIRE, "the level-end menu", () -> Racer.state == 12);
        Phone.holdUntil(Phone.FIRE, "player 2's run", () -> Racer.state == 1);
        assertEquals(1, level.levelIndex);
        assertEquals("player 1's ball is the ghost", 0, level.bestLevel);
        // Worked example: a time of 1000 ticks gives segment 1000 / 250 = 4, and the check below
        // reads bestX at that index.
        assertEquals("its path", time / 250, level.bestSegment);
        assertTrue(level.bestX[level.bestSegment] > 400);
    }
}
