/*
 * Checks that without payment, the party, time attack and random challenge options of the mode
 * menu neither open nor bring the purchase offer, while the cursor still moves onto each.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.InputState;

public class MenusLockedModesTest {
    @Test
    public void unpaidPartyTimeAttackAndRandomChallengeStayLocked() throws Exception {
        Phone.toMenu();
        // FIRE leads to the one-time full-version offer, which the right soft key declines before
        // the mode menu opens.
        Phone.tap(Phone.FIRE, 1);
        Phone.waitFor("the offer of the full version, once", () -> InputState.hasPending());
        Phone.tap(Phone.RIGHT_SOFT, 1);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("the modes", -28, Phone.menu());
        // Each pass moves one option right and presses FIRE. The menu must stay at -28.
        for (int mode = 1; mode <= 3; mode++) {
            Phone.tap(Phone.RIGHT, 1);
            Phone.tap(Phone.FIRE, 1);
            assertEquals("mode " + mode + " does not open", -28, Phone.menu());
            assertFalse("and offers nothing", InputState.hasPending());
        }
        // After three RIGHTs the cursor rests on option 3.
        assertEquals("on random challenge", 3, Phone.get(Phone.get(Phone.game, "menuScreen"), "selection"));
    }
}
