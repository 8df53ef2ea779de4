/*
 * Writes a seven-byte record, too short for the statistics, raises progress in memory and reloads
 * as at a new start. The loader must drop the short record and fall back to default progress,
 * score, rank tables and middle volume. It must also write back a full record of 4 + 36 + 264 +
 * 360 + 5 = 669 bytes.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Billing;

public class ProgressDamagedRecordTest {
    @Test
    public void aShortRecordIsReplacedByTheDefaultsWhichAreWrittenBack() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        RecordStore store = RecordStore.openRecordStore("smbtnt2", true);
        store.addRecord(new byte[] {0, 0, 0, 7, 0, 0, 1}, 0, 7); // cut off inside the statistics
        store.closeRecordStore();
        // Raised after the short record is written, so a later 0 shows the defaults were loaded
        // rather than memory kept.
        game.raiseProgress(5000, 0);
        // Set to 0 so that reading 2 afterwards proves the default volume was applied.
        MonkeyCanvas.musicMode = 0;
        Method load = MonkeyCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(game); // as at the next start

        assertEquals(0, game.progress[0]);
        assertEquals(0, game.score);
        assertEquals(300000, game.rankScores[3][0]);
        assertEquals(10000, game.rankScores[3][5]);
        assertEquals("the middle volume", 2, MonkeyCanvas.musicMode);
        store = RecordStore.openRecordStore("smbtnt2", false);
        assertEquals("score, 9 counters, 4 x 6 ranks, 45 levels, sound", 4 + 36 + 264 + 360 + 5,
                store.getRecord(1).length);
        store.closeRecordStore();
    }
}
