/*
 * Three things under one name. Static: the sound channels, which play the sounds loaded into
 * numbered slots over MMAPI Players; and the map layers, tile maps drawn through a camera. An
 * instance: a Sprite's animation, which steps through one of the Sprite's sequences as time passes
 * and draws the current frame at (x, y).
 *
 * A map layer is handed in with setLayer: a Sprite whose frame n pictures tile code n (all frames
 * the size of frame 0) and the map, width x height codes row by row, 255 for an empty cell.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Animation {
	/** Milliseconds each step of a sequence is shown. */
	static final int FRAME_TIME = 100;

	private static final int CHANNELS = 4;
	private static final int LAYERS = 2;

	// ---- sound ----

	private static byte[][] sounds;
	private static String[] types;
	private static Player[] players;
	private static final Player[] channelPlayers = new Player[CHANNELS];
	private static final int[] current = { -1, -1, -1, -1 };
	private static final int[] priorities = new int[CHANNELS];

	/** Makes n empty sound slots, ids 0 to n-1. */
	public static void allocate(int n) {
		sounds = new byte[n][];
		types = new String[n];
		players = new Player[n];
	}

	/**
	 * Puts a sound's bytes into slot id. `type` is the index of its content type in the game's name
	 * table ("/0"). The last argument is not used.
	 */
	public static void load(byte[] data, int type, int id, boolean unused) {
		sounds[id] = data;
		types[id] = GameCanvas.getStringFromTable(type);
		players[id] = null;
	}

	/**
	 * Plays sound id on a channel, `loop` times (0: until stopped), from `time` ms on. A sound still
	 * playing there with a higher priority is kept and the new one dropped; otherwise the new one
	 * replaces it. A sound that cannot play leaves the channel silent.
	 */
	public static void play(int channel, int id, int loop, int priority, int time) {
		if (isPlaying(channel) && priority < priorities[channel]) {
			return;
		}
		stop(channel);
		current[channel] = id;
		priorities[channel] = priority;
		try {
			if (players[id] == null) {
				players[id] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
			}
			Player player = players[id];
			player.setLoopCount(loop == 0 ? -1 : loop);
			if (time > 0) {
				player.setMediaTime(time * 1000L);
			}
			player.start();
			channelPlayers[channel] = player;
		} catch (Exception e) {
		}
	}

	/** The sound last started on the channel, -1 after stop. */
	public static int getCurrent(int channel) {
		return current[channel];
	}

	public static boolean isPlaying(int channel) {
		return channelPlayers[channel] != null && channelPlayers[channel].getState() == Player.STARTED;
	}

	/** Stops the channel; its sound starts from the beginning when played again. */
	public static void stop(int channel) {
		Player player = channelPlayers[channel];
		channelPlayers[channel] = null;
		current[channel] = -1;
		if (player != null) {
			try {
				player.stop();
				player.setMediaTime(0);
			} catch (Exception e) {
			}
		}
	}

	/** Pauses every channel where it is; each keeps its sound. */
	public static void pauseAll() {
		for (int i = 0; i < CHANNELS; i++) {
			if (channelPlayers[i] != null) {
				try {
					channelPlayers[i].stop();
				} catch (Exception e) {
				}
			}
		}
	}

	// ---- map layers ----

	private static final Sprite[] layerTiles = new Sprite[LAYERS];
	private static final byte[][] layerMaps = new byte[LAYERS][];
	private static final int[] layerWidths = new int[LAYERS];
	private static final int[] layerHeights = new int[LAYERS];
	private static final int[] cameraX = new int[LAYERS];
	private static final int[] cameraY = new int[LAYERS];
	/** Where instances draw: the Graphics last handed to drawLayer. */
	private static Graphics graphics;

	public static void setLayer(int layer, Sprite tiles, byte[] map, int width, int height) {
		layerTiles[layer] = tiles;
		layerMaps[layer] = map;
		layerWidths[layer] = width;
		layerHeights[layer] = height;
	}

	/** Sets the map point that drawLayer puts at its (left, top). */
	public static void setCamera(int layer, int x, int y) {
		cameraX[layer] = x;
		cameraY[layer] = y;
	}

	/**
	 * Draws the cells of the layer that fall inside the clip, the camera point at (left, top) of
	 * the screen. Later instance draws (draw()) go to the same Graphics.
	 */
	public static void drawLayer(Graphics g, int layer, int top, int left) {
		graphics = g;
		Sprite tiles = layerTiles[layer];
		if (tiles == null) {
			return;
		}
		int w = tiles.getFrameWidth(0);
		int h = tiles.getFrameHeight(0);
		int x0 = left - cameraX[layer];
		int y0 = top - cameraY[layer];
		int lastColumn = Math.min(layerWidths[layer] - 1, (g.getClipX() + g.getClipWidth() - 1 - x0) / w);
		int lastRow = Math.min(layerHeights[layer] - 1, (g.getClipY() + g.getClipHeight() - 1 - y0) / h);
		for (int row = Math.max(0, (g.getClipY() - y0) / h); row <= lastRow; row++) {
			for (int column = Math.max(0, (g.getClipX() - x0) / w); column <= lastColumn; column++) {
				int code = layerMaps[layer][row * layerWidths[layer] + column] & 0xFF;
				if (code != 255) {
					tiles.draw(g, code, x0 + column * w + w / 2, y0 + row * h + h / 2, 0);
				}
			}
		}
	}

	/** Drops the layer's tiles and map. The last argument is not used. */
	public static void release(int layer, boolean unused) {
		setLayer(layer, null, null, 0, 0);
	}

	// ---- a sprite's animation ----

	public final Sprite sprite;
	/** The same Sprite: frames.getSequenceCount() is the number of sequences. */
	public final Sprite frames;
	/** Where draw() draws the frame's centre. */
	public int x, y;
	/** The current sequence, under two names. */
	public int seq, animation;
	/** The current step in the sequence, under two names. */
	public int frameIndex, position;
	/** The loop count the sequence was started with (-1: for ever). */
	public int loopCount;
	private int loopsLeft;
	private int time;
	private boolean finished;
	private int transform;

	public Animation(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.frames = sprite;
		this.x = x;
		this.y = y;
	}

	/** Starts a sequence from its first step, to run `loops` times (-1: for ever). */
	public void setSequence(int sequence, int loops) {
		seq = animation = sequence;
		loopCount = loopsLeft = loops;
		time = 0;
		finished = false;
		setIndex(0);
	}

	public void setAnimation(int sequence, int loops) {
		setSequence(sequence, loops);
	}

	public void play(int sequence, int loops) {
		setSequence(sequence, loops);
	}

	public void setIndex(int step) {
		frameIndex = position = step;
	}

	public void setFrameIndex(int step) {
		setIndex(step);
	}

	/** Number of steps in the current sequence. */
	public int getLength() {
		return sprite.getFrameCount(seq);
	}

	public int getFrameCount() {
		return getLength();
	}

	public int frameCount() {
		return getLength();
	}

	/** The Sprite frame at the current step. */
	public int getValue() {
		return sprite.getFrame(seq, frameIndex);
	}

	public int getSpriteFrame() {
		return getValue();
	}

	public int getFrame() {
		return getValue();
	}

	/** True once the last loop has shown its last step; the animation then holds that step. */
	public boolean isFinished() {
		return finished;
	}

	/** Sets the MIDP Sprite transform the frame is drawn with (2: mirrored). */
	public void setTransform(int transform) {
		this.transform = transform;
	}

	/** Draws the current frame centred on (x, y). */
	public void draw() {
		sprite.draw(graphics, getValue(), x, y, transform);
	}

	/** Lets ms milliseconds pass: one step every FRAME_TIME, back to the first while loops remain. */
	public void update(int ms) {
		time += ms;
		while (!finished && time >= FRAME_TIME) {
			time -= FRAME_TIME;
			if (frameIndex + 1 < getLength()) {
				setIndex(frameIndex + 1);
			} else if (loopsLeft < 0 || --loopsLeft > 0) {
				setIndex(0);
			} else {
				finished = true;
			}
		}
	}

	public void advance(int ms) {
		update(ms);
	}
}
