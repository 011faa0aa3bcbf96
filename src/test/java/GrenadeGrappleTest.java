import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 from the quick start, in order: the grenade item, a throw at a walker, its drop, a throw with the pool full, the grapple. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GrenadeGrappleTest {
	/** The texts shown in play, each dismissed with the left soft key as it comes up. */
	static final List<String> seen = new ArrayList<String>();

	static int x() {
		return PlayTest.x();
	}

	static int grenades() {
		return GameDriver.getInt("grenadeCount");
	}

	static void dismiss() {
		if (GameDriver.getInt("messageState") == 1) {
			seen.add((String) GameDriver.get("message"));
			GameDriver.press(GameDriver.LEFT_SOFT);
		}
	}

	static void walkTo(int px) {
		for (int i = 0; i < 80 && Math.abs(x() - px) > 6; i++) {
			dismiss();
			GameDriver.hold(x() < px ? GameDriver.RIGHT : GameDriver.LEFT, 70);
		}
	}

	/** A field of entity i of the level's pool. */
	static int entity(int i, String name) {
		try {
			Object entity = ((Object[]) GameDriver.get("entities"))[i];
			Field field = entity.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return ((Number) field.get(entity)).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Takes every free slot of the pool with an idle entity far off the map, as in a crowded level. */
	static void fillPool() throws Exception {
		for (Object entity : (Object[]) GameDriver.get("entities")) {
			Field flags = entity.getClass().getDeclaredField("flags");
			flags.setAccessible(true);
			if ((flags.getInt(entity) & 2) == 0) {
				flags.setInt(entity, 2);
				entity.getClass().getField("type").setByte(entity, (byte) 3);
				entity.getClass().getField("x").setShort(entity, (short) -5000);
			}
		}
	}

	/** The first live entity of the kind, or -1. */
	static int find(int kind) {
		for (int i = 0; i < 48; i++) {
			if ((entity(i, "flags") & 2) != 0 && entity(i, "type") == kind) {
				return i;
			}
		}
		return -1;
	}

	/** The grenade item adds one, and its hint shows once. */
	@Test
	public void a_grenadeItem() {
		GameDriver.toMainMenu(false);
		GameDriver.choose(1);
		assertTrue(GameDriver.waitForMode(6));
		GameDriver.sleep(300);
		dismiss();
		assertEquals(5, grenades());
		walkTo(250);
		assertEquals(6, grenades());
		assertTrue(seen.contains("You picked up a grenade."));
	}

	/** A throw at a walker coming near; a second throw at once does nothing; the blast kills it. */
	@Test
	public void b_throwAtWalker() {
		int walker = find(0);
		int last = entity(walker, "x");
		for (int i = 0; i < 300; i++) {
			dismiss();
			int wx = entity(walker, "x");
			if (wx < last && wx - x() < 145) {
				break;
			}
			last = wx;
			if (wx - x() > 190) {
				GameDriver.hold(GameDriver.RIGHT, 70);
			}
			GameDriver.sleep(30);
		}
		GameDriver.press('7');
		GameDriver.press('7');
		assertEquals("one throw: the second comes before the pause is over", 5, grenades());
		GameDriver.sleep(1200);
		assertTrue("the blast killed the walker", entity(walker, "type") != 0 || entity(walker, "energy") <= 0);
	}

	/** The walker's drop is taken and pays its T-energy; its hint shows. */
	@Test
	public void c_drop() {
		int drop = find(4);
		assertTrue(drop >= 0);
		walkTo(entity(drop, "x"));
		assertTrue("taken", GameDriver.getInt("coins") > 0);
		GameDriver.sleep(600);
		dismiss();
		assertTrue(seen.contains("Enemy down! It left a drop of energy."));
	}

	/** A grenade that lands while every slot of the pool is taken goes off with no blast left to show. */
	@Test
	public void c_throwWithFullPool() throws Exception {
		int count = grenades();
		GameDriver.press('7');
		for (int i = 0; i < 50 && find(7) < 0; i++) {
			GameDriver.sleep(10);
		}
		fillPool();
		GameDriver.sleep(1500);
		assertEquals(count - 1, grenades());
		assertEquals("gone off", -1, find(7));
		assertFalse("play goes on", GameDriver.isDestroyed());
	}

	/** From the wall tiles the hero grapples up to the ledge; the hint shows once. */
	@Test
	public void d_grapple() {
		walkTo(396);
		dismiss();
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue("swinging", (PlayTest.flags() & 0x20) != 0);
		GameDriver.sleep(2000);
		assertEquals("standing on the ledge", 83, PlayTest.y());
		walkTo(470);
		walkTo(396);
		dismiss();
		assertEquals(1, Collections.frequency(seen, "You can grapple from here."));
	}
}
