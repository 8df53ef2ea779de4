/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that jar): the pixel
 * drawing the game calls, for the 8888 ARGB format only.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
	int TYPE_INT_8888_ARGB = 8888;

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);
}
