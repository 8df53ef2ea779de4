package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image. Every frame has 7 shorts in the table: x, y, w and h of its rectangle
 * in the image, the hotspot subtracted from the draw position, and the character code it draws
 * (0 when the sheet is not a font). Frame numbers wrap past the last frame.
 */
public final class GlyphSheet {
    // Sprite transforms for 0..3 clockwise quarter turns, plain and mirrored first
    private static final int[] turns = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] mirrorTurns = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
    private Image image;
    private short[] frames;
    private int count;

    /** Archive sheets: table holds 7 shorts per frame. */
    public final void setData(Image image, short[] table) {
        this.image = image;
        this.frames = table;
        this.count = table.length / 7;
    }

    /** A strip of equal cells side by side, each with its hotspot at the centre. */
    public final void init(Image image, int frames) {
        int cellW = image.getWidth() / frames;
        int cellH = image.getHeight();
        this.initGrid(image, cellW, cellH, cellW >> 1, cellH >> 1);
    }

    /** Cells run left to right, then top to bottom; all share the hotspot. */
    public final void initGrid(Image image, int cellW, int cellH, int hotX, int hotY) {
        int cols = image.getWidth() / cellW;
        int n = cols * (image.getHeight() / cellH);
        short[] table = new short[n * 7];

        for (int i = 0; i < n; ++i) {
            table[i * 7] = (short) (i % cols * cellW);
            table[i * 7 + 1] = (short) (i / cols * cellH);
            table[i * 7 + 2] = (short) cellW;
            table[i * 7 + 3] = (short) cellH;
            table[i * 7 + 4] = (short) hotX;
            table[i * 7 + 5] = (short) hotY;
        }

        this.setData(image, table);
    }

    public final void draw(Graphics g, int x, int y, int frame) {
        this.drawRotated(g, x, y, frame, 0);
    }

    /**
     * manip takes the Nokia values: 0x2000 flips horizontally, 0x4000 vertically, and 90, 180 or
     * 270 rotate counter-clockwise. The hotspot turns with the frame.
     */
    public final void drawRotated(Graphics g, int x, int y, int frame, int manip) {
        if (this.count == 0) {
            return;
        }

        int base = frame % this.count * 7;
        int w = this.frames[base + 2];
        int h = this.frames[base + 3];
        int hotX = this.frames[base + 4];
        int hotY = this.frames[base + 5];
        boolean mirror = (manip & 0x2000) != 0;
        int angle = manip & 0x1FF;
        // A vertical flip is a horizontal one turned by 180.
        if ((manip & 0x4000) != 0) {
            mirror = !mirror;
            angle += 180;
        }

        if (mirror) {
            hotX = w - hotX;
        }

        int quarter = (360 - angle % 360) % 360 / 90;

        // Each clockwise quarter turn moves the point (px, py) of a w x h frame to (h - py, px).
        for (int i = 0; i < quarter; ++i) {
            int t = hotX;
            hotX = h - hotY;
            hotY = t;
            t = w;
            w = h;
            h = t;
        }

        g.drawRegion(this.image, this.frames[base], this.frames[base + 1], this.frames[base + 2], this.frames[base + 3], mirror ? mirrorTurns[quarter] : turns[quarter], x - hotX, y - hotY, Graphics.TOP | Graphics.LEFT);
    }

    /** A field of the frame's table row: 2 is the width, 3 the height. */
    public final int frameField(int frame, int field) {
        return this.frames[frame % this.count * 7 + field];
    }

    public final Image getImage() {
        return this.image;
    }

    public final int frameCount() {
        return this.count;
    }
}
