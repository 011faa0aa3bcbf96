import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

	/** J6, J30, J32: no story and no briefing; play starts with level 1's message and a full HUD. */
	@Test
	public void a_quickStart() {
		GameDriver.toMainMenu(false);
		GameDriver.choose(1);
		assertTrue(GameDriver.waitForMode(6));
		GameDriver.sleep(300);
		assertEquals(1, GameDriver.getInt("difficulty"));
		assertTrue("the level-start message freezes play", message());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertFalse(message());
		assertEquals(100, ((int[]) GameDriver.get("energy"))[0]);
		assertEquals(3, GameDriver.getInt("lives2"));
		int fuel = ((int[]) GameDriver.get("ammo"))[0];
		assertTrue(fuel > 400 && fuel <= 500);
		assertEquals("standing on the floor", 173, y());
	}

	/** J22: the wall at the left end holds, walking right moves on, crouching stops the walk. */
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

	/** J23: a straight jump comes back down where it started; a second jump in the air is ignored. */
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
}
