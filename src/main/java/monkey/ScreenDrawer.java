/*
 * Static drawing helpers for a MIDP Graphics screen: linear colour blending, stacked vertical
 * gradient bands, a striped white fade, an animated cursor sprite, lines with a one-pixel outline,
 * and zero-terminated digit text for clock and timer readouts. A time-driven sine offset feeds the
 * cursor wobble. loadImages must run before drawCursor or the text panels are used, since it
 * creates the glyph sheet and both renderers. switchSession keeps one static Stage and swaps its
 * two sprite assets in GameEngine.loader when the stage type changes. The fade level and the text
 * buffer are static and shared by all callers.
 */
package monkey;

import javax.microedition.lcdui.Graphics;

import unnamed.GameEngine;
import unnamed.GlyphSheet;
import unnamed.ItemTable;
import unnamed.TextRenderer;

public class ScreenDrawer {

   public final int getHeight() {
      return this.height;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   public final int getWidth() {
      return this.width;
   }

   public final void setWidth(int width) {
      this.width = width;
   }

   public GameScene view;
   /**
    * Created by initParticles with a size argument of 100; stays null until then.
    */
   protected EnemySprite particles;
   protected int width;
   protected int height;
   /**
    * Shared by every caller; replaced only when switchSession sees a different type.
    */
   public static Stage currentSession;
   public static TextRenderer panel;
   public static TextRenderer labelPanel;

   private static GlyphSheet sprite;
   // Pairs of (dx, dy) offsets; the last pair draws the line itself
   private static byte[] directions = new byte[]{0, 1, 0, -1, -1, 0, 1, 0, 0, 0};
   /**
    * Counts from 255 down to 0 in steps of 16 inside drawFade; 0 means the transition is over.
    */
   protected static int fade = 255;
   // Shared zero-terminated text buffer for the time formatters
   private static byte[] time = new byte[10];

   // Converts a 12-bit fixed-point value to an integer
   public static final int fixedToInt(int value) {
      // Shifting left 2 and back right 2 sign-extends from bit 29, so 8192 becomes 2, then 8, then
      // 2 again.
      return value >> 12 << 2 >> 2;
   }

   public static final int intToFixed(int value) {
      return fixedToInt(value << 12);
   }

   public final void initParticles() {
      this.particles = new EnemySprite(100);
   }

   public static void loadImages() {
      sprite = new GlyphSheet();
      sprite.init(GameEngine.loader.getImage(996801485703287L), 14);
      labelPanel = new TextRenderer();
      labelPanel.load(GameEngine.loader.getSprite(983211668190551L), 10, 0);
      labelPanel.init(0, 0, 8, 6072052, 1);
      panel = new TextRenderer();
      panel.load(GameEngine.loader.getSprite(966552359343241L), 10, 0);
      panel.init(0, 0, 0, 16762630, 0);
   }

   public static int scaleFixed(int phase, int amplitude, int speed) {
      // Uses MonkeyCanvas.lastTick as the time and 0 as the phase.
      return scaleByLong(0, amplitude, speed, MonkeyCanvas.lastTick);
   }

   // Sine oscillation of the given amplitude driven by the given time
   public static int scaleByLong(int phase, int amplitude, int speed, long millis) {
      // The wrapped millis are multiplied by 5000, the phase by ten million is added, the sum is
      // scaled by speed and shifted down 12 bits; the angle is reduced modulo 25736 before
      // FixedMath.sin, and the product with amplitude is converted back by FixedMath.toInt.
      int angle = (int)((millis % 1844674407370955L * 5000L + phase * 10000000L) * speed >> 12);
      return FixedMath.toInt(FixedMath.sin(angle % 25736) * amplitude);
   }

   public static int blendColor(int from, int to, int ratio) {
      int red = from >> 16 & 255;
      int green = from >> 8 & 255;
      int blue = from & 255;
      int deltaRed = (to >> 16 & 255) - red;
      int deltaGreen = (to >> 8 & 255) - green;
      int deltaBlue = (to & 255) - blue;
      // Ratio is clamped to 0..255, where 0 returns from unchanged.
      if(ratio > 255) {
         ratio = 255;
      } else if(ratio < 0) {
         ratio = 0;
      }

      // Dividing by 256, not 255, means the target is never fully reached: black to white at ratio
      // 255 gives 0xFEFEFE, and at 128 gives 0x7F7F7F; a negative delta moves down, e.g. 200
      // toward 100 at 128 gives 150.
      red = red + (deltaRed * ratio >> 8) & 255;
      green = green + (deltaGreen * ratio >> 8) & 255;
      blue = blue + (deltaBlue * ratio >> 8) & 255;
      return red << 16 | green << 8 | blue;
   }

   public static void drawGradientBands(Graphics g, int[] heights, int[] colors, int x, int y, int width, int height, int maxY, int bandY) {
      // Bands always start at or above the top, so a positive start is pulled up to 0.
      if(bandY > 0) {
         bandY = 0;
      }

      // colors needs one more entry than the bands drawn, because each band blends colors[band]
      // into colors[band + 1].
      for(int band = 0; band < colors.length - 1; ++band) {
         if(bandY > maxY) {
            break;
         }

         int bandHeight = heights[band];
         // Bands lying wholly above row 0 are skipped but still advance bandY.
         if(bandY + bandHeight > 0) {
            int fromColor = colors[band];
            int toColor = colors[band + 1];
            // A band crossing maxY is cut off there and its end colour blended by the visible
            // fraction: with a band height of 40 and 10 rows left, (10 << 12) / 40 >> 4 gives 64,
            // a quarter of the way.
            if(bandY + bandHeight > maxY) {
               bandHeight = maxY - bandY;
               toColor = blendColor(fromColor, toColor, (bandHeight << 12) / heights[band] >> 4);
            }

            div_grad(g, fromColor, toColor, bandHeight, width, 24, 0, bandY);
         }

         bandY += heights[band];
      }

   }

   private static void div_grad(Graphics g, int fromColor, int toColor, int height, int width, int step, int x, int y) {
      // A zero height returns before the division.
      if(height != 0) {
         int ratio = 0;
         // 1044480 is 255 shifted left 12, so ratioStep is the per-row increase in 1/256 units;
         // ratio >> 8 then runs up to 255 across the band. With height 48 and step 24 the two
         // rects get ratios 127 and 255.
         int ratioStep = 1044480 / height >> 4;
         int row = 0;
         // A non-positive step would never advance row, so it becomes 1.
         if(step <= 0) {
            step = 1;
         }

         while(row < height) {
            ratio += ratioStep * step;
            int color = blendColor(fromColor, toColor, ratio >> 8);
            g.setColor(color);
            g.fillRect(x, y + row, width, step);
            row += step;
         }
      }

   }

   public static void drawCursor(Graphics g, int x, int y, int color, int frame) {
      // Frames below 8 get a 12x12 square in the given colour centred on the point, behind the
      // sprite.
      if(frame < 8) {
         g.setColor(color);
         g.fillRect(x - 6, y - 6, 12, 12);
      }

      if(frame >= 8) {
         // Frames 8 to 11 wobble by up to 3 pixels: left, right, down and up respectively, the
         // sign following the sine.
         int offset = scaleFixed(0, 3, 30);
         switch(frame) {
         case 8:
            x -= offset;
            break;
         case 9:
            x += offset;
            break;
         case 10:
            y += offset;
            break;
         case 11:
            y -= offset;
         }
      }

      sprite.draw(g, x, y, frame);
   }

   public static boolean isFaded() {
      return fade == 0;
   }

   public static void resetFade() {
      fade = 255;
   }

   public static void drawFade(Graphics g, boolean fadeIn) {
      int level = fade;
      // Fade-in uses the falling level, so the stripes thin out; fade-out inverts it, so they
      // thicken and stay full once fade is 0.
      if(!fadeIn) {
         level = 255 - fade;
      }

      // A fade-out starts at level 0, so the block also runs while the fade still counts down.
      if(level > 0 || fade > 0) {
         g.setColor(16777215);
         // With a clip of 320 rows the stripe pitch is 10; level 255 gives 19-row stripes that
         // overlap into full white, level 64 gives 5-row stripes.
         int stripe = g.getClipHeight() / 32;

         for(int i = 0; stripe * i < g.getClipHeight(); ++i) {
            int stripeHeight = level * stripe / 128;
            g.fillRect(0, stripe * i, g.getClipWidth(), stripeHeight);
         }

         // From 255 it takes 16 calls to reach 0.
         if(fade > 0) {
            fade -= 16;
         }

         if(fade < 0) {
            fade = 0;
         }
      }

   }

   public static void switchSession(int x, int y, int type, boolean skipPreload) {
      // Keeping the same type skips all asset work and only resets the existing Stage.
      if(currentSession == null || type != currentSession.getType()) {
         ItemTable table = GameEngine.loader;
         if(currentSession != null) {
            switch(currentSession.getType()) {
            case 0:
               table.removeEntry(340485057629883L);
               table.removeEntry(322980496817510L);
               break;
            case 1:
               table.removeEntry(268917039020884L);
               table.removeEntry(246491962125595L);
               break;
            case 2:
               table.removeEntry(400969482509615L);
               table.removeEntry(368106000416404L);
            }

            // Any Throwable from update is discarded so the switch goes on after unloading.
            try {
               table.update();
               table.update();
            } catch (Throwable ignored) {
               ;
            }
         }

         long[] ids = new long[2];
         switch(type) {
         case 0:
            ids[0] = 340485057629883L;
            ids[1] = 322980496817510L;
            break;
         case 1:
            ids[0] = 268917039020884L;
            ids[1] = 246491962125595L;
            break;
         case 2:
            ids[0] = 400969482509615L;
            ids[1] = 368106000416404L;
         }

         // With skipPreload the sprites are read from the table without a load request first.
         if(!skipPreload) {
            table.startLoad(ids);
            table.update();
            table.update();
            table.update();
         }

         currentSession = new Stage(x, y, type);
         GlyphSheet primary = new GlyphSheet();
         GlyphSheet secondary = new GlyphSheet();
         // For a type other than 0, 1 or 2, primary and secondary stay the freshly constructed
         // GlyphSheets.
         switch(type) {
         case 0:
            primary = table.getSprite(340485057629883L);
            secondary = table.getSprite(322980496817510L);
            break;
         case 1:
            primary = table.getSprite(268917039020884L);
            secondary = table.getSprite(246491962125595L);
            break;
         case 2:
            primary = table.getSprite(400969482509615L);
            secondary = table.getSprite(368106000416404L);
         }

         currentSession.setSprites(primary, secondary);
      }

      currentSession.reset();
      currentSession.setType(type);
   }

   public static void drawBorder(Graphics g, int x1, int y1, int x2, int y2, int lineColor, int outlineColor) {
      // The four outline copies, shifted one pixel down, up, left and right, are drawn first so
      // the centred line lands on top.
      for(int i = 0; i < directions.length; i += 2) {
         if(i == directions.length - 2) {
            g.setColor(lineColor);
         } else {
            g.setColor(outlineColor);
         }

         g.drawLine(x1 + directions[i], y1 + directions[i + 1], x2 + directions[i], y2 + directions[i + 1]);
      }

   }

   // Draws the time as HHH:MM:SS
   public static int drawClock(TextRenderer font, Graphics g, int x, int y, long millis) {
      // Hours show only their last three digits: 3723000 ms gives 001:02:03.
      int seconds = (int)(millis / 1000L % 60L);
      int minutes = (int)(millis / 60000L % 60L);
      int hours = (int)(millis / 3600000L);
      time[0] = (byte)(hours / 100 % 10 + 48);
      time[1] = (byte)(hours / 10 % 10 + 48);
      time[2] = (byte)(hours % 10 + 48);
      time[3] = 58;
      time[4] = (byte)(minutes / 10 % 10 + 48);
      time[5] = (byte)(minutes % 10 + 48);
      time[6] = 58;
      time[7] = (byte)(seconds / 10 % 10 + 48);
      time[8] = (byte)(seconds % 10 + 48);
      time[9] = 0;
      // The shared buffer is overwritten by the next formatter call.
      return font.drawBytes(g, x, y, time);
   }

   // Draws the time as MM:SS.hh
   public static int drawElapsed(TextRenderer font, Graphics g, int x, int y, long millis) {
      // Hours are dropped and minutes wrap at 60: 754320 ms gives 12:34.32.
      int seconds = (int)(millis / 1000L % 60L);
      int minutes = (int)(millis / 60000L % 60L);
      time[0] = (byte)(minutes / 10 % 10 + 48);
      time[1] = (byte)(minutes % 10 + 48);
      time[2] = 58;
      time[3] = (byte)(seconds / 10 % 10 + 48);
      time[4] = (byte)(seconds % 10 + 48);
      time[5] = 46;
      time[6] = (byte)((int)(millis / 100L % 10L) + 48);
      time[7] = (byte)((int)(millis / 10L % 10L) + 48);
      time[8] = 0;
      return font.drawBytes(g, x, y, time);
   }

   // Draws the time as a signed +SS.hh difference
   public static int drawSignedTime(TextRenderer font, Graphics g, int x, int y, long millis) {
      if(millis < 0L) {
         time[0] = 45;
         millis = -millis;
      } else {
         time[0] = 43;
      }

      // Seconds wrap at 60 and there is no minute field, so -1250 ms gives -01.25 and 61500 ms
      // gives +01.50.
      int seconds = (int)(millis / 1000L % 60L);
      time[1] = (byte)(seconds / 10 % 10 + 48);
      time[2] = (byte)(seconds % 10 + 48);
      time[3] = 46;
      time[4] = (byte)((int)(millis / 100L % 10L) + 48);
      time[5] = (byte)((int)(millis / 10L % 10L) + 48);
      time[6] = 0;
      return font.drawBytes(g, x, y, time);
   }
}
