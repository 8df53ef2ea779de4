package monkey;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AudioPlayer;

/** 
* MIDP lifecycle entry point.
*/
public class Monkey extends MIDlet { 
	private MonkeyCanvas game;

	public static Display display;

	protected void destroyApp(boolean unconditional) {
		MonkeyCanvas.reset();
	}

	protected void pauseApp() {
		game.onHide();
	}

	protected void startApp() {
		System.out.println("Monkey.startApp");
		// startApp runs again on resume after pauseApp, so the canvas is built and started only on
		// the first call; later calls resume the game that pauseApp paused.
		if (game != null) {
			game.onShow();
		} else {
			// Initialise the game and canvas
			game = new MonkeyCanvas(this);
			display = Display.getDisplay(this);
			display.setCurrent(game);
			game.start(this);
			game.startThread();
		}
	}

	public void exitToURL(final String url) {
		try {
			game.onExit();
		} catch (Throwable e) {
			;
		}
	}

	public void quitApp() {
		AudioPlayer.shutdown(this);
		try {
			notifyDestroyed();
		} catch (Throwable swallow) {
			;
		}
	}
}
