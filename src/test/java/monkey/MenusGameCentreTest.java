package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameEngine;

public class MenusGameCentreTest {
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
    public void gameCentreConfirmsThenQuits() throws Exception {
        Phone.toMenu();
        tap(Phone.RIGHT, 4);
        tap(Phone.FIRE, 1);
        assertEquals("the confirm", -11, Phone.menu());
        tap(Phone.FIRE, 1);
        assertEquals("no: back to the main menu", -16, Phone.menu());
        tap(Phone.RIGHT, 4);
        tap(Phone.FIRE, 1);
        tap(Phone.RIGHT, 1);
        tap(Phone.FIRE, 1);
        Phone.waitFor("the MIDlet ended (the emulator runs its launcher)",
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof Monkey));
        assertNull("resources released", GameEngine.loader);
    }
}
