/*
 * Plays the first story level from the intro to the next level's intro. On the way it checks that
 * FIRE skips the fly-over, that a jump lifts the ball and lands it back on the bar, and that
 * rolling off the end picks up ten bananas. It then checks that the glide reaches the goal and the
 * results count the score.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;

public class LevelStoryTest {
    @Test
    public void storyRunOfALevelFromTheIntroToTheNextLevel() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        // Play, Story, the first character, world and level
        while (GameEngine.screenState == 8) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the intro", () -> GameEngine.screenState == 9 && Racer.state == 1);
        GameScene level = (GameScene) Phone.get(game, "gameScene");
        Phone.press(Phone.FIRE);
        // The time is read right after FIRE. Play must begin less than 1500 ms later.
        int pressed = level.time;
        Phone.waitFor("play", () -> Racer.state == 2);
        assertTrue("fire skips the fly-over", level.stateTime - pressed < 1500);
        // Contact mode 1 is taken as the ball resting on the bar.
        Phone.waitFor("the ball on the bar", () -> level.getElapsed2() > 1500 && level.contactMode == 1);
        int y = Geometry.origin.y;
        Phone.holdFor(Phone.FIRE, 200);
        // A jump lowers y. It must rise more than 10 units (10 << 12), then land within one unit
        // (4096) of where it started.
        Phone.waitFor("the jump", () -> Geometry.origin.y < y - (10 << 12));
        Phone.waitFor("back on the bar", () -> level.contactMode == 1 && Geometry.origin.y >= y - 4096);
        // tilting the bar rolls the ball over the bunch of bananas and off the end
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the ball to roll", () -> Geometry.origin.x > 365 << 12);
        game.keyReleased(Phone.RIGHT);
        Phone.waitFor("off the bar", () -> Geometry.origin.x > 405 << 12);
        assertEquals("bananas picked up", 10, level.hitCount);
        assertTrue("the speedometer shows the ball's speed", level.getSpeedReading() > 0);
        Phone.holdFor(Phone.FIRE, 200);
        // The glide is taken as started once the ball moves with fuel below 10.
        Phone.waitFor("the glide on the bananas", () -> level.isMoving && level.fuel < 10);
        Phone.waitFor("the landing on the goal", () -> Racer.state == 4);
        Phone.waitFor("the results", () -> Racer.state == 6);
        assertEquals("all ten bananas count four times", 4000, level.base);
        assertTrue("time left and landing scored", level.bonus > 0 && level.bonusScore > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level's end menu", () -> Racer.state == 12);
        // FIRE on the level's end menu starts the next level, so the track index goes from 0 to 1.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next level's intro", () -> Racer.state == 1);
        assertEquals(1, level.trackIndex);
    }
}
