import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing level 1 from the quick start, in order: each test goes on from where the one before left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static int x() {
		return ((short[]) GameDriver.get("posX"))[0];
	}

	static int y() {
		return ((short[]) GameDriver.get("posY"))[0];
	}

	static int flags() {
		return ((int[]) GameDriver.get("flags"))[0];
	}

	static boolean message() {
		return ((Boolean) GameDriver.get("paused")).booleanValue();
	}

	/** The x of the walker (type 0) in play nearest the hero, or 9999. */
	static int walker() throws Exception {
		int nearest = 9999;
		for (Object entity : (Object[]) GameDriver.get("entities")) {
			Class<?> type = entity.getClass();
			Field flags = type.getDeclaredField("flags");
			flags.setAccessible(true);
			int x = type.getField("x").getShort(entity);
			if (type.getField("type").getByte(entity) == 0 && (flags.getInt(entity) & 2) != 0
					&& Math.abs(x - x()) < Math.abs(nearest - x())) {
				nearest = x;
			}
		}
		return nearest;
	}

	/** No story and no briefing; play starts with level 1's message and a full HUD. */
	@Test
	public void a_quickStart() {
		GameDriver.toMainMenu(false);
		GameDriver.choose(1);
		assertTrue(GameDriver.waitForMode(6));
		GameDriver.sleep(300);
		assertEquals(1, GameDriver.getInt("currentLevel"));
		assertTrue("the level-start message freezes play", message());
		// under the message the view is already the one of play: the camera inside the map, the hero down
		int cameraX = GameDriver.getInt("cameraX");
		assertEquals("on the floor under the message", 172, y());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(cameraX, GameDriver.getInt("cameraX"));
		assertFalse(message());
		assertEquals(100, ((int[]) GameDriver.get("energy"))[0]);
		assertEquals(3, GameDriver.getInt("lives"));
		int fuel = ((int[]) GameDriver.get("fuel"))[0];
		assertTrue(fuel > 400 && fuel <= 500);
		assertEquals("standing on the floor", 173, y());
	}

	/** The wall at the left end holds, walking right moves on, crouching stops the walk. */
	@Test
	public void b_walkAndCrouch() {
		GameDriver.hold(GameDriver.LEFT, 500);
		assertEquals("against the wall", 28, x());
		assertTrue("facing left", (flags() & 4) != 0);
		GameDriver.hold(GameDriver.RIGHT, 300);
		int x = x();
		assertTrue(x > 40);
		Thread crouch = new Thread() {
			public void run() {
				GameDriver.hold(GameDriver.DOWN, 500);
			}
		};
		crouch.start();
		GameDriver.sleep(250);
		assertTrue("crouching", (flags() & 0x100) != 0);
		GameDriver.hold(GameDriver.RIGHT, 200);
		assertEquals("no walking while crouched", x, x());
		GameDriver.sleep(400);
		assertEquals(0, flags() & 0x100);
	}

	/** A straight jump comes back down where it started; a second jump in the air is ignored. */
	@Test
	public void c_jump() {
		int x = x();
		GameDriver.press(GameDriver.UP);
		assertTrue("in the air", y() < 173);
		GameDriver.press(GameDriver.UP);
		assertEquals("the jump's start stays", 173, ((short[]) GameDriver.get("lastPos"))[1]);
		GameDriver.sleep(1500);
		assertEquals(173, y());
		assertEquals(x, x());
		GameDriver.press('3');
		GameDriver.sleep(1500);
		assertEquals(173, y());
		assertTrue("sideways to the right", x() > x + 20);
	}

	/** Past the sign and the grenade (messages, dismissed); from a stand, fire at a walker coming back 3 tiles off. */
	@Test
	public void d_shoot() throws Exception {
		for (int i = 0; i < 40 && (x() < 300 || GameDriver.getInt("grenadeCount") == 5); i++) {
			GameDriver.hold(GameDriver.RIGHT, 100);
			if (message()) {
				GameDriver.press(GameDriver.LEFT_SOFT);
			}
		}
		assertEquals("the grenade", 6, GameDriver.getInt("grenadeCount"));
		for (int i = 0; i < 150 && walker() - x() > 72; i++) {
			GameDriver.sleep(70);
		}
		int distance = walker() - x();
		assertTrue("3 tiles off: " + distance, distance >= 54);
		// each hit's burst plays its three frames at one frame for 8 ticks of the animation clock
		int[] start = { -1, -1, -1, -1, -1, -1 };
		int longest = 0;
		GameDriver.key(true, GameDriver.FIRE);
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; GameDriver.sleep(5)) {
			byte[] shots = (byte[]) GameDriver.get("shotFlags");
			int clock = GameDriver.getInt("animTimer");
			for (int i = 0; i < 6; i++) {
				if ((shots[i] & 8) != 0 && start[i] < 0) {
					start[i] = clock;
				} else if ((shots[i] & 8) == 0 && start[i] >= 0) {
					longest = Math.max(longest, clock - start[i]);
					start[i] = -1;
				}
			}
		}
		GameDriver.key(false, GameDriver.FIRE);
		assertTrue("a burst's ticks: " + longest, longest >= 16);
		assertTrue("a walker down", GameDriver.getInt("killCount") > 0);
		assertTrue("the first kill's message", message() && (GameDriver.getInt("shownHints") & 2) != 0);
		GameDriver.press(GameDriver.LEFT_SOFT);
	}

	/** The right soft key pauses, play stands still, resume (row 0) goes on where it stopped. */
	@Test
	public void e_pause() {
		int x = x();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(11));
		GameDriver.sleep(500);
		assertEquals(x, x());
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(6));
		GameDriver.hold(GameDriver.RIGHT, 200);
		assertTrue(x() > x);
	}

	/** Touching the exit shows its hint and ends the level: results that count the kill, then level 2. */
	@Test
	public void f_exit() {
		for (int i = 0; i < 30 && GameDriver.mode() == 6; i++) {
			if (message()) {
				GameDriver.press(GameDriver.LEFT_SOFT);
			}
			GameDriver.hold(GameDriver.RIGHT, 200);
		}
		assertTrue("results", GameDriver.waitForMode(16));
		assertTrue("the exit's hint", (GameDriver.getInt("shownHints") & 0x20) != 0);
		assertTrue("the kill counted", GameDriver.getInt("killCount") > 0);
		assertEquals(2, GameDriver.getInt("currentLevel"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue("loading level 2", GameDriver.waitForMode(4));
		GameDriver.sleep(2000);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("level 2's briefing", GameDriver.waitForMode(12));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals(2, GameDriver.getInt("maxLevel"));
	}

	/** Quit to the main menu from pause; continue starts the saved level after fire. */
	@Test
	public void g_continue() {
		GameDriver.sleep(300);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(11));
		// forgotten here, so that the main menu must read them back from the saved progress
		GameDriver.set("currentLevel", Byte.valueOf((byte) 1));
		GameDriver.set("maxLevel", Byte.valueOf((byte) 1));
		GameDriver.choose(4);
		assertTrue(GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(5));
		GameDriver.choose(1);
		assertTrue(GameDriver.waitForMode(4));
		GameDriver.sleep(2000);
		assertEquals("waits for fire", 4, GameDriver.mode());
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals(2, GameDriver.getInt("currentLevel"));
	}

	/** A new game over the saved one: story, loading, fire, briefing, level 1. */
	@Test
	public void h_newGame() {
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(11));
		GameDriver.choose(4);
		assertTrue(GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(5));
		GameDriver.press(GameDriver.UP);
		GameDriver.choose(0);
		assertTrue("the saved game would be lost", GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("story", GameDriver.waitForMode(15));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(4));
		GameDriver.sleep(2000);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("briefing", GameDriver.waitForMode(12));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals(1, GameDriver.getInt("currentLevel"));
		GameDriver.sleep(300);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(173, y());
	}

	/** A colour code still open on the last line a text may take leaves the lines as they are. */
	@Test
	public void g_colourOnLastLine() throws Exception {
		Object lines = GameDriver.start().getClass().getMethod("wrapToLines", String.class, int.class, int.class, int.class)
				.invoke(null, "\\1Enemy down!", 112, 1, 1);
		assertArrayEquals(new String[] { "\\1Enemy down!" }, (String[]) lines);
	}
}
