/*
 * Checks that the main menu's exit asks first and that "no" returns to the main menu. It then
 * reaches the confirm again, answers yes, and checks that the MIDlet has ended and the loader has
 * been released.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;
import unnamed.InputState;

public class MenusExitTest {
    @Test
    public void exitConfirmsThenQuits() throws Exception {
        Phone.toMenu();
        // The right soft key on the main menu opens the confirm, -8.
        Phone.tap(Phone.RIGHT_SOFT, 1);
        assertEquals("the confirm", -8, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals("no: back to the main menu", -16, Phone.menu());
        assertFalse("where fire, still held, does not open the offer", InputState.hasPending());
        // Eight RIGHTs and FIRE reach the exit confirm again from where "no" left the cursor, and
        // RIGHT moves it to yes.
        Phone.tap(Phone.RIGHT, 8);
        Phone.tap(Phone.FIRE, 1);
        Phone.tap(Phone.RIGHT, 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet ended (the emulator runs its launcher)",
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof Monkey));
        // The loader is null once the game has shut down.
        assertNull("resources released", GameEngine.loader);
    }
}
