package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.InputState;

public class OnlineBillingTest {
    @Test
    public void theFirstPlayAndTheLastLifeShowTheOfferAndConfirmingIsRefused() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        Thread.sleep(1000); // the menu's first frames are slow; a quick press could fall between them
        Phone.pressUntil(Phone.FIRE, () -> InputState.state == 1);
        confirmIsRefused();
        assertEquals("still the main menu", -16, Phone.menu());

        // The locked modes (the second and third) do nothing while unpaid.
        Phone.pressUntil(Phone.FIRE, () -> Phone.menu() == -28);
        Phone.pressUntil(Phone.RIGHT, () -> (Integer) Phone.get(Phone.get(game, "menuScreen"), "selection") > 0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(-28, Phone.menu());
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -16);
        Phone.pressUntil(Phone.FIRE, () -> GameEngine.screenState != 8);
        Phone.waitFor("play", () -> Racer.state == 2);
        Racer level = (Racer) Phone.get(game, "gameScene");
        level.lives = 0; // the last life
        level.distance = 1; // and the time runs out
        Phone.waitFor("the offer in the level", () -> Racer.state == 17 && InputState.state == 1);
        confirmIsRefused();
        Phone.waitFor("the level select", () -> GameEngine.screenState == 8 && Phone.menu() == -33);
    }

    /** The offer stays up until a key; confirming shows the refusal, and the next key closes it. */
    private static void confirmIsRefused() throws Exception {
        Thread.sleep(500);
        assertEquals("the offer waits for a key", 1, InputState.state);
        Phone.pressUntil(Phone.FIRE, () -> InputState.state == 3);
        Phone.pressUntil(Phone.FIRE, () -> InputState.state == 0);
        assertFalse("still unpaid", InputState.isSet(1, 0));
    }
}
