import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
	@BeforeClass
	public static void emulator() {
		Emulator.setUp();
	}

	/** A font whose 'a' is a 4 x 6 glyph and ' ' a 2 x 6 one. */
	static Sprite font() throws Exception {
		Sprite font = SpriteTest.sprite(new int[][] { { 4, 6 }, { 2, 6 } }, new int[0][]);
		short[] table = new short[128];
		java.util.Arrays.fill(table, (short) -1);
		table['a'] = 0;
		table[' '] = 1;
		font.setFrames(table);
		return font;
	}

	@Test
	public void writesThePageOutLetterByLetterAndMovesUpWhenFull() throws Exception {
		// three lines "aa", "a", "aa" on a page with room for two
		Level page = new Level("aa a aa", font(), 14, 16);
		Image screen = Image.createImage(14, 16);
		page.update();
		page.paint(screen.getGraphics(), 0, 0);
		int[] rgb = SpriteTest.pixels(screen);
		assertTrue("first line written", rgb[2 * 14 + 2] != 0xFF000000);
		assertEquals(0, page.scrollOffset);
		page.update();
		assertFalse(page.finished);
		page.update();
		assertTrue(page.finished);
		assertEquals("one line moved out", 1, page.scrollOffset);
		page.paint(screen.getGraphics(), 0, 0);
		rgb = SpriteTest.pixels(screen);
		assertTrue("line 2, one letter", rgb[2 * 14 + 2] != 0xFF000000 && rgb[2 * 14 + 7] == 0xFF000000);
		assertTrue("line 3, two letters", rgb[8 * 14 + 7] != 0xFF000000);

		// level select puts a new text in and starts over
		page.caption = "a";
		page.lines = page.font.wrapText(page.caption, page.width - 4, false);
		page.lineCount = page.lines[0];
		page.scrollOffset = 0;
		page.lineIndex = 0;
		page.charIndex = 0;
		page.update();
		assertTrue(page.finished);
		assertEquals(1, page.lineIndex);
	}
}
