/*
 * The option list that the main, options, help, pause and cheat menus share: one instance, filled
 * again by each menu's builder with setItems. Up and down move the selected row, which lives in
 * MenuSelection; the rows wrap round at the ends when looping is on and stop there when it is off.
 * Fire or the left soft key confirms the row. When there are more rows than setRowCount allows,
 * the rows shown scroll with the selection and arrows mark the hidden ones.
 */
import javax.microedition.lcdui.Graphics;

public class Menu {
	/*
	 * Key indices as GameCanvas.isKeyPressed reads them, two to an int (low byte, high byte): the
	 * up arrow or 2, the down arrow or 8, select or 5, and the left soft key.
	 */
	private static final int KEYS_UP = 1 | (8 << 8);
	private static final int KEYS_DOWN = 2 | (14 << 8);
	private static final int KEYS_FIRE = 5 | (11 << 8);
	private static final int KEY_LEFT_SOFT = 18;
	private static final int BAR_COLOR = 4227072;
	private static final int ARROW_COLOR = 16771229;

	private int width;
	private int mode;
	private String[] items;
	private int x;
	private int y;
	private int spacing;
	private int anchor;
	private int font;
	private int style;
	private boolean arrows;
	private boolean centred;
	private int rowCount;
	private boolean looping;
	private int firstRow;
	private int tick;
	private boolean confirmed;
	/**
	 * Set by update when the selection moved to another row this frame.
	 */
	public boolean moved;

	/**
	 * width is the screen's, the width of the bar behind the selected row.
	 */
	public Menu(int width, int height) {
		this.width = width;
	}

	/**
	 * Empties the list.
	 */
	public void init() {
		items = null;
		moved = false;
		confirmed = false;
	}

	/**
	 * Mode 1 draws a bar behind the selected row; mode 0 marks it by its font style alone.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Fills the list and selects row; firstRow is the top row shown. The rows are spacing pixels
	 * apart, drawn with font slot font of GameCanvas in font style style, the selected one in style
	 * 0. anchor (Graphics.TOP, VCENTER or BOTTOM) places the list against y; centred rows are
	 * centred on x, the others end at x. All rows are shown and the list loops until setRowCount
	 * and setLooping say otherwise.
	 */
	public void setItems(String[] items, int x, int y, int spacing, int row, int firstRow, int anchor,
			int font, byte style, boolean arrows, boolean centred) {
		this.items = items;
		this.x = x;
		this.y = y;
		this.spacing = spacing;
		this.firstRow = firstRow;
		this.anchor = anchor;
		this.font = font;
		this.style = style;
		this.arrows = arrows;
		this.centred = centred;
		rowCount = items.length;
		looping = true;
		MenuSelection.select(row);
	}

	public void setItemText(String text, int row) {
		items[row] = text;
	}

	public void setText(String text, byte row) {
		setItemText(text, row);
	}

	/**
	 * The most rows shown at once.
	 */
	public void setRowCount(int count) {
		rowCount = count;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void select(int row) {
		MenuSelection.select(row);
	}

	/**
	 * Reads this frame's keys: up and down move the selection, fire or the left soft key confirms.
	 */
	public void update() {
		moved = false;
		confirmed = false;
		if (items == null) {
			return;
		}
		if (GameCanvas.isKeyPressed(KEYS_UP)) {
			moved = move(-1);
		} else if (GameCanvas.isKeyPressed(KEYS_DOWN)) {
			moved = move(1);
		} else if (GameCanvas.isKeyPressed(KEYS_FIRE) || GameCanvas.isKeyPressed(KEY_LEFT_SOFT)) {
			confirmed = true;
		}
	}

	/**
	 * Moves the selection by step rows: past an end it wraps to the other end when looping, and
	 * otherwise stays. Returns whether it moved.
	 */
	boolean move(int step) {
		int row = MenuSelection.selected() + step;
		if (row < 0 || row >= items.length) {
			if (!looping) {
				return false;
			}
			row = row < 0 ? items.length - 1 : 0;
		}
		MenuSelection.select(row);
		return true;
	}

	/**
	 * Scrolls the rows shown so that the selected one is among them; tick times the blink of the
	 * arrows.
	 */
	public void animate(int tick) {
		this.tick = tick;
		int row = MenuSelection.selected();
		if (items == null || row < 0) {
			return;
		}
		if (row < firstRow) {
			firstRow = row;
		} else if (row >= firstRow + shownRows()) {
			firstRow = row - shownRows() + 1;
		}
	}

	/**
	 * Ends the frame: a move or a confirmation counts for one frame only.
	 */
	public void advance() {
		moved = false;
		confirmed = false;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	private int shownRows() {
		return Math.min(rowCount, items.length);
	}

	private int lineHeight() {
		return GameCanvas.fonts[font].getLineHeight();
	}

	/**
	 * The height of the rows shown with the gaps between them.
	 */
	public int getHeight() {
		int rows = shownRows();
		return rows * lineHeight() + (rows - 1) * spacing;
	}

	public void paint(Graphics g) {
		if (items == null) {
			return;
		}
		Sprite sprite = GameCanvas.fonts[font];
		int fontStyle = sprite.getStyle();
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top -= getHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top -= getHeight();
		}
		int line = lineHeight();
		int rows = shownRows();
		for (int i = 0; i < rows; i++) {
			int row = firstRow + i;
			int rowY = top + i * (line + spacing);
			if (row == MenuSelection.selected()) {
				if (mode == 1) {
					g.setColor(BAR_COLOR);
					g.fillRect(0, rowY - 1, width, line + 2);
				}
				sprite.setStyle(0);
			} else {
				sprite.setStyle(style);
			}
			sprite.drawString(g, items[row], x, rowY,
					Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.RIGHT));
		}
		sprite.setStyle(fontStyle);
		if (arrows && (tick & 8) == 0) {
			int arrowX = centred ? x : x - 8;
			g.setColor(ARROW_COLOR);
			if (firstRow > 0) {
				g.fillTriangle(arrowX - 4, top - 2, arrowX + 4, top - 2, arrowX, top - 6);
			}
			if (firstRow + rows < items.length) {
				int bottom = top + getHeight() + 2;
				g.fillTriangle(arrowX - 4, bottom, arrowX + 4, bottom, arrowX, bottom + 4);
			}
		}
	}
}
