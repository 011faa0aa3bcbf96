import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 4's guardian and the second hero; level 7's boss: its message, its health, its defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

	/** J33: the guardian's health spent (as grenades spend it): its message, the second hero plays on. */
	@Test
	public void a_guardian() throws Exception {
		GameDriver.toLevel(4);
		GameDriver.press(GameDriver.LEFT_SOFT);
		for (int i = 0; i < 3; i++) {
			GameDriver.hold(GameDriver.RIGHT, 200);
			GameDriver.press(GameDriver.LEFT_SOFT);
		}
		assertEquals(0, GameDriver.getInt("currentIndex"));
		for (Object entity : (Object[]) GameDriver.get("entities")) {
			if (entity.getClass().getField("type").getByte(entity) == 18) {
				entity.getClass().getField("energy").set(entity, Short.valueOf((short) 0));
			}
		}
		GameDriver.sleep(500);
		assertEquals("The guardian is beaten. The exit is open.", GameDriver.get("message"));
		assertEquals("the second hero", 1, GameDriver.getInt("currentIndex"));
	}

	/** J39: the boss chases and is hurt by shots; near its end, a few more shots beat it. */
	@Test
	public void b_bossFight() {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForMode(11);
		GameDriver.choose(4);
		GameDriver.waitForMode(10);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(5));
		GameDriver.fromMainMenuTo(7);
		assertTrue("the boss's message", ((Boolean) GameDriver.get("paused")).booleanValue());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(500, bossEnergy());
		GameDriver.sleep(1500);
		GameDriver.press(GameDriver.FIRE, 4);
		int energy = bossEnergy();
		assertTrue("hurt: " + energy, energy < 500);
		setBossEnergy(20);
		assertTrue("beaten: the results", GameDriver.pressUntil(GameDriver.FIRE, 16));
		assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 12));
		assertEquals(8, GameDriver.getInt("difficulty"));
	}
}
