import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Test driver: starts GameMidlet in MicroEmulator's headless mode (record stores in memory), as the
 * README's start command does with a window, and presses keys on the canvas as a user would. The
 * game's classes are loaded by the emulator, so its fields are read by name. One game a JVM: the
 * build forks one for each test class.
 */
public final class GameDriver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;
	private static final long FRAME = 70;
	private static MIDlet midlet;
	private static Canvas canvas;

	public static synchronized Canvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--appclasspath", "target/classes", "--propertiesjad", "game.jad",
					"GameMidlet" });
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	/** Presses and holds the key for two frames, releases it and waits two frames. */
	public static void press(int keyCode) {
		key(true, keyCode);
		sleep(2 * FRAME);
		key(false, keyCode);
		sleep(2 * FRAME);
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	public static void hold(int keyCode, long millis) {
		key(true, keyCode);
		sleep(millis);
		key(false, keyCode);
		sleep(2 * FRAME);
	}

	/** A field of GameCanvas, static or of the canvas. */
	public static Object get(String name) {
		try {
			Field field = field(name);
			return field.get(canvas);
		} catch (Exception e) {
			throw new IllegalStateException(name + ": " + e);
		}
	}

	public static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	public static void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (Exception e) {
			throw new IllegalStateException(name + ": " + e);
		}
	}

	/** The selected row of the menus (MenuSelection). */
	public static int selected() {
		try {
			Field field = canvas.getClass().getClassLoader().loadClass("MenuSelection").getDeclaredField("row");
			field.setAccessible(true);
			return field.getInt(null);
		} catch (Exception e) {
			throw new IllegalStateException("selected: " + e);
		}
	}

	/** From the start through the sound question (answered `sound`) and the title to the main menu. */
	public static void toMainMenu(boolean sound) {
		start();
		waitForMode(10);
		if (sound) {
			press(RIGHT);
		}
		press(FIRE);
		waitForMode(1);
		press(FIRE);
		waitForMode(5);
	}

	/**
	 * From the start to play on `level`: the cheats unlocked (as OptionsTest keys them in), then
	 * options, the cheat menu's start-level row, the loading screen and the level's briefing; play
	 * starts with the level's message up.
	 */
	public static void toLevel(int level) {
		toMainMenu(false);
		fromMainMenuTo(level);
	}

	public static void fromMainMenuTo(int level) {
		set("cheatUnlocked", Boolean.TRUE);
		choose(4);
		waitForMode(7);
		while (selected() != 2) {
			press(DOWN);
		}
		press(FIRE);
		waitForMode(99);
		press(UP);
		set("startingLevel", Byte.valueOf((byte) level));
		press(FIRE);
		pressUntil(FIRE, 12);
		press(LEFT_SOFT);
		waitForMode(6);
	}

	/** Presses the key until the screen is `mode` (a loading screen waits for fire); false after 40 presses. */
	public static boolean pressUntil(int keyCode, int mode) {
		for (int i = 0; i < 40 && mode() != mode; i++) {
			press(keyCode);
		}
		return mode() == mode;
	}

	/** Moves down the main menu to the row showing `label` and confirms it. */
	public static void choose(int row) {
		while (selected() < row) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** The host pauses the MIDlet, as MicroEmulator does when its window is minimized. */
	public static void hide() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		sleep(4 * FRAME);
	}

	/** The host starts the paused MIDlet again, as on restoring its window. */
	public static void show() {
		try {
			MIDletBridge.getMIDletAccess(midlet).startApp();
		} catch (Exception e) {
			throw new IllegalStateException("startApp: " + e);
		}
		sleep(4 * FRAME);
	}

	public static boolean isDestroyed() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	public static int mode() {
		return getInt("currentMode");
	}

	/** Waits until the screen is `mode`; false after ten seconds. */
	public static boolean waitForMode(int mode) {
		for (int i = 0; i < 150 && mode() != mode; i++) {
			sleep(FRAME);
		}
		return mode() == mode;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * The key goes in as the emulator hands a device key to the current screen; none once the
	 * MIDlet has ended.
	 */
	public static void key(boolean pressed, int keyCode) {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		MIDletAccess access = context == null ? null : context.getMIDletAccess();
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		if (display == null) {
			return;
		} else if (pressed) {
			display.keyPressed(keyCode);
		} else {
			display.keyReleased(keyCode);
		}
	}
}
