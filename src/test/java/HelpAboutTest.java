import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help: the topics, a page and back; about shows the MIDlet-Version. */
public class HelpAboutTest {
	@Test
	public void helpPagesAndAbout() {
		GameDriver.toMainMenu(false);
		GameDriver.choose(5);
		assertTrue("help topics", GameDriver.waitForMode(8));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("a page", 1, GameDriver.getInt("helpSubState"));
		// fire on a page does nothing; back goes to the list, not out of help
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, GameDriver.getInt("helpSubState"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("the list", 0, GameDriver.getInt("helpSubState"));
		assertEquals(8, GameDriver.mode());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(5));

		GameDriver.choose(6);
		assertTrue("about", GameDriver.waitForMode(9));
		assertTrue((String) GameDriver.get("statusText"), ((String) GameDriver.get("statusText")).startsWith("Version 1.0.0"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(5));
	}
}
