import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 7's boss: its message, shots that shorten its health, its defeat and the results. */
public class BossTest {
	static int bossEnergy() {
		Object boss = GameDriver.get("boss");
		try {
			return ((Number) boss.getClass().getField("energy").get(boss)).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void setBossEnergy(int energy) {
		Object boss = GameDriver.get("boss");
		try {
			boss.getClass().getField("energy").set(boss, Short.valueOf((short) energy));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The boss chases and is hurt by shots; near its end, a few more shots beat it. */
	@Test
	public void bossFight() throws Exception {
		GameDriver.toLevel(7);
		assertTrue("the boss's message", ((Boolean) GameDriver.get("paused")).booleanValue());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(500, bossEnergy());
		GameDriver.sleep(1500);
		GameDriver.press(GameDriver.FIRE, 4);
		int energy = bossEnergy();
		assertTrue("hurt: " + energy, energy < 500);
		setBossEnergy(20);
		// its debris finds no free slot
		GrenadeGrappleTest.fillPool();
		assertTrue("beaten: the results", GameDriver.pressUntil(GameDriver.FIRE, 16));
		assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 12));
		assertEquals(8, GameDriver.getInt("currentLevel"));
	}
}
