/*
 * Starts a level and switches to free look with the left soft key. It scrolls the view right and
 * down with the ball's clock stopped, then checks that leaving free look puts the view back on the
 * ball.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;

public class LevelFreeLookTest {
    @Test
    public void freeLookScrollsOverTheLevelAndComesBackToTheBall() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        // Play, Story, the first character, world and level
        while (GameEngine.screenState == 8) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("play", () -> GameEngine.screenState == 9 && Racer.state == 2);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        // Lets play settle before free look is entered.
        Thread.sleep(2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("free look", () -> Racer.state == 10);
        int timeLeft = level.distance;
        // Drops the low 12 bits of the ball's position so it compares on the scale getSpawnX and
        // getSpawnY return.
        int ballX = Geometry.origin.x >> 12;
        Phone.holdFor(Phone.RIGHT, 800);
        Phone.holdFor(Phone.DOWN, 800);
        // After holding RIGHT and DOWN, the view must be more than 100 units past the ball in each
        // direction.
        assertTrue("scrolled right", level.getSpawnX() > ballX + 100);
        assertTrue("scrolled down", level.getSpawnY() > (Geometry.origin.y >> 12) + 100);
        assertEquals("the clock stands", timeLeft, level.distance);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("play again", () -> Racer.state == 2);
        Thread.sleep(500);
        // The view is read after a short wait, so it has time to return before the check.
        assertEquals("the view is back on the ball", Geometry.origin.x >> 12, level.getSpawnX());
    }
}
