/*
 * A sheet of frames cut from one PNG, with sequences (animations) that list frames; the same class
 * is the bitmap font. `new Sprite(data, offset, length)` builds one from a pack entry, whose bytes
 * are (every number a big-endian signed 16-bit short):
 *     short F                                  frame count
 *     F x { short w, short h, short ox, short oy }  frame sizes, and where the frame's top-left
 *                                              corner lies from the point it is drawn at
 *     short A                                  sequence count
 *     A x { short L, L x short frameIndex }    each sequence's frames
 *     the rest of the entry: one PNG holding the frames side by side in one row, frame i at
 *     x = sum of the widths of frames 0..i-1, y = 0.
 * Transforms: 1 mirrors left to right, 2 flips top
 * to bottom, 4 swaps the axes before those (3 turns the frame half round, 5 a quarter clockwise).
 *
 * As a font, frame i is a glyph and setFrames hands in the table from character code to frame (-1
 * or past its end: no glyph, and the character takes no room, so a space needs a blank glyph).
 * Glyphs are laid left to right with no gap, their tops on the line's top, and a line is as high
 * as the tallest frame. In text a backslash and a digit switch the colour: "\1" to "\4" to that
 * style, "\0" back to the style setStyle chose. Style 0 draws the glyphs as they are, styles 1 to
 * 4 in one colour each.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	/** Height of the text last measured by prepareText. */
	static int fontHeight;

	// the game's transforms 0..7 as MIDP Sprite transforms (TRANS_MIRROR is 2 there)
	private static final int[] MIDP_TRANSFORMS = { 0, 2, 1, 3, 4, 5, 6, 7 };
	private static final int[] STYLE_COLORS = { 0, 0xFFE000, 0x909090, 0xFF4040, 0x40FF40 };

	private final Image image;
	private final Image[] styledImages = new Image[STYLE_COLORS.length];
	private final short[] frameX;
	private final short[] frameWidths;
	private final short[] frameHeights;
	private final short[] frameOffsetX;
	private final short[] frameOffsetY;
	private final short[][] sequences;
	private short[] glyphs;
	private int style;

	public Sprite(byte[] data, int offset, int length) {
		int at = offset;
		int frames = shortAt(data, at);
		frameX = new short[frames];
		frameWidths = new short[frames];
		frameHeights = new short[frames];
		frameOffsetX = new short[frames];
		frameOffsetY = new short[frames];
		int x = 0;
		for (int i = 0; i < frames; i++) {
			frameX[i] = (short) x;
			x += frameWidths[i] = shortAt(data, at += 2);
			frameHeights[i] = shortAt(data, at += 2);
			frameOffsetX[i] = shortAt(data, at += 2);
			frameOffsetY[i] = shortAt(data, at += 2);
		}
		sequences = new short[shortAt(data, at += 2)][];
		for (int i = 0; i < sequences.length; i++) {
			sequences[i] = new short[shortAt(data, at += 2)];
			for (int j = 0; j < sequences[i].length; j++) {
				sequences[i][j] = shortAt(data, at += 2);
			}
		}
		at += 2;
		image = Image.createImage(data, at, length - (at - offset));
	}

	private static short shortAt(byte[] data, int at) {
		return (short) (data[at] << 8 | data[at + 1] & 0xFF);
	}

	public int getFrameWidth(int frame) {
		return frameWidths[frame];
	}

	public int frameWidth(int frame) {
		return getFrameWidth(frame);
	}

	public int getFrameSize(int frame) {
		return getFrameWidth(frame);
	}

	public int getFrameHeight(int frame) {
		return frameHeights[frame];
	}

	public int frameHeight(int frame) {
		return getFrameHeight(frame);
	}

	/** Every frame of this format is a plain rectangle: type 0. */
	public int getFrameType(int frame) {
		return 0;
	}

	/** Left edge of the frame relative to the point it is drawn at. */
	public int getFrameX(int frame) {
		return frameOffsetX[frame];
	}

	public int getFrameY(int frame) {
		return frameOffsetY[frame];
	}

	/** Writes x, y, width and height of the frame into out from index off on. */
	public void getFrameBounds(int frame, int unused, int[] out, int off) {
		out[off] = getFrameX(frame);
		out[off + 1] = getFrameY(frame);
		out[off + 2] = getFrameWidth(frame);
		out[off + 3] = getFrameHeight(frame);
	}

	/** Number of sequences. */
	public int getSequenceCount() {
		return sequences.length;
	}

	/** Number of frames in a sequence. */
	public int getFrameCount(int sequence) {
		return sequences[sequence].length;
	}

	/** The frame at a step of a sequence. */
	public int getFrame(int sequence, int step) {
		return sequences[sequence][step];
	}

	public int frameId(int sequence, int step) {
		return getFrame(sequence, step);
	}

	/** Draws a frame at (x, y) with one of the transforms above; the last two are unused. */
	public void paint(Graphics g, int frame, int x, int y, int transform, int unused1, int unused2) {
		draw(g, frame, x, y, MIDP_TRANSFORMS[transform]);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int transform, int unused1, int unused2) {
		paint(g, frame, x, y, transform, unused1, unused2);
	}

	public void paintFrame(Graphics g, int sequence, int step, int x, int y, int transform, int unused1,
			int unused2) {
		paint(g, getFrame(sequence, step), x, y, transform, unused1, unused2);
	}

	/**
	 * Draws a frame at (x, y) with a MIDP Sprite transform (4 and up swap the axes); the transform
	 * turns the frame's offset with it.
	 */
	void draw(Graphics g, int frame, int x, int y, int midpTransform) {
		int transform = MIDP_TRANSFORMS[midpTransform];
		int w = frameWidths[frame];
		int h = frameHeights[frame];
		int left = frameOffsetX[frame];
		int top = frameOffsetY[frame];
		if ((transform & 4) != 0) {
			left = frameOffsetY[frame];
			top = frameOffsetX[frame];
			w = frameHeights[frame];
			h = frameWidths[frame];
		}
		if ((transform & 1) != 0) {
			left = -left - w;
		}
		if ((transform & 2) != 0) {
			top = -top - h;
		}
		g.drawRegion(image, frameX[frame], 0, frameWidths[frame], frameHeights[frame], midpTransform, x + left,
				y + top, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the ARGB block turned by a transform; w and h are the sizes after it (the caller has
	 * already swapped them when bit 4 is set).
	 */
	public static int[] transform(int[] argb, int w, int h, int transform) {
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int u = (transform & 1) != 0 ? w - 1 - x : x;
				int v = (transform & 2) != 0 ? h - 1 - y : y;
				out[y * w + x] = (transform & 4) != 0 ? argb[u * h + v] : argb[v * w + u];
			}
		}
		return out;
	}

	// ---- the font ----

	/** Sets the table from character code to glyph frame. */
	public void setFrames(short[] characterFrames) {
		glyphs = characterFrames;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void selectStyle(int style) {
		setStyle(style);
	}

	/** The style setStyle chose. */
	public int getStyle() {
		return style;
	}

	/** Line height: the tallest frame. */
	public int getLineHeight() {
		int height = 0;
		for (int i = 0; i < frameHeights.length; i++) {
			height = Math.max(height, frameHeights[i]);
		}
		return height;
	}

	private int glyph(char c) {
		return c < glyphs.length ? glyphs[c] : -1;
	}

	// a backslash followed by a digit 0..4 at index i is a colour code
	private static boolean isStyleCode(String text, int i) {
		return text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) >= '0'
				&& text.charAt(i + 1) < '0' + STYLE_COLORS.length;
	}

	/** Width in pixels of len characters of text from start on. */
	public int textWidth(String text, int start, int len) {
		int width = 0;
		for (int i = start; i < start + len; i++) {
			if (isStyleCode(text, i)) {
				i++;
			} else if (glyph(text.charAt(i)) >= 0) {
				width += frameWidths[glyph(text.charAt(i))];
			}
		}
		return width;
	}

	public int stringWidth(String text) {
		return textWidth(text, 0, text.length());
	}

	/**
	 * Draws len characters of text from start on, placed by a MIDP anchor (LEFT, HCENTER or RIGHT
	 * with TOP, VCENTER, BOTTOM or BASELINE; none means LEFT and TOP).
	 */
	public void drawText(Graphics g, String text, int x, int y, int anchor, int start, int len) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth(text, start, len) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth(text, start, len);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= getLineHeight() / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= getLineHeight();
		}
		Image glyphImage = styled(style);
		for (int i = start; i < start + len; i++) {
			if (isStyleCode(text, i)) {
				i++;
				glyphImage = styled(text.charAt(i) == '0' ? style : text.charAt(i) - '0');
				continue;
			}
			int frame = glyph(text.charAt(i));
			if (frame >= 0) {
				g.drawRegion(glyphImage, frameX[frame], 0, frameWidths[frame], frameHeights[frame], 0, x, y,
						Graphics.TOP | Graphics.LEFT);
				x += frameWidths[frame];
			}
		}
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor, 0, text.length());
	}

	// the sheet with every pixel in the style's colour, its transparency kept; style 0 as it is
	private Image styled(int style) {
		if (style == 0) {
			return image;
		}
		if (styledImages[style] == null) {
			int w = image.getWidth();
			int h = image.getHeight();
			int[] argb = new int[w * h];
			image.getRGB(argb, 0, w, 0, 0, w, h);
			for (int i = 0; i < argb.length; i++) {
				argb[i] = argb[i] & 0xFF000000 | STYLE_COLORS[style];
			}
			styledImages[style] = Image.createRGBImage(argb, w, h, true);
		}
		return styledImages[style];
	}

	/** The longest start of text that is at most maxWidth wide. */
	public String fitText(String text, int maxWidth) {
		int len = text.length();
		while (len > 0 && textWidth(text, 0, len) > maxWidth) {
			len--;
		}
		return text.substring(0, len);
	}

	/**
	 * Measures text as drawText lays it: sets fontHeight to its height, the line height times its
	 * lines. The second argument is not used.
	 */
	public void prepareText(String text, Object unused) {
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			lines++;
		}
		fontHeight = lines * getLineHeight();
	}

	/**
	 * Breaks text into lines no wider than width: at the last space before the overflow, and at
	 * every newline; a single word wider than width keeps a line of its own. Returns
	 * { n, start0, end0, start1, end1, ... }: the line count, then each line's first index and the
	 * index past its end (the space or newline that ends it is in no line). The third argument is
	 * not used.
	 */
	public short[] wrapText(String text, int width, boolean unused) {
		short[] lines = new short[2 + 2 * text.length() + 1];
		int count = 0;
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i <= text.length(); i++) {
			char c = i == text.length() ? '\n' : text.charAt(i);
			if (c != ' ' && c != '\n') {
				continue;
			}
			if (lastSpace >= lineStart && textWidth(text, lineStart, i - lineStart) > width) {
				lines[1 + 2 * count] = (short) lineStart;
				lines[2 + 2 * count++] = (short) lastSpace;
				lineStart = lastSpace + 1;
			}
			if (c == '\n') {
				lines[1 + 2 * count] = (short) lineStart;
				lines[2 + 2 * count++] = (short) i;
				lineStart = i + 1;
			} else {
				lastSpace = i;
			}
		}
		lines[0] = (short) count;
		short[] result = new short[1 + 2 * count];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Draws count lines of a wrapText table from line first on (count -1: all the rest), one line
	 * height apart; the anchor places each line across and the whole block up and down. The last
	 * argument is not used.
	 */
	public void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count,
			int anchor, int unused) {
		if (count < 0) {
			count = lines[0] - first;
		}
		int height = getLineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= count * height / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= count * height;
		}
		anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
		for (int i = first; i < first + count; i++) {
			int start = lines[1 + 2 * i];
			drawText(g, text, x, y, anchor, start, lines[2 + 2 * i] - start);
			y += height;
		}
	}
}
