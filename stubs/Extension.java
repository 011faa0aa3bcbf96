/*
 * Stand-in for the optional promotion add-on of the main menu, an ad service that is not rebuilt.
 * It says it is there, so the main menu shows the two rows it gates, which lead to screens 97 and
 * 98; there it paints a plain screen, and the right soft key leads back to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Extension {
	private static int width;
	private static int height;

	public static void init(Object midlet, Canvas canvas, int w, int h) {
		width = w;
		height = h;
	}

	public static boolean isAvailable() {
		return true;
	}

	public static boolean isExitAvailable() {
		return true;
	}

	/** Key is the game's id of the key released, 0 for none; 26 is the right soft key. */
	public static boolean shouldShow(int key) {
		return key == 26;
	}

	public static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.drawString("Add-on stand-in", width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("Right soft key: back", width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
	}
}
