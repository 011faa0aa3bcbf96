/*
 * Runs the game's single full-screen canvas. The constructor stores itself in the static
 * `instance`, wires the MIDlet and Display, and fills the key-code tables. It then loads sprites,
 * images and objects by opening each numbered resource, reading segments and releasing it, and
 * sets up two-player state. Key presses become playback on channel 0 of `Animation`, and the last
 * key is remembered so it can be replayed later. `resume` pauses everything and keeps that key;
 * `onShow` restarts the frame clock and arms `msgTimer`, whose expiry in `updateTimers` replays
 * the key once. Much of the state is static and shared with the static helpers, so the constructor
 * must run before them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable,
		Updatable {
	/**
	 * Shared by every instance because it is static; this code never reads or writes it.
	 */
	private static byte[] recordBuffer;
	private static int recordPos;
	private static int textLineCount;
	/**
	 * Scratch array reused by every `roundLine` call, sized to its `lines` argument; only the
	 * first `count` entries are copied into the returned array.
	 */
	private static String[] wrapLines;
	/**
	 * -1 means no key; otherwise the last key below 7 started by `handleKey`, replayed by
	 * `repaintPending` ahead of `lastPendingIndex`.
	 */
	private int lastKey;
	private int pendingIndex;
	private boolean paused;
	private static String statusText;
	private Level backdrop;
	private boolean blinkState;
	/**
	 * Holds the key codes of the main-menu key sequence; cheatIndex counts how many of them have
	 * matched in a row, and a full match toggles blinkState.
	 */
	private byte[] buffer;
	private byte cheatIndex;
	/**
	 * healthFull, paused2, running and hasFocus are the four on/off switches flipped by rows 0 to
	 * 3 of the cheat menu, in that order.
	 */
	private boolean healthFull;
	private boolean paused2;
	private boolean running;
	/**
	 * Holds the starting level chosen on row 4 of the cheat menu; the up and down keys keep it
	 * inside 1 to 9 by wrapping.
	 */
	private byte phase;
	private boolean hasFocus;
	private static Sprite[] sprites3;
	private StringBuffer logBuffer;
	private Sprite currentSprite;
	public static Sprite activeSprite;
	private Sprite hudSprite;
	private int[][] animFrames2;
	/**
	 * While this is 0, `handleKey` and `repaintPending` do nothing; the constructor sets it to 1.
	 */
	private byte difficulty4;
	private boolean soundOn;
	/**
	 * Holds two frame indices for the bottom-left and bottom-right corner icons. A negative entry
	 * hides that icon.
	 */
	private byte[] frameData2;
	private String lastCommand;
	private int tick;
	private int cameraX3;
	private boolean resourcesLoaded;
	private int cameraY3;
	/**
	 * Holds the id of the state that both switches in screenUpdate run and paint; 4 is the loading
	 * state, and the other ids match the loader targets used in actionRequest.
	 */
	private static byte currentMode;
	private static byte messageState;
	/**
	 * Chooses in `updateTimers` whether the remembered key is replayed when `msgTimer` runs out;
	 * `queuedMode` narrows cases 8 and 10.
	 */
	/**
	 * Holds the target state for the next pass through loading state 4; it picks the loader and
	 * the finishing steps, and it becomes currentMode once loading ends.
	 */
	private static byte actionRequest;
	/**
	 * Holds the state being left. Loading uses it to choose what to free, and the help, cheat and
	 * level-select screens read it to decide where to return.
	 */
	private static byte nextState;
	private Menu gameMenu;
	private CollisionMap g_collisionMap1;
	private CollisionMap infoBanner;
	/**
	 * Holds the splash brightness, kept between 0 and 255 and moved 15 per frame in either
	 * direction.
	 */
	private int animStep;
	private boolean fadingIn;
	/**
	 * Holds the time in milliseconds when the fade-in completed; the splash holds full brightness
	 * for 1000 ms after it.
	 */
	private long startTime;
	/**
	 * Counts loading frames in state 4: 1 frees resources, 1 to 16 run the loader, 17 finishes
	 * setup and may wait, and any value past 17 commits the new state.
	 */
	private byte dir;
	/**
	 * When set, the loading screen is painted with its progress bar and runs all 16 loader frames.
	 * When clear, nothing is painted and the counter jumps straight to 17.
	 */
	private boolean dirty;
	/**
	 * Selects the column count returned by `getLevelColumns`.
	 */
	/**
	 * Must be at least 2 when drawStats runs, because it indexes levelTypes and levelHeights with
	 * difficulty minus 2.
	 */
	private static byte difficulty;
	private Random random;
	/**
	 * Indexed [tileX][tileY], so tileTypes.length is the map width and tileTypes[0].length is its
	 * height.
	 */
	private byte[][] tileTypes;
	private byte[][] effectPoints;
	private byte[][] enemyPoints;
	private byte[][] bulletData;
	private byte lives;
	private byte animFrame;
	private short tileSize;
	private long introTime;
	private byte lives2;
	private boolean bossActive;
	private boolean[] facingLeft;
	/**
	 * enemyX, enemyY and enemyHp, with bossPhase and enemyCount, receive the backup copies made by
	 * backupState.
	 */
	private short[] checkpointX;
	private short[] checkpointY;
	private int[] checkpointAmmo;
	private byte checkpointPlayer;
	private byte bossPhase;
	private byte[][] frameData;
	private byte[][] initialRoutes;
	private byte[][] initialPaths;
	private short[] savedEnemies;
	private int savedEnemyCount;
	private byte currentIndex;
	private boolean hasSecondPlayer;
	private short[] posX;
	private short[] posY;
	private short[] lastPos;
	/**
	 * Set to true only when the map holds the matching player start tile; both entries are cleared
	 * at the start of each load.
	 */
	private boolean[] playerPlaced;
	private short[] initialPosX;
	private short[] doorY;
	private byte[] cooldowns;
	private byte[] playerDelay;
	private int[] flags;
	private short[] playerStartX;
	private short[] playerStartY;
	private byte[] currentFrame;
	private byte[] animEnd;
	private byte[][][] animFrames;
	private short[][] swingOffsets;
	private byte[] jumpCounters;
	private byte[] animFrame3;
	private byte[] aiModes;
	private byte[] pumpTimer;
	private byte[] animState;
	private byte[] blinkTimer;
	private byte landingTimer;
	private boolean[] hitFlags;
	private short cameraX;
	private short cameraY;
	private short maxCombo;
	private short hitStreak;
	private short mapPixelWidth;
	private short mapPixelHeight;
	private int[] energy;
	private int[] ammo;
	private byte fuelDrain;
	private byte refuelRate;
	private int graceTime;
	private int[] fuelRefill;
	private boolean audioOn;
	/**
	 * Read at [player][1][1] as the vertical offset from the player's origin to its feet when the
	 * player is dropped onto ground, so the entry must exist before that step runs.
	 */
	private short[][][] hitBoxes2;
	private Entity[] entities;
	private Entity[] enemies;
	private Trigger[] visibleTriggers;
	private Entity boss;
	private Entity[] pickups;
	private Entity[] obstacles;
	private Entity boss2;
	private Entity shot;
	private short bossX;
	private short bossY;
	private byte bossState;
	private short[] enemyX2;
	private short[] enemyY2;
	private short[] enemyVx;
	private int costOffset;
	private byte[] enemyAnim;
	private byte[] enemyState;
	private byte[] enemyDir;
	private byte[] enemyHp2;
	private byte difficulty2;
	/**
	 * Kept in thousandths of a pixel, matching the times-1000 scale used when cameraStepX and
	 * cameraStepY are derived.
	 */
	/**
	 * Camera centre in thousandths of a pixel, so that a pan can move by fractional pixels per
	 * step.
	 */
	private int cameraFixedX;
	private int cameraFixedY;
	private int cameraMaxX;
	private int cameraMaxY;
	private boolean frozen;
	/**
	 * Direction of the pan on each axis, either -1 or 1. menuScroll and menuCount hold only the
	 * step sizes, as positive values.
	 */
	private byte dirX;
	private byte dirY;
	private int menuScroll;
	private int menuCount;
	private boolean hardMode;
	/**
	 * Each group holds [0] the door columns in scan order and [1] the pixel centre {x, y} of the
	 * door strip.
	 */
	private short[][][] doors;
	private short bossHealth;
	private byte markerRow;
	/**
	 * Columns of every column marker tile, in the order they were found; columnRow keeps only the
	 * row below the last marker read.
	 */
	private byte[] columnOffsets;
	private byte columnRow;
	private short dialogX;
	private short dialogY;
	private short dialogW;
	private short[] dialogSize;
	private boolean bossActive2;
	private byte hoverPower;
	private boolean hoverExhausted;
	private byte hoverFlash;
	private boolean[] doorOpen;
	private boolean pumping;
	private byte[] pumpLevel;
	private byte pumpIndex;
	private boolean cheatEnabled;
	private boolean[] switchOn;
	private byte switchIndex;
	private boolean atGoal;
	private short[] grappleTarget;
	private short[][] grapplePoints;
	private byte grappleSpeedX;
	private byte grappleSpeedY;
	private boolean grappleMirrored;
	private byte shownHints;
	private String message;
	private short phaseX;
	private short phaseY;
	private boolean cameraLocked;
	private short cutsceneX;
	private boolean cutscene;
	private byte cutsceneStep;
	private byte cutsceneTimer;
	private int comboTimer;
	private boolean isTimed;
	private boolean isContinued;
	private boolean gameFinished;
	/**
	 * When true, the whole status bar is repainted; drawScene clears it after the bar is drawn, so
	 * later frames repaint only the parts that change.
	 */
	private boolean needsRedraw;
	private boolean helpShown;
	private boolean stateChanged;
	private static byte dialogStep;
	private static byte fadeStep;
	private static boolean hasExtraA;
	private static boolean hasExtraB;
	private static Image s_logoImage;
	private byte exitCode;
	private boolean leftHeld;
	private boolean debugOverlay;
	private static String g_progversion;
	/**
	 * Milliseconds left, counted down by `deltaTime`; -1 means it has already expired and been
	 * handled, and `onShow` re-arms it to 2000.
	 */
	private static int msgTimer;
	private int mapOffsetX;
	private int mapOffsetY;
	private boolean scrollUp;
	private boolean scrollDown;
	private int mapScrollX;
	private boolean mapScrolling;
	private byte lastFrame;
	private byte repeatKey;
	private boolean keyRepeating;
	private int lastAnim;
	/**
	 * True between `resume` and the next `onShow`; it keeps `Animation.pauseAll` and the clock
	 * reset from running twice.
	 */
	private static boolean fastMode;
	private static int lastState;
	private static long frameNow;
	private static boolean hasRecords;
	private static Display display;
	private static boolean drawing;
	private static MIDlet midlet;
	private long lastFrameTime;
	private static int deltaTime;
	private static long lastFrameStart;
	private static GameCanvas instance;
	private static Hashtable s_h1;
	private static Hashtable hd;
	private static InputStream resourceStream;
	private static int entryFlags;
	/**
	 * Byte patterns loaded once by `loadResources` and kept for the life of the program.
	 */
	private static byte[][] patternTable;
	private static Sprite playerSprites[];
	private static Animation animations[];
	private static int spriteSize[];
	/**
	 * One byte per tile in row-major order, widthTiles per row; it is released once loadMapCodes
	 * has copied it.
	 */
	private static byte levelData[];
	private static byte camSubState;
	private CollisionMap scene;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Pixel centres of enemy spawn tiles; spawns from the flipped code keep both coordinates
	 * negated.
	 */
	private short[][] spawnPoints;
	// Tile codes recognised in the level map
	private static int doorBreakCode;
	private static int doorCode;
	private static int floorCode;
	private static int targetCode;
	private static int groundCode;
	private static int enemyCode;
	private static int platformCode;
	private static int flippedEnemyCode;
	private static int slopeCode;
	private static int bridgeCode;
	private static int playerOneCode;
	private static int playerTwoCode;
	private static int effectCode;
	private static int enemyPointCode;
	private static int bulletCode;
	private static int focusCode;
	private static int rowCode;
	private static int columnCode;
	private static int secondActiveCode;
	private static int playerOneLeftCode;
	private static int playerTwoLeftCode;
	private static short[] shortTable;
	private static int levelIndex2;
	private int[] counts;
	private byte[] dataBytes;
	/**
	 * Source of the two corner frames drawn by drawPlayerIcons, and of the frame heights used to
	 * size the options text box.
	 */
	private Sprite digitFont;
	private Sprite cursor2;
	private Sprite hudImage;
	private Sprite hudFont;
	private static byte statSurvivalState;
	private static byte newGameId;
	private static byte armorSlot;
	private static byte levelSelectId;
	private static byte optionsId;
	private static byte quitId;
	private static byte backId;
	private static byte extraAId;
	private static byte coinSlot;
	private static byte confirmId;
	private static byte amuletSlot;
	private static byte healthSlot;
	private static byte vibraSetting;
	private static byte fireCooldown;
	private static byte lives3;
	private static byte ammo3;
	private static byte luckSlot;
	private static byte agilitySlot;
	private static byte volumeCmd;
	private static byte soundCmd;
	private static byte cheatCmd;
	private static byte dexteritySlot;
	private static byte helpFirstId;
	private static byte helpSecondId;
	private static byte cheatGrenadeCmd;
	private static byte helpFifthId;
	/**
	 * Items of whichever menu was built last. Each builder replaces the whole array.
	 */
	private static String[] labels2;
	private static byte[] levelTypes;
	private static byte[] levelHeights;
	/**
	 * Holds the highest level reached. Level select wraps between 1 and this value, and the
	 * continue row starts play here.
	 */
	private static byte maxLevel;
	private static String currentMessage;
	private static String errorText;
	private static int logoFrame;
	/**
	 * Becomes nextState again when the cheat menu is left through loading, so the screen it
	 * returns to keeps its own way back.
	 */
	private static byte returnState;
	private static int cheapCost;
	private static int downKey;
	private static int keyFire;
	private static int cancelKeyCode;
	public static int keyConfirm;
	private static String cheatCode;
	private boolean fullScreenMode;
	private static boolean blinkPrompt;
	/**
	 * Holds the width of hudImage frame 0 once level select is built; the sliding map animation
	 * stops once its offset passes this width or drops below 0.
	 */
	/**
	 * barWidth, mapScrollX, mapOffsetX, mapOffsetY and lastAnim drive the sliding picture change
	 * in drawScene2. barX is also drawn by drawStats as a count split into sixties.
	 */
	private int barWidth;
	/**
	 * Serves as the sub-step of intro state 15: 0 builds the text, 1 shows it until a key, 2
	 * starts the game.
	 */
	private int barHeight;
	/**
	 * Holds elapsed milliseconds when the results screen is built, which case 16 replaces with
	 * whole seconds.
	 */
	private int barX;
	private int barY;
	private static String labelRetry;
	private static String labelQuit;
	private static String labelLevel;
	private static String labelScore;
	private static String labelTime;
	private static String labelBack;
	private static Sprite arrowSprite;
	private static boolean cheatPending;
	/**
	 * Effect text is drawn through this shared Graphics rather than the g passed to drawScene.
	 */
	public static Graphics screenGraphics = null;
	/**
	 * Gives the screen height passed to fillBackground; the literal 208 used elsewhere matches it.
	 */
	/**
	 * Passed to every setClip call along with the clip rectangle.
	 */
	/**
	 * Passed as the last argument of every setClipRect call in this class.
	 */
	private static int screenHeight = 208;
	/**
	 * Chooses how string data is parsed after the splash: from a byte array read in full, or
	 * directly from resourceStream.
	 */
	private static boolean compressed;
	private byte[] animIndex2;
	public static Sprite[] sprites2;
	private Sprite bossSprite;
	private static byte levelIndex;
	private static boolean[] levelCompleted;
	private static int viewX;
	private static int viewY;
	private static int enemyCount2;
	private static int visibleTriggerCount;
	private static int initCost;
	/**
	 * Remembers the last drawn state of the ammo icon, so the icon is repainted only when the
	 * blink state flips.
	 */
	private static boolean blinkOn;
	private int frameId;
	private int frameSet;
	private int currentState;
	private static int cursorCol;
	private static int cursorRow;
	private static Animation cursor;
	private static short[][] entityHitbox;
	private static int animTimer;
	private static String[] lines;
	private int lastTouchX;
	private int lastTouchY;
	private static int[] charWidths;
	private int coins;
	private int secrets;

	/**
	 * Wraps text into at most `lines` lines no wider than `width`, breaking at the last space
	 * before the overflow. Example: if "aa bb" fits but "aa bb c" does not, the check after the
	 * loop emits "aa bb" and leaves "cc" as the last line. Null or empty prepared text gives null.
	 * Any exception also gives null, including needing more than `lines` lines.
	 */
	public static String[] roundLine(String message, int width, int font,
			int lines) {
		String[] result = null;
		String words = prepareText(message, width, font);
		try {
			if (words == null || words.equals("")) {
				return null;
			}
			// `i` is the position of the last separator seen, `idx` the start of the current line,
			// `count` the number of lines emitted.
			int i = 0;
			int idx = 0;
			int count = 0;
			wrapLines = new String[lines];
			for (int j = 0; j < words.length(); j++) {
				if (words.charAt(j) == ' ' || words.charAt(j) == '\n') {
					if (words.charAt(j) == '\n') {
						// Before a newline ends the line, an over-wide text is first split at the
						// previous separator `i`; the rest up to the newline then becomes its own
						// line.
						if (getTextWidth(words.substring(idx, j), font) >= width) {
							String temp = words.substring(idx, i);
							idx = i + 1;
							wrapLines[count] = temp;
							count++;
						}
						String temp = words.substring(idx, j);
						idx = j + 1;
						wrapLines[count] = temp;
						count++;
					} else {
						int lw = getTextWidth(words.substring(idx, j), font);
						if (lw >= width) {
							String temp = words.substring(idx, i);
							idx = i + 1;
							wrapLines[count] = temp;
							count++;
						}
					}
					i = j;
				}
			}
			// The tail is measured without its final character; if that still overflows, it is
			// split at the last separator before the remainder is added.
			if (getTextWidth(words.substring(idx, words.length() - 1), font) >= width) {
				String temp = words.substring(idx, i);
				idx = i + 1;
				wrapLines[count] = temp;
				count++;
			}
			String temp = words.substring(idx);
			wrapLines[count] = temp;
			count++;
			// a "\1".."\4" colour code still open at the end of a line is carried to the next line
			boolean r = false;
			int index = -1;
			// `r` is not reset between lines, so a code opened earlier stays in force until a "\0"
			// is seen.
			for (int j = 0; j < count; j++) {
				for (int k = 0; k < wrapLines[j].length(); k++) {
					if ((wrapLines[j].charAt(k) == '\\' && wrapLines[j].charAt(k + 1) == '1')
							|| (wrapLines[j].charAt(k) == '\\' && wrapLines[j]
									.charAt(k + 1) == '2')
							|| (wrapLines[j].charAt(k) == '\\' && wrapLines[j]
									.charAt(k + 1) == '3')
							|| (wrapLines[j].charAt(k) == '\\' && wrapLines[j]
									.charAt(k + 1) == '4')) {
						r = true;
						index = k;
					}
					if (wrapLines[j].charAt(k) == '\\' && wrapLines[j].charAt(k + 1) == '0') {
						r = false;
					}
				}
				if (r == true) {
					// The prefix repeats the code's digit, so the carried code is itself found
					// when the next line is scanned.
					String next = wrapLines[j + 1];
					wrapLines[j + 1] = "\\" + wrapLines[j].charAt(index + 1) + next;
				}
			}
			result = new String[count];
			System.arraycopy(wrapLines, 0, result, 0, result.length);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Slots 0 and 1 are filled by the constructor, so these slot accessors must not be called
	 * before it has run.
	 */
	public static int getSlotValue(int slot) {
		return sprites3[slot].getValue();
	}

	public static void setFontStyle(int slot, int value) {
		sprites3[slot].setValue(value);
	}

	public static int getFontStyle(int slot) {
		return sprites3[slot].getState();
	}

	static String getLabel(int index) {
		return getStringAt(index);
	}

	/**
	 * Reads the pattern table from "/0" only on the first call, then loads up to 19 animations
	 * from the segments of "/3". Empty segments are skipped. An exception stops the remaining
	 * animations, but `releaseResource` still runs.
	 */
	private static void loadResources() {
		String filename = "/0";
		if (patternTable == null) {
			// `s_isMain` is swapped out and restored afterwards, so a stream the caller already
			// had open is not lost.
			InputStream oldStream = resourceStream;
			resourceStream = openStream(filename);
	
			int total = readByte3();
			patternTable = new byte[total][]; 
	
			// Each entry is a length followed by that many bytes, read into its own array.
			for (int i = 0; i < total; i++) {

				int frameLen = readByte3();
				patternTable[i] = new byte[frameLen];
	
				readFully(patternTable[i], 0, frameLen);

			}
	
			try {
				resourceStream.close();
			} catch (Exception ignore) {
			}
			resourceStream = oldStream;
		}
		openResource("/3");
		try {
			Animation.allocate(19);
			for (int i = 0; i < 19; i++) {
				byte[] ret = readSegment(i);
				if (ret.length != 0) {
					String str = getStringFromTable(entryFlags);
					Animation.load(ret,
							addString(str, true), i, false);
				}
			}
		} catch (Exception e) {
		}
		releaseResource();
	}
	
	/**
	 * Plays a key's animation on channel 0. Codes 0, 21 and 1 pass 0 as the loop argument; all
	 * others pass 1. Negative codes and codes of 19 or more start nothing, and 27 is treated as 7.
	 */
	private void handleKey(int keyCode) {
		int loop = 1;
		if (keyCode == 0 || keyCode == 21 || keyCode == 1)
			loop = 0;
		int time = 0;
		int priority = 100;
		int key = keyCode;
		if (this.difficulty4 == 0)
			return;
		if (key < 0)
			return;
		if (key == 27) {
			key = 7;
		}
		if (key < 19) {
			// For keys below 7, the same key already playing is left alone, a different one is
			// stopped first, and the key is remembered for replay.
			if (key < 7) {
				if (isKeyAvailable()) {
					if (Animation.getCurrent(0) != key)
						flushInput();
					else
						return;
				}
				Animation.play(0, key, loop, priority, time);
				lastKey = key;
				pendingIndex = key;
				return;
			}
			// Keys 7 to 18 are not remembered; while something is playing, only 17 and 18 may
			// start over it.
			if (isKeyAvailable()) {
				if ((key != 17 && key != 18))
					return;
			}
			Animation.play(0, key, loop, priority, time);
		}
	}

	private void resetState() {
		pendingIndex = -1;
		lastKey = -1;
		flushInput();
	}

	/**
	 * Channel 0 is stopped unless it is playing 22 or 25, so those survive input resets.
	 */
	private static void flushInput() {
		int current;
		if ((current = Animation.getCurrent(0)) != 22 && current != 25) {
			Animation.stop(0);
		}
	}

	private void stopSound() {
		flushInput();
	}

	/**
	 * Any exception from `Animation` counts as nothing playing.
	 */
	private static boolean isKeyAvailable() {
		boolean result = false;
		try {
			result = Animation.isPlaying(0);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Replays the remembered key through `handleKey`, preferring `lastKey` over
	 * `lastPendingIndex`.
	 */
	private void repaintPending() {
		if (this.difficulty4 == 0)
			return;
		if (lastKey != -1)
			handleKey(lastKey);
		else if (pendingIndex != -1)
			handleKey(pendingIndex);
	}

	/**
	 * Example: levelType 7 or 9 gives 6 columns; any value outside 1 to 9 falls back to 5.
	 */
	private static int getLevelColumns() {
		int columns;
		switch (difficulty) {
		case 1:
			columns = 3;
			break;
		case 2:
		case 5:
			columns = 4;
			break;
		case 3:
		case 4:
		case 6:
		case 8:
			columns = 5;
			break;
		case 7:
		case 9:
			columns = 6;
			break;
		default:
			columns = 5;
			break;
		}
		return columns;
	}

	/**
	 * Maps the result of `findPressedKey` to an id for `Extension.shouldShow`; unlisted results
	 * use 0. When it returns true, `nextMode` 5 and `queuedMode` 97 are queued and `enterState`
	 * sets screen mode 4 without resetting input.
	 */
	private void updateExit() {
		int requiredScore = 0;
		int currentScore = findPressedKey();
		switch (currentScore) {
		case 1:
		case 8:
			requiredScore = 21;
			break;
		case 2:
		case 14:
			requiredScore = 32;
			break;
		case 3:
		case 10:
			requiredScore = 23;
			break;
		case 4:
		case 12:
			requiredScore = 24;
			break;
		case 5:
		case 11:
		case 18:
			requiredScore = 25;
			break;
		case 19:
			requiredScore = 26;
			break;
		}
		if (Extension.shouldShow(requiredScore)) {
			actionRequest = 5;
			nextState = 97;
			changeState((byte) 4, false);
		}
	}

	private static void drawExitScreen(Graphics g) {
		Extension.paint(g);
	}

	/**
	 * Uses `g_collisionMap2`, so it is valid only after the constructor has created it.
	 */
	private void showMessage(String message, int duration) {
		paused = true;
		handleKey(34);
		infoBanner.setText(message, 88, duration, 158, 50, 1, 2, false);
		infoBanner.setVisible(true);
	}

	private void clearMessage() {
		paused = false;
		messageState = 0;
	}

	private boolean isMessageShown() {
		return paused;
	}

	/**
	 * The order here matters: `instance` is set first so static helpers can reach the canvas. Each
	 * resource is opened, read and released before the next is opened. The MIDI player and the
	 * "/1" objects may fail silently; failures elsewhere propagate out of the constructor.
	 */
	public GameCanvas(Object object_0, Object object_1) {
		instance = this;
		lastState = -1;
		drawing = true;
		midlet = (MIDlet) object_0;
		display = (Display) object_1;
		setDisplayCurrent();
		hd = new Hashtable();
		s_h1 = new Hashtable();
		// number keys, '#', '*' and the soft keys
		s_h1.put(new Integer(48), new Integer(6));
		s_h1.put(new Integer(49), new Integer(7));
		s_h1.put(new Integer(50), new Integer(1));
		s_h1.put(new Integer(51), new Integer(9));
		s_h1.put(new Integer(52), new Integer(3));
		s_h1.put(new Integer(53), new Integer(5));
		s_h1.put(new Integer(54), new Integer(4));
		s_h1.put(new Integer(55), new Integer(13));
		s_h1.put(new Integer(56), new Integer(2));
		s_h1.put(new Integer(57), new Integer(15));
		s_h1.put(new Integer(35), new Integer(17));
		s_h1.put(new Integer(42), new Integer(16));
		s_h1.put(new Integer(-6), new Integer(18));
		s_h1.put(new Integer(-7), new Integer(19));
		// fire and direction keys
		hd.put(new Integer(-5), new Integer(5));
		hd.put(new Integer(-1), new Integer(1));
		hd.put(new Integer(-2), new Integer(2));
		hd.put(new Integer(-3), new Integer(3));
		hd.put(new Integer(-4), new Integer(4));
		// Both clocks start at the same instant so the first frame's delta starts near zero.
		lastFrameStart = System.currentTimeMillis();
		lastFrameTime = lastFrameStart;
		lastKey = -1;
		pendingIndex = -1;
		paused = false;
		backdrop = null;
		blinkState = false;
		buffer = new byte[] { 16, 17, 7, 15, 13, 9, 17 };
		cheatIndex = 0;
		healthFull = false;
		paused2 = false;
		running = false;
		phase = 0;
		hasFocus = false;
		logBuffer = null;
		animFrames2 = null;
		difficulty4 = 1;
		byte[] g_speed = new byte[] { 0, 20, 40, 60, 80, 100 };
		soundOn = true;
		frameData2 = new byte[2];
		lastCommand = null;
		tick = 0;
		cameraX3 = 0;
		resourcesLoaded = true;
		g_collisionMap1 = null;
		infoBanner = null;
		animStep = 0;
		fadingIn = true;
		startTime = 0L;
		dir = 0;
		dirty = false;
		random = new Random(System.currentTimeMillis());
		tileTypes = null;
		effectPoints = null;
		enemyPoints = null;
		bulletData = null;
		lives = 0;
		animFrame = 0;
		tileSize = 18;
		introTime = 0L;
		lives2 = 0;
		bossActive = false;
		facingLeft = new boolean[] { false, false };
		checkpointX = new short[2];
		checkpointY = new short[2];
		checkpointAmmo = new int[2];
		checkpointPlayer = 0;
		bossPhase = 0;
		frameData = null;
		initialRoutes = null;
		initialPaths = null;
		savedEnemies = new short[90];
		savedEnemyCount = 0;
		currentIndex = 0;
		hasSecondPlayer = false;
		posX = new short[2];
		posY = new short[2];
		lastPos = new short[2];
		playerPlaced = new boolean[2];
		initialPosX = new short[] { 0, 0 };
		doorY = new short[] { 0, 0 };
		cooldowns = new byte[] { 0, 0 };
		playerDelay = new byte[] { 10, 10 };
		flags = new int[] { 0, 0 };
		// Start positions are copied into new arrays, so moving a player never changes the shared
		// `Updatable` tables.
		playerStartX = new short[] { Updatable.PLAYER_X[0], Updatable.PLAYER_X[1] };
		playerStartY = new short[] { Updatable.PLAYER_Y[0], Updatable.PLAYER_Y[1] };
		currentFrame = new byte[] { 0, 0 };
		animEnd = new byte[] { 0, 0 };
		animFrames = new byte[][][] { null, null };
		swingOffsets = ShapeData.shapes;
		jumpCounters = new byte[] { 0, 0 };
		animFrame3 = new byte[] { 0, 0 };
		aiModes = new byte[] { -1, -1 };
		byte[] startFrames = new byte[] { 17, 14 };
		byte[] endFrames = new byte[] { 12, 9 };
		pumpTimer = new byte[] { 0, 0 };
		animState = new byte[] { 0, 0 };
		blinkTimer = new byte[] { 0, 0 };
		landingTimer = 0;
		hitFlags = new boolean[8];
		cameraX = 0;
		cameraY = 0;
		maxCombo = 0;
		hitStreak = 0;
		mapPixelWidth = 0;
		mapPixelHeight = 0;
		energy = new int[] { 100, 100 };
		ammo = new int[] { 999, 999 };
		fuelDrain = 1;
		refuelRate = 4;
		graceTime = 0;
		fuelRefill = new int[] { 0, 0 };
		audioOn = true;
		hitBoxes2 = new short[2][8][2];
		entities = null;
		enemies = null;
		visibleTriggers = null;
		boss = null;
		pickups = null;
		obstacles = null;
		boss2 = null;
		shot = null;
		bossX = 0;
		bossY = 0;
		bossState = 0;
		enemyX2 = null;
		enemyY2 = null;
		enemyVx = null;
		costOffset = 0;
		enemyAnim = null;
		enemyState = null;
		enemyDir = null;
		enemyHp2 = null;
		difficulty2 = 0;
		cameraFixedX = 0;
		cameraFixedY = 0;
		cameraMaxX = 0;
		cameraMaxY = 0;
		frozen = false;
		dirX = 0;
		dirY = 0;
		menuScroll = 0;
		menuCount = 0;
		int[] drawOrder = new int[] { 0, 2, 1, 3 };
		hardMode = false;
		doors = null;
		bossHealth = 0;
		markerRow = 0;
		columnOffsets = null;
		columnRow = 0;
		dialogX = 0;
		dialogY = 0;
		dialogW = 0;
		dialogSize = new short[] { 0, 0 };
		bossActive2 = false;
		hoverPower = 100;
		hoverExhausted = false;
		hoverFlash = 0;
		doorOpen = null;
		pumping = false;
		pumpLevel = null;
		pumpIndex = 0;
		cheatEnabled = false;
		switchOn = null;
		switchIndex = 0;
		atGoal = false;
		grappleTarget = new short[] { 0, 0 };
		grapplePoints = new short[0][];
		grappleSpeedX = 0;
		grappleSpeedY = 0;
		grappleMirrored = false;
		shownHints = 0;
		message = "";
		phaseX = 0;
		phaseY = 0;
		cameraLocked = false;
		cutsceneX = 0;
		cutscene = false;
		cutsceneStep = 0;
		cutsceneTimer = 0;
		comboTimer = 0;
		isTimed = false;
		isContinued = false;
		gameFinished = false;
		needsRedraw = false;
		helpShown = false;
		stateChanged = false;
		exitCode = 4;
		leftHeld = false;
		debugOverlay = false;
		mapOffsetX = -1;
		mapOffsetY = 0;
		scrollUp = false;
		scrollDown = false;
		mapScrollX = -1;
		mapScrolling = false;
		lastFrame = -1;
		repeatKey = -1;
		keyRepeating = false;
		lastAnim = 1;
		openResource("/3");
		try {
			// Builds a MIDI player from segment 0 of "/3"; any failure is ignored.
			Manager.createPlayer(new ByteArrayInputStream(readSegment(0)), "audio/midi");
		} catch (Exception e) {
		}
		releaseResource();
		// Maps the number keys 2, 4, 6, 8 and 5 to 8, 10, 12, 14 and 11.
		putKeyMapping(false, 50, 8);
		putKeyMapping(false, 52, 10);
		putKeyMapping(false, 54, 12);
		putKeyMapping(false, 56, 14);
		putKeyMapping(false, 53, 11);
		try {
			openResource("/1");
			readObject(0);
			readObject(1);
			releaseResource();
		} catch (Exception e) {
		}

		openResource("/4");
		// The intro sprite and logo image are loaded before `initScreen`.
		currentSprite = loadItem(0, true, true);
		byte[] logoData = readSegment(1);
		s_logoImage = Image.createImage(logoData, 0, logoData.length);
		releaseResource();
		initScreen((byte) 0);
		
		openResource("/2");
		sprites3[0] = loadItem(0, false, false);
		sprites3[1] = loadItem(1, false, false);
		short[] frames = null; 
		frames = (short[])readObject(2);
		// Both tile slots share the same frame table read from object 2 of "/2".
		sprites3[0].setFrames(frames);
		sprites3[1].setFrames(frames);
		releaseResource();

		openResource("/6");
		hudSprite = loadItem(1, true, true);
		currentMode = 0;
		setSoftKeys((byte) -1, (byte) -1);
		activeSprite = loadItem(2, true, true);
		// Menu and `Extension` are both sized 176 by 208.
		gameMenu = new Menu(176, 208);
		gameMenu.init();
		gameMenu.setMode(1);
		g_collisionMap1 = new CollisionMap((byte) 1);
		g_collisionMap1.init();
		infoBanner = new CollisionMap((byte) 1);
		infoBanner.init();
		releaseResource();
		g_progversion = midlet.getAppProperty("MIDlet-Version");
		midlet.getAppProperty("MIDlet-Name");
		Extension.init(GloftLPL2.instance, instance, 176, 208);
		hasExtraA = Extension.isAvailable();
		hasExtraB = Extension.isExitAvailable();

	}

	/**
	 * The `fastMode` guard makes repeated calls pause only once. The menu selection is restored
	 * from `g_prevMenuSelectIndex`. `resetState` clears the remembered keys, but
	 * `lastPendingIndex` is put back so `updateTimers` can replay it after `onShow`.
	 */
	public final void resume() {
		if (!fastMode) {
			fastMode = true;
			Animation.pauseAll();
		}
		dialogStep = fadeStep;
		// keep the pending index across the reset
		int pending = pendingIndex;
		resetState();
		pendingIndex = pending;
	}

	/**
	 * The replay check runs once per arming of `msgTimer`. Example: after `onShow` sets 2000 with
	 * `deltaTime` 50, the 40th call reaches 0 and the 41st call checks `nextMode`, may replay the
	 * key, then sets -1.
	 */
	private void updateTimers() {
		if (msgTimer > 0) {
			msgTimer -= deltaTime;
		} else if (msgTimer == -1) {
			return;
		} else {
			switch (actionRequest) {
			case 5:
			case 7:
			case 9:
			case 16:
			case 1:
			case 14:
			case 15:
			case 96:
			case 12:
				repaintPending();
				break;
			case 10:
				// Mode 10 replays only when 5 or 7 is queued, and mode 8 only when 5 is queued.
				if (nextState != 5 && nextState != 7)
					break;
				repaintPending();
				break;
			case 8:
				if (nextState != 5)
					break;
				repaintPending();
				break;
			}
			msgTimer = -1;
		}
	}

	/**
	 * Coming back from a pause, all frame clocks are set to now so the paused time is not counted
	 * as one long frame. The display is made current again, a repaint is asked for if none is
	 * running, and key states are cleared. `msgTimer` is re-armed on every call, paused or not.
	 */
	public final void onShow() {
		if (fastMode) {
			frameNow = System.currentTimeMillis();
			lastFrameStart = frameNow;
			lastFrameTime = frameNow;
			fastMode = false;
			setDisplayCurrent();
			hasRecords = true;
			if (!drawing) {
				repaint();
			}
			clearKeyStates();
		}
		msgTimer = 2 * 1000;
	}

	/**
	 * Always switches to screen mode 4 and clears the slots, retry count and step counter. Input
	 * is reset only when `full` is true, and `stateChanged` is raised for the next update.
	 */
	private void changeState(byte mode, boolean full) {
		setSoftKeys((byte) -1, (byte) -1);
		cameraY3 = 0;
		dir = 0;
		currentMode = 4;
		dirty = full;
		if (full) {
			resetState();
		}
		stateChanged = true;
	}

	/**
	 * Marks resources as unloaded and sets `loadedLevel` to -1, the same value the constructor
	 * starts with, before asking for a collection.
	 */
	private void collectGarbage() {
		resourcesLoaded = false;
		System.gc();
		lastState = -1;
	}

	private void resetRetries() {
		cameraY3 = 0;
	}

	public final void keyReleased(int keyCode) {
		byte b = getKeyMapping(keyCode);

		// a held key is stored as a positive count and marked released by negating it
		if (keyStateBuf != null && keyStateBuf[b] > 0) {
			keyStateBuf[b] *= -1;
		}
		// When the current player's input has bits 16 and 2 set, a release clears bit 128 and sets
		// bit 64.
		if ((flags[currentIndex] & 16) != 0) {
			if ((flags[currentIndex] & 2) != 0) {
				flags[currentIndex] &= ~128;
				flags[currentIndex] |= 64;
			}
		}

	}

	/*
	 * Turns a packed byte map into a level and steps a numbered setup sequence on a full-screen
	 * canvas. loadMapCodes reads levelData once, cell by cell, into tileTypes. As it goes it collects
	 * player starts, spawn, effect, enemy, bullet, focus, row and column markers. It then loads the
	 * player sprites, copies their frame tables, places opening particles according to gamePhase,
	 * builds door groups in hard mode, settles each player on the first supporting tile and sets up
	 * the camera glide. runStateMachine moves initPhase up to 16 and can pause on a phase. The two
	 * static helpers test a pair of key codes packed into one int.
	 */

	// The low byte and, if present, the high byte each hold a key code
	public static boolean isKeyPressed(int keyCodes)
	{
		// Splits the int into two 8-bit codes, for example 0x0A05 gives low 5 and high 10; when
		// the shifted value is zero or negative only the low code is tested.
		int low = keyCodes & 0xff;
		int high;
		if ((high = keyCodes >> 8) > 0)
		{
			if (isKeyPressedOnce(low) || isKeyPressedOnce(high))
				return true;
			else
				return false;
		}
		return isKeyPressedOnce(low);
	}

	/**
	 * Uses the same packing as isSolidTile but tests each code with isKeyDown, so a held key
	 * counts too, not just a single press.
	 */
	public static boolean isHazardTile(int keyCodes)
	{
		int low = keyCodes & 0xff;
		int high;
		if ((high = keyCodes >> 8) > 0)
		{
			if (isKeyDown(low) ||
				isKeyDown(high))
				return true;
			else
				return false;
		}
		return isKeyDown(low);
	}

	private void loadMapCodes()
	{
		try
		{
			// Cells are read row by row: with widthTiles 20, cell 45 maps to tileX 5 and tileY 2.
			int cellCount = mapWidth * mapHeight;
			playerPlaced[0] = false;
			playerPlaced[1] = false;
			for (int cell = 0; cell < cellCount; cell++)
			{
				int code = levelData[cell] & 0xFF;
				int tileX = cell % mapWidth;
				int tileY = cell / mapWidth;
				if (code == 255)
				{
					// A byte of 255 becomes -1 in tileTypes and so matches no positive tile code.
					code = -1;
				}
				tileTypes[tileX][tileY] = (byte) code;
				// The branches form an else-if chain, so each cell adds to at most one collection;
				// a later start tile of the same kind overwrites an earlier one.
				if (tileMatches(tileX, tileY, playerOneCode))
				{
					posX[0] = (short) (tileX * tileSize);
					posY[0] = (short) (tileY * tileSize);
					initialPosX[0] = posX[0];
					doorY[0] = posY[0];
					cameraX = posX[0];
					cameraY = posX[0];
					playerPlaced[0] = true;
				}
				else if (tileMatches(tileX, tileY, playerTwoCode))
				{
					hasSecondPlayer = true;
					posX[1] = (short) (tileX * tileSize);
					posY[1] = (short) (tileY * tileSize);
					initialPosX[1] = posX[1];
					doorY[1] = posY[1];
					playerPlaced[1] = true;
					cameraX = posX[1];
					cameraY = posX[1];
				}
				else if (tileMatches(tileX, tileY, targetCode))
				{
					lives = (byte) tileX;
					animFrame = (byte) tileY;
				}
				else if (tileMatches(tileX, tileY, enemyCode)
						|| tileMatches(tileX, tileY, flippedEnemyCode))
				{
					// Every match grows the array by exactly one slot, so the final length equals
					// the number of matching tiles and the order follows the scan.
					short grown[][] = new short[spawnPoints.length + 1][];
					System.arraycopy(spawnPoints, 0, grown, 0, spawnPoints.length);
					// The point is the tile's pixel centre: with tileSize 16, tile (3, 2) gives
					// (56, 40), and the flipped code turns that into (-56, -40).
					grown[grown.length - 1] =
						new short[]
							{
								(short) (tileX * tileSize + tileSize / 2),
								(short) (tileY * tileSize + tileSize / 2) };
					// Flipped spawns are stored with negated coordinates
					if (tileMatches(tileX, tileY, flippedEnemyCode))
					{
						short[] point = grown[grown.length - 1];
						point[0] = (short) -point[0];
						point = grown[grown.length - 1];
						point[1] = (short) -point[1];
					}
					spawnPoints = grown;
				}
				else if (tileMatches(tileX, tileY, effectCode))
				{
					// Effect, enemy and bullet markers keep tile coordinates, not pixels; each
					// coordinate is cast to byte, so it must stay within byte range.
					byte grown[][] = new byte[effectPoints.length + 1][2];
					System.arraycopy(effectPoints, 0, grown, 0, effectPoints.length);
					grown[grown.length - 1][0] = (byte) tileX;
					grown[grown.length - 1][1] = (byte) tileY;
					effectPoints = grown;
				}
				else if (tileMatches(tileX, tileY, enemyPointCode))
				{
					byte grown[][] = new byte[enemyPoints.length + 1][2];
					System.arraycopy(enemyPoints, 0, grown, 0, enemyPoints.length);
					grown[grown.length - 1][0] = (byte) tileX;
					grown[grown.length - 1][1] = (byte) tileY;
					enemyPoints = grown;
				}
				else if (tileMatches(tileX, tileY, bulletCode))
				{
					byte grown[][] = new byte[bulletData.length + 1][2];
					System.arraycopy(bulletData, 0, grown, 0, bulletData.length);
					grown[grown.length - 1][0] = (byte) tileX;
					grown[grown.length - 1][1] = (byte) tileY;
					bulletData = grown;
				}
				else if (tileMatches(tileX, tileY, focusCode))
				{
					dialogX = (short) (tileX * tileSize + tileSize / 2);
					dialogY = (short) (tileY * tileSize + tileSize / 2);
				}
				else if (tileMatches(tileX, tileY, rowCode))
				{
					markerRow = (byte) tileY;
				}
				else if (tileMatches(tileX, tileY, columnCode))
				{
					// Stores the row below the marker, so a marker on row 9 sets columnRow to 10.
					columnRow = (byte) (tileY + 1);
					byte grown[] = new byte[columnOffsets.length + 1];
					System.arraycopy(columnOffsets, 0, grown, 0, columnOffsets.length);
					grown[grown.length - 1] = (byte) tileX;
					columnOffsets = grown;
				}
				else if (tileMatches(tileX, tileY, secondActiveCode))
				{
					currentIndex = 1;
				}
				else if (tileMatches(tileX, tileY, playerOneLeftCode))
				{
					facingLeft[0] = true;
				}
				else if (tileMatches(tileX, tileY, playerTwoLeftCode))
				{
					facingLeft[1] = true;
				}
			}
			// After this line the map bytes are gone, so a second call finds levelData null,
			// throws inside the try and leaves the tile state unchanged.
			levelData = null;
			// Hard mode fixes the first entry of each pair at 200; otherwise both entries come
			// from the Updatable defaults.
			playerStartX =
				new short[]
					{
						hardMode ? (short) 200 : Updatable.startSize[0],
						Updatable.startSize[1] };
			playerStartY =
				new short[]
					{
						hardMode ? (short) 200 : Updatable.defaultSize[0],
						Updatable.defaultSize[1] };
			animFrames = new byte[][][] { null, null };
			if (!hardMode)
			{
				// The sprite data is chosen by mode, and the sprite index below follows the same
				// mode: 2 for hard mode, 1 otherwise.
				openResource("/10");
			}
			else
			{
				openResource("/11");
			}
			playerSprites = new Sprite[2];
			animations = new Animation[2];
			playerSprites[0] = loadItem(hardMode ? 2 : 1, false, false);
			animations[0] = new Animation(playerSprites[0], 0, 0);
			// Copy every frame value of every sequence
			byte frames[][] = new byte[animations[0].frames.getCount()][];
			for (int sequence = 0; sequence < frames.length; sequence++)
			{
				animations[0].setSequence(sequence, -1);
				frames[sequence] = new byte[(byte) animations[0].getLength()];
				for (int index = 0; index < frames[sequence].length; index++)
				{
					animations[0].setIndex(index);
					frames[sequence][index] = (byte) animations[0].getValue();
				}
			}
			// Leaves the live animation on sequence 12, since the copy loop left it on whichever
			// sequence came last.
			animations[0].setSequence(12, -1);
			animFrames[0] = frames;
			if (hasSecondPlayer)
			{
				// The second player always uses sprite 0, whatever the mode.
				playerSprites[1] = loadItem(0, false, false);
				animations[1] = new Animation(playerSprites[1], 0, 0);
				byte secondFrames[][] = new byte[animations[1].frames.getCount()][];
				for (int sequence = 0; sequence < secondFrames.length; sequence++)
				{
					animations[1].setSequence(sequence, -1);
					secondFrames[sequence] = new byte[(byte) animations[1].getLength()];
					for (int index = 0; index < secondFrames[sequence].length; index++)
					{
						animations[1].setIndex(index);
						secondFrames[sequence][index] = (byte) animations[1].getValue();
					}
				}
				animations[1].setSequence(12, -1);
				animFrames[1] = secondFrames;
			}
			releaseResource();

			// Only the last effect point found in the scan is used; phase 4 places a second
			// type-17 particle seven tiles to its left, and phases 11 and 12 raise the single
			// particle 32 pixels.
			if (effectPoints.length > 0)
			{
				if (difficulty == 4)
				{
					allocParticle((byte) 17,
							effectPoints[effectPoints.length - 1][0] * tileSize,
							effectPoints[effectPoints.length - 1][1] * tileSize,
							0, 0);
					allocParticle((byte) 17,
							(effectPoints[effectPoints.length - 1][0] - 7) * tileSize,
							effectPoints[effectPoints.length - 1][1] * tileSize,
							0, 0);
				}
				else if (difficulty == 11
						|| difficulty == 12)
				{
					allocParticle((byte) 6,
							effectPoints[effectPoints.length - 1][0] * tileSize,
							effectPoints[effectPoints.length - 1][1] * tileSize - 32,
							0, 0);
				}
			}
			// Only the last enemy point is used; in phase 4 the particle sits half a tile lower
			// and its timer starts at 500.
			if (enemyPoints.length > 0)
			{
				if (difficulty == 4)
				{
					Entity entity =
						allocParticle((byte) 18,
								enemyPoints[enemyPoints.length - 1][0] * tileSize,
								enemyPoints[enemyPoints.length - 1][1] * tileSize
										+ (tileSize / 2),
								0, 0);
					entity.timer = (short) 500;
				}
				else if (difficulty == 11
						|| difficulty == 12)
				{
					Entity entity;
					// The first type-29 particle sits eight tiles left and one and a half tiles
					// down, and it is activated only when allocParticle returns an entity.
					if ((entity =
						allocParticle((byte) 29,
								(enemyPoints[enemyPoints.length - 1][0] - 8) * tileSize
										+ (tileSize / 2),
								(enemyPoints[enemyPoints.length - 1][1] + 1) * tileSize
										+ (tileSize / 2),
								0, 0)) != null)
					{
						entity.activate(16);
					}
					allocParticle((byte) 29,
							enemyPoints[enemyPoints.length - 1][0] * tileSize
									- (tileSize / 2),
							(enemyPoints[enemyPoints.length - 1][1] + 1) * tileSize
									+ (tileSize / 2),
							0, 0);
				}
			}

			if (hardMode)
			{
				// Scans row by row, left to right within each row, so door columns in a group
				// follow reading order.
				for (int row = 0; row < tileTypes[0].length; row++)
				{
					for (int col = 0; col < tileTypes.length; col++)
					{
						if (tileMatches(col, row, doorBreakCode))
						{
							// Start a new door group once the current one has columns
							if (doors.length > 0
									&& doors[doors.length - 1][0].length > 0)
							{
								short grown[][][] = new short[doors.length + 1][][];
								System.arraycopy(doors, 0, grown, 0, doors.length);
								grown[grown.length - 1] = new short[2][];
								grown[grown.length - 1][0] = new short[0];
								doors = grown;
							}
						}
						else if (tileMatches(col, row, doorCode))
						{
							if (doors.length == 0)
							{
								doors = new short[1][2][];
								doors[doors.length - 1][0] = new short[0];
							}
							short[] columns = new short[doors[doors.length - 1][0].length + 1];
							System.arraycopy(doors[doors.length - 1][0], 0,
									columns, 0,
									doors[doors.length - 1][0].length);
							columns[columns.length - 1] = (short) col;
							doors[doors.length - 1][0] = columns;
							doors[doors.length - 1][1] = new short[2];
							// The centre is recalculated after every added column, so the last
							// tile decides it: columns 4, 5 and 6 on row 10 with tileSize 16 give
							// x = (6 - 3/2) * 16 + 8 = 88 and y = 168.
							doors[doors.length - 1][1][0] =
								(short) ((col - doors[doors.length - 1][0].length / 2)
										* tileSize + (tileSize / 2));
							doors[doors.length - 1][1][1] =
								(short) (row * tileSize + (tileSize / 2));
						}
					}
				}
			}

			// Drop each player onto the first supporting tile below its start
			for (int player = 0; player < (hasSecondPlayer ? 2 : 1); player++)
			{
				short groundRow;
				short row = groundRow = (short) (posY[player] / tileSize);
				short col = (short) (posX[player] / tileSize);
				// Searches down the player's start column; when no listed tile is found, groundRow
				// stays at the start row.
				for (; row < tileTypes[0].length; row++)
				{
					if (tileMatches(col, row, doorCode)
							|| tileMatches(col, row, groundCode)
							|| tileMatches(col, row, enemyCode)
							|| tileMatches(col, row, platformCode)
							|| tileMatches(col, row, flippedEnemyCode)
							|| tileMatches(col, row, floorCode)
							|| tileMatches(col, row, slopeCode)
							|| tileMatches(col, row, bridgeCode))
					{
						groundRow = row;
						break;
					}
				}
				// initiateLevel is run with currentIndex set to the player being placed, and the
				// previous value is restored afterwards so a second-player marker still holds.
				byte savedIndex = currentIndex;
				currentIndex = (byte) player;
				if (hardMode)
				{
					// Hard mode writes action 11 into slot 0 on every pass of this loop.
					currentFrame[0] = 11;
				}
				updateHitBoxes();
				currentIndex = savedIndex;
				// Puts the feet one pixel above the supporting tile's centre: with tileSize 16,
				// groundRow 12 and a foot offset of 20, groundY is 192 + 8 - 20 = 180 and posY
				// becomes 179.
				short groundY = (short) (groundRow * tileSize + tileSize / 2
						- hitBoxes2[player][1][1]);
				posY[player] = (short) (groundY - 1);
			}
			// The camera follows the second player only if one exists and its marker made it
			// active, and it aims 35 pixels ahead in the facing direction.
			if (hasSecondPlayer && currentIndex == 1)
			{
				cameraMaxX =
						(short) (posX[1] + (facingLeft[1] ? -35 : 35));
				cameraMaxY = posY[1];
			}
			else
			{
				cameraMaxX =
						(short) (posX[0] + (facingLeft[0] ? -35 : 35));
				cameraMaxY = posY[0];
			}
			if (hardMode)
			{
				// In hard mode the camera starts on player one's target point at once instead of
				// gliding there.
				cameraX =
						(short) (posX[0] + (facingLeft[0] ? -35 : 35));
				cameraY = posY[0];
			}
			// Divides the distance between target and camera into 36 equal steps in thousandths:
			// target 100 with cameraFixedX 40000 gives (100000 - 40000) / 36 = 1666; only the size
			// is kept, so the sign is dropped below.
			menuScroll = (cameraMaxX * 1000 - cameraFixedX) / 36;
			menuCount = (cameraMaxY * 1000 - cameraFixedY) / 36;
			if (menuScroll < 0)
			{
				menuScroll = -menuScroll;
			}
			if (menuCount < 0)
			{
				menuCount = -menuCount;
			}
			return;
		}
		catch (Exception e)
		{
			// Any exception stops loading at the point it is thrown; whatever was set before that
			// stays in place.
			new StringBuffer().append("Error reading map codes: ").append(e);
			return;
		}
	}

	private void runStateMachine()
	{
		// Runs phases in order up to 16; only phase 1 does work here, and the other phases just
		// advance.
		while (dir <= 16)
		{
			switch (dir)
			{
			case 1:
				{
					// Phase 1 reads string 69 as a template and places "%sN" values in it; args
					// holds only appVersion, so only %s0 has a value to use.
					lastCommand = getStringAt(14);
					String template = getStringAt(69);
					statusText = template;
					String[] args = new String[] { g_progversion };
					String result = "";
					String formatted;
					// Replace each "%sN" with args[N]
					if (template.indexOf('%') < 0)
					{
						formatted = template;
					}
					else
					{
						int start = 0;
						int pos = 0;
						do
						{
							// Character 37 is '%'. A '%' at the very end, or with no 's' after it,
							// is left as it is and the search goes on past it.
							if ((pos = template.indexOf(37, pos)) >= 0
									&& pos != template.length() - 1)
							{
								if (template.charAt(pos + 1) == 's')
								{
									int argIndex = -1;
									if (pos + 2 < template.length())
									{
										// Subtracting 48 turns a digit character into its value,
										// so "%s0" gives argIndex 0.
										argIndex = template.charAt(pos + 2) - 48;
									}
									if (argIndex >= 0 && argIndex <= 9)
									{
										String prefix =
												new StringBuffer().append(result)
														.append(template.substring(start, pos)).toString();
										result =
												new StringBuffer().append(prefix)
														.append(args[argIndex]).toString();
										// Skips the three-character placeholder: for "v%s0 ok" the
										// result becomes "v" plus appVersion, and the search
										// restarts at index 4.
										pos = start = pos + 3;
									}
									else
									{
										pos++;
									}
								}
								else
								{
									pos++;
								}
							}
							else
							{
								// When no further '%' is found, the rest of the template from
								// start is appended and the loop stops.
								result =
										new StringBuffer().append(result)
												.append(template.substring(start)).toString();
								pos = -1;
							}
						}
						while (pos >= 0);
						formatted = result;
					}
					statusText = formatted;
					// The menu needs sprites[1] to be loaded before phase 1 runs.
					backdrop = new Level(statusText, sprites3[1]);
					break;
				}
			default:
				break;
			}
			// A pause leaves the loop before initPhase increments, so the next call repeats the
			// same phase.
			if (dirty)
			{
				break;
			}
			dir++;
		}
	}

	/*
	 * Runs a full-screen game canvas as a state machine. Each frame, screenUpdate runs the logic for
	 * the state held in currentMode, advances the shared counters and input, then paints that same
	 * state and presents the frame. To change state, a caller stores the target in actionRequest and
	 * the state being left in nextState, then enters state 4. State 4 is a loading state: it frees
	 * what the old state held, runs the target's loader, finishes the target's setup, and only then
	 * commits currentMode. All menus share one Menu instance and the static MenuSelection, whose
	 * selected index is compared against per-menu id fields that are rebuilt each time a menu is
	 * built.
	 */
	/**
	 * Every draw call in screenUpdate goes to the static screenGraphics rather than a paint argument,
	 * and each frame ends with drawSoftKeys and presentFrame, so the two switch statements must stay
	 * in step for every state id.
	 */

	// Advances the current state by one frame and paints it.
	private void screenUpdate()
	{
		// Where a case assigns currentMode directly, as the pause and cheat menus do, the paint
		// switch further down draws the new state on this same frame.
		switch (currentMode)
		{
		case 0:
		{
			// Splash fade in, hold, fade out, then load the string resources
			boolean fadeDone = false;
			if (this.fadingIn)
			{
				// From 0, the brightness reaches 255 on the 17th frame (15 × 17 = 255); the clamp
				// keeps any other start value from overshooting.
				this.animStep += 15;
				if (this.animStep >= 255)
				{
					this.animStep = 255;
					this.fadingIn = false;
					this.startTime = System.currentTimeMillis();
				}
			}
			else
			{
				// During the hold, break leaves the state at once, so fadeDone cannot be set
				// before the 1000 ms have passed.
				if (System.currentTimeMillis() - this.startTime < 1000L)
				{
					break;
				}
				// Fade-out also moves 15 per frame. Reaching 0 re-arms fadingIn and flags
				// completion, so the loading below runs exactly once per fade cycle.
				this.animStep -= 15;
				if (this.animStep <= 0)
				{
					this.animStep = 0;
					this.fadingIn = true;
					fadeDone = true;
				}
			}
			if (fadeDone)
			{
				// The splash sprite reference is dropped and the collector is run before the
				// language data is read, so that memory is free first.
				this.currentSprite = null;
				System.gc();
				loadResources();
				int languageId = 0;
				String languagePath = "/EN";
				clearStringData();
				openResource(languagePath);
				seekSegment(languageId);
				// Compressed data is read whole into a byte array and parsed from memory;
				// otherwise the strings are parsed straight from resourceStream.
				if (compressed)
				{
					byte[] data = loadSegment(languageId);
					loadStrings(new ByteArrayInputStream(data));
				}
				else
				{
					loadStrings(resourceStream);
				}
				// String loading completes here, so every getLabel call after this line sees the
				// loaded table.
				releaseResource();
				sprites3[1].prepareText(getLabel(52), null);
				// Derives logoFrame from the font height: with a font height of 12, the result is
				// 166 − 12 − 5 = 149.
				logoFrame = 166 - Sprite.fontHeight - 5;
				errorText = getLabel(24);
				currentMessage = getLabel(2);
				// Leaves the splash through loading into dialog state 10. Since no release case
				// matches nextState 0, loading frees nothing specific and only runs the collector.
				actionRequest = 10;
				nextState = 0;
				this.difficulty4 = 0;
				dialogStep = 1;
				this.changeState((byte) 4, false);
			}
			break;
		}

		case 1:
			// Fire on the title screen loads the main menu. nextState 1 has no release case, so
			// only the collector runs.
			if (isKeyPressed(keyFire))
			{
				this.handleKey(22);
				actionRequest = 5;
				nextState = 1;
				this.changeState((byte) 4, false);
			}
			break;

		case 4:
		{
			// Loading screen: release the old state, load the new one, then switch
			if (this.dir <= 16)
			{
				this.dir++;
			}

			if (this.dir == 1)
			{
				// For targets 7, 8, 9, 11 and 99, nothing of the leaving state is freed. The pause
				// menu (11) relies on this, because it returns to gameplay by setting currentMode
				// 6 directly, without reloading.
				boolean release = true;
				switch (actionRequest)
				{
					case 7:
					case 8:
					case 9:
					case 11:
					case 99:
						release = false;
						break;
					default:
						break;
				}
				if (release)
				{
					// What gets freed depends on the state being left. Leaving gameplay (6) keeps
					// the game for the game-over target 13, and for level intro 12 while
					// bossActive is set.
					switch (nextState)
					{
						case 6:
							if (actionRequest != 13 && (actionRequest != 12 || !this.bossActive))
							{
								this.releaseGame();
							}
							break;
						case 9:
						case 96:
							statusText = null;
							shortTable = null;
							break;
						case 10:
							// Leaving dialog 10 frees the game only when heading to the main menu
							// (5), the level intro (12) or the game start (17); any other target
							// keeps it.
							if (actionRequest != 5 && actionRequest != 12 && actionRequest != 17)
							{
								break;
							}
							this.releaseGame();
							break;
						case 12:
							this.hudImage = null;
							this.hudFont = null;
							break;
						// Leaving state 13 always frees the game, whatever the target.
						case 13:
							this.releaseGame();
							break;
						// Level select owns the backdrop, the level strings and the two hud
						// sprites, so leaving it drops all of them, including calling release on
						// the backdrop.
						case 14:
							shortTable = null;
							statusText = null;
							cheatCode = null;
							this.backdrop.release();
							this.backdrop = null;
							this.hudImage = null;
							this.hudFont = null;
							break;
						default:
							break;
					}
					// The collector runs after the release, so the loader that starts on this same
					// frame has the freed memory to use.
					System.gc();
				}
			}

			if (this.dir <= 16)
			{
				// The loader is called on every frame from 1 to 16 while dirty keeps the counter
				// climbing. With dirty clear, it runs once, because the next check jumps the
				// counter to 17.
				switch (actionRequest)
				{
					case 1:
						this.loadTitle();
						break;
					case 5:
						this.loadMainMenu();
						break;
					case 6:
					case 7:
					case 10:
					case 11:
					case 13:
					case 15:
					case 16:
					case 96:
					case 97:
					case 98:
					case 99:
						this.prepareScreen();
						break;
					case 8:
						this.loadHelp();
						break;
					case 9:
						this.runStateMachine();
						break;
					case 12:
						this.loadLevelIntro();
						break;
					case 14:
						this.loadLevelSelect();
						break;
					case 17:
						this.loadGame();
						break;
					default:
						break;
				}
			}

			// Without dirty, finishing runs on this same frame, so such a transition takes two
			// frames: one to load and finish, one to commit.
			if (!this.dirty && this.dir < 17)
			{
				this.dir = 17;
			}

			if (this.dir == 17)
			{
				// Only the case 17 branch can clear advance. While it stays false, the counter
				// stays at 17 and this finishing block runs again every frame.
				boolean advance = true;

				switch (actionRequest)
				{
					case 1:
						// The title appears only after a blocking 1200 ms sleep on this thread,
						// then the title music starts and both soft keys are cleared.
						sleep(1200L);
						this.handleKey(0);
						this.setSoftKeys((byte) -1, (byte) -1);
						break;

					case 5:
					{
						// All row ids reset to -1 first, so a row left out of this build can never
						// match a real row index from MenuSelection.selected().
						newGameId = -1;
						armorSlot = -1;
						levelSelectId = -1;
						optionsId = -1;
						quitId = -1;
						backId = -1;
						extraAId = -1;
						coinSlot = -1;
						confirmId = -1;
						amuletSlot = -1;
						labels2 = null;

						// Six rows are always built: levelSelectId, newGameId or armorSlot,
						// quitId, backId, confirmId and amuletSlot. Each optional row adds one.
						// For example, a continued game with maxLevel 3 and both extras has 9
						// rows.
						int count = 6;

						if (hasExtraA)
						{
							count++;
						}

						if (hasExtraB)
						{
							count++;
						}

						if (this.isContinued && maxLevel > 1)
						{
							count++;
						}

						labels2 = new String[count];
						labels2[0] = getLabel(48);
						levelSelectId = 0;

						// index always points at the next free row, so optional rows pack together
						// without gaps before the four fixed tail rows.
						byte index;
						if (!this.isContinued)
						{
							labels2[1] = getLabel(46);
							newGameId = 1;
							index = 2;
						}
						else
						{
							labels2[1] = getLabel(49);
							armorSlot = 1;
							index = 2;
						}

						// The optionsId row, which leads to level select, appears only in a
						// continued game past level 1, so it has at least two levels to choose
						// from.
						if (this.isContinued && maxLevel > 1)
						{
							labels2[2] = getLabel(47);
							optionsId = 2;
							index = 3;
						}

						if (hasExtraA)
						{
							labels2[index] = getLabel(52);
							extraAId = index;
							index++;
						}

						if (hasExtraB)
						{
							labels2[index] = getLabel(53);
							coinSlot = index;
							index++;
						}

						labels2[index] = getLabel(43);
						quitId = index;
						index++;

						labels2[index] = getLabel(44);
						backId = index;
						index++;

						labels2[index] = getLabel(51);
						confirmId = index;
						index++;

						labels2[index] = getLabel(54);
						amuletSlot = index;

						// Places the menu above the digit font's frame height. With a frame height
						// of 10, menuY is 156 and the items are laid out from y 140.
						int menuY = 208 - this.digitFont.getFrameHeight(0) - 35 - 7;
						this.gameMenu.setItems(labels2, 166, menuY + 1 - 17, 3, 0, 0, 2, 1, (byte) 2, true, false);

						// The first highlight goes to the newGameId row for a fresh player and to
						// the armorSlot row for a continued game. blinkState also forces the
						// armorSlot choice.
						if (!this.isContinued && !this.blinkState)
						{
							MenuSelection.select(newGameId);
						}
						else
						{
							MenuSelection.select(armorSlot);
						}

						this.hardMode = false;
						this.gameMenu.setRowCount(8);
						this.gameMenu.setLooping(false);
						this.handleKey(0);
						this.setSoftKeys((byte) 0, (byte) -1);
						break;
					}

					case 6:
						this.handleKey(levelMusic());
						this.setSoftKeys((byte) -1, (byte) 3);
						break;

					case 7:
						this.buildOptionsMenu();
						this.setSoftKeys((byte) 0, (byte) 2);
						break;

					case 8:
						this.buildHelpMenu();
						this.setSoftKeys((byte) 0, (byte) 2);
						break;

					case 9:
						if (!this.debugOverlay)
						{
							this.setSoftKeys((byte) -1, (byte) 2);
						}
						else
						{
							this.setSoftKeys((byte) 1, (byte) -1);
						}
						break;

					case 10:
						this.setupDialog(1);
						this.setSoftKeys((byte) 0, (byte) -1);
						break;

					case 11:
						this.buildLevelMenu();
						this.setSoftKeys((byte) 0, (byte) 2);
						break;

					case 12:
						blinkPrompt = false;

						// Bonus status is recomputed only when no boss is active, and only levels
						// 7, 9, 13 and 14 set it. With a boss active, the previous value carries
						// over.
						if (!this.bossActive)
						{
							if (difficulty != 7 && difficulty != 9 && difficulty != 13 && difficulty != 14)
							{
								this.hardMode = false;
							}
							else
							{
								this.hardMode = true;
							}
						}

						// Picks the title in this order: bonus label 18, then label 19 for level
						// 10, otherwise label 17 joined to the level's entry in levelTypes.
						if (this.hardMode)
						{
							this.setTitle(getLabel(18));
						}
						else if (difficulty == 10)
						{
							this.setTitle(getLabel(19));
						}
						else
						{
							this.setTitle(getLabel(17) + " " + levelTypes[difficulty - 1]);
						}

						// Each level's intro text is label 90 + level; level 3, for example, uses
						// label 93. The same text feeds the box that must reach its end before
						// fire starts the level.
						statusText = getLabel(91 + (difficulty - 1));

						this.g_collisionMap1.setText(statusText, 88, 102, 176, 115, 1, 2, false);
						this.g_collisionMap1.setFrame(false);

						// Both ammo counters are set to 500, or to 1500 on levels 7, 9, 13 and 14,
						// the same four levels that mark bonus status.
						if (difficulty != 7 && difficulty != 9 && difficulty != 13 && difficulty != 14)
						{
							this.ammo[0] = 500;
							this.ammo[1] = 500;
						}
						else
						{
							this.ammo[0] = 1500;
							this.ammo[1] = 1500;
						}

						// Progress is saved on entering levels 2 to 9. It is not saved during a
						// boss, and not for level 1 or for levels from 10 up.
						if (difficulty > 1 && difficulty < 10 && !this.bossActive)
						{
							this.saveSettings((byte) 1);
						}

						this.handleKey(21);
						this.setSoftKeys((byte) 1, (byte) -1);
						break;

					case 13:
						this.setTitle(getLabel(20));
						errorText = getLabel(20);
						currentMessage = getLabel(3);
						this.setupDialog(0);
						// Game over resets the lives and difficulty2 counters to the same starting
						// values a new game uses, then saves them.
						this.difficulty2 = 5;
						this.lives2 = 3;
						this.saveSettings((byte) 1);
						this.setSoftKeys((byte) 0, (byte) -1);
						break;

					case 14:
						this.setTitle(getLabel(30));
						difficulty = 1;
						// Level select opens on level 1. cheatCode is built from label 101 + type
						// − 1 followed by a space and the level's entry in levelHeights, and the
						// backdrop shows the level's intro label.
						cheatCode = getLabel(101 + (levelTypes[difficulty - 1] - 1)) + " " + levelHeights[difficulty - 1];
						statusText = getLabel(91 + (difficulty - 1));
						// The 176 × 84 backdrop is filled with its background colour once before
						// the first paint, so it does not show leftover pixels.
						this.backdrop = new Level(statusText, sprites3[1], 176, 84);
						this.backdrop.backgroundColor = 0;
						this.backdrop.canvasGraphics.setColor(this.backdrop.backgroundColor);
						this.backdrop.canvasGraphics.fillRect(0, 0, this.backdrop.width, this.backdrop.height);
						this.leftHeld = true;
						this.barWidth = this.hudImage.getFrameWidth(0);
						this.setSoftKeys((byte) 0, (byte) 2);
						break;

					case 15:
						this.barHeight = 0;
						this.setSoftKeys((byte) 1, (byte) -1);
						break;

					case 16:
					{
						this.handleKey(1);
						this.setTitle(getLabel(60));
						// Round the elapsed milliseconds to whole seconds
						long elapsed = this.barX;
						int seconds = (int) elapsed / 1000;
						if (elapsed % 1000L > 500L)
						{
							seconds++;
						}
						this.barX = seconds;
						// Result labels are fetched once and cached in static fields, so later
						// results screens skip the lookups.
						if (labelBack == null)
						{
							labelBack = getLabel(63);
						}
						if (labelTime == null)
						{
							labelTime = getLabel(62);
						}
						if (labelScore == null)
						{
							labelScore = getLabel(61);
						}
						if (labelLevel == null)
						{
							labelLevel = getLabel(64);
						}
						if (labelRetry == null)
						{
							labelRetry = getLabel(65);
						}
						if (labelQuit == null)
						{
							labelQuit = getLabel(66);
						}
						// Marks bonus levels for the results display. Nothing in this method
						// clears barY back to 0.
						if (difficulty == 7 || difficulty == 9 || difficulty == 13 || difficulty == 14)
						{
							this.barY = 1;
						}
						nextLevel();
						// maxLevel is raised before the save, so the record written next already
						// holds the level just finished.
						if (difficulty > maxLevel)
						{
							maxLevel = difficulty;
						}
						this.saveSettings((byte) 1);
						this.setSoftKeys((byte) -1, (byte) -1);
						break;
					}

					case 17:
						if (!this.fullScreenMode)
						{
							// advance receives the result of isKeyPressed, so game start holds at
							// 17, with the blinking prompt painted below, until fire is pressed.
							// When fullScreenMode is set, the flag is cleared instead and the wait
							// is skipped once.
							if (advance = isKeyPressed(keyFire))
							{
								this.handleKey(22);
							}
						}
						else
						{
							this.fullScreenMode = false;
						}
						break;

					case 96:
						statusText = getLabel(68);
						shortTable = sprites3[1].wrapText(statusText, 171, false);
						this.setSoftKeys((byte) 0, (byte) -1);
						break;

					case 97:
						this.resetState();
						// Both exit targets stop music first. 97 passes label 116 to
						// GameMidlet.request, and 98 calls GameMidlet.shutdown.
						GameMidlet.request(getLabel(116), 0);
						this.setSoftKeys((byte) -1, (byte) -1);
						break;

					case 98:
						this.resetState();
						GameMidlet.shutdown();
						this.setSoftKeys((byte) -1, (byte) -1);
						break;

					case 99:
						this.buildCheatMenu();
						this.setSoftKeys((byte) 0, (byte) 2);
						break;

					default:
						break;
				}

				// Advancing makes the counter 18, so the next frame takes the commit branch below.
				if (advance)
				{
					this.dir++;
				}
			}
			else if (this.dir > 17)
			{
				// Commits the target and resets tick, so per-state animations start from 0.
				// Clearing dirty means a later loading that does not ask for it stays unpainted.
				currentMode = actionRequest;
				this.tick = 0;
				this.dirty = false;
			}

			break;
		}

		case 5:
		{
			// Main menu
			if (this.gameMenu != null)
			{
				this.gameMenu.update();
				this.gameMenu.animate(this.cameraY3);
				if (this.gameMenu.moved)
				{
					this.handleKey(23);
				}
			}
			if (this.gameMenu.isConfirmed())
			{
				this.handleKey(22);
				// Each row id is tested in turn. Ids not built this time are −1 and cannot match a
				// real selection, so only the rows actually present can react.
				if (MenuSelection.selected() == amuletSlot)
				{
					currentMessage = getLabel(0);
					errorText = getLabel(9);
					dialogStep = 1;
					this.switchScreen((byte) 10, false);
				}
				else if (MenuSelection.selected() == confirmId)
				{
					actionRequest = 9;
					nextState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == extraAId)
				{
					actionRequest = 97;
					nextState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == coinSlot)
				{
					// pendingIndex is captured before stopMusic and put back afterwards, so it
					// keeps its value across that call.
					int savedIndex = this.pendingIndex;
					this.resetState();
					this.pendingIndex = savedIndex;
					GameMidlet.shutdown();
					GameMidlet.notifyState(0);
					drawExitScreen(screenGraphics);
				}
				else if (MenuSelection.selected() == backId)
				{
					actionRequest = 8;
					nextState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == quitId)
				{
					actionRequest = 7;
					nextState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == optionsId)
				{
					this.loadSettings((byte) 1);
					this.frozen = false;
					actionRequest = 14;
					nextState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == levelSelectId)
				{
					// For a continued game, the levelSelectId row first asks for confirmation in
					// dialog 10. Otherwise it resets progress to level 1 with fresh counters,
					// saves, and loads the story intro, state 15.
					if (this.isContinued)
					{
						errorText = getLabel(10);
						currentMessage = getLabel(5);
						actionRequest = 10;
						nextState = 5;
						dialogStep = 1;
						this.changeState((byte) 4, false);
					}
					else
					{
						difficulty = 1;
						maxLevel = 1;
						this.lives2 = 3;
						this.difficulty2 = 5;
						this.shownHints = 0;
						this.gameFinished = false;
						this.saveSettings((byte) 1);
						actionRequest = 15;
						nextState = 5;
						this.changeState((byte) 4, false);
					}
				}
				else if (MenuSelection.selected() == newGameId)
				{
					// The newGameId row starts level 1 through a painted loading screen.
					// fullScreenMode lets the game-start step skip its wait for fire once.
					this.fullScreenMode = true;
					this.leftHeld = true;
					difficulty = 1;
					maxLevel = 1;
					this.lives2 = 3;
					this.difficulty2 = 5;

					if (difficulty == 1)
					{
						this.shownHints = 0;
					}

					this.isContinued = true;
					this.saveSettings((byte) 1);
					actionRequest = 17;
					nextState = 5;
					this.changeState((byte) 4, true);
				}
				else if (MenuSelection.selected() == armorSlot)
				{
					this.leftHeld = true;
					// The armorSlot row continues from maxLevel with fresh lives, and waits for
					// fire on the loading screen because fullScreenMode is not set here.
					difficulty = maxLevel;
					this.lives2 = 3;
					this.difficulty2 = 5;
					if (difficulty == 1)
					{
						this.shownHints = 0;
					}
					actionRequest = 17;
					nextState = 5;
					this.changeState((byte) 4, true);
				}
			}

			// Key sequence that toggles the hidden cheat flag
			int key = findPressedKey();
			// A matching key advances the sequence and a wrong key restarts it, but −1 (no key)
			// leaves it alone. With a three-key sequence, the third match toggles blinkState and
			// resets the count.
			if (key == this.buffer[this.cheatIndex])
			{
				this.cheatIndex++;
				if (this.cheatIndex == this.buffer.length)
				{
					this.cheatIndex = 0;
					this.blinkState = !this.blinkState;
				}
			}
			else if (key != -1)
			{
				this.cheatIndex = 0;
			}

			break;
		}

		case 6:
			// Gameplay runs every frame. The info banner is only driven while isGameActive holds.
			this.updateGame();
			if (this.isMessageShown())
			{
				this.infoBanner.update();
				// Fire dismisses the banner only after its text has reached its end, and also sets
				// cheatPending. Key 18 dismisses it at any point.
				if (this.infoBanner.isAtEnd() && isKeyPressed(keyFire))
				{
					this.paused = false;
					messageState = 0;
					cheatPending = true;
				}

				if (isKeyPressed(18))
				{
					this.paused = false;
					messageState = 0;
				}

				this.infoBanner.animate(this.cameraY3);
			}
			break;

		case 7:
			// Options menu
			if (this.gameMenu != null)
			{
				this.gameMenu.update();
				this.gameMenu.animate(this.cameraY3);
			}

			if (this.gameMenu.isConfirmed())
			{
				// In the options menu, the healthSlot row changes volume and redraws its text. The
				// animTimer row flips sound and rebuilds its label from label 37 plus label 34 or
				// 35.
				if (MenuSelection.selected() == healthSlot)
				{
					this.adjustVolume();
					this.refreshMenuItem(healthSlot);
				}
				else if (MenuSelection.selected() == vibraSetting)
				{
					this.soundOn = !this.soundOn;
					this.gameMenu.setItemText(new StringBuffer().append(getLabel(37)).append(" ").append(this.soundOn ? getLabel(34) : getLabel(35)).toString(), vibraSetting);
				}
				else if (MenuSelection.selected() == fireCooldown)
				{
					currentMessage = getLabel(1);
					errorText = getLabel(11);
					actionRequest = 10;
					nextState = 7;
					dialogStep = 1;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == lives3)
				{
					// The lives3 row leaves like the back keys do: settings are saved only when
					// isTimed is set, and the flag is cleared so later exits do not save again.
					if (this.isTimed)
					{
						this.saveSettings((byte) 0);
						this.isTimed = false;
					}
					actionRequest = 5;
					nextState = 7;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == ammo3)
				{
					actionRequest = 99;
					nextState = 7;
					this.changeState((byte) 4, false);
				}
			}

			// Both up and down on the volume row call the same adjustVolume.
			if (isKeyPressed(cheapCost) && MenuSelection.selected() == healthSlot)
			{
				this.adjustVolume();
			}
			if (isKeyPressed(downKey) && MenuSelection.selected() == healthSlot)
			{
				this.adjustVolume();
			}

			// Key 19 and cancelKeyCode both act as back, returning to the main menu and saving
			// pending settings first.
			if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
			{
				this.handleKey(24);
				if (this.isTimed)
				{
					this.saveSettings((byte) 0);
					this.isTimed = false;
				}
				actionRequest = 5;
				nextState = 7;
				this.changeState((byte) 4, false);
			}

			break;

		case 8:
			// Help menu and its text pages
			switch (statSurvivalState)
			{
				case 0:
					this.gameMenu.update();
					this.gameMenu.animate(this.cameraY3);
					if (this.gameMenu.moved)
					{
						this.handleKey(23);
					}
					if (this.gameMenu.isConfirmed())
					{
						this.handleKey(22);
						// The text box is sized from the digit font. With a frame height of 10,
						// boxHeight is 118 and boxY is 208 − 10 − 59 − 28 = 111.
						int boxHeight = 208 - this.digitFont.getFrameHeight(0) - 25 - 55;
						int boxY = 208 - this.digitFont.getFrameHeight(0) - boxHeight / 2 - 28;
						if (MenuSelection.selected() == helpFirstId)
						{
							this.g_collisionMap1.setText(getLabel(80), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == helpSecondId)
						{
							this.g_collisionMap1.setText(getLabel(82), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == camSubState)
						{
							this.g_collisionMap1.setText(getLabel(77), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == cheatGrenadeCmd)
						{
							this.g_collisionMap1.setText(getLabel(78), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == helpFifthId)
						{
							this.g_collisionMap1.setText(getLabel(79), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						this.g_collisionMap1.setFrame(false);
						statSurvivalState = 1;
						this.setSoftKeys((byte) -1, (byte) 2);
					}
					if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
					{
						// −1 matches neither help sub-state, so after leaving, this switch does
						// nothing until the value is set again.
						statSurvivalState = -1;
						this.handleKey(24);
						// Help returns to the main menu or the pause menu depending on where it
						// was opened from. Any other nextState leaves the screen waiting at −1.
						if (nextState == 5)
						{
							this.switchScreen((byte) 5, false);
							break;
						}
						if (nextState == 11)
						{
							this.switchScreen((byte) 11, false);
						}
					}
					break;

				case 1:
					this.g_collisionMap1.update();
					this.g_collisionMap1.animate(this.cameraY3);
					// Back from a text page returns to the topic list and restores the list's soft
					// keys.
					if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
					{
						this.handleKey(24);
						statSurvivalState = 0;
						this.setSoftKeys((byte) 0, (byte) 2);
					}
					break;

				default:
					break;
			}
			break;

		case 9:
			this.backdrop.update();
			// Which exit is open depends on debugOverlay: back returns to the main menu when it is
			// clear, and key 18 goes to state 96 when it is set. Either way the backdrop is
			// released here, because loading frees only the strings for a nextState of 9.
			if ((isKeyPressed(19) || isKeyPressed(cancelKeyCode)) && !this.debugOverlay)
			{
				this.handleKey(24);
				actionRequest = 5;
				nextState = 9;
				this.changeState((byte) 4, false);
				statusText = null;
				shortTable = null;
				this.backdrop.release();
				this.backdrop = null;
				clearKeyStates();
			}
			else if (isKeyPressed(18) && this.debugOverlay)
			{
				this.handleKey(22);
				actionRequest = 96;
				nextState = 9;
				this.changeState((byte) 4, false);
				this.backdrop.release();
				this.backdrop = null;
				clearKeyStates();
			}
			break;

		case 10:
			this.updateDialog();
			break;

		case 11:
			// Pause menu
			if (this.gameMenu != null)
			{
				this.gameMenu.update();
				this.gameMenu.animate(this.cameraY3);
				if (this.gameMenu.moved)
				{
					this.handleKey(23);
				}
			}

			if (this.gameMenu.isConfirmed())
			{
				if (MenuSelection.selected() == luckSlot)
				{
					if (this.isTimed)
					{
						this.saveSettings((byte) 0);
						this.isTimed = false;
					}
					// Resume sets currentMode 6 directly, without loading. This only works because
					// loading kept the game alive when it opened this menu.
					currentMode = 6;
					this.setSoftKeys((byte) -1, (byte) 3);
					if (this.difficulty4 > 0)
					{
						this.handleKey(22);
						// Resume music defaults to levelMusic() when none is pending, and is
						// forced to 2 when bit 8 of the current flags entry is clear.
						if (this.pendingIndex == -1)
						{
							this.pendingIndex = levelMusic();
						}
						if ((this.flags[this.currentIndex] & 8) == 0)
						{
							this.pendingIndex = 2;
						}
						this.repaintPending();
					}
				}

				if (MenuSelection.selected() == agilitySlot)
				{
					this.handleKey(22);
					currentMessage = getLabel(6);
					errorText = getLabel(29);
					actionRequest = 10;
					nextState = 11;
					dialogStep = 1;
					this.changeState((byte) 4, false);
				}
				if (MenuSelection.selected() == volumeCmd)
				{
					this.adjustVolume();
					this.refreshMenuItem(volumeCmd);
					if (this.difficulty4 > 0)
					{
						this.handleKey(22);
					}
				}

				if (MenuSelection.selected() == soundCmd)
				{
					this.soundOn = !this.soundOn;
					this.gameMenu.setItemText(new StringBuffer().append(getLabel(37)).append(" ").append(this.soundOn ? getLabel(34) : getLabel(35)).toString(), soundCmd);
				}

				if (MenuSelection.selected() == cheatCmd)
				{
					this.handleKey(22);
					currentMessage = getLabel(4);
					errorText = getLabel(8);
					this.switchScreen((byte) 10, false);
					dialogStep = 1;
				}

				if (MenuSelection.selected() == dexteritySlot)
				{
					this.switchScreen((byte) 99, false);
				}

				if (MenuSelection.selected() == amuletSlot)
				{
					this.handleKey(22);
					currentMessage = getLabel(0);
					errorText = getLabel(9);
					dialogStep = 1;
					this.switchScreen((byte) 10, false);
				}
				if (MenuSelection.selected() == backId)
				{
					this.handleKey(22);
					actionRequest = 8;
					nextState = 11;
					this.changeState((byte) 4, false);
				}
				clearKeyStates();
			}

			// The back keys resume play the same way as the resume row: save pending settings,
			// restore soft keys, pick music if difficulty4 is above 0, and return to state 6.
			if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
			{
				if (this.isTimed)
				{
					this.saveSettings((byte) 0);
					this.isTimed = false;
				}
				this.setSoftKeys((byte) -1, (byte) 3);
				if (this.difficulty4 > 0)
				{
					this.handleKey(24);
					if (this.pendingIndex == -1)
					{
						this.pendingIndex = levelMusic();
					}

					if ((this.flags[this.currentIndex] & 8) == 0)
					{
						this.pendingIndex = 2;
					}

					this.repaintPending();
				}

				currentMode = 6;
			}

			break;

		case 12:
			this.g_collisionMap1.update();
			this.g_collisionMap1.animate(this.cameraY3);
			// The prompt blinks only once the intro text has reached its end, and only then does
			// fire start the level. Key 18 starts it at any point with its own sound.
			if (this.g_collisionMap1.isAtEnd())
			{
				blinkPrompt = true;
				if (isKeyPressed(keyFire))
				{
					this.restartLevel();
				}
			}
			else
			{
				blinkPrompt = false;
			}

			if (isKeyPressed(18))
			{
				this.handleKey(25);
				this.restartLevel();
			}

			break;

		case 13:
			this.updateDialog();
			break;

		case 14:
		{
			// Level select
			if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
			{
				this.handleKey(24);
				actionRequest = 5;
				nextState = 14;
				this.changeState((byte) 4, false);
			}

			// Starting from level select keeps the difficulty currently shown and resets lives and
			// difficulty2 before a painted load.
			if (isKeyPressed(18) || isKeyPressed(keyFire))
			{
				this.lives2 = 3;
				this.difficulty2 = 5;
				actionRequest = 17;
				nextState = 14;
				this.changeState((byte) 4, true);
			}

			boolean changed = false;

			// Up and down are ignored while the map is still sliding. The level wraps both ways:
			// with maxLevel 4, up from 1 gives 4 and down from 4 gives 1.
			if (isKeyPressed(cheapCost) && !this.mapScrolling)
			{
				this.mapOffsetX = difficulty - 1;
				if (--difficulty < 1)
				{
					difficulty = maxLevel;
				}
				changed = true;
				// Up slides from barWidth down in steps of 10, and down slides from 0 up in steps
				// of 10. mapOffsetX holds the old level index and mapOffsetY the new one.
				this.mapScrollX = this.hudImage.getFrameWidth(0);
				this.lastAnim = -10;
			}
			else if (isKeyPressed(downKey) && !this.mapScrolling)
			{
				this.mapOffsetX = difficulty - 1;
				if (++difficulty > maxLevel)
				{
					difficulty = 1;
				}
				changed = true;
				this.mapScrollX = 0;
				this.lastAnim = 10;
			}

			if (changed)
			{
				// The backdrop is refreshed in place: new caption, lines rewrapped to width − 4,
				// surface cleared, and the text cursor reset to the start.
				cheatCode = getLabel(101 + (levelTypes[difficulty - 1] - 1)) + " " + levelHeights[difficulty - 1];
				statusText = getLabel(91 + (difficulty - 1));
				this.backdrop.caption = statusText;
				this.backdrop.lines = this.backdrop.font.wrapText(this.backdrop.caption, this.backdrop.width - 4, false);
				this.backdrop.firstLine = this.backdrop.lines[0];
				this.backdrop.canvasGraphics.setColor(this.backdrop.backgroundColor);
				this.backdrop.canvasGraphics.fillRect(0, 0, this.backdrop.width, this.backdrop.height);
				this.backdrop.scrollOffset = 0;
				this.backdrop.lineIndex = 0;
				this.backdrop.charIndex = 0;
				this.mapScrolling = true;
				this.mapOffsetY = difficulty - 1;
			}

			if (this.mapScrolling)
			{
				// Sliding stops once the offset leaves 0 to barWidth. With barWidth 60, up runs
				// 50, 40 … 0, −10, so it stops on the seventh frame.
				this.mapScrollX += this.lastAnim;
				if (this.mapScrollX > this.barWidth || this.mapScrollX < 0)
				{
					this.mapScrolling = false;
				}
			}

			this.backdrop.update();
			break;
		}

		case 15:
			// Intro text before a new game
			switch (this.barHeight)
			{
				case 0:
					this.barHeight = 1;
					statusText = getLabel(123);
					this.backdrop = new Level(statusText, sprites3[1]);
					break;

				case 1:
					this.backdrop.update();
					blinkPrompt = this.backdrop.finished;

					// The intro stays in sub-step 1 until key 18 is pressed, or fire is pressed
					// after the text has finished.
					if (!isKeyPressed(18) && (!blinkPrompt || !isKeyPressed(keyFire)))
					{
						break;
					}

					if (isKeyPressed(18))
					{
						this.handleKey(25);
					}
					else if (isKeyPressed(keyFire))
					{
						this.handleKey(22);
					}

					this.barHeight = 2;
					break;

				case 2:
					// Commits the new game: marks it continued, saves, frees the intro text and
					// backdrop, and loads game start through a painted loading screen.
					this.leftHeld = false;
					this.isContinued = true;
					this.saveSettings((byte) 1);
					actionRequest = 17;
					nextState = 5;
					blinkPrompt = false;
					statusText = null;
					shortTable = null;
					this.backdrop.release();
					this.backdrop = null;
					this.changeState((byte) 4, true);
					break;

				default:
					break;
			}
			break;

		case 16:
			if (isKeyPressed(keyConfirm))
			{
				this.resetState();
				this.handleKey(22);
				// After results, levels 1 to 9 go straight to game start. Any higher level goes to
				// the level intro without a painted load.
				if (difficulty <= 9)
				{
					actionRequest = 17;
					nextState = 16;
					this.changeState((byte) 4, true);
				}
				else
				{
					actionRequest = 12;
					nextState = 16;
					this.changeState((byte) 4, false);
				}
			}
			break;

		case 17:
			// With leftHeld set, startLevel runs once and the flag is cleared. Otherwise the next
			// load targets the level intro, 12.
			if (this.leftHeld)
			{
				this.restartLevel();
				this.leftHeld = false;
			}
			else
			{
				actionRequest = 12;
				nextState = 17;
			}

			this.changeState((byte) 4, false);
			break;

		case 96:
			if (isKeyPressed(18) || isKeyPressed(keyFire))
			{
				this.handleKey(22);
				this.debugOverlay = false;
				actionRequest = 97;
				nextState = 5;
				this.changeState((byte) 4, false);
				statusText = null;
				shortTable = null;
			}
			break;

		case 97:
			this.updateExit();
			break;

		case 98:
			this.updateExit();
			break;

		case 99:
			// Cheat menu
			if (this.gameMenu != null)
			{
				this.gameMenu.update();
				this.gameMenu.animate(this.cameraY3);
			}

			if (this.gameMenu != null && this.gameMenu.isConfirmed())
			{
				// Rows 0 to 3 each flip one switch and rewrite the row text to ON or OFF.
				if (MenuSelection.selected() == 0)
				{
					this.healthFull = !this.healthFull;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE HEALTH: ").append(this.healthFull ? "ON" : "OFF").toString(), 0);
				}
				else if (MenuSelection.selected() == 1)
				{
					this.paused2 = !this.paused2;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE T-ENG: ").append(this.paused2 ? "ON" : "OFF").toString(), 1);
				}
				else if (MenuSelection.selected() == 2)
				{
					this.running = !this.running;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE LIVES: ").append(this.running ? "ON" : "OFF").toString(), 2);
				}
				else if (MenuSelection.selected() == 3)
				{
					this.hasFocus = !this.hasFocus;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE GRENADES: ").append(this.hasFocus ? "ON" : "OFF").toString(), 3);
				}
				else if (MenuSelection.selected() == 4)
				{
					// Row 4 starts a fresh run at the chosen level when opened from options (7).
					// From anywhere else it loads the results screen, 16, with nextState 6.
					if (nextState != 7)
					{
						actionRequest = 16;
						nextState = 6;
						this.changeState((byte) 4, false);
						break;
					}
					actionRequest = 17;
					nextState = 5;
					difficulty = this.phase;
					this.lives2 = 3;
					this.difficulty2 = 5;
					System.gc();
					this.changeState((byte) 4, true);
				}
			}

			if (isKeyPressed(cheapCost) && MenuSelection.selected() == 4)
			{
				// The start level wraps both ways inside 1 to 9: up from 1 gives 9 and down from 9
				// gives 1.
				this.phase--;
				if (this.phase < 1)
				{
					this.phase = 9;
				}
				this.gameMenu.setItemText(new StringBuffer().append("START ON LEVEL: ").append(this.phase).toString(), 4);
			}

			if (isKeyPressed(downKey) && MenuSelection.selected() == 4)
			{
				this.phase++;
				if (this.phase > 9)
				{
					this.phase = 1;
				}
				this.gameMenu.setItemText(new StringBuffer().append("START ON LEVEL: ").append(this.phase).toString(), 4);
			}

			if (!isKeyPressed(19) && !isKeyPressed(cancelKeyCode))
			{
				break;
			}

			// Back returns straight to gameplay when nextState is 6. Otherwise it loads the screen
			// in nextState and restores the saved returnState.
			if (nextState == 6)
			{
				currentMode = nextState;
				this.setSoftKeys((byte) -1, (byte) 3);
				break;
			}

			actionRequest = nextState;
			nextState = returnState;
			this.changeState((byte) 4, false);
			this.setSoftKeys((byte) 0, (byte) 2);
			break;

		default:
			break;
		}

		// Both counters advance on every frame in every state. tick also drives the scroll offset
		// in drawMessage.
		this.tick++;
		this.cameraX3++;

		if (this.gameMenu != null)
		{
			this.gameMenu.advance();
		}

		// Input is updated after all logic and before painting, so logic reads the key state from
		// the previous update.
		this.updateInput();

		switch (currentMode)
		{
			case 0:
			{
				Graphics g = screenGraphics;
				// The splash logo is drawn at 88, 104, which is the centre of the 176 × 208 area.
				setClipRect(g, 0, 0, 176, 208, true, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				this.currentSprite.drawFrame(g, 0, 88, 104, 0, 0, 0);

				// Once brightness reaches 0, a second black fill hides the logo on that frame.
				if (this.animStep <= 0)
				{
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
				}

				// The notice text is fitted to 146 pixels and drawn with anchor 33, HCENTER |
				// BOTTOM in MIDP Graphics, so it is centred with its bottom edge at y 198.
				String text = sprites3[1].fitText("Sample Title\u00ae 2 \u00a9SAMPLE CO., LTD. 2010 ALL RIGHTS RESERVED.", 146);
				sprites3[1].prepareText(text, null);
				sprites3[1].setStyle(0);
				sprites3[1].drawText(g, text, 88, 198, 33, 0, text.length());
				break;
			}

			case 1:
			{
				Graphics g = screenGraphics;
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				this.hudSprite.drawFrame(g, 0, 88, 104, 0, 0, 0);

				// Bit 0x200 of the clock flips every 512 ms, so the prompt shows for 512 ms and
				// hides for 512 ms.
				if ((System.currentTimeMillis() & 0x200L) != 0L)
				{
					setFontStyle(1, 0);
					drawText(g, getLabel(126), 88, 180, 17, 1);
				}

				setFontStyle(1, 0);
				drawText(g, getLabel(150), 88, 203, 33, 1);
				break;
			}

			case 4:
			{
				Graphics g = screenGraphics;

				// The loading screen is painted only when dirty is set. The font style is saved
				// first and restored at the end, so other screens keep their style.
				if (this.dirty)
				{
					int style = getFontStyle(1);
					setFontStyle(1, 2);
					clearScreen(g);
					drawSpritePair(g, 96, 24);
					this.drawMessage(g, getLabel(116));
					// The press-fire prompt appears only while game start is waiting at counter
					// value 17.
					if (actionRequest == 17 && this.dir == 17 && (System.currentTimeMillis() & 0x200L) != 0L)
					{
						setFontStyle(1, 0);
						drawText(g, getLabel(126), 88, 180, 17, 1);
					}
					// Progress bar
					g.setColor(4227072);
					// The bar is 11 pixels wide per loading frame, so at 16 it spans 176 pixels,
					// the full width; at 17 the width of 187 runs off the edge.
					g.fillRect(0, 104, 11 * this.dir, 9);
					g.setColor(10724259);
					g.drawRect(-1, 103, 178, 10);
					setFontStyle(1, style);
				}

				break;
			}

			case 5:
			{
				Graphics g = screenGraphics;
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				// Frame 1 of hudSprite is the menu background, centred at 88, 104, before the menu
				// is painted over it.
				this.hudSprite.drawFrame(g, 1, 88, 104, 0, 0, 0);

				if (this.gameMenu != null)
				{
					this.gameMenu.paint(g);
				}

				// A 2 × 2 red mark in the top-left corner shows that blinkState is on.
				if (this.blinkState)
				{
					g.setColor(16711680);
					g.fillRect(0, 0, 2, 2);
				}
				break;
			}

			case 6:
			{
				drawScene(screenGraphics);
				Graphics g = screenGraphics;

				// While the banner is active, frame 65 of arrowSprite is drawn at the banner's
				// centre, computed from its position plus half its size.
				if (isMessageShown())
				{
					this.infoBanner.paint(g);
					int panelX = this.infoBanner.getX();
					int panelY = this.infoBanner.getY();
					int panelWidth = this.infoBanner.getWidth();
					int panelHeight = this.infoBanner.getHeight();
					arrowSprite.drawFrame(g, 65, panelX + panelWidth / 2, panelY + panelHeight / 2, 0, 0, 0);
				}
				break;
			}

			case 7:
				drawMenuScreen(screenGraphics, false, true);
				break;

			case 8:
				// Help paints the menu frame for the list in sub-state 0 and the text layout for
				// sub-state 1; −1 paints nothing.
				switch (statSurvivalState)
				{
					case 0:
						drawMenuScreen(screenGraphics, false, true);
						break;

					case 1:
						drawMenuScreen(screenGraphics, true, false);
						break;

					default:
						break;
				}
				break;

			case 9:
			{
				clearScreen(screenGraphics);
				Graphics g = screenGraphics;
				this.backdrop.paint(g, 0, 43);
				drawSpritePair(g, 43, this.backdrop.getHeight());
				// The arrows are centred by subtracting half of exitCode from 88, and sit just
				// above and just below the backdrop, which is drawn from y 43.
				drawArrow(g, 88 - (this.exitCode >> 1), 43 - this.exitCode - 4, 0, this.exitCode, 16771229);
				drawArrow(g, 88 - (this.exitCode >> 1), 43 + this.backdrop.getHeight() + 4, 1, this.exitCode, 16771229);
				this.drawMessage(screenGraphics, this.lastCommand);
				break;
			}

			case 10:
				drawDialog(screenGraphics);
				break;

			case 11:
				drawMenuScreen(screenGraphics, false, true);
				break;

			case 12:
			{
				Graphics g = screenGraphics;
				clearScreen(g);
				drawSpritePair(g, 40, 125);
				this.drawMessage(g, this.lastCommand);
				setFontStyle(1, 1);

				// The level heading and lives line are drawn only for levels 1 to 9. Anchor 20 is
				// TOP | LEFT, so the heading starts at 8, 25.
				if (difficulty - 1 < 9)
				{
					drawText(g, new StringBuffer().append(getLabel(101 + (levelTypes[difficulty - 1] - 1))).append(" ").append(levelHeights[difficulty - 1]).toString(), 8, 25, 20, 1);
					// The lives line sits directly above the digit font's frame height at the
					// bottom of the screen.
					drawAlignedText(g, new StringBuffer().append("- ").append(getLabel(104)).append(" ").append(this.lives2).append(" -").toString(), 0, 208 - this.digitFont.getFrameHeight(0) - getSlotValue(1), 176, 1, 1);
				}

				this.g_collisionMap1.paint(g);
				if (blinkPrompt && (System.currentTimeMillis() & 0x200L) != 0L)
				{
					setFontStyle(1, 0);
					drawText(g, getLabel(126), 88, 190, 17, 1);
				}
				break;
			}

			case 13:
			{
				Graphics g = screenGraphics;
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				this.drawDialog(g);
				break;
			}

			case 14:
				drawScene2(screenGraphics);
				break;

			case 15:
			{
				Graphics g = screenGraphics;
				// The intro paints only in sub-step 1; sub-steps 0 and 2 leave the frame
				// unpainted.
				switch (this.barHeight)
				{
					case 1:
						g.setColor(0);
						g.fillRect(0, 0, 176, 208);
						this.backdrop.paint(g, 0, 43);
						drawArrow(g, 88 - (this.exitCode >> 1), 39 - this.exitCode, 0, this.exitCode, 16771229);
						drawArrow(g, 88 - (this.exitCode >> 1), 43 + this.backdrop.getHeight() + 4, 1, this.exitCode, 16771229);
						if (blinkPrompt && (System.currentTimeMillis() & 0x200L) != 0L)
						{
							setFontStyle(1, 0);
							drawText(g, getLabel(126), 88, 180, 17, 1);
						}
						break;

					default:
						break;
				}
				break;
			}

			case 16:
				drawStats(screenGraphics);
				break;

			case 96:
			{
				Graphics g = screenGraphics;
				clearScreen(g);
				drawSpritePair(g, 43, 114);

				// shortTable holds the wrapped lines. It is set when state 96 is built and nulled
				// when that state is left, so it is checked before drawing.
				if (shortTable != null)
				{
					sprites3[1].drawWrappedText(g, statusText, shortTable, 88, 104, 0, -1, 3, -1);
				}
				break;
			}

			case 97:
				drawExitScreen(screenGraphics);
				break;

			case 98:
				drawExitScreen(screenGraphics);
				break;

			case 99:
			{
				Graphics g = screenGraphics;
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);

				if (this.gameMenu != null)
				{
					this.gameMenu.paint(g);
				}
				break;
			}

			default:
				break;
		}

		// Soft keys are drawn over every state last, then presentFrame ends the frame.
		drawPlayerIcons(screenGraphics);
		presentFrame();
	}

	private void drawMessage(Graphics g, String msg)
	{
		// Draws the header band used by the loading, level-select and intro screens. The scroll
		// offset grows by 2 each frame from tick, and the font style is restored afterwards.
		setClipRect(g, 0, 0, 176, 208, true, screenHeight);
		activeSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
		int style = getFontStyle(0);
		setFontStyle(0, 1);
		drawScrollingText(g, msg, 30, 7, 141, 4, 0, this.tick << 1, 44, 5);
		setFontStyle(0, style);
	}

	// Draws the digits of the buffer with the digit frames of the cursor sprite
	private void drawNumber(Graphics g, StringBuffer digits, int x, int y, int anchor)
	{
		// Each character c selects frame 4 + (c − '0'), so the digits 0 to 9 use frames 4 to 13;
		// "37" draws frames 7 and 11. The step between digits is the width of frame 4 plus one
		// pixel.
		int spacing = this.cursor2.getFrameWidth(4) + 1;
		for (int i = 0; i < digits.length(); i++)
		{
			this.cursor2.drawFrame(g, 4 + (digits.charAt(i) - 48), x, 2, 0, 0, 0);
			x += spacing;
		}
	}

	private static void clearScreen(Graphics g)
	{
		// Fills the full 176 × 208 area with one fixed colour, used behind the loading, intro and
		// message screens.
		g.setColor(534576);
		g.fillRect(0, 0, 176, 208);
	}

	private static void drawSpritePair(Graphics g, int yPos1, int yPos2)
	{
		// Draws frame 5 at yPos1 and frame 6 yPos2 lower, so yPos2 is the gap between them; for
		// example, 43 and the backdrop height frame the backdrop above and below.
		activeSprite.drawFrame(g, 5, 0, yPos1, 0, 0, 0);
		activeSprite.drawFrame(g, 6, 0, yPos1 + yPos2, 0, 0, 0);
	}

	/*
	 * Draws one frame of the game screen. It clears the play area below a 31-pixel status strip, then
	 * draws the scrolled map, effects, other entities and their beams, a target marker, one or two
	 * players, six enemy slots, the player's aimed beam, and finally the status bar and its gauges.
	 * World positions become screen positions by subtracting the camera and adding 88 and 104, half of
	 * the 176 by 208 screen, so the camera point lands at the screen centre. Per-player bit masks in
	 * flags and the tick and animTimer counters drive facing, blinking and animation. needsRedraw
	 * controls whether the static parts of the status bar are repainted.
	 */

	/**
	 * Draw order sets layering: each later step paints over the earlier ones, and the status bar
	 * is drawn last over the strip above y 31.
	 */
	private void drawScene(Graphics g) {
		// Game area viewport
		setClipRect(g, 0, 31, 176, 208, true, screenHeight);

		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		// Map
		Animation.setCamera(0, cameraX - 88, cameraY - 104 + 31);
		updateCamera();
		// The map layer is drawn with a 31-pixel vertical offset, matching the camera shift of 31
		// set just above, so it starts below the status strip.
		Animation.drawLayer(g, 0, 31, 0);

		// Effects are placed relative to viewX and viewY, not through the 88/104 camera mapping
		// used for entities.
		int vx = viewX;
		int vy = viewY;

		// Effects
		for (int i = 0; i < visibleTriggerCount; i++) {
			Trigger effect = visibleTriggers[i];

			// Hidden effects
			if ((currentIndex == 1 && effect.type == 104 && effect.subtype == 30) ||
				(!cheatPending && effect.type == 104) ||
				(difficulty == 1 && maxLevel > 1 && effect.type == 104 &&
				 (effect.subtype == 5 || effect.subtype == 11 || effect.subtype == 14)))
				continue;

			// Only types 102, 104 and 107 are moved to screen space each frame; other effect types
			// keep their existing animation position.
			switch (effect.type)
			{
				case 102:
				case 104:
				case 107:
					effect.anim.x = effect.x - vx;
					effect.anim.y = effect.y - vy;
					break;
				default:
					break;
			}

			// Attached text
			if (effect.textId != -1 && effect.textId != 255 && effect.type != 105) {
				// Text is skipped when textId is -1 or 255, and always for type 105.
				setFontStyle(1, 0);
				drawText(screenGraphics, getStringAt(effect.textId),
						effect.x - vx + effect.textOffsetX,
						effect.y - vy + effect.textOffsetY, 1, 1);
			}

			switch (effect.type)
			{
				case 102:
					effect.anim.update();
					break;
				case 104:
				case 107:
					effect.anim.update();
					break;
				default:
					break;
			}
		}

		if (enemies != null)
		{
			for (int i = 0; i < enemyCount2; i++)
			{
				Entity effect = enemies[i];

				if (effect.active)
				{
					byte type = effect.kind;

					int transform = 0, enemyFrame = 0;

					// Flag 16 marks a flipped entity: it uses frame 2 and transform 1, and the
					// same flag moves the beam end point 35 pixels to the other side of the
					// player.
					if (effect.hasFlag(16))
					{
						enemyFrame = 2;
						transform = 1;
					}

					effect.anim.setFrame(enemyFrame);

					// Shadow below the entity, lifted by its height
					if (effect.type == 3)
					{
						Sprite sprite = sprites2[type];
						int x = 88 + (effect.x - cameraX) + 3;
						int y = 104 + (effect.y - cameraY);
						// The shadow rises 14 percent of the doorIds value plus 14 pixels; for
						// example y 104 with a value of 50 gives 104 - 7 - 14 = 83.
						int yOffset = y - pumpLevel[effect.heightIndex] * 14 / 100 - 14;

						sprite.paint(g, 3, x, yOffset, transform, 0, 0);
					}

					effect.anim.x = 88 + (effect.x - cameraX);
					effect.anim.y = 104 + (effect.y - cameraY);
					effect.anim.update();

					// Beam repeated between the entity and the player
					if (effect.type == 21 && boss != null)
					{
						// The beam frame alternates between 0 and 1 on every tick.
						int f = tick % 2 == 0 ? 0 : 1;
						int effectW = sprites2[type].getFrameSize(f);
						int dist = distance(effect.x, effect.y,
								boss.x + (boss.hasFlag(16) ? -35 : 35),
								effect.y);
						// One extra tile covers the remainder; for example dist 100 with width 16
						// gives 7 tiles, or 112 pixels, and the clip set next trims the overshoot.
						int repeat = dist / effectW + 1;

						// The clip spans only the gap between entity and player, on whichever side
						// the player stands.
						if (effect.x > boss.x)
						{
							setClipRect(g, 88 + (boss.x - cameraX) + 48, 31, dist, 208, true, screenHeight);
						}
						else
						{
							setClipRect(g, 88 + (effect.x - cameraX) - 26, 31, dist + effectW / 2, 208, true, screenHeight);
						}

						for (int k = 0; k < repeat; k++)
						{
							if (effect.x > boss.x)
							{
								Sprite sprite = sprites2[type];
								int x = 88 + (effect.x - cameraX) - k * effectW - effectW / 2;
								int y = 104 + (effect.y - cameraY) + 2;

								sprite.paint(g, f, x, y, transform, 0, 0);
							}
							else
							{
								Sprite sprite = sprites2[type];
								int x = 88 + (effect.x - cameraX) + k * effectW + effectW / 2;
								int y = 104 + (effect.y - cameraY) + 2;

								sprite.paint(g, f, x, y, transform, 0, 0);
							}
						}
					}

					// Restore clipping
					setClipRect(g, 0, 31, 176, 208, true, screenHeight);
				}
			}
		}

		// Target marker
		Entity target;
		// The marker is shown only during normal play, when a nearest entity exists and bit 0x100
		// of the current player's flags is clear.
		if (!frozen && !cutscene && (target = findNearestEntity()) != null && (flags[currentIndex] & 0x100) == 0)
		{
			entityHitbox = target.colBoxes;
			int bX = target.x + entityHitbox[0][0];
			int bY = target.y + entityHitbox[3][1];

			// The frame index advances every 8 steps of animTimer and cycles through three frames.
			bossSprite.paintFrame(g, 3, (animTimer >> 3) % 3,
					bX + 88 - cameraX, bY + 104 - cameraY, 0, 0, 0);
		}

		// Players
		counts[0] = 0;
		counts[1] = 0;
		// With two players the current one goes in the second slot and is drawn last, on top; with
		// one player only index 0 is drawn.
		dataBytes[0] = (byte) (hasSecondPlayer ? currentIndex == 0 ? 1 : 0 : 0);
		dataBytes[1] = (byte) (currentIndex == 0 ? 0 : 1);
		for (int i = 0; i < (hasSecondPlayer ? 2 : 1); i++)
		{
			// blockedLanes is indexed by draw slot, not by player index.
			if (!playerPlaced[i]) continue;
			int flipped = 0;
			counts[dataBytes[i]] = 0;

			// Flag 4 marks a flipped player; counts records this, and counts[0] later selects the
			// transform for the beam sprites.
			if ((flags[dataBytes[i]] & 4) != 0) {
				counts[dataBytes[i]] = 2;
				flipped = 1;
			}

			if (animations[dataBytes[i]].isFinished() && animations[dataBytes[i]].mode != 4)
			{
				// Bit 0x4000 is set once a player animation has finished, unless its mode is 4.
				flags[dataBytes[i]] |= 0x4000;
			}

			if (flipped == 1) {
				animations[dataBytes[i]].setFrame(2);
			} else {
				animations[dataBytes[i]].setFrame(0);
			}

			animations[dataBytes[i]].x = 88 + (posX[dataBytes[i]] - cameraX);
			animations[dataBytes[i]].y = 104 + (posY[dataBytes[i]] - cameraY);

			// Blink while flagged
			if ((flags[dataBytes[i]] & 0x2000) == 0 || tick % 2 == 0)
			{
				animations[dataBytes[i]].update();
			}

			// A negative aiModes value advances the animation by deltaTm each frame while the game
			// is not paused.
			if (aiModes[dataBytes[i]] < 0 && !paused)
			{
				animations[dataBytes[i]].advance(deltaTime);
			}
		}

		// Enemies
		boolean anim = false;
		if (!frozen && !cutscene && !paused)
		{
			// The frame set is chosen only during normal play; otherwise the previous frameSet is
			// kept.
			frameSet = currentIndex == 0 ? (hardMode ? 2 : 0) : 1;
		}

		if ((animTimer >> 3) % bossSprite.getFrameCount(frameSet) != frameId)
		{
			frameId = (animTimer >> 2) % bossSprite.getFrameCount(frameSet);
			anim = true;
		}

		// For the six enemy slots, bit 2 draws a pose from enemyFrameTable and bit 4 mirrors it.
		// Bit 8 instead plays frameSet, using enemyHp2 as the frame counter.
		for (int i = 0; i < 6; i++)
		{
			if ((enemyAnim[i] & 2) != 0 && (enemyAnim[i] & 8) == 0)
			{
				// In state 14 the sprite is drawn only when one of the two tiles tests as a
				// hazard, shifted 6 pixels left or right, and 3 pixels lower for player index 0.
				if (currentState == 14) {
					if (isHazardTile(cheapCost))
					{
						bossSprite.paint(g, animFrames2[enemyDir[i]][enemyState[i]], 88 + (enemyX2[i] - cameraX) - 6
						, 104 + (enemyY2[i] - cameraY) + (currentIndex == 0 ? 3 : 0)
						, (enemyAnim[i] & 4) != 0 ? 1 : 0, 0
						, 0);
					}
					else if (isHazardTile(downKey))
					{
						bossSprite.paint(g, animFrames2[enemyDir[i]][enemyState[i]], 88 + (enemyX2[i] - cameraX) + 6
						, 104 + (enemyY2[i] - cameraY) + (currentIndex == 0 ? 3 : 0)
						, (enemyAnim[i] & 4) != 0 ? 1 : 0, 0
						, 0);
					}
				}
				else
					bossSprite.paint(g, animFrames2[enemyDir[i]][enemyState[i]] + costOffset, 88 + (enemyX2[i] - cameraX)
									, 104 + (enemyY2[i] - cameraY), (enemyAnim[i] & 4) != 0 ? 1 : 0, 0
									, 0);
			}
			else if ((enemyAnim[i] & 8) != 0)
			{
				int f = (enemyAnim[i] & 4) != 0 ? 1 : 0;
				bossSprite.paintFrame(g, frameSet
								, enemyHp2[i], 88 + (enemyX2[i] - cameraX), 104 + (enemyY2[i] - cameraY), f, 0, 0);
				if (anim)
				{
					enemyHp2[i]++;
				}
				// The sequence ends once the counter equals the set's frame count, which clears
				// bit 8 for that slot.
				if (enemyHp2[i] == bossSprite.getFrameCount(frameSet))
				{
					enemyAnim[i] &= ~8;
				}
			}
		}

		// Beam from the player to its target point
		if ((flags[currentIndex] & 0x20) != 0 && animFrame3[currentIndex] == getAnimStart(currentIndex, 5))
		{
			// The beam starts 9 pixels ahead of the player in its facing direction and 24 pixels
			// up, and is drawn only while the target lies above that point.
			int x = posX[currentIndex] + ((flags[currentIndex] & 4) != 0 ? -9 : 9);
			int y;

			if ((y = posY[currentIndex] - 24) > grappleTarget[1]) {
				int d = distance(x, y, grappleTarget[0], grappleTarget[1]);
				int spacing = d / bossSprite.getFrameSize(1);
				int dx = x - grappleTarget[0];
				int dy = y - grappleTarget[1];
				// A zero difference is replaced by -1 so the fixed-point division and atan always
				// get a nonzero value.
				if (dx == 0) dx = -1;
				if (dy == 0) dy = -1;

				int angle = Codec.atan(Codec.div(Codec.toFixed(dy), Codec.toFixed(dx)));
				int cf = Codec.toInt(Codec.mul(angle, initCost));

				g.setColor(0xFFFFFF);
				if (cf > 0)
					Codec.mul(angle, Codec.toFixed(-1));
				// The dots are spaced evenly, with the m-th at m times d/spacing along the angle;
				// when d is shorter than one frame, spacing is 0 and only the end sprite is drawn.
				for (int m = 1; m <= spacing; m++)
				{
					int step = Codec.mul(Codec.div(Codec.toFixed(d), Codec.toFixed(spacing)), Codec.toFixed(m * (cf > 0 ? -1 : 1)));
					int fy = Codec.mul(Codec.sin(angle), step);
					int ix = Codec.toInt(Codec.mul(Codec.cos(angle), step));
					int iy = Codec.toInt(fy);
					ix += x;
					iy += y;

					if (counts[0] == 0) {
						bossSprite.paint(g, 1, 88 + (ix - cameraX), 104 + (iy - cameraY), 0, 0, 0);
					} else {
						bossSprite.paint(g, 1, 88 + (ix - cameraX), 104 + (iy - cameraY), 1, 0, 0);
					}
				}
				if (counts[0] == 0) {
					bossSprite.paint(g, 0, 88 + (grappleTarget[0] - cameraX), 104 + (grappleTarget[1] - cameraY), 0, 0, 0);
				} else {
					bossSprite.paint(g, 0, 88 + (grappleTarget[0] - cameraX), 104 + (grappleTarget[1] - cameraY), 1, 0, 0);
				}
			}
		}

		// Status bar
		g.setColor(0x000000);
		// The buffer is reused. Ammo is zero-padded to four digits, so 7 becomes "0007" and 120
		// becomes "0120".
		logBuffer.delete(0, 10);

		if (ammo[currentIndex] < 1000) logBuffer.append('0');
		if (ammo[currentIndex] < 100) logBuffer.append('0');
		if (ammo[currentIndex] < 10) logBuffer.append('0');
		logBuffer.append(ammo[currentIndex]);

		// Without a full redraw, the clip limits the black fill to the 50 by 7 digit box, so only
		// the number is repainted.
		if (needsRedraw) {
			setClipRect(g, 0, 0, 176, 208, true, screenHeight);
		}
		else
			setClipRect(g, 27, 2, 50, 7, true, screenHeight);

		g.fillRect(0, 0, 176, 31);
		drawNumber(g, logBuffer, 27, 2, 4);
		setClipRect(g, 0, 0, 176, 208, true, screenHeight);

		// Ammo above 100 never blinks; otherwise the icon shows its first frame for tick%12 from 0
		// to 6, which is 7 of every 12 ticks.
		boolean blink = ammo[currentIndex] > 100 ? false
			: tick % 12 <= 6;

		if (needsRedraw || blinkOn != blink)
		{
			cursor2.paint(g, 0 + (blink ? 0 : 1), 0, 0, 0, 0, 0);

			blinkOn = blink;
		}

		if (!hardMode && currentIndex == 0) {
			if (difficulty2 == 0) {
				// When difficulty2 is zero, this icon alternates frames every half cycle of 12
				// ticks; otherwise it is drawn only on a full redraw.
				cursor2.paint(g, 2 + (tick % 12 > 6 ? 1 : 0), 176, 0, 0, 0, 0);
			} else {
				if (needsRedraw) cursor2.paint(g, 2, 176, 0, 0, 0, 0);
			}

			if (needsRedraw) {
				setFontStyle(1, 0);
				logBuffer.delete(0, 10);
				if (difficulty2 < 10) logBuffer.append('0');
				logBuffer.append(difficulty2);
				drawNumber(g, logBuffer, 146, 2, 4);
			}
		}

		if (needsRedraw) {
			// The lives icon frame starts at 17 for one life, so lives2 must be at least 1.
			cursor2.paint(g, 17 + lives2 - 1, 5, 19, 0, 0, 0);
			g.setColor(4799549);
			g.fillRect(26, 10, 50, 3);
			g.setColor(3047504);
			g.drawRect(26, 10, 50, 3);
		}

		// Energy bar
		int w;
		// A full 100 energy gives a width of 49 inside the 50-wide frame; energy of 2 or less
		// draws nothing.
		if ((w = 50 * energy[currentIndex] / 100 - 1) > 0)
		{
			if (energy[currentIndex] < 50) {
				// Below half energy the bar flashes between two colours, switching every 512 ms of
				// the system clock, and is redrawn every frame.
				if ((System.currentTimeMillis() & 0x200L) != 0L) g.setColor(16447538); else g.setColor(12715025);
				g.fillRect(27, 11, w, 2);
			} else if (needsRedraw)
			{
				g.setColor(9101737);
				g.fillRect(27, 11, w, 2);
			}
		}

		if ((flags[currentIndex] & 0x10) != 0 && (flags[currentIndex] & 8) != 0 && (hoverFlash > 0 || hoverPower < 100)) {

			int fr = 14 + (hoverExhausted && tick % 2 != 0 ? 1 : 0);
			cursor2.paint(g, fr, 168, 18, 3, 0, 0);

			// The gauge grows leftward from x 151, and its colour runs from (130,191,223) at
			// cursorX 100 to (255,0,0) at 0.
			int length = 45 * hoverPower / 100;
			int r = 130 + 125 * (100 - hoverPower) / 100;
			int grn = 191 + -191 * (100 - hoverPower) / 100;
			int b = 223 + -223 * (100 - hoverPower) / 100;
			// On partial updates the old gauge is blacked out first, because a shorter bar would
			// not cover it.
			if (!needsRedraw) {
				g.setColor(0);
				g.fillRect(106, 9, 45, 4);
			}
			g.setColor(r, grn, b);
			g.fillRect(151 - 45 * hoverPower / 100, 9, length, 4);

			g.setColor(0xFFFFFF);
			g.drawRect(106, 9, 45, 4);
		}

		// Enemy HP
		if (hardMode && boss != null)
		{
			// Health becomes a percent of bossHp scaled to 85 pixels; for example health 50 and
			// bossHp 200 give 25 percent, or a width of 21.
			int w2 = boss.health <= 0 ? 0
				: 85 * (boss.health * 1000 / bossHealth / 10) / 100;
			g.setColor(15902502);
			g.fillRect(45, 190, w2, 6);
			g.setColor(0xFFFFFF);
			g.drawRect(45, 190, 85, 6);
		}

		setClipRect(g, 0, 31, 176, 208, true, screenHeight);

		needsRedraw = false;

		// Goal cursor
		if (currentIndex == 0 && atGoal && messageState != 1 &&
			!isHazardTile(keyFire) && (flags[currentIndex] & 8) != 0)
		{
			// The cursor is placed over the tile at cursorCol and cursorRow, 12 pixels right and
			// 60 pixels up, using the view offsets.
			int x = cursorCol * tileSize - viewX + 12,
				y = cursorRow * tileSize - viewY - 60;

			cursor.x = x;
			cursor.y = y;

			cursor.update();
		}

		// This runs once: tm is set nonzero and gameState to 1. A message chosen by difficulty,
		// such as string 134 for difficulty 1, is shown with a second argument that depends on
		// whether the player is below y 104, and then key 34 is handled.
		if (introTime == 0L)
		{
			introTime = 1000000L;
			messageState = 1;

			String s = getStringAt(134 + difficulty - 1);
			if (posY[currentIndex] > 104)
				showMessage(s, 55);
			else
				showMessage(s, 153);
			handleKey(34);
		}
	}

	/*
	 * Draws the full-screen panels of a 176 by 208 canvas, builds the in-game menus, keeps a backup of
	 * level state, pans the camera and runs a fixed pool of Entity slots. Each menu builder fills the
	 * shared labels2 array and stores each item's index in a static byte field, so that later code can
	 * map the selected index back to an action. The menu builders and the drawing methods both depend
	 * on gameMenu, boss and lastCommand, which the builders set before the matching draw method reads
	 * them. scrollTo sets up a pan in thousandths of a pixel, and allocParticle and sortParticles
	 * share the sprites pool, in which flag 2 marks a used slot.
	 */
	/**
	 * Screen coordinates are fixed: 88 is half the 176-pixel width and 104 is half the 208-pixel
	 * height, and the methods below place everything around these centres.
	 */

	/**
	 * Draws the common backdrop first: a clear screen, the sprite pair and the title. The optional
	 * text box is drawn next and the menu last, so the menu appears on top of the box.
	 */
	private void drawMenuScreen(Graphics graphics, boolean showBoss, boolean showMenu) {
		clearScreen(graphics);
		drawSpritePair(graphics, 43, 120);
		drawMessage(graphics, lastCommand);
		if (showBoss && g_collisionMap1 != null) {
			g_collisionMap1.paint(graphics);
		}
		if (showMenu && gameMenu != null) {
			gameMenu.paint(graphics);
		}
	}

	/**
	 * Nothing is drawn in mode 4. lastTouchX and lastTouchY only serve here as scratch
	 * coordinates.
	 */
	private void drawPlayerIcons(Graphics graphics) {
		if (currentMode == 4) {
			return;
		}
		if (frameData2[0] >= 0) {
			lastTouchX = 2;
			// Subtracting the frame height from 206 puts the bottom of the frame 2 pixels above
			// the bottom edge of the screen.
			lastTouchY = 206 - digitFont.frameHeight(frameData2[0]);
			digitFont.drawFrame(
					graphics,
					frameData2[0],
					lastTouchX,
					lastTouchY,
					0, 0, 0);
		}
		if (frameData2[1] >= 0) {
			// Subtracting the frame width from 174 right-aligns this frame 2 pixels from the right
			// edge of the screen.
			lastTouchX = 174 - digitFont.frameWidth(frameData2[1]);
			lastTouchY = 206 - digitFont.frameHeight(frameData2[1]);
			if (currentMode == 6) {
				digitFont.drawFrame(
						graphics,
						frameData2[1],
						lastTouchX,
						lastTouchY,
						0, 0, 0);
				return;
			}
			digitFont.drawFrame(
					graphics,
					frameData2[1],
					lastTouchX,
					lastTouchY,
					0, 0, 0);
		}
	}

	/**
	 * Draws the lines made by setDifficulty in a block centred on the screen, then a frame chosen
	 * by dialogStep and two labels on the row at y 134.
	 */
	private void drawDialog(Graphics graphics) {
		clearScreen(graphics);
		drawSpritePair(graphics, 43, 120);
		drawMessage(graphics, lastCommand);
		int slotWidth = getSlotValue(1);
		// Centres the block vertically around y 94. For 3 lines with a step of 12 the block is 36
		// high, so top is 94 - 18 = 76 and the lines fall at 76, 88 and 100.
		int top = 94 - ((lines.length * slotWidth) >> 1);
		for (int i = 0; i < lines.length; ++i) {
			sprites3[1].drawString(graphics, lines[i], 88, top, 3);
			top += slotWidth;
		}
		sprites3[1].setStyle(0);
		activeSprite.drawFrame(graphics, 7 + dialogStep, 0, 134, 0, 0, 0);
		sprites3[1].drawString(graphics, getStringAt(32), 10, 134, 6);
		sprites3[1].drawString(
				graphics,
				getStringAt(119),
				166,
				134,
				10);
	}

	/**
	 * top is the backdrop height minus 24. It places the lower frame and the lower arrow below the
	 * backdrop, which starts at y 100.
	 */
	private void drawScene2(Graphics graphics) {
		int top = backdrop.height - 24;
		// The still picture is drawn unless a slide is running. When hasRecords is set, it is also
		// drawn under the slide.
		if (!mapScrolling || hasRecords) {
			clearScreen(graphics);
			backdrop.draw(graphics, 0, 100);
			activeSprite.drawFrame(graphics, 5, 0, 100, 0, 0, 0);
			activeSprite.drawFrame(graphics, 6, 0, top + 100, 0, 0, 0);
			hudImage.drawFrame(graphics, difficulty - 1, 88, 25, 0, 0, 0);
			drawMessage(graphics, lastCommand);
			// Bit 512 of the clock changes every 512 milliseconds, so the side frames swap between
			// 1/3 and 2/4 at that rate.
			if ((System.currentTimeMillis() & 512L) != 0L) {
				activeSprite.drawFrame(graphics, 1, 4, 55, 0, 0, 0);
				activeSprite.drawFrame(graphics, 3, 172, 55, 0, 0, 0);
			} else {
				activeSprite.drawFrame(graphics, 2, 4, 55, 0, 0, 0);
				activeSprite.drawFrame(graphics, 4, 172, 55, 0, 0, 0);
			}
			setFontStyle(1, 1);
			drawText(
					graphics,
					cheatCode,
					8,
					95,
					36,
					1);
			// exitCode is used both as the arrow's offset and as its size argument, so the two
			// arrows grow apart as it grows.
			drawArrow(
					graphics,
					88,
					96 - exitCode,
					0,
					exitCode,
					0xFFE89D);
			drawArrow(graphics, 88, top + 100 + 4, 1, exitCode, 0xFFE89D);
		}
		if (mapScrolling) {
			// the old and new picture are drawn in two clipped halves that slide with mapScrollX
			if (lastAnim > 0) {
				setClipRect(
						graphics,
						88 - barWidth / 2 + mapScrollX,
						0,
						88 + barWidth / 2,
						208,
						true,
						screenHeight);
			} else {
				setClipRect(
						graphics,
						88 - barWidth / 2,
						0,
						mapScrollX,
						208,
						true,
						screenHeight);
			}
			hudImage.drawFrame(graphics, mapOffsetX, 88, 25, 0, 0, 0);
			if (lastAnim > 0) {
				setClipRect(
						graphics,
						88 - barWidth / 2,
						0,
						mapScrollX,
						208,
						true,
						screenHeight);
				hudImage.drawFrame(graphics, mapOffsetY, 88, 25, 0, 0, 0);
			} else {
				setClipRect(
						graphics,
						88 - barWidth / 2 + mapScrollX,
						0,
						88 + barWidth / 2,
						208,
						true,
						screenHeight);
				hudImage.drawFrame(graphics, mapOffsetY, 88, 25, 0, 0, 0);
			}
			// The hudFont frame is drawn at the slide point itself, moving across with mapScrollX.
			hudFont.drawFrame(
					graphics, 0, 88 + mapScrollX - barWidth / 2, 25, 0, 0, 0);
			// Restores a clip covering the whole 176 by 208 screen, so that later drawing is not
			// cut to the last half.
			setClipRect(graphics, 0, 0, 176, 208, true, screenHeight);
		}
	}

	private void drawStats(Graphics graphics) {
		clearScreen(graphics);
		drawSpritePair(graphics, 35, 135);
		drawMessage(graphics, getStringAt(60));
		// The two tables are looked up by difficulty minus 2. The type value selects a string
		// starting at index 101, and the height value is added after it.
		String levelText =
				getStringAt(101 + (levelTypes[difficulty - 2] - 1))
						+ " "
						+ levelHeights[difficulty - 2];
		setFontStyle(1, 1);
		drawText(
				graphics,
				levelText,
				88 - (getTextWidth(levelText, 1) >> 1),
				22,
				20,
				1);
		setFontStyle(1, 0);
		String timeText;
		// Counts of 60 or more are split into whole sixties and the remainder. For example, 135
		// becomes "2", labelRetry, then "15" and labelQuit.
		if (barX >= 60) {
			timeText = "" + (barX / 60) + " " + labelRetry + "  " + (barX % 60) + " " + labelQuit;
		} else {
			timeText = "" + barX + " " + labelQuit;
		}
		// Four rows, 20 pixels apart, starting at y 52. Labels sit at x 12 and values at x 157.
		drawText(graphics, labelLevel, 12, 52, 20, 1);
		drawText(graphics, "" + timeText, 157, 52, 24, 1);
		drawText(graphics, labelScore, 12, 72, 20, 1);
		drawText(graphics, "" + barY, 157, 72, 24, 1);
		drawText(graphics, labelTime, 12, 92, 20, 1);
		drawText(graphics, "" + coins, 157, 92, 24, 1);
		drawText(graphics, labelBack, 12, 112, 20, 1);
		drawText(graphics, "" + secrets, 157, 112, 24, 1);
		// The prompt at the bottom blinks on the same 512-millisecond bit as drawScene2.
		if ((System.currentTimeMillis() & 512L) != 0L) {
			setFontStyle(1, 0);
			drawText(
					graphics,
					getStringAt(126),
					88,
					180,
					17,
					1);
		}
	}

	public void setTitle(String title) {
		lastCommand = title;
	}

	private void buildOptionsMenu() {
		setTitle(getStringAt(43));
		// Two items, plus a third when blinkState is set.
		labels2 = new String[1 + 1 + (blinkState ? 1 : 0)];
		labels2[0] = getStringAt(36) + " " + (difficulty4 > 0 ? getStringAt(34) : getStringAt(35));
		// healthSlot, fireCooldown and ammo3 are used here as the menu indices of the three items.
		healthSlot = 0;
		labels2[1] = getStringAt(40);
		fireCooldown = 1;
		if (blinkState) {
			labels2[2] = "CHEAT";
			ammo3 = 2;
		}
		// shrink the item spacing until the menu fits on screen
		byte size = 5;
		do {
			gameMenu.setItems(
					labels2, 88, 107, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size == 3) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		isTimed = false;
		if (!isContinued) {
			// Unless netError is set, the cursor starts on the second item.
			gameMenu.select((int) fireCooldown);
		}
	}

	/**
	 * Sets both dialogStep, which drawOptions uses for its frame, and fadeStep to the value. It
	 * then shows errorText as the title and wraps currentMessage into lines for drawOptions.
	 */
	private void setupDialog(int value) {
		fadeStep = (byte) value;
		dialogStep = fadeStep;
		lastCommand = errorText;
		lines = roundLine(currentMessage, 112, 1, 100);
	}

	private void buildLevelMenu() {
		setTitle(getStringAt(16));
		labels2 = null;
		// Every index is set to -1 first, so an index left over from an earlier menu cannot match
		// a selection in this one.
		luckSlot = agilitySlot = volumeCmd = soundCmd = cheatCmd = dexteritySlot = backId = amuletSlot = -1;
		// Six items, plus a seventh cheat item when blinkState is set.
		labels2 = new String[5 + 1 + (blinkState ? 1 : 0)];
		labels2[luckSlot = 0] = getStringAt(42);
		labels2[agilitySlot = 1] = getStringAt(57);
		labels2[backId = 2] = getStringAt(44);
		labels2[volumeCmd = 3] = getStringAt(36) + " "
				+ (difficulty4 > 0 ? getStringAt(34) : getStringAt(35));
		labels2[cheatCmd = 4] = getStringAt(45);
		labels2[amuletSlot = 5] = getStringAt(54);
		if (blinkState) {
			labels2[dexteritySlot = 6] = "CHEAT";
		}
		// Starts with spacing 6 and lowers it by 2 until gameMenu reports a height of at most 183.
		byte size = 6;
		do {
			gameMenu.setItems(
					labels2, 88, 106, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size == 3) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		isTimed = false;
	}

	private void buildHelpMenu() {
		labels2 = null;
		labels2 = new String[5];
		// Each assignment stores the item's index in its static field while filling the array.
		labels2[helpFirstId = 0] = getStringAt(70);
		labels2[helpSecondId = 1] = getStringAt(71);
		labels2[camSubState = 2] = getStringAt(72);
		labels2[cheatGrenadeCmd = 3] = getStringAt(73);
		labels2[helpFifthId = 4] = getStringAt(74);
		// Tries spacing 5, then 3, then 1, and stops at 1 or as soon as the height is at most 183.
		byte size = 5;
		do {
			gameMenu.setItems(
					labels2, 88, 106, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size == 1) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		setTitle(getStringAt(12));
		// The text box height is what remains of the 208 pixels after the corner frame height and
		// 25 pixels. For a frame 20 high, boxHeight is 163 and boxY is 188 - 81 = 107.
		int boxHeight = 208 - digitFont.frameHeight(0) - 25;
		int boxY = 208 - digitFont.frameHeight(0) - boxHeight / 2;
		g_collisionMap1.setText(" ", 88, boxY, 158, boxHeight, 1, 2, false);
		statSurvivalState = 0;
	}

	private void buildCheatMenu() {
		// phase is set to 1 before the labels are built, so the start-level item always reads 1 at
		// this point.
		phase = 1;
		lastCommand = "CHEAT MODE";
		String[] items;
		// When actionParam is 11, the fifth item is the skip item; otherwise it is the start-level
		// item. The four toggles show healthFull, paused2, running and hasFocus.
		if (nextState == 11) {
			items = new String[] {
					"INFINATE HEALTH: " + (healthFull ? "ON" : "OFF"),
					"INFINATE T-ENG: " + (paused2 ? "ON" : "OFF"),
					"INFINATE LIVES: " + (running ? "ON" : "OFF"),
					"INFINATE GRENADES: " + (hasFocus ? "ON" : "OFF"),
					"SKIP LEVEL"
			};
		} else {
			items = new String[] {
					"INFINATE HEALTH: " + (healthFull ? "ON" : "OFF"),
					"INFINATE T-ENG: " + (paused2 ? "ON" : "OFF"),
					"INFINATE LIVES: " + (running ? "ON" : "OFF"),
					"INFINATE GRENADES: " + (hasFocus ? "ON" : "OFF"),
					"START ON LEVEL: " + phase
			};
		}
		byte size = 5;
		do {
			gameMenu.setItems(items, 88, 117, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size == 1) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		// Input.clearKeys is called with 0 only after the menu items are in place.
		MenuSelection.clearKeys((byte) 0);
	}

	private void setSoftKeys(byte first, byte second) {
		frameData2[0] = first;
		frameData2[1] = second;
	}

	/**
	 * Copies the current level state into the backup fields. enemyHp stores ammo plus attackTimers
	 * for each of the two entries.
	 */
	private void saveGame() {
		checkpointX[0] = posX[0];
		checkpointX[1] = posX[1];
		checkpointY[0] = posY[0];
		checkpointY[1] = posY[1];
		checkpointAmmo[0] = ammo[0] + fuelRefill[0];
		checkpointAmmo[1] = ammo[1] + fuelRefill[1];
		bossPhase = difficulty2;
		checkpointPlayer = currentIndex;
		// Fresh backup arrays are made on every call, sized to the current tables. Only the first
		// two bytes of each row are copied.
		frameData = new byte[effectPoints.length][2];
		initialRoutes = new byte[enemyPoints.length][2];
		initialPaths = new byte[bulletData.length][2];
		for (int i = 0; i < effectPoints.length; ++i) {
			frameData[i][0] = effectPoints[i][0];
			frameData[i][1] = effectPoints[i][1];
		}
		for (int i = 0; i < enemyPoints.length; ++i) {
			initialRoutes[i][0] = enemyPoints[i][0];
			initialRoutes[i][1] = enemyPoints[i][1];
		}
		for (int i = 0; i < bulletData.length; ++i) {
			initialPaths[i][0] = bulletData[i][0];
			initialPaths[i][1] = bulletData[i][1];
		}
		// The entity snapshot and handleKey(33) run only after all the table copies are done.
		saveCheckpoint();
		handleKey(33);
	}

	/**
	 * Euclidean distance: the square root of dx squared plus dy squared, computed in Codec fixed
	 * point. For (0,0) to (3,4) the sum is 25 and the result is 5.
	 */
	private static int distance(
			int fromX, int fromY, int toX, int toY) {
		try {
			Codec.setPrecision(6);
			int sumOfSquares =
					Codec.add(
							Codec.multiply(
									Codec.toFixed(toX - fromX),
									Codec.toFixed(toX - fromX)),
							Codec.multiply(
									Codec.toFixed(toY - fromY),
									Codec.toFixed(toY - fromY)));
			return Codec.toInt(Codec.sqrt(sumOfSquares));
		} finally {
			Codec.setPrecision(12);
		}
	}

	/**
	 * Only fromX and fromY are clamped before the conversion to thousandths. With mapPixelWidth
	 * 400, x is kept between 88 and 312.
	 */
	private void scrollTo(int fromX, int fromY, int toX, int toY) {
		// the camera centre stays half a screen away from the map edges
		if (fromX < 88) {
			fromX = 88;
		} else if (fromX > mapPixelWidth - 88) {
			fromX = (short) (mapPixelWidth - 88);
		}
		if (fromY < 104) {
			fromY = 104;
		} else if (fromY > mapPixelHeight - 104) {
			fromY = (short) (mapPixelHeight - 104);
		}
		cameraFixedX = fromX * 1000;
		cameraFixedY = fromY * 1000;
		frozen = true;
		// The target is clamped to the same range as the start, so a pan never moves the view past
		// a map edge.
		cameraMaxX = (short) toX;
		cameraMaxY = (short) toY;
		if (cameraMaxX < 88) {
			cameraMaxX = 88;
		} else if (cameraMaxX > mapPixelWidth - 88) {
			cameraMaxX = (short) (mapPixelWidth - 88);
		}
		if (cameraMaxY < 104) {
			cameraMaxY = 104;
		} else if (cameraMaxY > mapPixelHeight - 104) {
			cameraMaxY = (short) (mapPixelHeight - 104);
		}
		dirX = cameraFixedX / 1000 > cameraMaxX ? (byte) -1 : (byte) 1;
		dirY = cameraFixedY / 1000 > cameraMaxY ? (byte) -1 : (byte) 1;
		// step size in thousandths of a pixel, for a move over 36 steps
		menuScroll = (cameraMaxX * 1000 - cameraFixedX) / 36;
		// A move from x 88 to x 304 gives (304000 - 88000) / 36 = 6000, which is 6 pixels per
		// step.
		menuCount = (cameraMaxY * 1000 - cameraFixedY) / 36;
		// Step sizes are stored as positive values because dirX and dirY already hold the signs.
		if (menuScroll < 0) {
			menuScroll = -menuScroll;
		}
		if (menuCount < 0) {
			menuCount = -menuCount;
		}
	}

	/**
	 * Collects used slots from the start of the pool and stops at the first free slot. It uses
	 * insertion ordering, in which each newly added entity of the listed types moves left past
	 * entities of other types. Entities keep their relative order within each group, and the
	 * result is written back over the start of the pool.
	 */
	private void sortParticles() {
		Entity[] sorted = new Entity[0];
		for (int i = 0; i < entities.length - 1; ++i) {
			Entity item = entities[i];
			if (!item.hasFlag(2)) {
				break;
			}
			Entity[] grow = new Entity[sorted.length + 1];
			System.arraycopy(sorted, 0, grow, 0, sorted.length);
			grow[grow.length - 1] = entities[i];
			sorted = grow;
			// move entities of these types ahead of all other types
			for (int ptr = grow.length - 1; ptr > 0; --ptr) {
				byte type = sorted[ptr].type;
				byte previousType = sorted[ptr - 1].type;
				if (type != 3 && type != 6 && type != 15
						&& type != 16 && type != 17 && type != 18 && type != 29
						&& type != 27) {
					break;
				}
				if (previousType == 3 || previousType == 6 || previousType == 15 || previousType == 16
						|| previousType == 17 || previousType == 18 || previousType == 29) {
					break;
				}
				Entity swap = sorted[ptr];
				sorted[ptr] = sorted[ptr - 1];
				sorted[ptr - 1] = swap;
			}
		}
		for (int i = 0; i < sorted.length; ++i) {
			entities[i] = sorted[i];
		}
		// The temporary arrays grown by one element for each entity become garbage, and a
		// collection is requested right away.
		System.gc();
	}

	/**
	 * Takes a slot through allocParticle and starts the given action on it at once. It depends on
	 * a free slot being available.
	 */
	private Entity spawnParticle(byte type, int x, int y, int dx, int dy, int action) {
		Entity sprite = allocParticle(type, x, y, 0, 0);
		sprite.startAction(action, true);
		return sprite;
	}

	/**
	 * Takes the first slot without flag 2, resets it, marks it with flags 2 and 4, and sets its
	 * position, speed and type. The animation is chosen through charWidths by type.
	 */
	private Entity allocParticle(byte type, int x, int y, int dx, int dy) {
		for (int i = 0; i < entities.length; ++i) {
			if (!entities[i].hasFlag(2)) {
				entities[i].reset();
				entities[i].x = (short) x;
				entities[i].y = (short) y;
				entities[i].setFlag(2);
				entities[i].setFlag(4);
				entities[i].dx = (short) dx;
				entities[i].dy = (short) dy;
				entities[i].type = type;
				// The type is stored before this remap, so a type 30 entity keeps type 30 but uses
				// the animation entry for 21.
				if (type == 30) {
					type = 21;
				}
				entities[i].setAnimation((byte) charWidths[type]);
				return entities[i];
			}
		}
		// Returned when every slot already has flag 2.
		return null;
	}
}
