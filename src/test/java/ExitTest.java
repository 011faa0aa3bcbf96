/*
 * Walks the main menu through GameDriver by screen mode: 97 is the add-on screen, 5 the main menu
 * and 10 the exit question.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The promotion row and back; exit asks first, "no" stays, "yes" ends the MIDlet. */
public class ExitTest {
	@Test
	public void promotionRowThenExitWithQuestion() {
		GameDriver.toMainMenu(false);
		GameDriver.choose(2);
		assertTrue("the add-on's screen", GameDriver.waitForMode(97));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.mode() == 97);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForMode(5));

		GameDriver.choose(7);
		assertTrue("exit question", GameDriver.waitForMode(10));
		GameDriver.press(GameDriver.FIRE);
		assertTrue("no", GameDriver.waitForMode(5));
		assertFalse(GameDriver.isDestroyed());
		GameDriver.choose(7);
		assertTrue(GameDriver.waitForMode(10));
		// RIGHT moves the exit question's choice, so the following fire answers yes rather than
		// no.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		// Gives the MIDlet time to be destroyed before its context is checked.
		GameDriver.sleep(500);
		assertTrue("yes ends the MIDlet", GameDriver.isDestroyed());
	}
}
