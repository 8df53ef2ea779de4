package monkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.Billing;
import unnamed.GameEngine;

public class ProgressResetTest {
    @Test
    public void clearingTheRecordsInSettingsRestoresTheDefaultTables() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        game.raiseProgress(9999, 0);
        game.addRank(1, 500000, new byte[] {66, 79, 66});
        game.addCounter(3, 4);
        game.levelRecords[0] = 1234;
        game.saveProgress();
        pressUntil(Phone.RIGHT, () -> option() == 18); // Settings
        pressUntil(Phone.FIRE, () -> Phone.menu() == -3);
        pressUntil(Phone.RIGHT, () -> option() == 83); // clear the records
        pressUntil(Phone.FIRE, () -> Phone.menu() == -38);
        pressUntil(Phone.RIGHT, () -> option() == 2); // yes
        pressUntil(Phone.FIRE, () -> Phone.menu() == -3);

        Method load = MonkeyCanvas.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(game); // what the next start reads
        assertEquals(0, game.progress[0]);
        assertEquals(0, game.levelRecords[0]);
        assertEquals(0, game.counters[3]);
        for (int[] table : game.rankScores) {
            assertArrayEquals(new int[] {300000, 200000, 100000, 50000, 25000, 10000}, table);
        }
        assertArrayEquals(new byte[] {65, 73, 65, 73, 0, 0, 0}, game.rankFlags[1][0]);
    }

    /** The code of the option under the menu's cursor. */
    private static int option() throws Exception {
        BaseScreen menus = (BaseScreen) Phone.get(Phone.game, "scenePlayer");
        return menus.stateRows[menus.stateIndex][11 + 3 * (Integer) Phone.get(menus, "selection")];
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
}
