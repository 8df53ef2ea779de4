package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.InputState;

public class MenusLockedModesTest {
    /** Presses a key and holds it until the menu has used it (at most 5 s), then lets go. */
    private static void tap(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Thread.sleep(200);
            Phone.game.keyPressed(key);
            for (int t = 0; t < 500 && GameEngine.keyActive == 1; t++) {
                Thread.sleep(10);
            }
            Phone.game.keyReleased(key);
        }
    }

    @Test
    public void unpaidPartyTimeAttackAndRandomChallengeStayLocked() throws Exception {
        Phone.toMenu();
        tap(Phone.FIRE, 1);
        Phone.waitFor("the offer of the full version, once", () -> InputState.hasPending());
        tap(Phone.RIGHT_SOFT, 1);
        tap(Phone.FIRE, 1);
        assertEquals("the modes", -28, Phone.menu());
        for (int mode = 1; mode <= 3; mode++) {
            tap(Phone.RIGHT, 1);
            tap(Phone.FIRE, 1);
            assertEquals("mode " + mode + " does not open", -28, Phone.menu());
            assertFalse("and offers nothing", InputState.hasPending());
        }
        assertEquals("on random challenge", 3, Phone.get(Phone.get(Phone.game, "scenePlayer"), "selection"));
    }
}
