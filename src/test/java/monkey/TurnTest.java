/*
 * Starts the game on a screen 320 wide and 240 tall, presses fire, then checks that screenState
 * stays 0 and needsRotate reads true.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameEngine;

public class TurnTest {
    @Test
    public void wideScreenOnlyAsksToTurnThePhone() throws Exception {
        MonkeyCanvas game = Phone.start(320, 240);
        // Pauses two seconds so the press comes after start-up.
        Thread.sleep(2000);
        Phone.press(Phone.FIRE);
        assertEquals("nothing advances while wider than tall", 0, GameEngine.screenState);
        assertEquals(Boolean.TRUE, Phone.get(game, "needsRotate"));
    }
}
