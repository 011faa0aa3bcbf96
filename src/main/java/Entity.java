/*
 * One game object of the level: an enemy, a shot, a door, a switch, a pickup or a boss. GameCanvas
 * keeps them in fixed pools; allocEntity takes the first one without flag 2, reset()s it and sets
 * it up, and clearing flags 2 and 4 gives the slot back.
 *
 * Flags are bits: 2 slot in use, 4 active (AI and damage), 8 airborne, 16 facing left (drawn
 * mirrored), 64 outcome done, 128 wreck / changing section, 256 hanging, 512 hit (with timer), 1024
 * hurt (with counter), 2048/4096/8192 attack stages, 16384/32768/65536 boss phases, 131072 enraged,
 * 262144 player in reach, 524288 blinking (with blinkTimer), 1048576 second life.
 *
 * An entity is drawn with an Animation over its sprite set, sheets[collisionIndex]. Each call of
 * setAction (and its other names) shows one more step of the action, a sequence of that Sprite.
 * The collision table of a set (GameCanvas.collisionMap[set], handed in through setShape) holds
 * per frame of the Sprite its box {x, y, width, height}, x and y relative to the entity's
 * position; hitBox holds the eight probe points of the current frame's box: 0 top centre, 1 bottom
 * centre, 2 left and 3 right at mid height, 4 top left, 5 top right, 6 bottom left, 7 bottom right.
 */
public class Entity {
	/** The entity sprite sets by set number (GameCanvas.entitySheets), handed in with the level. */
	static Sprite[] sheets;

	public short x, y;
	public short dx, velocityY;
	/** Entity kind (0..30). */
	public byte type;
	public short energy;
	public short timer;
	/** AI state; for doors and switches their slot, for drops 1 once taken. */
	public byte state;
	/** Countdown of the hurt reaction (flag 1024). */
	public byte counter;
	/** Countdown of blinking (flag 524288). */
	public byte blinkTimer;
	/** Shown; blinking toggles it. */
	public boolean showing;
	public byte direction;
	/** -1, or 0/1 when a door lies under foot point 6/7; -2 while dying. */
	public byte doorSide;
	public byte burst;
	public short lastY;
	/** Counts the hits of player shots, for every third hit sound. */
	public int hitCount;
	public byte sectionIndex, targetIndex, lastSection;
	public boolean turning;
	/** The sprite set: index into sheets and into the collision table. */
	public byte collisionIndex;
	/** The Sprite frame shown. */
	public byte frameId;
	public short[][] hitBox = new short[8][2];
	public Animation anim;

	private int flags;
	private short[][] boxes;
	private byte action;

	public Entity() {
		reset();
	}

	/** Frees the entity for reuse: every value goes back to its start; the sprite set stays. */
	public void reset() {
		flags = 0;
		dx = velocityY = 0;
		type = 0;
		energy = timer = lastY = 0;
		state = counter = blinkTimer = direction = burst = 0;
		sectionIndex = targetIndex = lastSection = 0;
		turning = false;
		doorSide = -1;
		hitCount = 0;
		showing = true;
		action = -1;
	}

	public boolean hasFlag(int bit) {
		return (flags & bit) != 0;
	}

	public void setFlag(int bit) {
		flags |= bit;
	}

	public void addFlag(int bit) {
		setFlag(bit);
	}

	public void activate(int bit) {
		setFlag(bit);
	}

	public void clearFlag(int bit) {
		flags &= ~bit;
	}

	/** Whether the current frame's box overlaps the rectangle (edges touching do not count). */
	public boolean overlaps(int left, int top, int width, int height) {
		int[] box = getBox();
		return x + box[0] < left + width && left < x + box[0] + box[2] && y + box[1] < top + height
				&& top < y + box[1] + box[3];
	}

	public boolean intersects(int left, int top, int width, int height) {
		return overlaps(left, top, width, height);
	}

	/** {x, y, width, height} of the current frame's box, x and y relative to the position. */
	public int[] getBox() {
		int[] box = new int[4];
		if (boxes != null) {
			for (int i = 0; i < 4; i++) {
				box[i] = boxes[frameId][i];
			}
		}
		return box;
	}

	/** Takes the set's collision table and places the probe points on the current frame's box. */
	public void setShape(short[][] table) {
		boxes = table;
		int[] box = getBox();
		int left = box[0];
		int right = box[0] + box[2];
		int top = box[1];
		int bottom = box[1] + box[3];
		setPoint(0, left + box[2] / 2, top);
		setPoint(1, left + box[2] / 2, bottom);
		setPoint(2, left, top + box[3] / 2);
		setPoint(3, right, top + box[3] / 2);
		setPoint(4, left, top);
		setPoint(5, right, top);
		setPoint(6, left, bottom);
		setPoint(7, right, bottom);
	}

	private void setPoint(int point, int px, int py) {
		hitBox[point][0] = (short) px;
		hitBox[point][1] = (short) py;
	}

	public void setFrames(short[][] table) {
		setShape(table);
	}

	public void applyFrame(short[][] table) {
		setShape(table);
	}

	public short[][] getShape() {
		return hitBox;
	}

	public short[][] getHitbox() {
		return hitBox;
	}

	/** Takes sprite set `set`: its Sprite from sheets, no action started yet. */
	public void setAnimation(byte set) {
		collisionIndex = set;
		anim = new Animation(sheets[set], 0, 0);
		action = -1;
		frameId = 0;
	}

	/**
	 * Shows the next step of an action (a sequence of the set's Sprite); a new action starts from its
	 * first step, once or (loop) for ever. Returns the Sprite frame now shown.
	 */
	public byte setAction(byte newAction, boolean loop) {
		if (newAction != action) {
			action = newAction;
			anim.play(newAction, loop ? -1 : 1);
		} else {
			anim.update(Animation.FRAME_TIME);
		}
		frameId = (byte) anim.getValue();
		return frameId;
	}

	public byte setAnimation(byte newAction, boolean loop) {
		return setAction(newAction, loop);
	}

	public byte changeFrame(byte newAction, boolean loop) {
		return setAction(newAction, loop);
	}

	public void setMotion(int motion, boolean loop) {
		setAction((byte) motion, loop);
	}

	public void playAction(int motion, boolean loop) {
		setAction((byte) motion, loop);
	}

	public void startAction(int newAction, boolean loop) {
		setAction((byte) newAction, loop);
	}

	/** Whether a one-time action has shown its last step. */
	public boolean isDone() {
		return anim.isFinished();
	}

	/** The step of the current action. */
	public int getActionStep() {
		return anim.frameIndex;
	}

	public int getPhase() {
		return getActionStep();
	}

	public int getFrameTick() {
		return getActionStep();
	}

	public byte getFrame() {
		return frameId;
	}

	public int getFrameIndex() {
		return frameId;
	}

	public byte getSpriteSet() {
		return collisionIndex;
	}

	public int getSpriteIndex() {
		return collisionIndex;
	}

	public void turnAround() {
		flags ^= 16;
	}

	public short getX() {
		return x;
	}

	public void setX(short x) {
		this.x = x;
	}

	public short getY() {
		return y;
	}

	public void setY(short y) {
		this.y = y;
	}

	public short getVelX() {
		return dx;
	}

	public void setVelocityX(short velocity) {
		dx = velocity;
	}

	public short getVelY() {
		return velocityY;
	}

	public void setVelY(short velocity) {
		velocityY = velocity;
	}

	public void setVelocityY(short velocity) {
		setVelY(velocity);
	}

	public byte getKind() {
		return type;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public short getHealth() {
		return energy;
	}

	public void setHealth(short energy) {
		this.energy = energy;
	}

	public short getTimer() {
		return timer;
	}

	public short getHitTimer() {
		return timer;
	}

	public void setTimer(short timer) {
		this.timer = timer;
	}

	public void setDelay(short timer) {
		setTimer(timer);
	}

	public byte getSubtype() {
		return state;
	}

	public void setSubtype(byte state) {
		this.state = state;
	}

	public byte getCounter() {
		return counter;
	}

	public void setCounter(byte counter) {
		this.counter = counter;
	}

	public byte getBlinkTimer() {
		return blinkTimer;
	}

	public void setBlinkTimer(byte blinkTimer) {
		this.blinkTimer = blinkTimer;
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	public void setDoorSide(byte doorSide) {
		this.doorSide = doorSide;
	}

	public byte getDoorSide() {
		return doorSide;
	}

	public byte getBurst() {
		return burst;
	}

	public void setBurst(byte burst) {
		this.burst = burst;
	}

	public short getLastY() {
		return lastY;
	}

	public void setLastY(short lastY) {
		this.lastY = lastY;
	}
}
