import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 9's boss beaten, then the end of the game. */
public class EndingTest {
	/** The last results, the last briefing, the credits, the bonus notice, the add-on. */
	@Test
	public void ending() {
		GameDriver.toLevel(9);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(750, BossTest.bossEnergy());
		BossTest.setBossEnergy(0);
		assertTrue("results", GameDriver.waitForMode(16));
		assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 12));
		assertEquals(10, GameDriver.getInt("currentLevel"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue("credits", GameDriver.waitForMode(9));
		assertTrue(((Boolean) GameDriver.get("gameFinished")).booleanValue());
		assertEquals("all levels open", 9, GameDriver.getInt("maxLevel"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("no way back but the notice", 9, GameDriver.mode());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue("bonus notice", GameDriver.waitForMode(96));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(97));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(5));
	}
}
