package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a GlyphSheet font. A character the sheet lacks is drawn with the system font in
 * this renderer's colour. '|' breaks a line, and every draw returns the y below its last line.
 */
public final class TextRenderer {
    private GlyphSheet font;
    private int glyphHeight;
    private int lineGap;
    private int charGap;
    private Font systemFont = Font.getDefaultFont();
    private int color;
    private boolean bold;
    // 0 left, 1 centre, 2 right of x
    private int align;

    public final void load(GlyphSheet font, int lineGap, int charGap) {
        this.font = font;
        this.lineGap = lineGap;
        this.charGap = charGap;
        this.glyphHeight = 0;
        if (font != null) {
            for (int f = 0; f < font.frameCount(); ++f) {
                this.glyphHeight = Math.max(this.glyphHeight, font.frameField(f, 3));
            }
        }
    }

    /** The system font for missing characters; bold draws them twice, 1 pixel apart. */
    public final void init(int face, int style, int size, int color, int bold) {
        this.systemFont = Font.getFont(face, style, size);
        this.color = color;
        this.bold = bold != 0;
    }

    public final void setAlign(int align) {
        this.align = align;
    }

    public final int getLineHeight() {
        return Math.max(this.glyphHeight, this.systemFont.getHeight()) + this.lineGap;
    }

    public final int drawItem(Graphics g, int x, int y, int textId) {
        return this.drawString(g, x, y, ItemTable.strings[textId].getText());
    }

    /** The text ends at a 0 byte or at the end of the array. */
    public final int drawBytes(Graphics g, int x, int y, byte[] text) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < text.length && text[i] != 0; ++i) {
            buffer.append((char) (text[i] & 255));
        }

        return this.drawString(g, x, y, buffer.toString());
    }

    /** Zero-padded to at least digits digits. */
    public final int drawNumber(Graphics g, int x, int y, int value, int digits) {
        StringBuffer buffer = new StringBuffer(String.valueOf(value));

        while (buffer.length() < digits) {
            buffer.insert(0, '0');
        }

        return this.drawString(g, x, y, buffer.toString());
    }

    public final void drawChar(Graphics g, int x, int y, int ch) {
        this.drawString(g, x, y, String.valueOf((char) ch));
    }

    public final int drawString(Graphics g, int x, int y, String text) {
        int height = this.measureText(text) * this.getLineHeight();
        this.drawPagedText(g, x, y, 0, height, text, 0);
        return y + height;
    }

    /**
     * Draws the lines from firstLine on that fit in the box, aligned within [x, x + width], and
     * returns the index of the first line not drawn. With a null Graphics nothing is drawn and
     * there is no height limit, so the result is the line count.
     */
    public final int drawPagedText(Graphics g, int x, int y, int width, int height, String text, int firstLine) {
        int lineHeight = this.getLineHeight();
        int bottom = y + height;
        int line = 0;
        int start = 0;
        int end;
        x += width * this.align >> 1;

        do {
            end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }

            if (g != null && line >= firstLine) {
                if (y + lineHeight > bottom) {
                    return line;
                }

                this.drawLine(g, x, y, text, start, end);
                y += lineHeight;
            }

            ++line;
            start = end + 1;
        } while (end < text.length());

        return line;
    }

    /** The number of lines, counted as drawPagedText counts them. */
    public final int measureText(String text) {
        return this.drawPagedText(null, 0, 0, 0, 0, text, 0);
    }

    private void drawLine(Graphics g, int x, int y, String text, int start, int end) {
        x -= this.lineWidth(text, start, end) * this.align >> 1;
        g.setFont(this.systemFont);
        g.setColor(this.color);

        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            int f = this.find(c);
            if (f >= 0) {
                this.font.draw(g, x, y, f);
                x += this.font.frameField(f, 2) + this.charGap;
            } else {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                if (this.bold) {
                    g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
                }

                x += this.systemFont.charWidth(c) + this.charGap;
            }
        }
    }

    private int lineWidth(String text, int start, int end) {
        int width = 0;

        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            int f = this.find(c);
            width += (f >= 0 ? this.font.frameField(f, 2) : this.systemFont.charWidth(c)) + this.charGap;
        }

        return width;
    }

    // The frame drawing this character code, or -1 when the sheet lacks it
    private int find(int ch) {
        if (this.font != null) {
            for (int f = this.font.frameCount() - 1; f >= 0; --f) {
                if (this.font.frameField(f, 6) == ch) {
                    return f;
                }
            }
        }

        return -1;
    }
}
