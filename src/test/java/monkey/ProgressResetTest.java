/*
 * Fills in progress, a rank entry, a counter and a level record and saves them. It then chooses
 * the Settings menu's clear-records option and answers yes. A reload must find every value at
 * zero, each rank table back to the six default scores from 300000 down to 10000, and the default
 * name in rank table 1's first entry.
 */
package monkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.Billing;

public class ProgressResetTest {
    @Test
    public void clearingTheRecordsInSettingsRestoresTheDefaultTables() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        game.raiseProgress(9999, 0);
        game.addRank(1, 500000, new byte[] {66, 79, 66});
        game.addCounter(3, 4);
        game.levelRecords[0] = 1234;
        // Saved before clearing, so the reload can only show zeros if the clear rewrote the store.
        game.saveProgress();
        Phone.holdUntilShown(Phone.RIGHT, () -> option() == 18); // Settings
        Phone.holdUntilShown(Phone.FIRE, () -> Phone.menu() == -3);
        Phone.holdUntilShown(Phone.RIGHT, () -> option() == 83); // clear the records
        Phone.holdUntilShown(Phone.FIRE, () -> Phone.menu() == -38);
        Phone.holdUntilShown(Phone.RIGHT, () -> option() == 2); // yes
        Phone.holdUntilShown(Phone.FIRE, () -> Phone.menu() == -3);

        Method load = MonkeyCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(game); // what the next start reads
        assertEquals(0, game.progress[0]);
        assertEquals(0, game.levelRecords[0]);
        assertEquals(0, game.counters[3]);
        for (int[] table : game.rankScores) {
            assertArrayEquals(new int[] {300000, 200000, 100000, 50000, 25000, 10000}, table);
        }
        assertArrayEquals(new byte[] {65, 73, 65, 73, 0, 0, 0}, game.rankNames[1][0]);
    }

    /** The code of the option under the menu's cursor. */
    private static int option() throws Exception {
        BaseScreen menus = (BaseScreen) Phone.get(Phone.game, "menuScreen");
        // Option codes sit at column 11 of the row and then every third column. Selection 2 reads
        // column 11 + 3 * 2 = 17.
        return menus.stateRows[menus.stateIndex][11 + 3 * (Integer) Phone.get(menus, "selection")];
    }
}
