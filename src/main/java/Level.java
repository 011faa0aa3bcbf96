/*
 * A page of text, despite its name: the about page, the story before a new game and the level
 * description of level select. Each update writes the next letters of the text into the page's own
 * image, line after line; when the page is full it moves its lines up by one to make room. The
 * screen paints the image wherever it wants the page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
	/**
	 * Letters written by one update.
	 */
	private static final int LETTERS = 2;

	public String caption;
	public Sprite font;
	public int width;
	public int height;
	public int backgroundColor;
	public Graphics pageGraphics;
	/**
	 * The line table of caption, as font.wrapText makes it.
	 */
	public short[] lines;
	/**
	 * lines[0], which is the number of lines.
	 */
	public short lineCount;
	/**
	 * The line being written, the letters of it written so far, and how many lines have moved out
	 * at the top.
	 */
	public int lineIndex;
	public int charIndex;
	public int scrollOffset;
	/**
	 * Set once the last letter is written.
	 */
	public boolean finished;
	private Image image;

	public Level(String text, Sprite font) {
		this(text, font, 176, 114);
	}

	public Level(String text, Sprite font, int width, int height) {
		this.font = font;
		this.width = width;
		this.height = height;
		caption = text;
		lines = font.wrapText(caption, width - 4, false);
		lineCount = lines[0];
		image = Image.createImage(width, height);
		pageGraphics = image.getGraphics();
		pageGraphics.setColor(backgroundColor);
		pageGraphics.fillRect(0, 0, width, height);
	}

	/**
	 * Writes the next letters.
	 */
	public void update() {
		int style = font.getStyle();
		font.setStyle(0);
		for (int i = 0; i < LETTERS && lineIndex < lineCount; i++) {
			if (lineIndex - scrollOffset >= Math.max(1, (height - 4) / font.getLineHeight())) {
				scrollOffset++;
				pageGraphics.setColor(backgroundColor);
				pageGraphics.fillRect(0, 0, width, height);
				for (int line = scrollOffset; line < lineIndex; line++) {
					writeLine(line, lines[2 + 2 * line] - lines[1 + 2 * line]);
				}
			}
			int length = lines[2 + 2 * lineIndex] - lines[1 + 2 * lineIndex];
			if (++charIndex < length) {
				writeLine(lineIndex, charIndex);
			} else {
				writeLine(lineIndex, length);
				lineIndex++;
				charIndex = 0;
			}
		}
		font.setStyle(style);
		finished = lineIndex >= lineCount;
	}

	// draws the first letters of a line over its strip of background
	private void writeLine(int line, int letters) {
		int y = 2 + (line - scrollOffset) * font.getLineHeight();
		pageGraphics.setColor(backgroundColor);
		pageGraphics.fillRect(0, y, width, font.getLineHeight());
		font.drawText(pageGraphics, caption, 2, y, Graphics.TOP | Graphics.LEFT, lines[1 + 2 * line],
				letters);
	}

	public void paint(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int x, int y) {
		paint(g, x, y);
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Lets the image go; the page is not used after this.
	 */
	public void release() {
		image = null;
		pageGraphics = null;
	}
}
