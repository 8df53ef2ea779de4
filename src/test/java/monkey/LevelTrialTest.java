/*
 * Plays five levels unpaid, winning each with a short tilt. The first four end in the normal
 * level-end menu, state 12. The fifth ends in the purchase prompt, state 18, and declining it with
 * the right soft key returns to the level select with InputState back at 0.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.InputState;

public class LevelTrialTest {
    @Test
    public void trialAsksToBuyAfterTheFifthLevelAndDecliningReturnsToTheLevelSelect() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        // Play, Story, the first character, world and level
        while (GameEngine.screenState == 8) {
            Phone.press(Phone.FIRE);
        }
        for (int n = 0; n < 5; n++) {
            Phone.waitFor("the intro", () -> GameEngine.screenState == 9 && Racer.state == 1);
            Phone.press(Phone.FIRE);
            Phone.waitFor("play", () -> Racer.state == 2);
            Thread.sleep(1200);
            // the goal lies right of the bar on odd levels, left on even ones
            int key = n % 2 == 0 ? Phone.RIGHT : Phone.LEFT;
            // A 300 ms tilt is held directly, then released so the ball rolls to the goal.
            game.keyPressed(key);
            Thread.sleep(300);
            game.keyReleased(key);
            Phone.waitFor("the results", () -> Racer.state == 6);
            Phone.press(Phone.FIRE);
            // Waiting for either state lets the fifth pass reach the prompt.
            Phone.waitFor("the level's end", () -> Racer.state == 12 || Racer.state == 18);
            if (n < 4) {
                assertEquals(12, Racer.state);
                Phone.press(Phone.FIRE);
            }
        }
        assertEquals("the purchase prompt", 18, Racer.state);
        // InputState.state is 1 while the prompt waits and 0 once it is declined.
        assertEquals(1, InputState.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the level select", () -> GameEngine.screenState == 8 && Phone.menu() == -33);
        assertEquals(0, InputState.state);
    }
}
