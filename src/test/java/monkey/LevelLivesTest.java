/*
 * Plays the first story level until all lives are gone and checks that each failure costs one
 * life. The first failure is running out of time; later ones come from falling into a kill box.
 * With no lives left the continue question appears, and accepting it restarts the same level with
 * 3 lives.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Billing;
import unnamed.GameEngine;

public class LevelLivesTest {
    @Test
    public void killBoxOrTimeUpCostsALifeAndWithNoneLeftItAsksToContinue() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        // Play, Story, the first character, world and level
        while (GameEngine.screenState == 8) {
            Phone.press(Phone.FIRE);
        }
        // Four attempts, with 3, 2, 1 and 0 lives shown at the intro, so each failure must take
        // exactly one life.
        for (int lives = 3; lives >= 0; lives--) {
            Phone.waitFor("the intro", () -> GameEngine.screenState == 9 && Racer.state == 1);
            GameScene level = (GameScene) Phone.get(game, "gameScene");
            assertEquals(lives, level.lives);
            Phone.press(Phone.FIRE);
            Phone.waitFor("play", () -> Racer.state == 2);
            if (lives == 3) {
                // the bar stays level: the 60 seconds run out
                long end = System.currentTimeMillis() + 65000;
                // The loop stops when play ends or after 65 seconds, five seconds past the level's
                // 60 second clock.
                while (Racer.state == 2 && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                assertTrue("time up", level.done);
            } else {
                // tilting the bar the wrong way rolls the ball into a kill box below
                Thread.sleep(1200);
                // The key is pressed and held directly, not tapped, so the bar keeps tilting until
                // the fall reaches state 3.
                game.keyPressed(Phone.LEFT);
                Phone.waitFor("the fall", () -> Racer.state == 3);
                game.keyReleased(Phone.LEFT);
                assertTrue("fell", level.dead);
            }
        }
        // Once the attempt with 0 lives has failed, the game waits in state 14.
        Phone.waitFor("the continue question", () -> Racer.state == 14);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the same level again", () -> Racer.state == 1);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        // Accepting gives back all 3 lives and keeps track index 0.
        assertEquals(3, level.lives);
        assertEquals(0, level.trackIndex);
    }
}
