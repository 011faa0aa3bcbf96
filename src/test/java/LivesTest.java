import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 5, in order: the save point, a fall through the gap, game over and its two answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {
	static int x() {
		return ((short[]) GameDriver.get("posX"))[0];
	}

	static boolean message() {
		return ((Boolean) GameDriver.get("paused")).booleanValue();
	}

	/** Energy and T-energy spent on the last life. */
	static void loseLastLife() {
		GameDriver.set("lives", Byte.valueOf((byte) 0));
		((int[]) GameDriver.get("fuel"))[0] = 0;
		((int[]) GameDriver.get("energy"))[0] = 0;
	}

	/** The save point shows its message; the fall costs a life and play goes on from it. */
	@Test
	public void a_saveAndFall() {
		GameDriver.toLevel(5);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.hold(GameDriver.RIGHT, 300);
		assertTrue(message());
		assertEquals("Game saved", GameDriver.get("message"));
		int saved = x();
		assertTrue(saved > 40);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.hold(GameDriver.RIGHT, 700);
		assertTrue("a life lost: the briefing", GameDriver.waitForMode(12));
		assertEquals(2, GameDriver.getInt("lives"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals("back at the save point", saved, x());
		assertEquals(173, ((short[]) GameDriver.get("posY"))[0]);
	}

	/**
	 * The last life lost; yes plays the level again from its start with three lives, where
	 * a life lost goes back to; no quits.
	 */
	@Test
	public void b_gameOver() {
		loseLastLife();
		assertTrue("game over", GameDriver.waitForMode(13));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 12));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals(5, GameDriver.getInt("currentLevel"));
		assertEquals(3, GameDriver.getInt("lives"));
		assertEquals("the level's start", 36, x());
		GameDriver.press(GameDriver.LEFT_SOFT);
		((int[]) GameDriver.get("fuel"))[0] = 0;
		((int[]) GameDriver.get("energy"))[0] = 0;
		assertTrue(GameDriver.waitForMode(12));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitForMode(6));
		assertEquals("no save point yet: back at the level's start", 36, x());
		loseLastLife();
		assertTrue(GameDriver.waitForMode(13));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("the main menu", GameDriver.waitForMode(5));
	}
}
