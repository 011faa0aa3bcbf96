/*
 * Drives one game through the pause menu by key presses, with the tests run in name order so each
 * goes on from the state the one before left. The cheats unlocked in the first test are switched
 * on in the second and used to skip to level 2. Then come restart, quit with level select, and
 * exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu's rows, the cheats in play and level select, in order in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	/**
	 * Waits for mode 11 before choosing, so that the row is picked on the pause menu.
	 */
	static void pause(int row) {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue("paused", GameDriver.waitForMode(11));
		GameDriver.choose(row);
	}

	/**
	 * Energy and fuel are held in int arrays; the value tested is element 0.
	 */
	static int first(String name) {
		return ((int[]) GameDriver.get(name))[0];
	}

	/** Help and back, sound off and on; "no" to the restart question keeps the game. */
	@Test
	public void a_pauseRows() {
		GameDriver.toMainMenu(true);
		// Entering the cheat keys on the main menu unlocks the cheat row that the later tests use.
		for (int i = 0; i < OptionsTest.CHEAT_KEYS.length; i++) {
			GameDriver.press(OptionsTest.CHEAT_KEYS[i]);
		}
		GameDriver.choose(1);
		assertTrue(GameDriver.waitForMode(6));
		// The wait lets the level-start message come up; the left soft key dismisses it so the
		// hero can walk.
		GameDriver.sleep(300);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.hold(GameDriver.RIGHT, 300);
		// x is kept so that the end of the test can show that "no" to restart leaves the game
		// where it was.
		int x = PlayTest.x();
		pause(2);
		assertTrue("help", GameDriver.waitForMode(8));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue("back to pause", GameDriver.waitForMode(11));
		GameDriver.choose(3);
		assertEquals("sound off", 0, GameDriver.getInt("soundVolume"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals("sound on", 3, GameDriver.getInt("soundVolume"));
		// Two rows up from the sound row is row 1, restart; fire answers "no", which is
		// highlighted first.
		GameDriver.press(GameDriver.UP, 2);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("restart question", GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.FIRE);
		assertTrue("no: back to pause", GameDriver.waitForMode(11));
		// Back on pause, fire resumes play, so row 0 is in focus again.
		GameDriver.press(GameDriver.FIRE);
		assertTrue("resumed", GameDriver.waitForMode(6));
		assertEquals("the game is kept", x, PlayTest.x());
	}

	/** In play: infinite health, T-energy, lives and grenades hold their values. */
	@Test
	public void b_cheatsInPlay() {
		pause(6);
		assertTrue("cheat menu", GameDriver.waitForMode(99));
		// Rows 0 to 3 switch on the four cheats in turn.
		for (int row = 0; row < 4; row++) {
			GameDriver.choose(row);
		}
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue("back to pause", GameDriver.waitForMode(11));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		((int[]) GameDriver.get("energy"))[0] = 10;
		((int[]) GameDriver.get("fuel"))[0] = 10;
		// The values are knocked down and, after 300 ms of play, found back at 100, 9999, 3 and 1.
		GameDriver.set("lives", Byte.valueOf((byte) 0));
		GameDriver.set("grenadeCount", Byte.valueOf((byte) 0));
		GameDriver.sleep(300);
		assertEquals(100, first("energy"));
		assertEquals(9999, first("fuel"));
		assertEquals(3, GameDriver.getInt("lives"));
		assertEquals(1, GameDriver.getInt("grenadeCount"));
	}

	/** From pause: skip level leads to the results and on to level 2. */
	@Test
	public void c_skipLevel() {
		pause(6);
		assertTrue(GameDriver.waitForMode(99));
		// Row 4 skips the level; fire is pressed until the intro (mode 12), then the left soft key
		// starts level 2.
		GameDriver.choose(4);
		assertTrue("results", GameDriver.waitForMode(16));
		assertTrue("level intro", GameDriver.pressUntil(GameDriver.FIRE, 12));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals(2, GameDriver.getInt("currentLevel"));
	}

	/** "yes" to the restart question starts the level again with three lives. */
	@Test
	public void d_restart() {
		// With one life left, "yes" must bring lives back to 3 while the level stays 2.
		GameDriver.set("lives", Byte.valueOf((byte) 1));
		pause(1);
		assertTrue(GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.RIGHT);
		assertTrue("level intro", GameDriver.pressUntil(GameDriver.FIRE, 12));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals(2, GameDriver.getInt("currentLevel"));
		assertEquals(3, GameDriver.getInt("lives"));
	}

	/** Quit to the main menu; level select wraps over the levels reached and starts one. */
	@Test
	public void e_quitAndLevelSelect() {
		pause(4);
		assertTrue(GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("main menu", GameDriver.waitForMode(5));
		// Level select starts on level 1; with level 2 the highest reached, left wraps from 1 to
		// 2.
		GameDriver.choose(2);
		assertTrue("level select", GameDriver.waitForMode(14));
		assertEquals(1, GameDriver.getInt("currentLevel"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals("1 wraps to the last level reached", 2, GameDriver.getInt("currentLevel"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals("no change while the picture slides", 2, GameDriver.getInt("currentLevel"));
		// A press made while the picture slides is ignored, so the test waits before right wraps 2
		// back to 1.
		GameDriver.sleep(1000);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals("level 3 is not reached", 1, GameDriver.getInt("currentLevel"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue("back", GameDriver.waitForMode(5));
		GameDriver.choose(2);
		assertTrue(GameDriver.waitForMode(14));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.sleep(1000);
		assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 6));
		assertEquals(2, GameDriver.getInt("currentLevel"));
	}

	/** From pause: exit with its question closes the application. */
	@Test
	public void f_exit() {
		// This dismisses level 2's start message; row 5 is exit, and "yes" closes the MIDlet
		// within 500 ms.
		GameDriver.sleep(300);
		GameDriver.press(GameDriver.LEFT_SOFT);
		pause(5);
		assertTrue(GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(500);
		assertTrue(GameDriver.isDestroyed());
	}
}
