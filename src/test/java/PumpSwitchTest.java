import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 2's pump; level 4's two items, the guardian beaten with them, the second hero at the switch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PumpSwitchTest {
	static int grenades() {
		return GameDriver.getInt("grenadeCount");
	}

	static int fuel() {
		return ((int[]) GameDriver.get("fuel"))[0];
	}

	/** Taps the left soft key quickly, a frame down and a frame up. */
	static void tap(int times) {
		for (int i = 0; i < times; i++) {
			GameDriver.key(true, GameDriver.LEFT_SOFT);
			GameDriver.sleep(70);
			GameDriver.key(false, GameDriver.LEFT_SOFT);
			GameDriver.sleep(70);
		}
	}

	/** Tapping the left soft key at the pump fills it and pays 200 T-energy, once. */
	@Test
	public void a_pump() {
		GameDriver.toLevel(2);
		GrenadeGrappleTest.dismiss();
		GrenadeGrappleTest.walkTo(99);
		GrenadeGrappleTest.dismiss();
		assertTrue(GrenadeGrappleTest.seen.contains("A pump: tap the left soft key to refill T-energy."));
		int fuel = fuel();
		tap(6);
		assertTrue("the pump is done", ((boolean[]) GameDriver.get("pumpDone"))[0]);
		GameDriver.sleep(1000);
		assertTrue(fuel() > fuel + 150);
		fuel = fuel();
		tap(6);
		GameDriver.sleep(500);
		assertTrue("a used pump pays no more", fuel() <= fuel);
	}

	/** With every grenade thrown, a throw does nothing; level 4's first item says a second is needed. */
	@Test
	public void b_items() {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForMode(11);
		GameDriver.choose(4);
		GameDriver.waitForMode(10);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(5));
		GameDriver.fromMainMenuTo(4);
		GrenadeGrappleTest.dismiss();
		for (int i = 0; i < 5; i++) {
			GameDriver.press('7');
			GameDriver.sleep(1500);
		}
		assertEquals(0, grenades());
		GameDriver.press('7');
		assertEquals("no throw with no grenades", 0, PlayTest.flags() & 0x200);
		GrenadeGrappleTest.walkTo(117);
		assertEquals("One item found. Find the second one.", GameDriver.get("message"));
		GrenadeGrappleTest.walkTo(189);
		assertEquals(2, grenades());
		assertEquals(0, GameDriver.getInt("messageState"));
	}

	/** The two grenades beat the guardian; the second hero cannot grapple, and works the switch. */
	@Test
	public void c_switch() {
		GrenadeGrappleTest.walkTo(150);
		GameDriver.hold(GameDriver.RIGHT, 70);
		GameDriver.press('7');
		GameDriver.sleep(1500);
		GameDriver.press('7');
		GameDriver.sleep(1000);
		assertEquals("The guardian is beaten. The exit is open.", GameDriver.get("message"));
		assertEquals("the second hero", 1, GameDriver.getInt("currentIndex"));
		GrenadeGrappleTest.dismiss();
		GameDriver.sleep(1500);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("no grapple from the wall tiles", 0, PlayTest.flags() & 0x20);
		for (int i = 0; i < 20 && GameDriver.getInt("messageState") == 0; i++) {
			GameDriver.hold(GameDriver.RIGHT, 70);
		}
		assertEquals("A switch: press the left soft key to use it.", GameDriver.get("message"));
		GrenadeGrappleTest.dismiss();
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(((boolean[]) GameDriver.get("switchOn"))[0]);
		assertEquals("The switch opened the doors.", GameDriver.get("message"));
		GrenadeGrappleTest.dismiss();
		assertFalse("the switch is used", ((Boolean) GameDriver.get("atSwitch")).booleanValue());
	}
}
