/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves that jar): hands out a
 * DirectGraphics that draws through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				if (format == TYPE_INT_8888_ARGB) {
					g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
				}
			}
		};
	}
}
