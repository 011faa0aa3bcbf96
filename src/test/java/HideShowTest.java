import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hidden, the game stops its frames; shown again, it runs on and its music comes back. */
public class HideShowTest {
	@Test
	public void hiddenAndShownAgain() {
		GameDriver.toMainMenu(true);
		GameDriver.hide();
		assertTrue(((Boolean) GameDriver.get("suspended")).booleanValue());
		int tick = GameDriver.getInt("tick");
		GameDriver.sleep(500);
		assertEquals("no frames while hidden", tick, GameDriver.getInt("tick"));
		GameDriver.show();
		GameDriver.sleep(300);
		assertTrue("frames again", GameDriver.getInt("tick") > tick);
		// the title music, remembered when the game was hidden, is played again after 2 s
		assertEquals(0, GameDriver.getInt("pendingMusic"));
		GameDriver.sleep(2500);
		assertEquals(-1, GameDriver.getInt("replayTimer"));
	}
}
