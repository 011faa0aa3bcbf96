import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash, the first-run sound question, the title and the main menu's rows. */
public class StartTest {
	@Test
	public void soundQuestionTitleAndMainMenu() {
		GameDriver.start();
		assertTrue("splash, then the sound question", GameDriver.waitForMode(10));
		// "no" is highlighted first; right moves to "yes"
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("title", GameDriver.waitForMode(1));
		assertEquals("sound on", 3, GameDriver.getInt("soundVolume"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue("main menu", GameDriver.waitForMode(5));

		// a fresh player starts on quick start; the rows stop at both ends
		assertEquals(1, GameDriver.selected());
		GameDriver.press(GameDriver.UP, 2);
		assertEquals(0, GameDriver.selected());
		GameDriver.press(GameDriver.DOWN, 9);
		assertEquals(7, GameDriver.selected());
		// the right soft key has no use here
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(5, GameDriver.mode());
	}
}
