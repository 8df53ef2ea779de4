package monkey;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import unnamed.GameEngine;

/**
 * Starts the game in MicroEmulator's Headless runner inside the test's JVM, presses its keys
 * and reads its state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MonkeyCanvas game;

    interface Condition {
        boolean holds() throws Exception;
    }

    static MonkeyCanvas start(int width, int height) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice",
                "" + width, "" + height, "--propertiesjad", "monkey.jad", "monkey.Monkey"});
        waitFor("the game's canvas", () -> Monkey.display != null && Monkey.display.getCurrent() instanceof MonkeyCanvas);
        return game = (MonkeyCanvas) Monkey.display.getCurrent();
    }

    /** Starts the game, answers the sound question with No and passes the splash: the main menu. */
    static MonkeyCanvas toMenu() throws Exception {
        start(240, 320);
        waitFor("the sound question", () -> GameEngine.screenState == 3);
        press(RIGHT_SOFT);
        waitFor("the splash", () -> GameEngine.screenState == 7);
        press(FIRE);
        waitFor("the main menu", () -> GameEngine.screenState == 8 && menu() == -16);
        return game;
    }

    /**
     * Presses a key a little after the screen came up, as a player would, holds it for 150 ms and
     * until the game's loop has run a whole frame with it, and releases it.
     */
    static void press(int keyCode) throws Exception {
        Thread.sleep(300);
        game.keyPressed(keyCode);
        Thread.sleep(150);
        frames(2);
        game.keyReleased(keyCode);
        frames(1);
    }

    private static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int tick = MonkeyCanvas.ticks;
            long end = System.currentTimeMillis() + 2000;
            while (MonkeyCanvas.ticks == tick && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameEngine.screenState + ")");
            }
            Thread.sleep(50);
        }
    }

    /** Presses a key the given times, each held until the menu has used it (at most 5 s), then waits a tick. */
    static void tap(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Thread.sleep(200);
            game.keyPressed(key);
            for (int t = 0; t < 500 && GameEngine.keyActive == 1; t++) {
                Thread.sleep(10);
            }
            game.keyReleased(key);
            int tick = MonkeyCanvas.ticks;
            waitFor("the next tick", () -> MonkeyCanvas.ticks != tick);
        }
    }

    /** Holds a key until the game shows what it should lead to. */
    static void holdUntil(int key, String what, Condition until) throws Exception {
        game.keyPressed(key);
        waitFor(what, until);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds the key until the game shows its effect, as a player watching the screen would (a busy machine
     *  can miss a short press or repeat a long one). */
    static void holdUntilShown(int key, Condition shown) throws Exception {
        Thread.sleep(300);
        game.keyPressed(key);
        try {
            waitFor("key " + key + " to take effect", shown);
        } finally {
            game.keyReleased(key);
        }
    }

    /** Holds a key down for ms milliseconds. */
    static void holdFor(int key, int ms) throws Exception {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
    }

    /** Presses a key until the condition holds (a press that falls between two slow frames is lost). */
    static void pressUntil(int key, Condition done) throws Exception {
        for (int i = 0; i < 10 && !done.holds(); i++) {
            press(key);
        }
    }

    /** Confirms the options under the cursor, expecting these menus one after the other. */
    static void fireThrough(int... menus) throws Exception {
        for (int menu : menus) {
            holdUntilShown(FIRE, () -> menu() == menu);
        }
    }

    /** Turns the main menu's wheel to option n (a press may be lost or repeated, so it checks). */
    static void selectOption(MonkeyCanvas game, int n) throws Exception {
        for (int i = 0; i < 12 && (Integer) get(get(game, "menuScreen"), "selection") != n; i++) {
            press((Integer) get(get(game, "menuScreen"), "selection") < n ? RIGHT : LEFT);
        }
    }

    /** Skips the intro, tilts the bar until the ball rolls; returns 4 when it landed, 3 when it fell. */
    static int playLevel(int key) throws Exception {
        holdUntil(FIRE, "play", () -> Racer.state == 2);
        int x = Geometry.origin.x;
        holdUntil(key, "the ball rolling", () -> Math.abs(Geometry.origin.x - x) > 5 << 12);
        waitFor("the level's end", () -> Racer.state != 2);
        return Racer.state;
    }

    /** Lets the ball settle on the bar, tilts the bar right until the ball rolls off its end onto the goal. */
    static GameScene rollOffTheBar(MonkeyCanvas game) throws Exception {
        waitFor("play", () -> GameEngine.screenState == 9 && Racer.state == 2);
        GameScene level = (GameScene) get(game, "gameScene");
        waitFor("the ball on the bar", () -> level.contactMode == 1);
        Thread.sleep(1000);
        game.keyPressed(RIGHT);
        waitFor("the ball past the bar's end", () -> Geometry.origin.x >> 12 > 400);
        game.keyReleased(RIGHT);
        return level;
    }

    /** From the level-end menu: the main menu, yes to leaving, and on until the main menu shows. */
    static void quitToMainMenu(GameScene level) throws Exception {
        holdUntilShown(DOWN, () -> level.cursor == 1);
        holdUntilShown(FIRE, () -> level.menuSlot == 16); // main menu
        holdUntilShown(DOWN, () -> level.cursor == 1);
        holdUntilShown(FIRE, () -> Racer.state == 15); // yes
        holdUntilShown(FIRE, () -> GameEngine.screenState != 9);
        waitFor("the main menu", () -> GameEngine.screenState == 8 && menu() == -16);
    }

    /** The code of the menu screen shown (GameScreen's row code, such as -16 for the main menu). */
    static int menu() throws Exception {
        BaseScreen menus = (BaseScreen) get(game, "menuScreen");
        return menus == null ? 0 : menus.stateRows[menus.stateIndex][0];
    }

    static Object get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
