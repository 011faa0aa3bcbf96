import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	@BeforeClass
	public static void emulator() {
		Emulator.setUp();
	}

	/**
	 * A pack entry in Sprite's format, frames {w, h} centred or {w, h, x, y}; strip pixel (x, y) is
	 * opaque 0xXXYY55.
	 */
	static byte[] entry(int[][] frameSizes, int[][] sequences) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(frameSizes.length);
		int width = 0, height = 1;
		for (int[] size : frameSizes) {
			out.writeShort(size[0]);
			out.writeShort(size[1]);
			out.writeShort(size.length > 2 ? size[2] : -size[0] / 2);
			out.writeShort(size.length > 2 ? size[3] : -size[1] / 2);
			width += size[0];
			height = Math.max(height, size[1]);
		}
		out.writeShort(sequences.length);
		for (int[] sequence : sequences) {
			out.writeShort(sequence.length);
			for (int frame : sequence) {
				out.writeShort(frame);
			}
		}
		BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				png.setRGB(x, y, 0xFF000055 | x << 16 | y << 8);
			}
		}
		ImageIO.write(png, "png", out);
		return bytes.toByteArray();
	}

	static Sprite sprite(int[][] frameSizes, int[][] sequences) throws Exception {
		byte[] data = entry(frameSizes, sequences);
		return new Sprite(data, 0, data.length);
	}

	static int[] pixels(Image image) {
		int[] argb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return argb;
	}

	@Test
	public void transformsMirrorRotateAndSwapTheSizes() throws Exception {
		// a 3 x 2 block: 0 1 2 / 3 4 5
		int[] block = { 0, 1, 2, 3, 4, 5 };
		assertArrayEquals(new int[] { 2, 1, 0, 5, 4, 3 }, Sprite.transform(block, 3, 2, 1));
		assertArrayEquals(new int[] { 3, 4, 5, 0, 1, 2 }, Sprite.transform(block, 3, 2, 2));
		assertArrayEquals(new int[] { 5, 4, 3, 2, 1, 0 }, Sprite.transform(block, 3, 2, 3));
		// swapped to 2 x 3; 5 turns a quarter clockwise
		assertArrayEquals(new int[] { 0, 3, 1, 4, 2, 5 }, Sprite.transform(block, 2, 3, 4));
		assertArrayEquals(new int[] { 3, 0, 4, 1, 5, 2 }, Sprite.transform(block, 2, 3, 5));

		// paint draws frame 1, its corner at the point, with the same transforms as Sprite.transform,
		// which turn the corner round the point too
		Sprite sprite = sprite(new int[][] { { 2, 2 }, { 3, 2, 0, 0 } }, new int[0][]);
		int[] frame = new int[6];
		for (int i = 0; i < 6; i++) {
			frame[i] = 0xFF000055 | (2 + i % 3) << 16 | i / 3 << 8;
		}
		for (int t = 0; t < 8; t++) {
			int w = t < 4 ? 3 : 2, h = t < 4 ? 2 : 3;
			Image screen = Image.createImage(w, h);
			sprite.paint(screen.getGraphics(), 1, (t & 1) != 0 ? w : 0, (t & 2) != 0 ? h : 0, t, 0, 0);
			assertArrayEquals("transform " + t, Sprite.transform(frame, w, h, t), pixels(screen));
		}
	}

	/** Glyphs 'a' 3 wide, 'b' 5 wide, ' ' 2 wide; the space is 6 high, so lines are 6 apart. */
	static Sprite font() throws Exception {
		Sprite font = sprite(new int[][] { { 3, 4 }, { 5, 4 }, { 2, 6 } }, new int[0][]);
		short[] table = new short[128];
		java.util.Arrays.fill(table, (short) -1);
		table['a'] = 0;
		table['b'] = 1;
		table[' '] = 2;
		font.setFrames(table);
		return font;
	}

	@Test
	public void measuresTextWithoutColourCodesOrMissingGlyphs() throws Exception {
		Sprite font = font();
		assertEquals(13, font.stringWidth("ab a"));
		assertEquals(8, font.stringWidth("a\\1bz"));
		assertEquals("ab", font.fitText("abab", 9));
		font.prepareText("a\nb", null);
		assertEquals(12, Sprite.fontHeight);
	}

	@Test
	public void wrapsAtTheLastSpaceBeforeTheOverflowAndAtNewlines() throws Exception {
		Sprite font = font();
		assertArrayEquals(new short[] { 3, 0, 2, 3, 5, 6, 7 }, font.wrapText("aa bb a", 13, false));
		// a word wider than the line keeps a line of its own
		assertArrayEquals(new short[] { 3, 0, 1, 2, 5, 6, 7 }, font.wrapText("a\nbbb b", 13, false));
	}

	@Test
	public void drawsTextByItsAnchorInTheColourItsCodeChooses() throws Exception {
		Image screen = Image.createImage(40, 20);
		font().drawString(screen.getGraphics(), "\\1ab", 20, 10, Graphics.HCENTER | Graphics.VCENTER);
		int[] argb = pixels(screen);
		// 8 wide and 6 high around (20, 10): from x 16 to 23, y 7 down
		assertEquals(0xFFFFE000, argb[7 * 40 + 16]);
		assertEquals(0xFFFFE000, argb[7 * 40 + 23]);
		assertEquals(0xFFFFFFFF, argb[7 * 40 + 15]);
		assertEquals(0xFFFFFFFF, argb[7 * 40 + 24]);
		assertEquals(0xFFFFFFFF, argb[6 * 40 + 16]);
	}
}
