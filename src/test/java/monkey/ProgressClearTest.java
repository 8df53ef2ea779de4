/*
 * Marks seven world-1 levels as cleared through raiseProgress, then clears level 1-1 by rolling
 * off the bar, so this clear is the eighth. The game must show the world-2 message (state 11),
 * record a score for level 0 and count 8 clears. Back at the world list, world 2 must be
 * selectable. In world 1 the second level must start, which shows as trackIndex 1.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Billing;
import unnamed.GameEngine;

public class ProgressClearTest {
    @Test
    public void clearingLevelOneRaisesItOpensLevelTwoAndAsEighthClearOpensWorldTwo() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        // Index 0 is left out because this test clears it. Indices 1 and 5 also stay uncleared, so
        // the count is exactly 7 + 1 = 8.
        for (int level : new int[] {2, 3, 4, 6, 7, 8, 9}) {
            game.raiseProgress(1000, level); // seven clears of world 1 from earlier play
        }
        Phone.fireThrough(-28, -25, -29, -33); // Play, adventure, character, world 1
        Phone.holdUntilShown(Phone.FIRE, () -> GameEngine.screenState != 8); // level 1-1
        GameScene level = clearLevelOne(game);
        Phone.waitFor("the message that world 2 opened", () -> Racer.state == 11);
        assertTrue("level 1-1's progress is its score", game.progress[0] > 0);
        assertEquals(8, game.countCleared(0));
        Phone.holdUntilShown(Phone.FIRE, () -> Racer.state == 12);
        Phone.quitToMainMenu(level);
        Phone.fireThrough(-28, -25, -29);
        Phone.holdUntilShown(Phone.RIGHT, () -> selection(game) == 1);
        Phone.holdUntilShown(Phone.FIRE, () -> Phone.menu() == -33); // world 2 is open
        // Backs out to the world list and picks world 1 to check that its second level opened.
        Phone.holdUntilShown(Phone.RIGHT_SOFT, () -> Phone.menu() == -29);
        Phone.holdUntilShown(Phone.LEFT, () -> selection(game) == 0);
        Phone.holdUntilShown(Phone.FIRE, () -> Phone.menu() == -33);
        Phone.holdUntilShown(Phone.RIGHT, () -> selection(game) == 1);
        Phone.holdUntilShown(Phone.FIRE, () -> GameEngine.screenState != 8); // level 1-2 is open
        assertEquals(1, ((GameScene) Phone.get(game, "gameScene")).trackIndex);
    }

    private static int selection(MonkeyCanvas game) throws Exception {
        return (Integer) Phone.get(Phone.get(game, "menuScreen"), "selection");
    }

    /** Rolls the ball off level one's bar onto the goal. */
    private static GameScene clearLevelOne(MonkeyCanvas game) throws Exception {
        GameScene level = Phone.rollOffTheBar(game);
        // Waits for state 13, the landing. The caller then waits for the world-2 message itself.
        Phone.waitFor("the landing", () -> Racer.state == 13);
        return level;
    }
}
