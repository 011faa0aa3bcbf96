import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The promotion add-on's exit row ends the MIDlet at once. */
public class PromotionExitTest {
	@Test
	public void exitRowEndsWithoutQuestion() {
		GameDriver.toMainMenu(false);
		GameDriver.choose(3);
		GameDriver.sleep(1000);
		assertTrue(GameDriver.isDestroyed());
	}
}
