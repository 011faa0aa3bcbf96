import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: sound on and off, reset progress with its question; the cheat sequence and menu. */
public class OptionsTest {
	static final int[] CHEAT_KEYS = { '*', '#', '1', '9', '7', '3', '#' };

	@Test
	public void soundResetAndCheats() {
		GameDriver.toMainMenu(true);
		// a wrong key in the middle only starts the sequence over
		GameDriver.press('*');
		GameDriver.press('0');
		for (int i = 1; i < CHEAT_KEYS.length; i++) {
			GameDriver.press(CHEAT_KEYS[i]);
		}
		assertFalse(((Boolean) GameDriver.get("cheatUnlocked")).booleanValue());
		for (int i = 0; i < CHEAT_KEYS.length; i++) {
			GameDriver.press(CHEAT_KEYS[i]);
		}
		assertTrue("cheats unlocked", ((Boolean) GameDriver.get("cheatUnlocked")).booleanValue());

		GameDriver.choose(4);
		assertTrue(GameDriver.waitForMode(7));
		// the sound row
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("sound off", 0, GameDriver.getInt("soundVolume"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals("sound on", 3, GameDriver.getInt("soundVolume"));

		// reset progress: "no" keeps it, "yes" clears it
		GameDriver.set("isContinued", Boolean.TRUE);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("reset question", GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(7));
		assertTrue(((Boolean) GameDriver.get("isContinued")).booleanValue());
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitForMode(7));
		assertFalse(((Boolean) GameDriver.get("isContinued")).booleanValue());

		// the cheat row leads to the cheat menu, whose switches flip
		while (GameDriver.selected() != 2) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue("cheat menu", GameDriver.waitForMode(99));
		GameDriver.press(GameDriver.FIRE);
		assertTrue("infinite health", ((Boolean) GameDriver.get("infiniteHealth")).booleanValue());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(7));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue("back to the main menu", GameDriver.waitForMode(5));
	}
}
