package monkey;

import javax.microedition.lcdui.Graphics;

import unnamed.GameEngine;
import unnamed.TextRenderer;

/**
 * Menu screen base: keeps the state table, the current row and its selection, and turns the
 * fire and soft keys into the actions of the current row. The subclass moves the selection,
 * runs the actions and draws the screen through the hooks.
 *
 * A row holds [0] its code, [2] the title, [3]/[4] the left label and action, [5]/[6] the right
 * label and action, [8] the option count, [9] the draw type, and from [11] one triple per option.
 */
public abstract class BaseScreen {
    public static int screenWidth;
    /** Half the canvas height: the vertical centre that panels and texts are placed around. */
    public static int halfHeight;
    protected Graphics graphics;
    /** x of centred texts. */
    protected int textX;
    /** Full canvas height. */
    protected int screenHeight;
    protected TextRenderer[] sprites;
    protected int selection;
    protected int[][] stateRows;
    protected int stateIndex;

    /**
     * Takes the state table and the canvas size. The resources are loaded later by prepare().
     * @param stride entries per option in a row (the subclass reads them as triples)
     */
    public void start(MonkeyCanvas c, int stride, int[][] table) {
        stateRows = table;
        screenWidth = c.screenWidth();
        screenHeight = c.screenHeight();
        halfHeight = screenHeight >> 1;
        textX = screenWidth >> 1;
    }

    /**
     * Makes the row with this code the current one without running any hook.
     */
    public void selectState(int code) {
        for (int i = 0; i < stateRows.length; i++) {
            if (stateRows[i][0] == code) {
                stateIndex = i;
                return;
            }
        }
    }

    /**
     * Switches to the row with this code. A code without a row leaves the state unchanged.
     */
    public void changeState(int code) {
        selectState(code);
    }

    /**
     * Called every tick with the held keys. updateState returns false when it used the keys
     * itself. Otherwise a fresh press of fire or the left soft key runs the left action and the
     * right soft key runs the right action, if the row shows a label for it. The keys are
     * cleared before the action, so a key still held does not act on the next screen.
     */
    public void onKey(int keys) {
        int[] row = stateRows[stateIndex];
        if (!updateState(keys, row)) {
            return;
        }
        if (GameEngine.keyActive != 1) {
            return;
        }
        if ((keys & (16 | 256)) != 0) {
            if (row[3] != 0) {
                GameEngine.resetInput();
                handleKey(row[4]);
            }
        } else if ((keys & 512) != 0) {
            if (row[5] != 0) {
                GameEngine.resetInput();
                handleKey(row[6]);
            }
        } else if ((keys & (4 | 8)) == 0) {
            // Other keys (up and down scroll the lists) act on the tick they are pressed only;
            // left and right stay fresh until updateState turns the wheel.
            GameEngine.keyActive = 0;
        }
    }

    /**
     * Background only, for the screens shown before the menu resources are loaded.
     */
    public void paint(Graphics g) {
        graphics = g;
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void paintScene(Graphics g) {
        graphics = g;
        paintOverlay();
        drawState();
        drawLayers();
    }

    /**
     * Loads the menu resources; called once they are in the loader.
     */
    public void prepare() {
        init();
    }

    /** x of the left soft key label. */
    protected int getLeftKeyX() {
        return 3;
    }

    /** y of the soft key labels. */
    protected int getSoftKeyY() {
        return screenHeight - 20;
    }

    /** x of the right soft key label. */
    protected int getRightX() {
        return screenWidth - 3;
    }

    /**
     * Entry k of the selected option's triple; entry 0 is its label id.
     */
    protected int entryIndex(int k) {
        return stateRows[stateIndex][11 + 3 * selection + k];
    }

    public abstract void init();

    protected abstract void handleKey(int key);

    protected abstract boolean updateState(int keys, int[] row);

    public abstract void paintOverlay();

    protected abstract void drawLayers();

    protected abstract void drawState();
}
