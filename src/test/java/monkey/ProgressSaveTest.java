/*
 * Checks three save paths. Clearing level 1-1 and quitting to the main menu must save the level's
 * score and a counter of 1, checked by resetting memory and reloading. A rank, a level time and
 * sound settings changed in memory must be saved by quitting the game; the game's thread is joined
 * before the reload. With payment off, a reload must return defaults for progress and ranks while
 * the music mode stays as saved.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.Billing;
import unnamed.GameEngine;

public class ProgressSaveTest {
    @Test
    public void progressRecordsTimesStatsAndSoundAreSavedAfterALevelAndAtTheQuitAndReadBack() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        Phone.fireThrough(-28, -25, -29, -33); // Play, adventure, character, world 1
        Phone.holdUntilShown(Phone.FIRE, () -> GameEngine.screenState != 8); // level 1-1
        GameScene level = clearLevelOne(game);
        Phone.quitToMainMenu(level);
        int score = game.progress[0];
        // Memory is cleared first, so values that match after the load can only have come from the
        // store.
        game.resetData();
        loadProgress(game); // as at the next start
        assertTrue("saved after the level", score > 0 && game.progress[0] == score && game.counters[3] == 1);

        game.addRank(0, 400000, new byte[] {66, 79, 66});
        game.levelRecords[1] = 2820;
        MonkeyCanvas.musicMode = 3;
        MonkeyCanvas.soundOn = false;
        Phone.holdUntilShown(Phone.RIGHT_SOFT, () -> Phone.menu() == -8);
        Phone.holdUntilShown(Phone.RIGHT, () -> (Integer) Phone.get(Phone.get(game, "menuScreen"), "selection") == 1);
        Phone.holdUntilShown(Phone.FIRE, () -> GameEngine.screenState == 141); // quit: yes
        ((Thread) Phone.get(game, "thread")).join(20000); // the game's loop ends after exitGame
        game.resetData();
        // Set to other values before loading, so reading 3 and false below proves they were read
        // back.
        MonkeyCanvas.musicMode = 1;
        MonkeyCanvas.soundOn = true;
        loadProgress(game);
        assertEquals(score, game.progress[0]);
        assertEquals(400000, game.rankScores[0][0]);
        assertEquals(2820, game.levelRecords[1]);
        assertEquals(3, MonkeyCanvas.musicMode);
        assertFalse(MonkeyCanvas.soundOn);

        Billing.setPaid(false); // the trial starts over at each start; the sound settings stay
        loadProgress(game);
        // An unpaid load ignores the saved progress and ranks: 0 and the default top score of
        // 300000.
        assertEquals(0, game.progress[0]);
        assertEquals(300000, game.rankScores[0][0]);
        assertEquals(3, MonkeyCanvas.musicMode);
    }

    private static void loadProgress(MonkeyCanvas game) throws Exception {
        Method load = MonkeyCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(game);
    }

    /** Rolls the ball off level one's bar onto the goal. */
    private static GameScene clearLevelOne(MonkeyCanvas game) throws Exception {
        GameScene level = Phone.rollOffTheBar(game);
        // Waits on to the results (state 12), the level-end menu that quitToMainMenu starts from.
        Phone.waitFor("the results", () -> Racer.state == 12);
        return level;
    }
}
