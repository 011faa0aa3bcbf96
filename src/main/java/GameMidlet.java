/*
 * The MIDlet. startApp makes the one GameCanvas on the MIDlet's Display and starts its loop; pauseApp
 * and a later startApp hide and show it again. The static helpers let the canvas open an address and
 * end the application.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	private GameCanvas canvas;

	public GameMidlet() {
		instance = this;
	}

	protected void startApp() {
		// Coming back from pauseApp keeps the canvas; showNotify makes it current again.
		if (canvas == null) {
			canvas = new GameCanvas(this, Display.getDisplay(this));
			canvas.initGame();
		} else {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Hands the address to the platform; the second argument is not used. */
	public static void request(String url, int mode) {
		try {
			instance.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
	}

	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** Tells the platform the MIDlet's state: 0 paused, any other value asks to run again. */
	public static void notifyState(int state) {
		if (state == 0) {
			instance.notifyPaused();
		} else {
			instance.resumeRequest();
		}
	}
}
