package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The startup question whether to play with sound, and the audio hooks run before quitting.
 * answerYes() answers yes and answerNo() answers no; nextCommand() hands the answer out once (1 yes,
 * 2 no) and then 3, done. The texts are not loaded yet when the question shows, so it is drawn
 * with the system font.
 */
public final class AudioPlayer {
    private static int answer = 0;
    private static boolean answered = false;

    public static void answerYes() {
        if (answer == 0) {
            answer = 1;
        }
    }

    public static void answerNo() {
        if (answer == 0) {
            answer = 2;
        }
    }

    public static int nextCommand() {
        if (answered) {
            return 3;
        }

        if (answer != 0) {
            answered = true;
        }

        return answer;
    }

    public static void draw(Graphics g, int w, int h) {
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(10, (h >> 1) - lineHeight, w - 20, lineHeight * 2);
        g.setColor(0x000000);
        g.drawRect(10, (h >> 1) - lineHeight, w - 21, lineHeight * 2 - 1);
        g.drawString("Sound?", w >> 1, (h >> 1) - (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        g.drawString("Yes", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("No", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The game's sounds play through SoundPlayer, which MonkeyCanvas.exitGame releases before it
     * quits, so nothing is left playing here.
     */
    public static void stopAll() {
    }

    public static void shutdown(MIDlet midlet) {
    }
}
