/*
 * Opens the about page (main menu option 7, menu -4) and steps through it with Right. Each page
 * must begin at the row where the one before stopped, and the last must end at the line count
 * measureText gives for the about string. It then draws frame 3 of a glyph sheet and frame 3 plus
 * frameCount, which must match, so frame numbers wrap. Both must also match the frame's rectangle
 * copied straight from the sheet image.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.GlyphSheet;
import unnamed.ItemTable;

public class TextTest {
    @Test
    public void aboutPagesEndAtTheTextsLastLineAndASheetDrawsTheFrameAskedForWrapping() throws Exception {
        MonkeyCanvas game = Phone.toMenu();
        Object menus = Phone.get(game, "menuScreen");
        for (int tries = 0; tries < 20 && (Integer) Phone.get(menus, "selection") != 7; tries++) {
            Phone.press((Integer) Phone.get(menus, "selection") < 7 ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.pressUntil(Phone.FIRE, () -> Phone.menu() == -4);
        Phone.waitFor("the about page", () -> Phone.menu() == -4);
        // The forward arrow shows while the page drawn stops before measureText's line count.
        int lines = ScreenDrawer.labelPanel.measureText(ItemTable.strings[223].getText());
        int pages = 1;
        // Stops when pageCount reaches the line count, or after 10 pages. pages ends as the number
        // of presses plus one.
        for (; pages < 10 && (Integer) Phone.get(menus, "pageCount") < lines; pages++) {
            int end = (Integer) Phone.get(menus, "pageCount");
            Phone.press(Phone.RIGHT);
            assertEquals("the next page starts where this one stopped", end, Phone.get(menus, "rowOffset"));
        }
        assertTrue("the about text takes more than one page", pages > 1);
        assertEquals("the last page ends at the last line", lines, Phone.get(menus, "pageCount"));

        GlyphSheet icons = GameEngine.loader.getSprite(Tables.menuImages[5]);
        assertEquals(frame(icons, 3), frame(icons, 3 + icons.frameCount()));
        // frameField columns 0 to 3 serve here as the frame's x, y, width and height within the
        // sheet image.
        assertEquals(pixels(icons.getImage(), icons.frameField(3, 0), icons.frameField(3, 1), icons.frameField(3, 2), icons.frameField(3, 3)), frame(icons, 3));
    }

    /** The frame drawn at its hotspot onto an image of its size (the icons are opaque). */
    private static String frame(GlyphSheet sheet, int frame) {
        // The image takes the frame's width and height (columns 2 and 3). Drawing at columns 4 and
        // 5 places the frame at the image's corner.
        Image image = Image.createImage(sheet.frameField(frame, 2), sheet.frameField(frame, 3));
        sheet.draw(image.getGraphics(), sheet.frameField(frame, 4), sheet.frameField(frame, 5), frame);
        return pixels(image, 0, 0, image.getWidth(), image.getHeight());
    }

    private static String pixels(Image image, int x, int y, int w, int h) {
        // With scan length w, getRGB fills rgb row by row. Arrays.toString makes the pixels
        // comparable with assertEquals and readable when a check fails.
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        return java.util.Arrays.toString(rgb);
    }
}
