import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CollisionMapTest {
	@BeforeClass
	public static void emulator() {
		Emulator.setUp();
	}

	@Test
	public void aTextBoxRollsToItsEnd() throws Exception {
		GameCanvas.fonts = new Sprite[] { null, LevelTest.font() };
		CollisionMap box = new CollisionMap((byte) 1);
		box.init();
		// one line of 6 pixels fits a 20-pixel box: at its end at once
		box.setText("aa", 88, 100, 40, 20, 1, 2, false);
		assertTrue(box.isAtEnd());
		// five lines, 30 pixels: 10 more than the box shows
		box.setText("aa aa aa aa aa", 88, 100, 14, 20, 1, 2, false);
		int frames = 0;
		for (; frames < 100 && !box.isAtEnd(); frames++) {
			box.update();
		}
		assertEquals("the wait, then a pixel a frame", 30 + 10, frames);
	}
}
