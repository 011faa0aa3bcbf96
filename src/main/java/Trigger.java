/*
 * An object of the level script, which GameCanvas.parseLevelScript builds from its records: type
 * 103 an area that, touched, enables the object with id enableId and disables the one with id disableId
 * (bounds {x, y, width, height} relative to its position); 104 an animated object, drawn with
 * text textId beside it; 105 a text, textId, that a 103 area shows; 106 a save point. Flag 2 means
 * enabled.
 */
public class Trigger {
	public int type;
	public int x, y;
	public int id;
	/** String index, -1 for none. */
	public int textId = -1;
	public int textOffsetX, textOffsetY;
	/** The sequence a 104 object plays; the game finds and hides objects by it. */
	public int sequenceId;
	public int enableId, disableId;
	public int[] bounds;
	/** How far beyond the screen, left, right and up or down, the object still counts as seen. */
	public int[] extents = new int[3];
	public Animation anim;

	private int flags;

	public Trigger(int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public Trigger(Sprite sheet, int type, int x, int y) {
		this(type, x, y);
		anim = new Animation(sheet, 0, 0);
	}

	/** Plays sequence `sequence` of the object's Sprite, `loops` times (-1: for ever). */
	public void play(int sequence, int loops) {
		sequenceId = sequence;
		anim.play(sequence, loops);
	}

	public void setFlag(int bit, boolean on) {
		if (on) {
			flags |= bit;
		} else {
			flags &= ~bit;
		}
	}

	public boolean isActive() {
		return (flags & 2) != 0;
	}

	/** Whether the area overlaps the rectangle (edges touching do not count). */
	public boolean intersects(int left, int top, int width, int height) {
		return x + bounds[0] < left + width && left < x + bounds[0] + bounds[2] && y + bounds[1] < top + height
				&& top < y + bounds[1] + bounds[3];
	}

	public int getType() {
		return type;
	}

	/** The id of the object a 103 area enables. */
	public int getTargetId() {
		return enableId;
	}

	/** The id of the object a 103 area disables. */
	public int getDisableId() {
		return disableId;
	}
}
