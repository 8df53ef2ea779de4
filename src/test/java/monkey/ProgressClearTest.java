package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Billing;
import unnamed.GameEngine;

public class ProgressClearTest {
    @Test
    public void clearingLevelOneRaisesItOpensLevelTwoAndAsEighthClearOpensWorldTwo() throws Exception {
        Billing.setPaid(true);
        MonkeyCanvas game = Phone.toMenu();
        for (int level : new int[] {2, 3, 4, 6, 7, 8, 9}) {
            game.raiseProgress(1000, level); // seven clears of world 1 from earlier play
        }
        pressUntil(Phone.FIRE, () -> Phone.menu() == -33); // Play, adventure, character, world 1
        pressUntil(Phone.FIRE, () -> GameEngine.screenState != 8); // level 1-1
        GameScreen2 level = clearLevelOne(game);
        Phone.waitFor("the message that world 2 opened", () -> Racer.state == 11);
        assertTrue("level 1-1's progress is its score", game.progress[0] > 0);
        assertEquals(8, game.countCleared(0));
        pressUntil(Phone.FIRE, () -> Racer.state == 12);
        pressUntil(Phone.DOWN, () -> level.cursor == 1);
        pressUntil(Phone.FIRE, () -> level.menuSlot == 16); // main menu
        pressUntil(Phone.DOWN, () -> level.cursor == 1);
        pressUntil(Phone.FIRE, () -> Racer.state == 15); // yes
        pressUntil(Phone.FIRE, () -> GameEngine.screenState == 8 && Phone.menu() == -16);
        pressUntil(Phone.FIRE, () -> Phone.menu() == -29);
        pressUntil(Phone.RIGHT, () -> selection(game) == 1);
        pressUntil(Phone.FIRE, () -> Phone.menu() == -33); // world 2 is open
        pressUntil(Phone.RIGHT_SOFT, () -> Phone.menu() == -29);
        pressUntil(Phone.LEFT, () -> selection(game) == 0);
        pressUntil(Phone.FIRE, () -> Phone.menu() == -33);
        pressUntil(Phone.RIGHT, () -> selection(game) == 1);
        pressUntil(Phone.FIRE, () -> GameEngine.screenState != 8); // level 1-2 is open
        assertEquals(1, ((GameScreen2) Phone.get(game, "gameScene")).trackIndex);
    }

    private static int selection(MonkeyCanvas game) throws Exception {
        return (Integer) Phone.get(Phone.get(game, "scenePlayer"), "selection");
    }

    /** Presses the key again while the game does not show it after 2 s: a busy machine can miss a short press. */
    private static void pressUntil(int key, Phone.Condition shown) throws Exception {
        for (int i = 0; !shown.holds(); i++) {
            if (i == 8) {
                throw new AssertionError("key " + key + " had no effect (state " + GameEngine.screenState + ")");
            }
            Phone.press(key);
            for (long end = System.currentTimeMillis() + 2000; !shown.holds() && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
        }
    }

    /** Lets the ball settle on the bar, tilts the bar right until the ball rolls off its end onto the goal. */
    private static GameScreen2 clearLevelOne(MonkeyCanvas game) throws Exception {
        Phone.waitFor("play", () -> GameEngine.screenState == 9 && Racer.state == 2);
        GameScreen2 level = (GameScreen2) Phone.get(game, "gameScene");
        Phone.waitFor("the ball on the bar", () -> level.contactMode == 1);
        Thread.sleep(1000);
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the ball past the bar's end", () -> Geometry.origin.x >> 12 > 400);
        game.keyReleased(Phone.RIGHT);
        Phone.waitFor("the landing", () -> Racer.state == 13);
        return level;
    }
}
