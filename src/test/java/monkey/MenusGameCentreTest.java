/*
 * Checks that the main menu's fifth option opens a confirm, -11, and that "no" returns to the main
 * menu. Answering yes ends the MIDlet and releases the loader.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;

public class MenusGameCentreTest {
    @Test
    public void gameCentreConfirmsThenQuits() throws Exception {
        Phone.toMenu();
        // Four RIGHTs move from the first main-menu option to the fifth.
        Phone.tap(Phone.RIGHT, 4);
        Phone.tap(Phone.FIRE, 1);
        assertEquals("the confirm", -11, Phone.menu());
        Phone.tap(Phone.FIRE, 1);
        assertEquals("no: back to the main menu", -16, Phone.menu());
        Phone.tap(Phone.RIGHT, 4);
        Phone.tap(Phone.FIRE, 1);
        // RIGHT moves the confirm to yes, and FIRE accepts it.
        Phone.tap(Phone.RIGHT, 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet ended (the emulator runs its launcher)",
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof Monkey));
        assertNull("resources released", GameEngine.loader);
    }
}
