/*
 * Stand-in for the Nokia UI API's FullCanvas (no registry serves that jar): a Canvas in
 * full-screen mode, all that the game uses of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
