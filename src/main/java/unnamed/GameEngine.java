/*
 * Abstract full-screen canvas that drives a game. start records the screen size and creates the
 * random source and an ItemTable loader, and startThread then runs the frame loop on its own
 * thread. Each frame checks for a stop request, advances the loader and calls the subclass's
 * onUpdate. While needsRepaint is set, it repaints synchronously through paint, which calls
 * onRender and may cover the screen with an ARGB fill. Key events fold into the static keyMask bit
 * set, and showNotify and hideNotify call onShow and onHide once per visibility change. Nearly all
 * state is static, so it is shared by every instance.
 */
package unnamed;

import QQForum.QQForum_2;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base canvas of the game. Runs the game loop, paints the frame
 * and keeps track of the pressed keys.
 */
public abstract class GameEngine
        extends FullCanvas
        implements Runnable {
    /**
     * Bits of held keys as keyToMask builds them: 1, 2, 4 and 8 for up, down, left and right, 16
     * for the centre key, 32, 64 and 128 for star, zero and hash, and 256 and 512 for the two soft
     * keys.
     */
    public static int keyMask = 0;
    private static int keyPressCount = 0; // key presses and repeats since all keys were released
    /**
     * Set to 1 by any press; reset to 0 when keyMask empties on release, or by resetInput.
     */
    public static int keyActive = 0;
    private Thread thread;
    private static DirectGraphics directGraphics; // used to draw ARGB pixel rows to the screen
    /**
     * Created by start and released and nulled by reset; run skips it while it is null.
     */
    public static ItemTable loader;
    public static Random random;
    protected static boolean needsRepaint;
    private static boolean painting;
    protected static boolean stopRequested;
    private static boolean started;
    /**
     * Becomes the top (alpha) byte of bgColor in paint; a combined value of 0 turns the fill off.
     */
    private static int bgAlpha;
    private static int bgColor;
    /**
     * One screen row of ARGB pixels, sized to width in start.
     */
    private static int[] lineBuffer;
    public static boolean visibilityChanged = false;
    /**
     * run sets this to 12 when the loader gives up on an entry.
     */
    public static int screenState;
    protected static long frameStart;
    /**
     * Milliseconds the last finished frame took, measured from frameStart and covering update and
     * paint.
     */
    public static long frameTime;
    private static long frameCount;
    public static int height;
    public static int width;
    public static boolean ready;
    /**
     * Set by every key and visibility event.
     */
    public static boolean dirty;
    public QQForum_2 forum;

    /**
     * Because the fields are static, a new instance also clears input and flags left over from an
     * earlier one.
     */
    public GameEngine() {
        this.forum = null;
        this.thread = null;
        stopRequested = false;
        needsRepaint = true;
        painting = true;
        started = false;
        keyMask = 0;
        keyPressCount = 0;
        keyActive = 0;
        screenState = 0;
        dirty = true;
    }

    public final int screenWidth() {
        return this.getWidth();
    }

    public final int screenHeight() {
        return this.getHeight();
    }

    /**
     * Method called from the entrypoint, initializes the screen size,
     * the random source and the resource loader.
     */
    public final void start(MIDlet entryPoint) {
        Calc.step();
        Display.getDisplay(entryPoint);
        width = this.getWidth();
        height = this.getHeight();
        // Holds exactly one row, so paint fills the screen one drawPixels call per row.
        lineBuffer = new int[width];
        ready = true;
        random = new Random();
        loader = new ItemTable();
    }

    /**
     * Drops the loader's handlers, cache and buffers, and then the loader itself, so run stops
     * advancing it until start creates a new one.
     */
    public static void reset() {
        if (loader != null) {
            loader.release();
        }

        loader = null;
        Calc.step();
    }

    public abstract void onExit();

    protected abstract void onUpdate();

    protected abstract void onRender(Graphics g);

    /**
     * The inner loop handles one frame per pass. An exception from any step leaves it and is
     * swallowed, and the outer loop starts the next frame, so only a stop request ends the thread.
     */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    frameStart = System.currentTimeMillis();
                    ++frameCount;
                    // Checked at the top of each frame, so onExit runs on this thread and no
                    // update or paint follows it.
                    if (stopRequested) {
                        this.onExit();
                        return;
                    }

                    // update returns -1 when a queued entry is still missing from the cache after
                    // all its retries.
                    if (loader != null && loader.update() == -1) {
                        loader.release();
                        Calc.step();
                        screenState = 12;
                    }

                    this.onUpdate();
                    // serviceRepaints blocks until paint has run, so drawing finishes before
                    // frameTime is taken and before the next onUpdate.
                    if (needsRepaint) {
                        this.repaint();
                        this.serviceRepaints();
                    }

                    frameTime = System.currentTimeMillis() - frameStart;
                }
            } catch (Exception error) {
            }
        }
    }

    public static final void requestRepaint(boolean flag) {
        needsRepaint = true;
    }

    /**
     * Draws the frame, then covers the screen with the background
     * colour when one is set.
     */
    protected void paint(Graphics g) {
        try {
            if (needsRepaint) {
                // Fetched from the first Graphics that paint receives and reused for every later
                // frame.
                if (directGraphics == null) {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                }

                // painting is false while onRender runs; if onRender throws, the catch below sets
                // it again so the next frame is drawn.
                if (painting) {
                    painting = false;
                    this.onRender(g);
                    // Keeps the low 24 colour bits and puts bgAlpha on top. For example, colour 0
                    // with alpha 0x80 gives 0x80000000, which is non-zero and draws a
                    // half-transparent black fill; colour and alpha both 0 give 0, and the fill is
                    // skipped.
                    bgColor = bgColor & 16777215 | bgAlpha << 24;
                    if (bgColor != 0) {
                        for (int x = 0; x < width; ++x) {
                            lineBuffer[x] = bgColor;
                        }

                        for (int y = 0; y < height; ++y) {
                            // Format 8888 is ARGB with transparency on, so the fill blends over
                            // what onRender drew. The scan length equals width because lineBuffer
                            // holds one row.
                            directGraphics.drawPixels(lineBuffer, true, 0, width, 0, y, width, 1, 0, 8888);
                        }
                    }

                    painting = true;
                }
            }
        } catch (Exception error) {
            painting = true;
        }

    }

    /**
     * start should run first, so that width, height and lineBuffer are set before paint needs
     * them.
     */
    public final void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public abstract void onHide();

    public abstract void onShow();

    /**
     * visibilityChanged is set on each show and hide; ItemTable.update reads it to reload the most recent
     * queue entry. keyMask is cleared so a key held across the change does not stay set.
     */
    protected final void showNotify() {
        // started limits onShow to one call per hidden-to-shown change; a repeated showNotify only
        // resets the flags below.
        if (!started) {
            visibilityChanged = true;
            this.onShow();
            started = true;
            System.gc();
        }

        dirty = true;
        painting = true;
        keyMask = 0;
    }

    protected final void hideNotify() {
        // Ignored while InputState reports busy or after a stop request, so neither onHide nor
        // visibilityChanged is triggered then.
        if (InputState.isBusy()) {
            return;
        }
        
        if (stopRequested) {
            return;
        }
        
        if (started) {
            visibilityChanged = true;
            this.onHide();
            started = false;
        }

        dirty = true;
        painting = true;
        keyMask = 0;
    }

    public final int viewHeight() {
        return this.getHeight();
    }

    /**
     * Clears held keys, the press count and keyActive at once, without going through keyReleased.
     */
    public static final void resetInput() {
        keyActive = keyPressCount = keyMask = 0;
    }

    /**
     * Maps a key code (negative device codes or a keypad character code) to its keyMask bits, or
     * to 0 for any other key. On a press, a direction clears the opposite bit, and a soft key
     * clears the whole mask. For example, pressing right (-4 or '6') while left is held clears 4
     * before 8 is added. Releases pass false, so nothing is cleared then.
     */
    private static final int keyToMask(int keyCode, boolean isPress) {
        switch (keyCode) {
            case -7:
                if (isPress) {
                    keyMask = 0;
                }

                return 512;
            case -6:
                if (isPress) {
                    keyMask = 0;
                }

                return 256;
            case -5:
            case 53:
                return 16;
            case -4:
            case 54:
                if (isPress) {
                    keyMask &= 0xFFFB;
                }

                return 8;
            case -3:
            case 52:
                if (isPress) {
                    keyMask &= 0xFFF7;
                }

                return 4;
            case -2:
            case 56:
                if (isPress) {
                    keyMask &= 0xFFFE;
                }

                return 2;
            case -1:
            case 50:
                if (isPress) {
                    keyMask &= 0xFFFD;
                }

                return 1;
            case 35:
                return 128;
            case 42:
                return 32;
            case 48:
                return 64;
            case 49:
                if (isPress) {
                    keyMask &= 0xFFF5; // up-left
                }

                return 5;
            case 51:
                if (isPress) {
                    keyMask &= 0xFFF9;
                }

                // Diagonal keys return two bits: '3' gives up plus right (9), '7' down plus left
                // (6) and '9' down plus right (10), and each clears the two opposite bits.
                return 9;
            case 55:
                if (isPress) {
                    keyMask &= 0xFFF6;
                }

                return 6;
            case 57:
                if (isPress) {
                    keyMask &= 0xFFFA;
                }

                return 10;
        }

        return 0;
    }

    public void keyPressed(int keyCode) {
        try {
            // An exception for an unmapped code is caught, so the mask update below still runs.
            getGameAction(keyCode);
        } catch (Exception error) {
        }

        // keyToMask runs before the OR, so the opposite-direction or soft-key clearing happens
        // before the new bits are added.
        keyMask |= keyToMask(keyCode, true);
        if (++keyPressCount > Integer.MAX_VALUE) {
            keyPressCount = Integer.MAX_VALUE;
        }

        keyActive = 1;
        dirty = true;
    }

    public void keyRepeated(int keyCode) {
        if (++keyPressCount > Integer.MAX_VALUE) {
            keyPressCount = Integer.MAX_VALUE;
        }

        dirty = true;
    }

    public void keyReleased(int keyCode) {
        // 65535 minus the key's bits is their 16-bit complement, so only those bits clear. For
        // example, releasing '1' (bits 5) from mask 0x15 leaves 0x10. Releasing a diagonal also
        // clears a separately held direction that shares one of its bits.
        keyMask &= 65535 - keyToMask(keyCode, false);
        //is this the last key being released
        if (keyMask == 0) {
            keyPressCount = 0;
            keyActive = 0;
        }

        dirty = true;
    }
}
