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
        pressUntil(Phone.FIRE, () -> Phone.menu() == -33); // Play, adventure, character, world 1
        pressUntil(Phone.FIRE, () -> GameEngine.screenState != 8); // level 1-1
        GameScreen2 level = clearLevelOne(game);
        pressUntil(Phone.DOWN, () -> level.cursor == 1);
        pressUntil(Phone.FIRE, () -> level.menuSlot == 16); // main menu
        pressUntil(Phone.DOWN, () -> level.cursor == 1);
        pressUntil(Phone.FIRE, () -> Racer.state == 15); // yes
        pressUntil(Phone.FIRE, () -> GameEngine.screenState == 8 && Phone.menu() == -16);
        int score = game.progress[0];
        game.resetData();
        loadProgress(game); // as at the next start
        assertTrue("saved after the level", score > 0 && game.progress[0] == score && game.counters[3] == 1);

        game.addRank(0, 400000, new byte[] {66, 79, 66});
        game.levelRecords[1] = 2820;
        MonkeyCanvas.musicMode = 3;
        MonkeyCanvas.soundOn = false;
        pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -8);
        pressUntil(Phone.RIGHT, () -> (Integer) Phone.get(Phone.get(game, "scenePlayer"), "selection") == 1);
        Phone.press(Phone.FIRE); // quit: yes
        ((Thread) Phone.get(game, "thread")).join(20000); // the game's loop ends after exitGame
        game.resetData();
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
        assertEquals(0, game.progress[0]);
        assertEquals(300000, game.rankScores[0][0]);
        assertEquals(3, MonkeyCanvas.musicMode);
    }

    private static void loadProgress(MonkeyCanvas game) throws Exception {
        Method load = MonkeyCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(game);
    }

    /** Presses the key again while the game does not show it after 2 s: a busy machine can miss a short press. */
    private static void pressUntil(int key, Phone.Condition shown) throws Exception {
        for (int i = 0; !shown.holds(); i++) {
            if (i == 8) {
                throw new AssertionError("key " + key + " had no effect (state " + GameEngine.screenState + ")");
            }
            Phone.press(key);
            for (long end = System.currentTimeMillis() + 2000; !shown.holds() && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
        }
    }

    /** Lets the ball settle on the bar, tilts the bar right until the ball rolls off its end onto the goal. */
    private static GameScreen2 clearLevelOne(MonkeyCanvas game) throws Exception {
        Phone.waitFor("play", () -> GameEngine.screenState == 9 && Racer.state == 2);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        Phone.waitFor("the ball on the bar", () -> level.contactMode == 1);
        Thread.sleep(1000);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the ball past the bar's end", () -> Geometry.origin.x >> 12 > 400);
        game.keyReleased(Phone.RIGHT);
        Phone.waitFor("the results", () -> Racer.state == 12);
        return level;
    }
}
