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

    /** Presses and releases a key a little after the screen came up, as a player would. */
    static void press(int keyCode) throws Exception {
        Thread.sleep(300);
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(150);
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

    /** The code of the menu screen shown (GameScreen's row code, such as -16 for the main menu). */
    static int menu() throws Exception {
        BaseScreen menus = (BaseScreen) get(game, "scenePlayer");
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
