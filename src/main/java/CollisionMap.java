/*
 * A text box, despite its name: the help pages, the level briefing and the message banner of play.
 * setText wraps a text to the box; a text taller than the box waits a moment, then rolls up a
 * pixel a frame until its last line shows, and from then on the box is at its end.
 */
import javax.microedition.lcdui.Graphics;

public class CollisionMap {
	/**
	 * Frames a text taller than its box stays still before it starts to roll.
	 */
	private static final int HOLD = 30;
	private static final int MARK_COLOR = 16771229;

	private int font;
	private String text;
	private short[] lines;
	private int x;
	private int y;
	private int width;
	private int height;
	private int align;
	private int verticalAlign;
	private boolean frame;
	private boolean visible;
	private int wait;
	private int scroll;
	private int tick;

	/**
	 * font is the GameCanvas font slot the box writes with.
	 */
	public CollisionMap(byte font) {
		this.font = font;
	}

	public void init() {
		text = null;
		lines = null;
		visible = true;
	}

	/**
	 * Shows text in a box of width by height centred on centreX, centreY. align (Graphics.LEFT,
	 * HCENTER or RIGHT) places the lines across the box; verticalAlign (Graphics.TOP, VCENTER or
	 * BOTTOM) places a text shorter than the box; frame draws the box's border.
	 */
	public void setText(String text, int centreX, int centreY, int width, int height, int align,
			int verticalAlign, boolean frame) {
		this.text = text;
		this.width = width;
		this.height = height;
		x = centreX - width / 2;
		y = centreY - height / 2;
		this.align = align;
		this.verticalAlign = verticalAlign;
		this.frame = frame;
		lines = sprite().wrapText(text, width - 4, false);
		wait = HOLD;
		scroll = 0;
	}

	public void setFrame(boolean frame) {
		this.frame = frame;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private Sprite sprite() {
		return GameCanvas.fonts[font];
	}

	// how far the text reaches past the bottom of the box
	private int overflow() {
		return lines[0] * sprite().getLineHeight() - height;
	}

	/**
	 * Rolls the text on by a pixel once the wait is over.
	 */
	public void update() {
		if (text == null || isAtEnd()) {
			return;
		}
		if (wait > 0) {
			wait--;
		} else {
			scroll++;
		}
	}

	/**
	 * tick times the blink of the mark that tells more text is to come.
	 */
	public void animate(int tick) {
		this.tick = tick;
	}

	/**
	 * True once the last line of the text shows in the box.
	 */
	public boolean isAtEnd() {
		return text != null && scroll >= overflow();
	}

	public void paint(Graphics g) {
		if (!visible || text == null) {
			return;
		}
		int across = align & (Graphics.HCENTER | Graphics.RIGHT);
		int lineX = across == Graphics.HCENTER ? x + width / 2
				: across == Graphics.RIGHT ? x + width - 2 : x + 2;
		int upDown = 0;
		int lineY = y - scroll;
		if (overflow() < 0) {
			upDown = verticalAlign & (Graphics.VCENTER | Graphics.BOTTOM);
			lineY = upDown == Graphics.VCENTER ? y + height / 2 : upDown == Graphics.BOTTOM ? y + height : y;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		sprite().drawWrappedText(g, text, lines, lineX, lineY, 0, -1,
				(across == 0 ? Graphics.LEFT : across) | (upDown == 0 ? Graphics.TOP : upDown), -1);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(MARK_COLOR);
		if (frame) {
			g.drawRect(x, y, width - 1, height - 1);
		}
		if (!isAtEnd() && (tick & 8) == 0) {
			int markX = x + width / 2;
			int markY = y + height - 5;
			g.fillTriangle(markX - 4, markY, markX + 4, markY, markX, markY + 4);
		}
	}
}
