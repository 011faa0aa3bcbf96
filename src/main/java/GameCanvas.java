/*
 * Runs the game's single full-screen canvas. The constructor stores itself in the static
 * `instance`, wires the MIDlet and Display, and fills the key-code tables. It then loads sprites,
 * images and objects by opening each numbered resource, reading segments and releasing it, and
 * sets up two-player state. Sounds play on channel 0 of `Animation`, and the last music is
 * remembered so it can be replayed later. `onHide` pauses everything and keeps that music;
 * `onShow` restarts the frame clock and arms `replayTimer`, whose expiry in `updateTimers` replays
 * the music once. Much of the state is static and shared with the static helpers, so the constructor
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
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable,
		Updatable {
	/**
	 * Shared by every instance because it is static; this code never reads or writes it.
	 */
	/**
	 * saveRecord and loadRecord reset recordPos to 0, and the write helpers advance it, so
	 * saveRecord copies exactly recordBuffer[0..recordPos) into the record.
	 */
	// ── Static fields ─────────────────────────────────────────────────────────────────
	private static byte[] recordBuffer = new byte[6];
	private static int recordPos;
	private static int textLineCount;
	/**
	 * Scratch array reused by every `wrapToLines` call, sized to its `lines` argument; only the
	 * first `count` entries are copied into the returned array.
	 */
	private static String[] wrapLines;
	/**
	 * -1 means no music; otherwise the last sound below 7 started by `playSound`, replayed by
	 * `replayMusic` ahead of `pendingMusic`.
	 */
	private int lastMusic;
	private int pendingMusic;
	private boolean paused;
	private static String statusText;
	private Level backdrop;
	private boolean cheatUnlocked;
	/**
	 * Holds the key codes of the main-menu key sequence; cheatIndex counts how many of them have
	 * matched in a row, and a full match toggles cheatUnlocked.
	 */
	private byte[] cheatSequence;
	/**
	 * These bytes and booleans are shown without any reads or writes here, so nothing is stated
	 * about them.
	 */
	private byte cheatIndex;
	/**
	 * infiniteHealth, infiniteFuel, infiniteLives and infiniteGrenades are the four on/off switches
	 * flipped by rows 0 to 3 of the cheat menu, in that order.
	 */
	/**
	 * The four cheat flags are applied at the end of every frame in updateGame: they pin energy to
	 * 100, fuel to 9999, lives to 3 and grenades to 1, overriding whatever the frame computed.
	 */
	private boolean infiniteHealth;
	private boolean infiniteFuel;
	private boolean infiniteLives;
	/**
	 * Holds the starting level chosen on row 4 of the cheat menu; the left and right keys keep it
	 * inside 1 to 9 by wrapping.
	 */
	private byte startingLevel;
	private boolean infiniteGrenades;
	static Sprite[] fonts = new Sprite[2];
	private StringBuffer numberText;
	private Sprite splashSprite;
	public static Sprite panelSprite;
	private Sprite titleSprite;
	/**
	 * Frame tables for shots, one row per shotOwner value; a shot's shotStep indexes into its
	 * row and is clamped to that row's last index.
	 */
	/**
	 * Four of these arrays are indexed by currentIndex, which is always 0 or 1, so each holds one
	 * entry per character.
	 */
	private int[][] shotFrames;
	/**
	 * While this is 0, `playSound` and `replayMusic` do nothing; the constructor sets it to 1.
	 */
	private byte soundVolume;
	private boolean soundOn;
	/**
	 * Holds two frame indices for the bottom-left and bottom-right corner icons. A negative entry
	 * hides that icon.
	 */
	private byte[] softKeyIcons;
	private String dialogTitle;
	/**
	 * Parity of this counter decides enemy animation: on even values every enemy advances one
	 * frame, on odd values only enemies still at -1 do.
	 */
	/**
	 * Tick counter used as a clock: blinking toggles on even ticks, aimed shots fire when it is a
	 * multiple of 20, and debris spawns on even ticks.
	 */
	private int tick;
	private int frameCounter;
	private boolean resourcesLoaded;
	private int menuTick;
	/**
	 * Holds the id of the state that both switches in screenUpdate run and paint; 4 is the loading
	 * state, and the other ids match the loader targets used in actionRequest.
	 */
	/**
	 * state is the current screen, actionRequest the one reached after transition state 4, and
	 * previousState the screen to go back to.
	 */
	private static byte currentMode;
	/**
	 * The value 1 means a message is on screen: updateGame keeps re-showing it and returns before
	 * any gameplay runs.
	 */
	private static byte messageState;
	/**
	 * Chooses in `updateTimers` whether the remembered music is replayed when `replayTimer` runs out;
	 * `previousState` narrows cases 8 and 10.
	 */
	/**
	 * Holds the target state for the next pass through loading state 4; it picks the loader and
	 * the finishing steps, and it becomes currentMode once loading ends.
	 */
	/**
	 * Target screen and transition kind, always assigned just before changeState((byte) 4,
	 * false), which carries them to the next screen.
	 */
	private static byte actionRequest;
	/**
	 * Holds the state being left. Loading uses it to choose what to free, and the help, cheat and
	 * level-select screens read it to decide where to return.
	 */
	private static byte previousState;
	private Menu gameMenu;
	private CollisionMap textBox;
	private CollisionMap infoBanner;
	/**
	 * Holds the splash brightness, kept between 0 and 255 and moved 15 per frame in either
	 * direction.
	 */
	private int splashBrightness;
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
	private byte loadingStep;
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
	 * currentLevel minus 2.
	 */
	/**
	 * Current level number. It picks text ids (134 + level - 1 for boss intros) and enables
	 * level-specific rules such as the switch scripts on levels 4 and 12 and fuel-empty drain
	 * above level 10.
	 */
	/**
	 * Values 4 and 95 keep the camera frozen after a fixed-target scroll, so that it scrolls back
	 * to the character; 95 also raises a message.
	 */
	private static byte currentLevel;
	private Random random;
	/**
	 * Indexed [tileX][tileY], so tileTypes.length is the map width and tileTypes[0].length is its
	 * height.
	 */
	/**
	 * Written only by the boss-death branches, which index it as [first][second] with the
	 * coordinate pairs stored in enemyPoints and brickPoints.
	 */
	/**
	 * Tile map indexed by the two entries of each effectPoints row; opening a door writes openTile
	 * into these cells.
	 */
	private byte[][] tileTypes;
	private byte[][] effectPoints;
	/**
	 * Each row holds a pair of tile coordinates; when the boss is beaten, every listed cell is
	 * rewritten to TILE_DOOR.
	 */
	/**
	 * Points given in tiles, multiplied by tileSize to get pixel coordinates for camera pans.
	 */
	private byte[][] enemyPoints;
	/**
	 * Each row holds a pair of tile coordinates; when the boss is beaten, every listed cell is
	 * rewritten to TILE_BRICK.
	 */
	private byte[][] brickPoints;
	private byte exitTileX;
	private byte exitTileY;
	/**
	 * Pixel size of one map cell, used by the walker and drop collision probes. The projectile and
	 * explosion code divides by the literal 18 instead, so the two only agree while this holds 18.
	 */
	/** Size of each tile in pixels. */
	private short tileSize;
	private long introTime;
	private byte lives;
	private boolean checkpointRestart;
	private boolean[] facingLeft;
	/**
	 * checkpointX, checkpointY and checkpointFuel, with checkpointGrenades and checkpointPlayer, receive the backup copies made by
	 * setCheckpoint.
	 */
	/**
	 * Checkpoint positions for both players, copied back into posX and posY by restartLevel.
	 */
	private short[] checkpointX;
	private short[] checkpointY;
	private int[] checkpointFuel;
	private byte checkpointPlayer;
	private byte checkpointGrenades;
	private byte[][] checkpointEffectPoints;
	private byte[][] checkpointEnemyPoints;
	private byte[][] checkpointBrickPoints;
	/**
	 * Flat triples of type, x and y, so enemy n uses slots 3n, 3n+1 and 3n+2; savedEnemyCount
	 * counts triples, not shorts.
	 */
	private short[] savedEnemies;
	private int savedEnemyCount;
	/**
	 * Selects the entity slot that the per-entity arrays read and write, so it must be set before
	 * calling updateHitBoxes, setPlayerAnim or setStateKeepFrame.
	 */
	/** Index of currently active character. */
	/**
	 * Either 0 or 1 here; player 0 answers a hit with playSound(8), player 1 with playSound(9),
	 * and only player 0 can collect type 19 items.
	 */
	/**
	 * Selects the tracked target's entry in posX, posY and flags.
	 */
	private byte currentIndex;
	private boolean hasSecondPlayer;
	/**
	 * posX, posY and flags are per-slot arrays; the slot at currentIndex is the one enemies aim at
	 * and walk toward.
	 */
	/** X position of each character. */
	private short[] posX;
	/** Y position of each character. */
	private short[] posY;
	/** Position saved when a fall starts. */
	private short[] lastPos;
	/**
	 * Set to true only when the map holds the matching player start tile; both entries are cleared
	 * at the start of each load.
	 */
	private boolean[] playerPlaced;
	private short[] initialPosX;
	/** Previous Y position of each character, used for vertical collision. */
	private short[] previousPosY;
	/**
	 * Per-character downward speed added to posY each airborne frame. It is capped at 30 during a
	 * boss fight and 60 otherwise.
	 */
	/**
	 * Per-character counter: landing needs it non-negative, a positive value ends a 0x40 or 0x80
	 * state at once, and a negative value is reset to zero when a head box strikes a tile.
	 */
	private byte[] speedY;
	private byte[] playerDelay;
	/**
	 * Per-character state bits. In this method, 2 is set every frame unless the character shows
	 * the last landing frame or has fallen out of the level, and 4 mirrors facing (set means
	 * facing left). 8 is cleared when energy runs out or the character falls out, and 0x20 marks a
	 * grapple swing. 0x200 is a grenade throw. 0x800, 0x1000 and 0x2000 end when hurtTimer,
	 * pumpTimer and blinkTimer run out, and 0x4000 is a one-frame request for animation 12.
	 */
	/** State flags of each character. */
	/**
	 * Bit set per player; the hit handlers test 0x800, 0x2000 and 0x20 before applying knockback,
	 * so a player already carrying those bits is not knocked back again.
	 */
	/**
	 * Bit masks per player; bit 4 is set from facingLeft and also picks the side
	 * findNearestEntity searches.
	 */
	/**
	 * This is a bit set per character. The masks used in this code (0x2, 0x4, 0x8, 0x10, 0x40,
	 * 0x80, 0x100, 0x200, 0x400 and up) gate every input action. Bit 0x4 set means the character
	 * faces negative x.
	 */
	/**
	 * Bit 0x2 of the target's entry blocks the entity from starting a section change toward it.
	 */
	private int[] flags;
	private short[] playerStartX;
	private short[] playerStartY;
	private byte[] currentFrame;
	private byte[] animEnd;
	/**
	 * Frame lists per character and animation. Row 4 holds the three landing frames that
	 * landingTimer steps through, and its entry 2 also marks "landed" for the airborne test.
	 */
	/** Animation tables per character and action. */
	private byte[][][] animFrames;
	/**
	 * Per-step movement during the second phase of a grapple swing. It is indexed by actionFrame
	 * minus the start of animation 5; column 0 is mirrored by facing and column 1 is subtracted
	 * from y.
	 */
	private short[][] swingOffsets;
	private byte[] lastPlayerAnim;
	/**
	 * Current frame index into animFrames per character; a value equal to a row's length minus one
	 * means that action's last frame, and -1 is written when a fall starts.
	 */
	private byte[] actionFrame;
	/**
	 * Marks a point in the current action animation. -1 means still waiting for the key frame, and
	 * -2 switches the grapple swing to swingOffsets and ends an airborne attack.
	 */
	/**
	 * Per-character mode: -1 is written when a fall starts and -2 on most landings, and the x snap
	 * on block or slope tiles runs only while it is not yet -2.
	 */
	private byte[] heldActionFrame;
	private byte[] pumpTimer;
	private byte[] hurtTimer;
	private byte[] blinkTimer;
	private byte landingTimer;
	/**
	 * Scratch array with one entry per collision point. It is cleared before each entity's probe
	 * and read right after it to resolve corners, so it needs at least the eight entries that
	 * indices 0 to 7 reach.
	 */
	/** Booleans for each hit-box that returns true for collision. */
	private boolean[] hitFlags;
	/**
	 * Camera centre in pixels, later clamped so a 176 by 208 window around it stays inside the
	 * map.
	 */
	private short cameraX;
	private short cameraY;
	/**
	 * Accumulates half of each horizontal camera move, truncated toward zero; halfScrollY does the
	 * same for vertical moves.
	 */
	private short halfScrollX;
	private short halfScrollY;
	/**
	 * Right edge of the map in pixels; walkers are clamped inside it and projectiles are retired
	 * once they pass it.
	 */
	/**
	 * Starting distance for the nearest-switch search; a type 15 entity counts only if it is
	 * strictly closer than this.
	 */
	/**
	 * Right edge, in pixels, used when clamping posX.
	 */
	private short mapPixelWidth;
	private short mapPixelHeight;
	/**
	 * Per-character energy, clamped to at most 100 each frame. Reaching 0 ends flight unless an
	 * action is in progress.
	 */
	private int[] energy;
	/**
	 * Per-character fuel, kept between 0 and 9999. It refills energy and is drained every other
	 * frame while energy is above 0.
	 */
	private int[] fuel;
	/**
	 * Beam damage per overlapping pass is fuelDrain + 2, for example 3 gives 5 each pass.
	 */
	private byte fuelDrain;
	private byte refuelRate;
	/**
	 * Counts down by refuelRate each frame to a floor of 0. While it is above 0, the grounded
	 * life-loss timer does not run.
	 */
	private int graceTime;
	/**
	 * Fuel still to be added, paid out 10 per frame. A finished pump sets 200, which adds 10 fuel
	 * per frame for 20 frames.
	 */
	private int[] fuelRefill;
	private boolean damageOn;
	/**
	 * Read at [player][1][1] as the vertical offset from the player's origin to its feet when the
	 * player is dropped onto ground, so the entry must exist before that step runs.
	 */
	/** Hit-box offsets of each character. */
	/**
	 * Indexed as [player][point][axis]; points 2 and 3 give the left and right x offsets and
	 * points 0 and 1 give the top and bottom y offsets of the hit box.
	 */
	private short[][][] collisionPoints;
	// Entities
	private Entity[] entities;
	/**
	 * Entity pool; only the first nearbyEntityCount entries are stepped, and retired entries stay in
	 * place with flags 2 and 4 cleared.
	 */
	/**
	 * Scratch list refilled each frame with the entities near the camera; nearbyEntityCount gives
	 * how many entries are valid. It must hold as many entries as entities.
	 */
	/**
	 * Only the first nearbyEntityCount entries are tested against shots.
	 */
	/**
	 * Only the first nearbyEntityCount entries are scanned, so entries past that count are ignored even
	 * if present.
	 */
	private Entity[] nearbyEntities;
	private Trigger[] visibleTriggers;
	private Entity boss;
	private Entity[] pickups;
	private Entity[] obstacles;
	private Entity bossPart;
	private Entity shot;
	private short bossX;
	private short bossY;
	private byte bossState;
	/**
	 * Six shot slots: shotX/shotY hold the centre, and shotVy is added to shotY on each
	 * moving step.
	 */
	/**
	 * Parallel arrays for six shot slots. A slot is free while shotFlags has neither bit 0x2 nor
	 * bit 0x8 set.
	 */
	private short[] shotX;
	private short[] shotY;
	private short[] shotVy;
	private int shotFrameOffset;
	/**
	 * Bit 2 marks a moving shot, bit 4 makes it move left instead of right, and bit 8 is set when
	 * it is stopped by a tile or an entity.
	 */
	private byte[] shotFlags;
	private byte[] shotStep;
	private byte[] shotOwner;
	private byte[] shotImpactFrame;
	private byte grenadeCount;
	/**
	 * Kept in thousandths of a pixel, matching the times-1000 scale used when panStepX and
	 * panStepY are derived.
	 */
	/**
	 * Camera centre in thousandths of a pixel, so that a pan can move by fractional pixels per
	 * step.
	 */
	/**
	 * Frozen-camera position in thousandths of a pixel; panTargetX/panTargetY hold the target in
	 * whole pixels, so each comparison divides by 1000.
	 */
	private int cameraFixedX;
	private int cameraFixedY;
	private int panTargetX;
	private int panTargetY;
	/**
	 * While true, the timed removal of kinds 17 and 6 and the death handling of kinds 18 and 29
	 * wait.
	 */
	/** Set while the camera scrolls towards a fixed target. */
	private boolean frozen;
	/**
	 * Direction of the pan on each axis, either -1 or 1. panStepX and panStepY hold only the
	 * step sizes, as positive values.
	 */
	/** Step direction for cameraFixedX. */
	private byte dirX;
	/** Step direction for cameraFixedY. */
	private byte dirY;
	/**
	 * Per-step increments in thousandths of a pixel, multiplied by dirX/dirY while frozen.
	 */
	private int panStepX;
	private int panStepY;
	private boolean hardMode;
	/**
	 * Each group holds [0] the door columns in scan order and [1] the pixel centre {x, y} of the
	 * door strip.
	 */
	/**
	 * One entry per platform row: [0] lists its tile columns, [1][0] is its centre x and [1][1] its
	 * y, both in pixels.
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
	/**
	 * X of the column centre chosen in phase 16384 state 1; later steps and the defeat jitter
	 * centre on it.
	 */
	private short actorColumnX;
	/**
	 * Y of the row the actor climbs to in phase 32768, and the top of its bobbing range in phase
	 * 65536.
	 */
	private short actorClimbY;
	/**
	 * A wreck can land only after its bottom has passed columnRowY - tileSize, so it falls through
	 * any floor above that line.
	 */
	/**
	 * Y of the columnRow row centre; the actor's rest height is derived from it.
	 */
	private short columnRowY;
	/**
	 * Energy baselines recorded on entering phase 65536; a drop of more than 100 (200 in state 1)
	 * below them sets bit 131072.
	 */
	private short[] energyBaselines;
	private boolean hoverActive;
	/**
	 * Hover reserve from 0 to 100. It drops 2 per airborne frame while hovering, and while flag
	 * 0x10 is set it rises 1 per frame when not hovering. hoverExhausted stays set until the
	 * reserve climbs above 20.
	 */
	private byte hoverPower;
	private boolean hoverExhausted;
	/**
	 * Frames left in the full-reserve indicator, started at 12 when hoverPower reaches 100. The
	 * HUD is marked dirty when it reaches 0.
	 */
	private byte hoverFlash;
	/**
	 * pumpDone and alerted are indexed by the subtype of kind 3 and kind 15 entities to choose
	 * their looping motion.
	 */
	/**
	 * Indexed by a door entity's id; a used door no longer sets pumping.
	 */
	/**
	 * Grown by one element for each door entity in parseLevelScript; the entity's slot indexes
	 * these arrays.
	 */
	private boolean[] pumpDone;
	private boolean pumping;
	/**
	 * Per-pump fill from 0 to 100. Each press adds 25, and every frame removes 2 until that pump
	 * is done, so presses must outpace the decay.
	 */
	private byte[] pumpLevel;
	private byte pumpIndex;
	private boolean atSwitch;
	private boolean[] switchOn;
	private byte switchIndex;
	/**
	 * Set when character 0 lands a foot box on a wall or rope tile.
	 */
	private boolean canGrapple;
	/**
	 * Element 0 is the x base used to snap the character onto a block or slope tile while flag
	 * 0x20 is set.
	 */
	private short[] grappleTarget;
	/**
	 * Grapple anchor points. A negative x marks a point stored negated for mirrored use; the
	 * grapple code flips it back temporarily when choosing the nearest one.
	 */
	private short[][] grapplePoints;
	/**
	 * Added to the camera step and to the overshoot margin while flag 0x20 is set.
	 */
	private byte grappleSpeedX;
	private byte grappleSpeedY;
	private boolean grappleMirrored;
	/**
	 * Bit 2 is set on the first completed walker death so that its message is shown only once.
	 */
	/**
	 * Bit 8 records that the wall or rope message has been shown.
	 */
	/**
	 * Bit mask of hints already shown (4, 0x10, 0x20, 0x40), so each hint dialog opens at most
	 * once until the mask is cleared.
	 */
	private byte shownHints;
	private String message;
	private short phaseX;
	private short phaseY;
	/**
	 * While true the camera does not follow the character; only the frozen scroll and the clamp
	 * move it.
	 */
	private boolean cameraLocked;
	private short cutsceneX;
	/**
	 * While true, walkers keep falling and colliding but skip all behaviour and timers.
	 */
	private boolean cutscene;
	private byte cutsceneStep;
	private byte cutsceneTimer;
	/**
	 * Stays at -1 when idle. A jump start sets it to 0, and it then counts frames while a
	 * direction key is held.
	 */
	private int jumpHoldTimer;
	private boolean isTimed;
	private boolean isContinued;
	private boolean gameFinished;
	/**
	 * When true, the whole status bar is repainted; drawScene clears it after the bar is drawn, so
	 * later frames repaint only the parts that change.
	 */
	private boolean needsRedraw;
	private boolean playerMoved;
	private boolean stateChanged;
	/**
	 * Highlighted menu option, kept at 0 or 1 by the wrap in updateDialog.
	 */
	private static byte dialogStep;
	private static byte savedDialogStep;
	private static boolean hasExtraA;
	private static boolean hasExtraB;
	private static Image logoImage;
	private byte arrowSize;
	private boolean restartPending;
	private boolean showBonusNotice;
	private static String appVersion;
	/**
	 * Milliseconds left, counted down by `deltaTime`; -1 means it has already expired and been
	 * handled, and `onShow` re-arms it to 2000.
	 */
	private static int replayTimer;
	private int mapOffsetX;
	private int mapOffsetY;
	private boolean scrollUp;
	private boolean scrollDown;
	private int mapScrollX;
	private boolean mapScrolling;
	private byte lastFrame;
	private byte currentAnimFrame;
	private boolean keyRepeating;
	private int slideStep;
	/**
	 * True between `onHide` and the next `onShow`; it keeps `Animation.pauseAll` and the clock
	 * reset from running twice.
	 */
	private static boolean suspended;
	/**
	 * A value of 0 or more keeps the loop running and -1 stops it. initGame only works while it is
	 * negative.
	 */
	private static int lastState;
	private static long frameNow;
	private static boolean hasRecords;
	private static Display display;
	private static boolean drawing;
	private static MIDlet midlet;
	private long lastFrameTime;
	/**
	 * Milliseconds since the previous paint, clamped to the range 0 to 1000.
	 */
	private static int deltaTime;
	private static long lastFrameStart;
	private static GameCanvas instance;
	private static Hashtable keyMap;
	private static Hashtable fallbackKeyMap;
	/**
	 * The stream of the current segment file. It is null after closeStream and is reopened lazily
	 * by seekEntry.
	 */
	private static InputStream resourceStream;
	private static int entryFlags;
	/**
	 * Byte patterns loaded once by `loadSounds` and kept for the life of the program.
	 */
	/**
	 * UTF-8 encoded strings looked up by index through getStringFromTable.
	 */
	private static byte[][] nameTable;
	private static Sprite playerSprites[];
	private static Animation animations[];
	/**
	 * Holds x, y, width and height of the last frame measured by updateHitBoxes; being static, it
	 * is shared by every instance and overwritten on each call.
	 */
	/**
	 * Index 2 is used as the character's width and index 3 as its height, both in trigger tests
	 * and in the fall-out-of-level test.
	 */
	/**
	 * Indices 2 and 3 serve as the width and height of the player box in the beam test, and that
	 * box is centred on posX and sits above posY.
	 */
	private static int spriteSize[];
	/**
	 * One byte per tile in row-major order, mapWidth per row; it is released once loadMapCodes
	 * has copied it.
	 */
	private static byte levelData[];
	private static byte helpWeaponsId;
	private CollisionMap scene;
	/**
	 * Map size in tiles; a hit-box tile outside 0..mapWidth-1 or 0..mapHeight-1 is skipped, and
	 * enemy columns are clamped to mapWidth-1.
	 */
	/**
	 * Map size in tiles; collision probes outside 0..mapWidth-1 or 0..mapHeight-1 are skipped.
	 */
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Pixel centres of grapple point tiles; points from the mirrored code keep both coordinates
	 * negated.
	 */
	private short[][] scannedGrapplePoints;
	// Tile codes recognised in the level map
	private static int doorBreakCode = 34;
	private static int doorCode = 35;
	private static int floorCode = 0;
	private static int targetCode = 22;
	private static int groundCode = 1;
	private static int grapplePointCode = 23;
	private static int platformCode = 3;
	private static int mirroredGrapplePointCode = 24;
	private static int slopeCode = 5;
	private static int bridgeCode = 2;
	private static int playerOneCode = 20;
	private static int playerTwoCode = 21;
	private static int effectCode = 25;
	private static int enemyPointCode = 26;
	private static int brickMarkerCode = 27;
	private static int focusCode = 28;
	private static int rowCode = 29;
	private static int columnCode = 30;
	private static int secondActiveCode = 31;
	private static int playerOneLeftCode = 32;
	private static int playerTwoLeftCode = 33;
	private static short[] shortTable;
	/**
	 * Index into Timings.sinkSoundDelays while the defeated actor sinks; it wraps to 0 once it reaches
	 * the array length.
	 */
	private static int sinkSoundIndex;
	private int[] playerTransforms = new int[2];
	private byte[] playerDrawOrder = new byte[2];
	/**
	 * Source of the two corner frames drawn by drawSoftKeyIcons, and of the frame heights used to
	 * size the options text box.
	 */
	private Sprite softKeySprite;
	// ── Instance fields ─────────────────────────────────────────────────────────────────
	// Sprites and animations
	private Sprite statusBarSprite;
	private Sprite levelPictureSprite;
	private Sprite slideMarkerSprite;
	private static byte helpSubState;
	private static byte mainQuickStartId;
	private static byte mainContinueId;
	private static byte mainNewGameId;
	private static byte mainLevelSelectId;
	private static byte mainOptionsId;
	private static byte helpId;
	private static byte mainMoreGamesId;
	private static byte mainMoreGamesExitId;
	private static byte mainAboutId;
	private static byte exitId;
	private static byte optionsSoundId;
	private static byte optionsVibrationId;
	private static byte optionsResetId;
	private static byte optionsBackId;
	private static byte optionsCheatId;
	private static byte pauseResumeId;
	private static byte pauseRestartId;
	private static byte pauseSoundId;
	private static byte pauseVibrationId;
	private static byte pauseMainMenuId;
	private static byte pauseCheatId;
	private static byte helpGoalId;
	private static byte helpControlsId;
	private static byte helpEnergyId;
	private static byte helpHeroesId;
	/**
	 * Items of whichever menu was built last. Each builder replaces the whole array.
	 */
	private static String[] menuLabels;
	private static byte[] levelTypes = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 3 };
	private static byte[] levelHeights = { 1, 2, 3, 1, 2, 3, 1, 2, 3, 4 };
	/**
	 * Holds the highest level reached. Level select wraps between 1 and this value, and the
	 * continue row starts play here.
	 */
	private static byte maxLevel;
	private static String currentMessage;
	private static String errorText;
	private static int logoFrame;
	/**
	 * Becomes previousState again when the cheat menu is left through loading, so the screen it
	 * returns to keeps its own way back.
	 */
	private static byte returnState;
	/**
	 * These hold the logical key indices passed to isKeyHeld and isKeyPressed. They index
	 * keyBuffer, so each must be below keyCount.
	 */
	private static int leftKey = 3 | 10 << 8;
	private static int rightKey = 4 | 12 << 8;
	/**
	 * These key codes are passed to isKeyHeld and isKeyPressed; keyAltCode or backKeyCode raises
	 * the camera step from 7 to 10.
	 */
	private static int keyFire = 5 | 11 << 8;
	private static int cancelKeyCode = 19;
	public static int keyConfirm = 5 | 11 << 8;
	private static String cheatCode;
	private boolean skipStartWait;
	private static boolean blinkPrompt;
	/**
	 * Holds the width of levelPictureSprite frame 0 once level select is built; the sliding map animation
	 * stops once its offset passes this width or drops below 0.
	 */
	/**
	 * barWidth, mapScrollX, mapOffsetX, mapOffsetY and slideStep drive the sliding picture change
	 * in drawLevelSelect. playTime is also drawn by drawStats as a count split into sixties.
	 */
	private int barWidth;
	/**
	 * Serves as the sub-step of intro state 15: 0 builds the text, 1 shows it until a key, 2
	 * starts the game.
	 */
	private int introStep;
	/**
	 * Holds elapsed milliseconds when the results screen is built, which case 16 replaces with
	 * whole seconds.
	 */
	private int playTime;
	/**
	 * Incremented each time a walker's death animation ends or a wreck is removed.
	 */
	private int killCount;
	private static String labelMinutes;
	private static String labelSeconds;
	private static String labelPlayTime;
	private static String labelEnemies;
	private static String labelCoins;
	private static String labelItems;
	private static Sprite arrowSprite;
	private static boolean cheatPending;
	/**
	 * Effect text is drawn through this shared Graphics rather than the g passed to drawScene.
	 */
	public static Graphics screenGraphics = null;
	/**
	 * Gives the screen height passed to setClipRect; the literal 208 used elsewhere matches it.
	 */
	/**
	 * Passed to every setClipRect call along with the clip rectangle.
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
	/**
	 * Scratch list of door indices tied on the same row; it must have room for every door that can
	 * share one y value.
	 */
	private byte[] doorCandidates;
	public static Sprite[] entitySheets;
	/**
	 * Supplies frame width and height for shot frames; bounds and overlap tests use the frame
	 * chosen by shotFrames[shotOwner][shotStep], centred on shotX/shotY.
	 */
	private Sprite shotSprite;
	private static byte levelIndex;
	/**
	 * Indexed by level - 1, as nextLevel reads it, so level 1 uses slot 0.
	 */
	private static boolean[] levelCompleted = new boolean[14];
	private static int viewX;
	private static int viewY;
	private static int nearbyEntityCount;
	private static int visibleTriggerCount;
	private static int beamAngleScale;
	/**
	 * Remembers the last drawn state of the fuel icon, so the icon is repainted only when the
	 * blink state flips.
	 */
	private static boolean blinkOn;
	private int frameId;
	private int frameSet;
	private int currentState;
	/**
	 * Column and row of the last wall, rope, block or slope tile that triggered a landing or snap.
	 */
	private static int cursorCol;
	private static int cursorRow;
	private static Animation cursor;
	/**
	 * Static scratch reference overwritten for every entity in the visibility pass. Rows 4, 5, 7
	 * and 3 supply the left, top, right and feet offsets.
	 */
	/**
	 * Scratch reference that findNearestEntity overwrites with each candidate's hit boxes.
	 */
	private static short[][] entityHitbox;
	private static int animTimer;
	private static String[] lines;
	private int softKeyX;
	private int softKeyY;
	private static int[] charWidths;
	private int coins;
	private int secrets;
	/**
	 * Indexed by frame and then by frame index; entry [2] is read as a width and [3] as a height
	 * when spans are compared or debris is scattered.
	 */
	public static short[][][] collisionMap;
	private byte exitState;
	/**
	 * Tile codes compared through tileMatches. Feet stand on code 0, TILE_BRICK, TILE_WALL and
	 * TILE_BLOCK (walkers also on TILE_SPIKE), while TILE_SOLID, TILE_BONUS and TILE_ENEMY block
	 * from the side.
	 */
	private static int TILE_DOOR = 12;
	/**
	 * Tile ids compared through tileMatches; the order in the floor list sets which type wins when
	 * several are found.
	 */
	private static int TILE_BRICK = 1;
	private static int TILE_SPIKE = 8;
	private static int TILE_SOLID = 9;
	private static int TILE_WALL = 2;
	private static int TILE_BLOCK = 3;
	private static int TILE_BONUS = 10;
	private static int TILE_ENEMY = 11;
	/**
	 * Adds up deltaTime until it passes the current threshold, then resets to 0.
	 */
	/**
	 * Milliseconds spent grounded with no energy. Once it reaches 1000, a life is lost and it
	 * resets to 0; it is static, so it survives across instances.
	 */
	private static int frameTimer;
	private boolean locked;
	private short[][] hitBoxes;
	private Level resources;
	public static int keyFireCode = 2 | 14 << 8;
	private static int keyAlt = 15;
	private static int keyAction = 18;
	private static int defaultKeyCode = 6;
	private static int keyActionAlt = 17;
	/**
	 * Starting health per entity type. For example, grenades get entityHealth[7] because they are
	 * given type 7.
	 */
	private static int[] entityHealth = { 60, 600, 1, 1, 75, 1, 100, 1, 1, 60, 1, 1000, 1, 60, 1, 1, 1, 100, 500, 1, 1, 100,
			1000, 100, 100, 500, 100, 350, 100, 100, 1 };
	private static int openTile = 13;
	private static int switchTile = 14;
	/**
	 * Filled by parseLevelScript starting at mapObjectCount; only the first mapObjectCount entries
	 * are searched.
	 */
	private static Trigger[] mapObjects;
	private static boolean levelSkip;
	/**
	 * Doubles the normal horizontal camera step, 7 to 14 or 10 to 20, except while flag 0x20 is
	 * set.
	 */
	private boolean fastCameraScroll;
	private boolean aboutShown;
	private static int keyAltCode = 9;
	private static int backKeyCode = 7;
	private static int TILE_ROPE = 4;
	private static int TILE_SLOPE = 5;
	private static int TILE_WATER = 6;
	private static int TILE_LAVA = 7;
	private static byte difficulty11;
	private static int walkMask;
	private static Sprite fontSprite;
	private Menu controller;
	private static byte gameMode;
	private static byte menuState;
	private CollisionMap renderer;
	private static String[] recordNames = { "settings", "progress" };
	private static boolean bonusUnlocked;
	private static Animation explosionAnimation;
	private int checkpointCoins;
	private int checkpointKills;
	private int checkpointSecrets;
	private static int mapObjectCount;
	private static byte[] levelScript;
	private static int scriptPos;
	private static Sprite objectSprite;
	private static boolean scriptLoaded;
	private static Animation hitAnimation;
	private static Animation smokeAnimation;
	private static boolean[] blockedLanes;
	private static int keyDownCode = 1 | 8 << 8;
	private static int keyDown = 13;
	/**
	 * Static time of the last accepted keyDown action, used for its 1500 ms gap.
	 */
	private static long lastTickMillis;
	private static Graphics mainGraphics = null;
	private static DirectGraphics directGraphics = null;
	private static Graphics bufferGraphics = null;
	private static int screenWidth = 176;
	/**
	 * Target frame length in milliseconds. run sleeps for whatever part of it the frame has not
	 * used.
	 */
	private static int frameDelayMs = 66;
	private static int sessionCount;
	/**
	 * keyBuffer is the snapshot the game reads during one frame. keyStateBuf is the live counter
	 * that keyPressed and paint update. Both have keyCount slots.
	 */
	private static byte[] keyBuffer;
	private static byte[] keyStateBuf;
	/**
	 * While positive, every paint clears all key states, so input is ignored. Integer.MAX_VALUE
	 * never counts down.
	 */
	private static int keyBlockTimer;
	/**
	 * Used as the length of both key arrays, so mapped key indices must be 0 to 23.
	 */
	private static int keyCount = 24;
	private static Random random2;
	private byte[][]     animTables;
	private byte[][][]   tileTypes14;
	private byte[]       levelData14;
	private byte         column;
	private byte         auxState;
	private static String       packName;
	/**
	 * Source mode checked by openStream, releaseResource and skipBytes: 1 opens a class-path
	 * resource, 3 reads resourceBytes from byteOffset, and other values open nothing.
	 */
	private static int          sourceMode;
	private static byte[]       stringBytes;
	private static byte[]       resourceBytes;
	private static int          byteOffset;
	private static int          streamPosition;
	/**
	 * Total entry count from the pack header. It gives the end of the last segment in
	 * readEntryOffsets.
	 */
	private static short        entryCount;
	private static int[]        indexTable;
	/**
	 * Number of segments. offsetTable holds the first entry index of each one.
	 */
	private static short        segmentCount;
	private static short[]      offsetTable;
	/**
	 * Index of the segment whose offsets are in indexTable and whose file resourceStream reads.
	 */
	private static int          currentSegment;
	private static byte[]       skipBuffer;
	/**
	 * LZMA decoder state: compressedInput is the compressed input, inputPos the next input byte,
	 * rangeWidth and rangeCode the range-coder interval, probabilities the adaptive bit models,
	 * and outputWindow the output window.
	 */
	private static byte[]       compressedInput;
	private static int          inputLength;
	private static long         rangeWidth;
	private static long         rangeCode;
	private static byte[]       outputWindow;
	private static int          inputPos;
	private static short[]      probabilities;
	/**
	 * Bytes consumed by readObjectTree and readFullyFromStream. readObject adds it to streamPosition
	 * after parsing straight from resourceStream.
	 */
	private static int          bytesRead = 0;
	/**
	 * String table: stringOffsets[i] to stringOffsets[i+1] bounds string i inside stringBytes, and stringCount
	 * is the number of strings.
	 */
	private static int[]        stringOffsets;
	private static String[]     stringCache;
	private static int          stringCount;
	private static RecordStore  recordStore;
	private static String       charsetName = "UTF-8";
	private boolean enabled;
	private byte stateId;
	/**
	 * Colour last written into colorTable, compared by fillTable to skip refills.
	 */
	private static int tableValue;
	private static int[] colorTable;
	/**
	 * Accumulates deltaTime during the single-shot attack; above 2000 it limits attack choice and
	 * shortens cooldown, above 3000 it resets.
	 */
	private static int singleShotTime;

	/**
	 * Wraps text into at most `lines` lines no wider than `width`, breaking at the last space
	 * before the overflow. Example: if "aa bb" fits but "aa bb c" does not, the check after the
	 * loop emits "aa bb" and leaves "cc" as the last line. Null or empty prepared text gives null.
	 * Any exception also gives null, including needing more than `lines` lines.
	 */
	public static String[] wrapToLines(String message, int width, int font,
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
						if (getTextWidth(words.substring(idx, j), font) >= width && i > idx) {
							String lineText = words.substring(idx, i);
							idx = i + 1;
							wrapLines[count] = lineText;
							count++;
						}
						String lineText = words.substring(idx, j);
						idx = j + 1;
						wrapLines[count] = lineText;
						count++;
					} else {
						int lw = getTextWidth(words.substring(idx, j), font);
						if (lw >= width && i > idx) {
							String lineText = words.substring(idx, i);
							idx = i + 1;
							wrapLines[count] = lineText;
							count++;
						}
					}
					i = j;
				}
			}
			// The tail is measured without its final character; if that still overflows, it is
			// split at the last separator before the remainder is added.
			if (getTextWidth(words.substring(idx, words.length() - 1), font) >= width && i > idx) {
				String lineText = words.substring(idx, i);
				idx = i + 1;
				wrapLines[count] = lineText;
				count++;
			}
			wrapLines[count] = words.substring(idx);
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
				if (r && j + 1 < count) {
					// The prefix repeats the code's digit, so the carried code is itself found
					// when the next line is scanned.
					wrapLines[j + 1] = "\\" + wrapLines[j].charAt(index + 1) + wrapLines[j + 1];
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
	public static int getFontHeight(int slot) {
		return fonts[slot].getLineHeight();
	}

	public static void setFontStyle(int slot, int value) {
		fonts[slot].selectStyle(value);
	}

	public static int getFontStyle(int slot) {
		return fonts[slot].getStyle();
	}

	static String getLabel(int index) {
		return getStringAt(index);
	}

	/**
	 * Draws the string in font slot `font` with a MIDP anchor.
	 */
	private static void drawText(Graphics g, String text, int x, int y, int anchor, int font) {
		if (text != null) {
			fonts[font].drawString(g, text, x, y, anchor);
		}
	}

	private static int getTextWidth(String text, int font) {
		return fonts[font].stringWidth(text);
	}

	/**
	 * The text wrapToLines wraps. Null or empty text is handed back as it is.
	 */
	private static String prepareText(String message, int width, int font) {
		return message;
	}

	/**
	 * Draws the string centred in the box that starts at x and is `width` wide.
	 */
	private static void drawAlignedText(Graphics g, String text, int x, int y, int width, int anchor, int font) {
		drawText(g, text, x + width / 2, y, anchor | Graphics.TOP, font);
	}

	/**
	 * A filled triangle `size` wide with its left edge at x: direction 0 points up from y, 1 points
	 * down.
	 */
	private static void drawArrow(Graphics g, int x, int y, int direction, int size, int color) {
		g.setColor(color);
		int half = size >> 1;
		for (int i = 0; i <= half; i++) {
			int row = direction == 0 ? y + i : y + half - i;
			drawLine(g, x + half - i, row, x + half + i, row);
		}
	}

	/**
	 * Draws the text inside the window `width` wide at x, y: centred when it fits, otherwise moved
	 * left by `offset` and repeated after a gap of `gap` pixels. The clip is the full screen again
	 * afterwards.
	 */
	private static void drawScrollingText(Graphics g, String text, int x, int y, int width, int unused1, int font,
			int offset, int gap, int unused2) {
		int textWidth = getTextWidth(text, font);
		setClipRect(g, x, y, width, getFontHeight(font), true, 0);
		if (textWidth <= width) {
			drawText(g, text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER, font);
		} else {
			int left = x - offset % (textWidth + gap);
			drawText(g, text, left, y, Graphics.TOP | Graphics.LEFT, font);
			drawText(g, text, left + textWidth + gap, y, Graphics.TOP | Graphics.LEFT, font);
		}
		setClipRect(g, 0, 0, 176, 208, true, 0);
	}

	/**
	 * A Sprite from entry `index` of the pack that openResource opened. The flags are not read.
	 */
	private static Sprite loadItem(int index, boolean unused1, boolean unused2) {
		byte[] data = readEntry(index);
		return new Sprite(data, 0, data.length);
	}

	/**
	 * Reads the pattern table from "/0" only on the first call, then loads up to 19 animations
	 * from the segments of "/3". Empty segments are skipped. An exception stops the remaining
	 * animations, but `releaseResource` still runs.
	 */
	private static void loadSounds() {
		String filename = "/0";
		if (nameTable == null) {
			// `resourceStream` is swapped out and restored afterwards, so a stream the caller already
			// had open is not lost.
			InputStream oldStream = resourceStream;
			resourceStream = openStream(filename);
	
			int total = readStreamByte();
			nameTable = new byte[total][]; 
	
			// Each entry is a length followed by that many bytes, read into its own array.
			for (int i = 0; i < total; i++) {

				int frameLen = readStreamByte();
				nameTable[i] = new byte[frameLen];
	
				readFully(nameTable[i], 0, frameLen);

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
				byte[] ret = readEntry(i);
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
	 * Plays a sound on channel 0. Sounds 0, 21 and 1 pass 0 as the loop argument; all
	 * others pass 1. Negative ids and ids of 19 or more start nothing, and 27 is treated as 7.
	 */
	private void playSound(int soundId) {
		int loop = 1;
		if (soundId == 0 || soundId == 21 || soundId == 1)
			loop = 0;
		int time = 0;
		int priority = 100;
		int sound = soundId;
		if (this.soundVolume == 0)
			return;
		if (sound < 0)
			return;
		if (sound == 27) {
			sound = 7;
		}
		if (sound < 19) {
			// For sounds below 7, the same sound already playing is left alone, a different one is
			// stopped first, and the sound is remembered for replay.
			if (sound < 7) {
				if (isSoundPlaying()) {
					if (Animation.getCurrent(0) != sound)
						stopSoundUnlessConfirm();
					else
						return;
				}
				Animation.play(0, sound, loop, priority, time);
				lastMusic = sound;
				pendingMusic = sound;
				return;
			}
			// Sounds 7 to 18 are not remembered; while something is playing, only 17 and 18 may
			// start over it.
			if (isSoundPlaying()) {
				if ((sound != 17 && sound != 18))
					return;
			}
			Animation.play(0, sound, loop, priority, time);
		}
	}

	private void resetSound() {
		pendingMusic = -1;
		lastMusic = -1;
		stopSoundUnlessConfirm();
	}

	/**
	 * Channel 0 is stopped unless it is playing 22 or 25, so those survive sound resets.
	 */
	private static void stopSoundUnlessConfirm() {
		int current;
		if ((current = Animation.getCurrent(0)) != 22 && current != 25) {
			Animation.stop(0);
		}
	}

	private void stopSound() {
		stopSoundUnlessConfirm();
	}

	/**
	 * Any exception from `Animation` counts as nothing playing.
	 */
	private static boolean isSoundPlaying() {
		boolean result = false;
		try {
			result = Animation.isPlaying(0);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Replays the remembered music through `playSound`, preferring `lastMusic` over
	 * `pendingMusic`.
	 */
	private void replayMusic() {
		if (this.soundVolume == 0)
			return;
		if (lastMusic != -1)
			playSound(lastMusic);
		else if (pendingMusic != -1)
			playSound(pendingMusic);
	}

	/**
	 * Example: currentLevel 7 or 9 gives 6 columns; any value outside 1 to 9 falls back to 5.
	 */
	private static int getLevelColumns() {
		int columns;
		switch (currentLevel) {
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
	 * use 0. When it returns true, `actionRequest` 5 and `previousState` 97 are queued and `changeState`
	 * sets screen mode 4 without resetting input.
	 */
	private void updateExtensionScreen() {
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
			previousState = 97;
			changeState((byte) 4, false);
		}
	}

	private static void drawExtensionScreen(Graphics g) {
		Extension.paint(g);
	}

	/**
	 * Uses `infoBanner`, so it is valid only after the constructor has created it.
	 */
	private void showMessage(String message, int duration) {
		paused = true;
		playSound(34);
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
	public GameCanvas(Object midletObject, Object displayObject) {
		instance = this;
		lastState = -1;
		drawing = true;
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		setDisplayCurrent();
		fallbackKeyMap = new Hashtable();
		keyMap = new Hashtable();
		// number keys, '#', '*' and the soft keys
		keyMap.put(new Integer(48), new Integer(6));
		keyMap.put(new Integer(49), new Integer(7));
		keyMap.put(new Integer(50), new Integer(1));
		keyMap.put(new Integer(51), new Integer(9));
		keyMap.put(new Integer(52), new Integer(3));
		keyMap.put(new Integer(53), new Integer(5));
		keyMap.put(new Integer(54), new Integer(4));
		keyMap.put(new Integer(55), new Integer(13));
		keyMap.put(new Integer(56), new Integer(2));
		keyMap.put(new Integer(57), new Integer(15));
		keyMap.put(new Integer(35), new Integer(17));
		keyMap.put(new Integer(42), new Integer(16));
		keyMap.put(new Integer(-6), new Integer(18));
		keyMap.put(new Integer(-7), new Integer(19));
		// fire and direction keys
		fallbackKeyMap.put(new Integer(-5), new Integer(5));
		fallbackKeyMap.put(new Integer(-1), new Integer(1));
		fallbackKeyMap.put(new Integer(-2), new Integer(2));
		fallbackKeyMap.put(new Integer(-3), new Integer(3));
		fallbackKeyMap.put(new Integer(-4), new Integer(4));
		// Both clocks start at the same instant so the first frame's delta starts near zero.
		lastFrameStart = System.currentTimeMillis();
		lastFrameTime = lastFrameStart;
		lastMusic = -1;
		pendingMusic = -1;
		paused = false;
		backdrop = null;
		cheatUnlocked = false;
		cheatSequence = new byte[] { 16, 17, 7, 15, 13, 9, 17 };
		cheatIndex = 0;
		infiniteHealth = false;
		infiniteFuel = false;
		infiniteLives = false;
		startingLevel = 0;
		infiniteGrenades = false;
		numberText = null;
		shotFrames = null;
		soundVolume = 1;
		byte[] g_speed = new byte[] { 0, 20, 40, 60, 80, 100 };
		soundOn = true;
		softKeyIcons = new byte[2];
		dialogTitle = null;
		tick = 0;
		frameCounter = 0;
		resourcesLoaded = true;
		textBox = null;
		infoBanner = null;
		splashBrightness = 0;
		fadingIn = true;
		startTime = 0L;
		loadingStep = 0;
		dirty = false;
		random = new Random(System.currentTimeMillis());
		tileTypes = null;
		effectPoints = null;
		enemyPoints = null;
		brickPoints = null;
		exitTileX = 0;
		exitTileY = 0;
		tileSize = 18;
		introTime = 0L;
		lives = 0;
		checkpointRestart = false;
		facingLeft = new boolean[] { false, false };
		checkpointX = new short[2];
		checkpointY = new short[2];
		checkpointFuel = new int[2];
		checkpointPlayer = 0;
		checkpointGrenades = 0;
		checkpointEffectPoints = null;
		checkpointEnemyPoints = null;
		checkpointBrickPoints = null;
		savedEnemies = new short[90];
		savedEnemyCount = 0;
		currentIndex = 0;
		hasSecondPlayer = false;
		posX = new short[2];
		posY = new short[2];
		lastPos = new short[2];
		playerPlaced = new boolean[2];
		initialPosX = new short[] { 0, 0 };
		previousPosY = new short[] { 0, 0 };
		speedY = new byte[] { 0, 0 };
		playerDelay = new byte[] { 10, 10 };
		flags = new int[] { 0, 0 };
		// Start positions are copied into new arrays, so moving a player never changes the shared
		// `Updatable` tables.
		playerStartX = new short[] { Updatable.PLAYER_X[0], Updatable.PLAYER_X[1] };
		playerStartY = new short[] { Updatable.PLAYER_Y[0], Updatable.PLAYER_Y[1] };
		currentFrame = new byte[] { 0, 0 };
		animEnd = new byte[] { 0, 0 };
		animFrames = new byte[][][] { null, null };
		swingOffsets = ShapeData.swingSteps;
		lastPlayerAnim = new byte[] { 0, 0 };
		actionFrame = new byte[] { 0, 0 };
		heldActionFrame = new byte[] { -1, -1 };
		byte[] startFrames = new byte[] { 17, 14 };
		byte[] endFrames = new byte[] { 12, 9 };
		pumpTimer = new byte[] { 0, 0 };
		hurtTimer = new byte[] { 0, 0 };
		blinkTimer = new byte[] { 0, 0 };
		landingTimer = 0;
		hitFlags = new boolean[8];
		cameraX = 0;
		cameraY = 0;
		halfScrollX = 0;
		halfScrollY = 0;
		mapPixelWidth = 0;
		mapPixelHeight = 0;
		energy = new int[] { 100, 100 };
		fuel = new int[] { 999, 999 };
		fuelDrain = 1;
		refuelRate = 4;
		graceTime = 0;
		fuelRefill = new int[] { 0, 0 };
		damageOn = true;
		collisionPoints = new short[2][8][2];
		entities = null;
		nearbyEntities = null;
		visibleTriggers = null;
		boss = null;
		pickups = null;
		obstacles = null;
		bossPart = null;
		shot = null;
		bossX = 0;
		bossY = 0;
		bossState = 0;
		shotX = null;
		shotY = null;
		shotVy = null;
		shotFrameOffset = 0;
		shotFlags = null;
		shotStep = null;
		shotOwner = null;
		shotImpactFrame = null;
		grenadeCount = 0;
		cameraFixedX = 0;
		cameraFixedY = 0;
		panTargetX = 0;
		panTargetY = 0;
		frozen = false;
		dirX = 0;
		dirY = 0;
		panStepX = 0;
		panStepY = 0;
		int[] drawOrder = new int[] { 0, 2, 1, 3 };
		hardMode = false;
		doors = null;
		bossHealth = 0;
		markerRow = 0;
		columnOffsets = null;
		columnRow = 0;
		actorColumnX = 0;
		actorClimbY = 0;
		columnRowY = 0;
		energyBaselines = new short[] { 0, 0 };
		hoverActive = false;
		hoverPower = 100;
		hoverExhausted = false;
		hoverFlash = 0;
		pumpDone = null;
		pumping = false;
		pumpLevel = null;
		pumpIndex = 0;
		atSwitch = false;
		switchOn = null;
		switchIndex = 0;
		canGrapple = false;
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
		jumpHoldTimer = 0;
		isTimed = false;
		isContinued = false;
		gameFinished = false;
		needsRedraw = false;
		playerMoved = false;
		stateChanged = false;
		arrowSize = 4;
		restartPending = false;
		showBonusNotice = false;
		mapOffsetX = -1;
		mapOffsetY = 0;
		scrollUp = false;
		scrollDown = false;
		mapScrollX = -1;
		mapScrolling = false;
		lastFrame = -1;
		currentAnimFrame = -1;
		keyRepeating = false;
		slideStep = 1;
		openResource("/3");
		try {
			// Builds a MIDI player from segment 0 of "/3"; any failure is ignored.
			Manager.createPlayer(new ByteArrayInputStream(readEntry(0)), "audio/midi");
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
			collisionMap = (short[][][]) readObject(0);
			charWidths = (int[]) readObject(1);
			releaseResource();
		} catch (Exception e) {
		}

		openResource("/4");
		// The intro sprite and logo image are loaded before `initScreen`.
		splashSprite = loadItem(0, true, true);
		byte[] logoData = readEntry(1);
		logoImage = Image.createImage(logoData, 0, logoData.length);
		releaseResource();
		initScreen((byte) 0);
		
		openResource("/2");
		fonts[0] = loadItem(0, false, false);
		fonts[1] = loadItem(1, false, false);
		short[] frames = null; 
		frames = (short[])readObject(2);
		// Both tile slots share the same frame table read from object 2 of "/2".
		fonts[0].setFrames(frames);
		fonts[1].setFrames(frames);
		releaseResource();

		openResource("/6");
		titleSprite = loadItem(1, true, true);
		currentMode = 0;
		setSoftKeys((byte) -1, (byte) -1);
		panelSprite = loadItem(2, true, true);
		// Menu and `Extension` are both sized 176 by 208.
		gameMenu = new Menu(176, 208);
		gameMenu.init();
		gameMenu.setMode(1);
		textBox = new CollisionMap((byte) 1);
		textBox.init();
		infoBanner = new CollisionMap((byte) 1);
		infoBanner.init();
		releaseResource();
		appVersion = midlet.getAppProperty("MIDlet-Version");
		midlet.getAppProperty("MIDlet-Name");
		Extension.init(GameMidlet.instance, instance, 176, 208);
		hasExtraA = Extension.isAvailable();
		hasExtraB = Extension.isExitAvailable();

	}

	/**
	 * The `suspended` guard makes repeated calls pause only once. The menu selection is restored
	 * from `savedDialogStep`. `resetSound` clears the remembered music, but
	 * `pendingMusic` is put back so `updateTimers` can replay it after `onShow`.
	 */
	public final void onHide() {
		if (!suspended) {
			suspended = true;
			Animation.pauseAll();
		}
		dialogStep = savedDialogStep;
		// keep the pending index across the reset
		int pending = pendingMusic;
		resetSound();
		pendingMusic = pending;
	}

	/**
	 * The replay check runs once per arming of `replayTimer`. Example: after `onShow` sets 2000 with
	 * `deltaTime` 50, the 40th call reaches 0 and the 41st call checks `actionRequest`, may replay the
	 * key, then sets -1.
	 */
	private void updateTimers() {
		if (replayTimer > 0) {
			replayTimer = Math.max(replayTimer - deltaTime, 0);
		} else if (replayTimer == -1) {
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
				replayMusic();
				break;
			case 10:
				// Mode 10 replays only when 5 or 7 is queued, and mode 8 only when 5 is queued.
				if (previousState != 5 && previousState != 7)
					break;
				replayMusic();
				break;
			case 8:
				if (previousState != 5)
					break;
				replayMusic();
				break;
			}
			replayTimer = -1;
		}
	}

	/**
	 * Coming back from a pause, all frame clocks are set to now so the paused time is not counted
	 * as one long frame. The display is made current again, a repaint is asked for if none is
	 * running, and key states are cleared. `replayTimer` is re-armed on every call, paused or not.
	 */
	public final void onShow() {
		if (suspended) {
			frameNow = System.currentTimeMillis();
			lastFrameStart = frameNow;
			lastFrameTime = frameNow;
			suspended = false;
			setDisplayCurrent();
			hasRecords = true;
			if (!drawing) {
				repaint();
			}
			clearKeyStates();
		}
		replayTimer = 2 * 1000;
	}

	/**
	 * Always switches to screen mode 4 and clears the slots, retry count and step counter. Sound
	 * is reset only when `full` is true, and `stateChanged` is raised for the next update.
	 */
	private void changeState(byte mode, boolean full) {
		setSoftKeys((byte) -1, (byte) -1);
		menuTick = 0;
		loadingStep = 0;
		currentMode = 4;
		dirty = full;
		if (full) {
			resetSound();
		}
		stateChanged = true;
	}

	/**
	 * Marks resources as unloaded and sets `lastState` to -1, the same value the constructor
	 * starts with, before asking for a collection.
	 */
	private void collectGarbage() {
		resourcesLoaded = false;
		System.gc();
		lastState = -1;
	}

	private void resetMenuTick() {
		menuTick = 0;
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
	 * player sprites, copies their frame tables, places opening particles according to currentLevel,
	 * builds door groups in hard mode, settles each player on the first supporting tile and sets up
	 * the camera glide. loadAbout moves dir up to 16 and can pause on a phase. The two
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
	 * Uses the same packing as isKeyPressed but tests each code with isKeyDown, so a held key
	 * counts too, not just a single press.
	 */
	public static boolean isKeyHeld(int keyCodes)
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
			// Cells are read row by row: with mapWidth 20, cell 45 maps to tileX 5 and tileY 2.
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
					previousPosY[0] = posY[0];
					cameraX = posX[0];
					cameraY = posY[0];
					playerPlaced[0] = true;
				}
				else if (tileMatches(tileX, tileY, playerTwoCode))
				{
					hasSecondPlayer = true;
					posX[1] = (short) (tileX * tileSize);
					posY[1] = (short) (tileY * tileSize);
					initialPosX[1] = posX[1];
					previousPosY[1] = posY[1];
					playerPlaced[1] = true;
					cameraX = posX[1];
					cameraY = posY[1];
				}
				else if (tileMatches(tileX, tileY, targetCode))
				{
					exitTileX = (byte) tileX;
					exitTileY = (byte) tileY;
				}
				else if (tileMatches(tileX, tileY, grapplePointCode)
						|| tileMatches(tileX, tileY, mirroredGrapplePointCode))
				{
					// Every match grows the array by exactly one slot, so the final length equals
					// the number of matching tiles and the order follows the scan.
					short grown[][] = new short[scannedGrapplePoints.length + 1][];
					System.arraycopy(scannedGrapplePoints, 0, grown, 0, scannedGrapplePoints.length);
					// The point is the tile's pixel centre: with tileSize 16, tile (3, 2) gives
					// (56, 40), and the flipped code turns that into (-56, -40).
					grown[grown.length - 1] =
						new short[]
							{
								(short) (tileX * tileSize + tileSize / 2),
								(short) (tileY * tileSize + tileSize / 2) };
					// Flipped spawns are stored with negated coordinates
					if (tileMatches(tileX, tileY, mirroredGrapplePointCode))
					{
						short[] point = grown[grown.length - 1];
						point[0] = (short) -point[0];
						point = grown[grown.length - 1];
						point[1] = (short) -point[1];
					}
					scannedGrapplePoints = grown;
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
				else if (tileMatches(tileX, tileY, brickMarkerCode))
				{
					byte grown[][] = new byte[brickPoints.length + 1][2];
					System.arraycopy(brickPoints, 0, grown, 0, brickPoints.length);
					grown[grown.length - 1][0] = (byte) tileX;
					grown[grown.length - 1][1] = (byte) tileY;
					brickPoints = grown;
				}
				else if (tileMatches(tileX, tileY, focusCode))
				{
					actorColumnX = (short) (tileX * tileSize + tileSize / 2);
					actorClimbY = (short) (tileY * tileSize + tileSize / 2);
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
			byte frames[][] = new byte[animations[0].frames.getSequenceCount()][];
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
				byte secondFrames[][] = new byte[animations[1].frames.getSequenceCount()][];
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
				if (currentLevel == 4)
				{
					allocEntity((byte) 17,
							effectPoints[effectPoints.length - 1][0] * tileSize,
							effectPoints[effectPoints.length - 1][1] * tileSize,
							0, 0);
					allocEntity((byte) 17,
							(effectPoints[effectPoints.length - 1][0] - 7) * tileSize,
							effectPoints[effectPoints.length - 1][1] * tileSize,
							0, 0);
				}
				else if (currentLevel == 11
						|| currentLevel == 12)
				{
					allocEntity((byte) 6,
							effectPoints[effectPoints.length - 1][0] * tileSize,
							effectPoints[effectPoints.length - 1][1] * tileSize - 32,
							0, 0);
				}
			}
			// Only the last enemy point is used; in phase 4 the particle sits half a tile lower
			// and its energy starts at 500.
			if (enemyPoints.length > 0)
			{
				if (currentLevel == 4)
				{
					Entity entity =
						allocEntity((byte) 18,
								enemyPoints[enemyPoints.length - 1][0] * tileSize,
								enemyPoints[enemyPoints.length - 1][1] * tileSize
										+ (tileSize / 2),
								0, 0);
					entity.energy = (short) 500;
				}
				else if (currentLevel == 11
						|| currentLevel == 12)
				{
					Entity entity;
					// The first type-29 particle sits eight tiles left and one and a half tiles
					// down, and it is activated only when allocEntity returns an entity.
					if ((entity =
						allocEntity((byte) 29,
								(enemyPoints[enemyPoints.length - 1][0] - 8) * tileSize
										+ (tileSize / 2),
								(enemyPoints[enemyPoints.length - 1][1] + 1) * tileSize
										+ (tileSize / 2),
								0, 0)) != null)
					{
						entity.activate(16);
					}
					allocEntity((byte) 29,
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
							|| tileMatches(col, row, grapplePointCode)
							|| tileMatches(col, row, platformCode)
							|| tileMatches(col, row, mirroredGrapplePointCode)
							|| tileMatches(col, row, floorCode)
							|| tileMatches(col, row, slopeCode)
							|| tileMatches(col, row, bridgeCode))
					{
						groundRow = row;
						break;
					}
				}
				// updateHitBoxes is run with currentIndex set to the player being placed, and the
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
						- collisionPoints[player][1][1]);
				posY[player] = (short) (groundY - 1);
			}
			// The camera follows the second player only if one exists and its marker made it
			// active, and it aims 35 pixels ahead in the facing direction.
			if (hasSecondPlayer && currentIndex == 1)
			{
				panTargetX =
						(short) (posX[1] + (facingLeft[1] ? -35 : 35));
				panTargetY = posY[1];
			}
			else
			{
				panTargetX =
						(short) (posX[0] + (facingLeft[0] ? -35 : 35));
				panTargetY = posY[0];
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
			panStepX = (panTargetX * 1000 - cameraFixedX) / 36;
			panStepY = (panTargetY * 1000 - cameraFixedY) / 36;
			if (panStepX < 0)
			{
				panStepX = -panStepX;
			}
			if (panStepY < 0)
			{
				panStepY = -panStepY;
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

	private void loadAbout()
	{
		// Runs phases in order up to 16; only phase 1 does work here, and the other phases just
		// advance.
		while (loadingStep <= 16)
		{
			switch (loadingStep)
			{
			case 1:
				{
					// Phase 1 reads string 69 as a template and places "%sN" values in it; args
					// holds only appVersion, so only %s0 has a value to use.
					dialogTitle = getStringAt(14);
					String template = getStringAt(69);
					statusText = template;
					String[] args = new String[] { appVersion };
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
					backdrop = new Level(statusText, fonts[1]);
					break;
				}
			default:
				break;
			}
			// A pause leaves the loop before dir increments, so the next call repeats the
			// same phase.
			if (dirty)
			{
				break;
			}
			loadingStep++;
		}
	}

	/*
	 * Runs a full-screen game canvas as a state machine. Each frame, screenUpdate runs the logic for
	 * the state held in currentMode, advances the shared counters and input, then paints that same
	 * state and presents the frame. To change state, a caller stores the target in actionRequest and
	 * the state being left in previousState, then enters state 4. State 4 is a loading state: it frees
	 * what the old state held, runs the target's loader, finishes the target's setup, and only then
	 * commits currentMode. All menus share one Menu instance and the static MenuSelection, whose
	 * selected index is compared against per-menu id fields that are rebuilt each time a menu is
	 * built.
	 */
	/**
	 * Every draw call in screenUpdate goes to the static screenGraphics rather than a paint argument,
	 * and each frame ends with drawSoftKeyIcons and presentFrame, so the two switch statements must stay
	 * in step for every state id.
	 */

	// Advances the current state by one frame and paints it.
	/**
	 * One frame, after paint has taken the key snapshot: the timers, then the current screen.
	 */
	public void update() {
		updateTimers();
		screenUpdate();
	}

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
				this.splashBrightness += 15;
				if (this.splashBrightness >= 255)
				{
					this.splashBrightness = 255;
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
				this.splashBrightness -= 15;
				if (this.splashBrightness <= 0)
				{
					this.splashBrightness = 0;
					this.fadingIn = true;
					fadeDone = true;
				}
			}
			if (fadeDone)
			{
				// The splash sprite reference is dropped and the collector is run before the
				// language data is read, so that memory is free first.
				this.splashSprite = null;
				System.gc();
				loadSounds();
				int languageId = 0;
				String languagePath = "/EN";
				clearStringData();
				openResource(languagePath);
				seekEntry(languageId);
				// Compressed data is read whole into a byte array and parsed from memory;
				// otherwise the strings are parsed straight from resourceStream.
				if (compressed)
				{
					byte[] data = loadEntry(languageId);
					loadStrings(new ByteArrayInputStream(data));
				}
				else
				{
					loadStrings(resourceStream);
				}
				// String loading completes here, so every getLabel call after this line sees the
				// loaded table.
				releaseResource();
				fonts[1].prepareText(getLabel(52), null);
				// Derives logoFrame from the font height: with a font height of 12, the result is
				// 166 − 12 − 5 = 149.
				logoFrame = 166 - Sprite.fontHeight - 5;
				errorText = getLabel(24);
				currentMessage = getLabel(2);
				// Leaves the splash through loading into dialog state 10. Since no release case
				// matches previousState 0, loading frees nothing specific and only runs the collector.
				actionRequest = 10;
				previousState = 0;
				this.soundVolume = 0;
				dialogStep = 1;
				this.changeState((byte) 4, false);
			}
			break;
		}

		case 1:
			// Fire on the title screen loads the main menu. previousState 1 has no release case, so
			// only the collector runs.
			if (isKeyPressed(keyFire))
			{
				this.playSound(22);
				actionRequest = 5;
				previousState = 1;
				this.changeState((byte) 4, false);
			}
			break;

		case 4:
		{
			// Loading screen: release the old state, load the new one, then switch
			if (this.loadingStep <= 16)
			{
				this.loadingStep++;
			}

			if (this.loadingStep == 1)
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
					// checkpointRestart is set.
					switch (previousState)
					{
						case 6:
							if (actionRequest != 13 && (actionRequest != 12 || !this.checkpointRestart))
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
							this.levelPictureSprite = null;
							this.slideMarkerSprite = null;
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
							this.levelPictureSprite = null;
							this.slideMarkerSprite = null;
							break;
						default:
							break;
					}
					// The collector runs after the release, so the loader that starts on this same
					// frame has the freed memory to use.
					System.gc();
				}
			}

			if (this.loadingStep <= 16)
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
						this.loadAbout();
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
			if (!this.dirty && this.loadingStep < 17)
			{
				this.loadingStep = 17;
			}

			if (this.loadingStep == 17)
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
						this.playSound(0);
						this.setSoftKeys((byte) -1, (byte) -1);
						break;

					case 5:
					{
						// All row ids reset to -1 first, so a row left out of this build can never
						// match a real row index from MenuSelection.selected().
						mainQuickStartId = -1;
						mainContinueId = -1;
						mainNewGameId = -1;
						mainLevelSelectId = -1;
						mainOptionsId = -1;
						helpId = -1;
						mainMoreGamesId = -1;
						mainMoreGamesExitId = -1;
						mainAboutId = -1;
						exitId = -1;
						menuLabels = null;

						// Six rows are always built: mainNewGameId, mainQuickStartId or mainContinueId,
						// mainOptionsId, helpId, mainAboutId and exitId. Each optional row adds one.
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

						menuLabels = new String[count];
						menuLabels[0] = getLabel(48);
						mainNewGameId = 0;

						// index always points at the next free row, so optional rows pack together
						// without gaps before the four fixed tail rows.
						byte index;
						if (!this.isContinued)
						{
							menuLabels[1] = getLabel(46);
							mainQuickStartId = 1;
							index = 2;
						}
						else
						{
							menuLabels[1] = getLabel(49);
							mainContinueId = 1;
							index = 2;
						}

						// The mainLevelSelectId row, which leads to level select, appears only in a
						// continued game past level 1, so it has at least two levels to choose
						// from.
						if (this.isContinued && maxLevel > 1)
						{
							menuLabels[2] = getLabel(47);
							mainLevelSelectId = 2;
							index = 3;
						}

						if (hasExtraA)
						{
							menuLabels[index] = getLabel(52);
							mainMoreGamesId = index;
							index++;
						}

						if (hasExtraB)
						{
							menuLabels[index] = getLabel(53);
							mainMoreGamesExitId = index;
							index++;
						}

						menuLabels[index] = getLabel(43);
						mainOptionsId = index;
						index++;

						menuLabels[index] = getLabel(44);
						helpId = index;
						index++;

						menuLabels[index] = getLabel(51);
						mainAboutId = index;
						index++;

						menuLabels[index] = getLabel(54);
						exitId = index;

						// Places the menu above the digit font's frame height. With a frame height
						// of 10, menuY is 156 and the items are laid out from y 140.
						int menuY = 208 - this.softKeySprite.getFrameHeight(0) - 35 - 7;
						this.gameMenu.setItems(menuLabels, 166, menuY + 1 - 17, 3, 0, 0, 2, 1, (byte) 2, true, false);

						// The first highlight goes to the mainQuickStartId row for a fresh player and to
						// the mainContinueId row for a continued game. cheatUnlocked also forces the
						// mainContinueId choice.
						if (!this.isContinued && !this.cheatUnlocked)
						{
							MenuSelection.select(mainQuickStartId);
						}
						else
						{
							MenuSelection.select(mainContinueId);
						}

						this.hardMode = false;
						this.gameMenu.setRowCount(8);
						this.gameMenu.setLooping(false);
						this.playSound(0);
						this.setSoftKeys((byte) 0, (byte) -1);
						break;
					}

					case 6:
						this.playSound(levelMusic());
						this.setSoftKeys((byte) -1, (byte) 3);
						// The other screens painted over the status bar: it is drawn whole again.
						this.needsRedraw = true;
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
						if (!this.showBonusNotice)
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
						this.buildPauseMenu();
						this.setSoftKeys((byte) 0, (byte) 2);
						break;

					case 12:
						blinkPrompt = false;

						// Bonus status is recomputed only when the level does not restart from a
						// checkpoint, and only levels 7, 9, 13 and 14 set it. On a restart, the
						// previous value carries over.
						if (!this.checkpointRestart)
						{
							if (currentLevel != 7 && currentLevel != 9 && currentLevel != 13 && currentLevel != 14)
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
						else if (currentLevel == 10)
						{
							this.setTitle(getLabel(19));
						}
						else
						{
							this.setTitle(getLabel(17) + " " + levelTypes[currentLevel - 1]);
						}

						// Each level's intro text is label 90 + level; level 3, for example, uses
						// label 93. The same text feeds the box that must reach its end before
						// fire starts the level.
						statusText = getLabel(91 + (currentLevel - 1));

						this.textBox.setText(statusText, 88, 102, 176, 115, 1, 2, false);
						this.textBox.setFrame(false);

						// Both fuel counters are set to 500, or to 1500 on levels 7, 9, 13 and 14,
						// the same four levels that mark bonus status.
						if (currentLevel != 7 && currentLevel != 9 && currentLevel != 13 && currentLevel != 14)
						{
							this.fuel[0] = 500;
							this.fuel[1] = 500;
						}
						else
						{
							this.fuel[0] = 1500;
							this.fuel[1] = 1500;
						}

						// Progress is saved on entering levels 2 to 9. It is not saved on a
						// checkpoint restart, and not for level 1 or for levels from 10 up.
						if (currentLevel > 1 && currentLevel < 10 && !this.checkpointRestart)
						{
							this.saveRecord((byte) 1);
						}

						this.playSound(21);
						this.setSoftKeys((byte) 1, (byte) -1);
						break;

					case 13:
						this.setTitle(getLabel(20));
						errorText = getLabel(20);
						currentMessage = getLabel(3);
						this.setupDialog(0);
						// Game over resets the lives and grenadeCount counters to the same starting
						// values a new game uses, then saves them.
						this.grenadeCount = 5;
						this.lives = 3;
						this.saveRecord((byte) 1);
						this.setSoftKeys((byte) 0, (byte) -1);
						break;

					case 14:
						this.setTitle(getLabel(30));
						currentLevel = 1;
						// Level select opens on level 1. cheatCode is built from label 101 + type
						// − 1 followed by a space and the level's entry in levelHeights, and the
						// backdrop shows the level's intro label.
						cheatCode = getLabel(101 + (levelTypes[currentLevel - 1] - 1)) + " " + levelHeights[currentLevel - 1];
						statusText = getLabel(91 + (currentLevel - 1));
						// The 176 × 84 backdrop is filled with its background colour once before
						// the first paint, so it does not show leftover pixels.
						this.backdrop = new Level(statusText, fonts[1], 176, 84);
						this.backdrop.backgroundColor = 0;
						this.backdrop.pageGraphics.setColor(this.backdrop.backgroundColor);
						this.backdrop.pageGraphics.fillRect(0, 0, this.backdrop.width, this.backdrop.height);
						this.restartPending = true;
						// mapScrolling also marks a still animation frame in play: no slide yet.
						this.mapScrolling = false;
						this.barWidth = this.levelPictureSprite.getFrameWidth(0);
						this.setSoftKeys((byte) 0, (byte) 2);
						break;

					case 15:
						this.introStep = 0;
						this.setSoftKeys((byte) 1, (byte) -1);
						break;

					case 16:
					{
						this.playSound(1);
						this.setTitle(getLabel(60));
						// Round the elapsed milliseconds to whole seconds
						long elapsed = this.playTime;
						int seconds = (int) elapsed / 1000;
						if (elapsed % 1000L > 500L)
						{
							seconds++;
						}
						this.playTime = seconds;
						// Result labels are fetched once and cached in static fields, so later
						// results screens skip the lookups.
						if (labelItems == null)
						{
							labelItems = getLabel(63);
						}
						if (labelCoins == null)
						{
							labelCoins = getLabel(62);
						}
						if (labelEnemies == null)
						{
							labelEnemies = getLabel(61);
						}
						if (labelPlayTime == null)
						{
							labelPlayTime = getLabel(64);
						}
						if (labelMinutes == null)
						{
							labelMinutes = getLabel(65);
						}
						if (labelSeconds == null)
						{
							labelSeconds = getLabel(66);
						}
						// Marks bonus levels for the results display. Nothing in this method
						// clears killCount back to 0.
						if (currentLevel == 7 || currentLevel == 9 || currentLevel == 13 || currentLevel == 14)
						{
							this.killCount = 1;
						}
						nextLevel();
						// maxLevel is raised before the save, so the record written next already
						// holds the level just finished.
						if (currentLevel > maxLevel)
						{
							maxLevel = currentLevel;
						}
						this.saveRecord((byte) 1);
						this.setSoftKeys((byte) -1, (byte) -1);
						break;
					}

					case 17:
						if (!this.skipStartWait)
						{
							// advance receives the result of isKeyPressed, so game start holds at
							// 17, with the blinking prompt painted below, until fire is pressed.
							// When skipStartWait is set, the flag is cleared instead and the wait
							// is skipped once.
							if (advance = isKeyPressed(keyFire))
							{
								this.playSound(22);
							}
						}
						else
						{
							this.skipStartWait = false;
						}
						break;

					case 96:
						statusText = getLabel(68);
						shortTable = fonts[1].wrapText(statusText, 171, false);
						this.setSoftKeys((byte) 0, (byte) -1);
						break;

					case 97:
						this.resetSound();
						// Both exit targets stop music first. 97 passes label 116 to
						// GameMidlet.request, and 98 calls GameMidlet.shutdown.
						GameMidlet.request(getLabel(116), 0);
						this.setSoftKeys((byte) -1, (byte) -1);
						break;

					case 98:
						this.resetSound();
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
					this.loadingStep++;
				}
			}
			else if (this.loadingStep > 17)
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
				this.gameMenu.animate(this.menuTick);
				if (this.gameMenu.moved)
				{
					this.playSound(23);
				}
			}
			if (this.gameMenu.isConfirmed())
			{
				this.playSound(22);
				// Each row id is tested in turn. Ids not built this time are −1 and cannot match a
				// real selection, so only the rows actually present can react.
				if (MenuSelection.selected() == exitId)
				{
					currentMessage = getLabel(0);
					errorText = getLabel(9);
					dialogStep = 1;
					this.switchScreen((byte) 10, false);
				}
				else if (MenuSelection.selected() == mainAboutId)
				{
					actionRequest = 9;
					previousState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == mainMoreGamesId)
				{
					actionRequest = 97;
					previousState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == mainMoreGamesExitId)
				{
					// pendingMusic is captured before resetSound and put back afterwards, so it
					// keeps its value across that call.
					int savedIndex = this.pendingMusic;
					this.resetSound();
					this.pendingMusic = savedIndex;
					GameMidlet.shutdown();
					GameMidlet.notifyState(0);
					drawExtensionScreen(screenGraphics);
				}
				else if (MenuSelection.selected() == helpId)
				{
					actionRequest = 8;
					previousState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == mainOptionsId)
				{
					actionRequest = 7;
					previousState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == mainLevelSelectId)
				{
					this.loadRecord((byte) 1);
					this.frozen = false;
					actionRequest = 14;
					previousState = 5;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == mainNewGameId)
				{
					// For a continued game, the mainNewGameId row first asks for confirmation in
					// dialog 10. Otherwise it resets progress to level 1 with fresh counters,
					// saves, and loads the story intro, state 15.
					if (this.isContinued)
					{
						errorText = getLabel(10);
						currentMessage = getLabel(5);
						actionRequest = 10;
						previousState = 5;
						dialogStep = 1;
						this.changeState((byte) 4, false);
					}
					else
					{
						currentLevel = 1;
						maxLevel = 1;
						this.lives = 3;
						this.grenadeCount = 5;
						this.shownHints = 0;
						this.gameFinished = false;
						this.saveRecord((byte) 1);
						actionRequest = 15;
						previousState = 5;
						this.changeState((byte) 4, false);
					}
				}
				else if (MenuSelection.selected() == mainQuickStartId)
				{
					// The mainQuickStartId row starts level 1 through a painted loading screen.
					// skipStartWait lets the game-start step skip its wait for fire once.
					this.skipStartWait = true;
					this.restartPending = true;
					currentLevel = 1;
					maxLevel = 1;
					this.lives = 3;
					this.grenadeCount = 5;

					if (currentLevel == 1)
					{
						this.shownHints = 0;
					}

					this.isContinued = true;
					this.saveRecord((byte) 1);
					actionRequest = 17;
					previousState = 5;
					this.changeState((byte) 4, true);
				}
				else if (MenuSelection.selected() == mainContinueId)
				{
					this.restartPending = true;
					// The mainContinueId row continues from maxLevel with fresh lives, and waits for
					// fire on the loading screen because skipStartWait is not set here.
					currentLevel = maxLevel;
					this.lives = 3;
					this.grenadeCount = 5;
					if (currentLevel == 1)
					{
						this.shownHints = 0;
					}
					actionRequest = 17;
					previousState = 5;
					this.changeState((byte) 4, true);
				}
			}

			// Key sequence that toggles the hidden cheat flag
			int key = findPressedKey();
			// A matching key advances the sequence and a wrong key restarts it, but −1 (no key)
			// leaves it alone. With a three-key sequence, the third match toggles cheatUnlocked and
			// resets the count.
			if (key == this.cheatSequence[this.cheatIndex])
			{
				this.cheatIndex++;
				if (this.cheatIndex == this.cheatSequence.length)
				{
					this.cheatIndex = 0;
					this.cheatUnlocked = !this.cheatUnlocked;
				}
			}
			else if (key != -1)
			{
				this.cheatIndex = 0;
			}

			break;
		}

		case 6:
			// Gameplay runs every frame. The info banner is only driven while isMessageShown holds.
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

				this.infoBanner.animate(this.menuTick);
			}
			break;

		case 7:
			// Options menu
			if (this.gameMenu != null)
			{
				this.gameMenu.update();
				this.gameMenu.animate(this.menuTick);
			}

			if (this.gameMenu.isConfirmed())
			{
				// In the options menu, the optionsSoundId row changes volume and redraws its text. The
				// optionsVibrationId row flips sound and rebuilds its label from label 37 plus label 34 or
				// 35.
				if (MenuSelection.selected() == optionsSoundId)
				{
					this.toggleSound();
					this.refreshMenuItem(optionsSoundId);
				}
				else if (MenuSelection.selected() == optionsVibrationId)
				{
					this.soundOn = !this.soundOn;
					this.gameMenu.setItemText(new StringBuffer().append(getLabel(37)).append(" ").append(this.soundOn ? getLabel(34) : getLabel(35)).toString(), optionsVibrationId);
				}
				else if (MenuSelection.selected() == optionsResetId)
				{
					currentMessage = getLabel(1);
					errorText = getLabel(11);
					actionRequest = 10;
					previousState = 7;
					dialogStep = 1;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == optionsBackId)
				{
					// The optionsBackId row leaves like the back keys do: settings are saved only when
					// isTimed is set, and the flag is cleared so later exits do not save again.
					if (this.isTimed)
					{
						this.saveRecord((byte) 0);
						this.isTimed = false;
					}
					actionRequest = 5;
					previousState = 7;
					this.changeState((byte) 4, false);
				}
				else if (MenuSelection.selected() == optionsCheatId)
				{
					actionRequest = 99;
					previousState = 7;
					this.changeState((byte) 4, false);
				}
			}

			// Both left and right on the sound row call the same toggleSound.
			if (isKeyPressed(leftKey) && MenuSelection.selected() == optionsSoundId)
			{
				this.toggleSound();
			}
			if (isKeyPressed(rightKey) && MenuSelection.selected() == optionsSoundId)
			{
				this.toggleSound();
			}

			// Key 19 and cancelKeyCode both act as back, returning to the main menu and saving
			// pending settings first.
			if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
			{
				this.playSound(24);
				if (this.isTimed)
				{
					this.saveRecord((byte) 0);
					this.isTimed = false;
				}
				actionRequest = 5;
				previousState = 7;
				this.changeState((byte) 4, false);
			}

			break;

		case 8:
			// Help menu and its text pages
			switch (helpSubState)
			{
				case 0:
					this.gameMenu.update();
					this.gameMenu.animate(this.menuTick);
					if (this.gameMenu.moved)
					{
						this.playSound(23);
					}
					if (this.gameMenu.isConfirmed())
					{
						this.playSound(22);
						// The text box is sized from the digit font. With a frame height of 10,
						// boxHeight is 118 and boxY is 208 − 10 − 59 − 28 = 111.
						int boxHeight = 208 - this.softKeySprite.getFrameHeight(0) - 25 - 55;
						int boxY = 208 - this.softKeySprite.getFrameHeight(0) - boxHeight / 2 - 28;
						if (MenuSelection.selected() == helpGoalId)
						{
							this.textBox.setText(getLabel(80), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == helpControlsId)
						{
							this.textBox.setText(getLabel(82), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == helpWeaponsId)
						{
							this.textBox.setText(getLabel(77), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == helpEnergyId)
						{
							this.textBox.setText(getLabel(78), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						if (MenuSelection.selected() == helpHeroesId)
						{
							this.textBox.setText(getLabel(79), 88, boxY, 158, boxHeight, 1, 2, false);
						}
						this.textBox.setFrame(false);
						helpSubState = 1;
						this.setSoftKeys((byte) -1, (byte) 2);
					}
					if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
					{
						// −1 matches neither help sub-state, so after leaving, this switch does
						// nothing until the value is set again.
						helpSubState = -1;
						this.playSound(24);
						// Help returns to the main menu or the pause menu depending on where it
						// was opened from. Any other previousState leaves the screen waiting at −1.
						if (previousState == 5)
						{
							this.switchScreen((byte) 5, false);
							break;
						}
						if (previousState == 11)
						{
							this.switchScreen((byte) 11, false);
						}
					}
					break;

				case 1:
					this.textBox.update();
					this.textBox.animate(this.menuTick);
					// Back from a text page returns to the topic list and restores the list's soft
					// keys.
					if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
					{
						this.playSound(24);
						helpSubState = 0;
						this.setSoftKeys((byte) 0, (byte) 2);
					}
					break;

				default:
					break;
			}
			break;

		case 9:
			this.backdrop.update();
			// Which exit is open depends on showBonusNotice: back returns to the main menu when it is
			// clear, and key 18 goes to state 96 when it is set. Either way the backdrop is
			// released here, because loading frees only the strings for a previousState of 9.
			if ((isKeyPressed(19) || isKeyPressed(cancelKeyCode)) && !this.showBonusNotice)
			{
				this.playSound(24);
				actionRequest = 5;
				previousState = 9;
				this.changeState((byte) 4, false);
				statusText = null;
				shortTable = null;
				this.backdrop.release();
				this.backdrop = null;
				clearKeyStates();
			}
			else if (isKeyPressed(18) && this.showBonusNotice)
			{
				this.playSound(22);
				actionRequest = 96;
				previousState = 9;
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
				this.gameMenu.animate(this.menuTick);
				if (this.gameMenu.moved)
				{
					this.playSound(23);
				}
			}

			if (this.gameMenu.isConfirmed())
			{
				if (MenuSelection.selected() == pauseResumeId)
				{
					if (this.isTimed)
					{
						this.saveRecord((byte) 0);
						this.isTimed = false;
					}
					// Resume sets currentMode 6 directly, without loading. This only works because
					// loading kept the game alive when it opened this menu.
					currentMode = 6;
					this.setSoftKeys((byte) -1, (byte) 3);
					this.needsRedraw = true;
					if (this.soundVolume > 0)
					{
						this.playSound(22);
						// Resume music defaults to levelMusic() when none is pending, and is
						// forced to 2 when bit 8 of the current flags entry is clear.
						if (this.pendingMusic == -1)
						{
							this.pendingMusic = levelMusic();
						}
						if ((this.flags[this.currentIndex] & 8) == 0)
						{
							this.pendingMusic = 2;
						}
						this.replayMusic();
					}
				}

				if (MenuSelection.selected() == pauseRestartId)
				{
					this.playSound(22);
					currentMessage = getLabel(6);
					errorText = getLabel(29);
					actionRequest = 10;
					previousState = 11;
					dialogStep = 1;
					this.changeState((byte) 4, false);
				}
				if (MenuSelection.selected() == pauseSoundId)
				{
					this.toggleSound();
					this.refreshMenuItem(pauseSoundId);
					if (this.soundVolume > 0)
					{
						this.playSound(22);
					}
				}

				if (MenuSelection.selected() == pauseVibrationId)
				{
					this.soundOn = !this.soundOn;
					this.gameMenu.setItemText(new StringBuffer().append(getLabel(37)).append(" ").append(this.soundOn ? getLabel(34) : getLabel(35)).toString(), pauseVibrationId);
				}

				if (MenuSelection.selected() == pauseMainMenuId)
				{
					this.playSound(22);
					currentMessage = getLabel(4);
					errorText = getLabel(8);
					this.switchScreen((byte) 10, false);
					dialogStep = 1;
				}

				if (MenuSelection.selected() == pauseCheatId)
				{
					this.switchScreen((byte) 99, false);
				}

				if (MenuSelection.selected() == exitId)
				{
					this.playSound(22);
					currentMessage = getLabel(0);
					errorText = getLabel(9);
					dialogStep = 1;
					this.switchScreen((byte) 10, false);
				}
				if (MenuSelection.selected() == helpId)
				{
					this.playSound(22);
					actionRequest = 8;
					previousState = 11;
					this.changeState((byte) 4, false);
				}
				clearKeyStates();
			}

			// The back keys resume play the same way as the resume row: save pending settings,
			// restore soft keys, pick music if soundVolume is above 0, and return to state 6.
			if (isKeyPressed(19) || isKeyPressed(cancelKeyCode))
			{
				if (this.isTimed)
				{
					this.saveRecord((byte) 0);
					this.isTimed = false;
				}
				this.setSoftKeys((byte) -1, (byte) 3);
				this.needsRedraw = true;
				if (this.soundVolume > 0)
				{
					this.playSound(24);
					if (this.pendingMusic == -1)
					{
						this.pendingMusic = levelMusic();
					}

					if ((this.flags[this.currentIndex] & 8) == 0)
					{
						this.pendingMusic = 2;
					}

					this.replayMusic();
				}

				currentMode = 6;
			}

			break;

		case 12:
			this.textBox.update();
			this.textBox.animate(this.menuTick);
			// The prompt blinks only once the intro text has reached its end, and only then does
			// fire start the level. Key 18 starts it at any point with its own sound.
			if (this.textBox.isAtEnd())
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
				this.playSound(25);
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
				this.playSound(24);
				actionRequest = 5;
				previousState = 14;
				this.changeState((byte) 4, false);
			}

			// Starting from level select keeps the level currently shown and resets lives and
			// grenadeCount before a painted load.
			if (isKeyPressed(18) || isKeyPressed(keyFire))
			{
				this.lives = 3;
				this.grenadeCount = 5;
				actionRequest = 17;
				previousState = 14;
				this.changeState((byte) 4, true);
			}

			boolean changed = false;

			// Left and right are ignored while the map is still sliding. The level wraps both ways:
			// with maxLevel 4, up from 1 gives 4 and down from 4 gives 1.
			if (isKeyPressed(leftKey) && !this.mapScrolling)
			{
				this.mapOffsetX = currentLevel - 1;
				if (--currentLevel < 1)
				{
					currentLevel = maxLevel;
				}
				changed = true;
				// Up slides from barWidth down in steps of 10, and down slides from 0 up in steps
				// of 10. mapOffsetX holds the old level index and mapOffsetY the new one.
				this.mapScrollX = this.levelPictureSprite.getFrameWidth(0);
				this.slideStep = -10;
			}
			else if (isKeyPressed(rightKey) && !this.mapScrolling)
			{
				this.mapOffsetX = currentLevel - 1;
				if (++currentLevel > maxLevel)
				{
					currentLevel = 1;
				}
				changed = true;
				this.mapScrollX = 0;
				this.slideStep = 10;
			}

			if (changed)
			{
				// The backdrop is refreshed in place: new caption, lines rewrapped to width − 4,
				// surface cleared, and the text cursor reset to the start.
				cheatCode = getLabel(101 + (levelTypes[currentLevel - 1] - 1)) + " " + levelHeights[currentLevel - 1];
				statusText = getLabel(91 + (currentLevel - 1));
				this.backdrop.caption = statusText;
				this.backdrop.lines = this.backdrop.font.wrapText(this.backdrop.caption, this.backdrop.width - 4, false);
				this.backdrop.lineCount = this.backdrop.lines[0];
				this.backdrop.pageGraphics.setColor(this.backdrop.backgroundColor);
				this.backdrop.pageGraphics.fillRect(0, 0, this.backdrop.width, this.backdrop.height);
				this.backdrop.scrollOffset = 0;
				this.backdrop.lineIndex = 0;
				this.backdrop.charIndex = 0;
				this.mapScrolling = true;
				this.mapOffsetY = currentLevel - 1;
			}

			if (this.mapScrolling)
			{
				// Sliding stops once the offset leaves 0 to barWidth. With barWidth 60, up runs
				// 50, 40 … 0, −10, so it stops on the seventh frame.
				this.mapScrollX += this.slideStep;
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
			switch (this.introStep)
			{
				case 0:
					this.introStep = 1;
					statusText = getLabel(123);
					this.backdrop = new Level(statusText, fonts[1]);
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
						this.playSound(25);
					}
					else if (isKeyPressed(keyFire))
					{
						this.playSound(22);
					}

					this.introStep = 2;
					break;

				case 2:
					// Commits the new game: marks it continued, saves, frees the intro text and
					// backdrop, and loads game start through a painted loading screen.
					this.restartPending = false;
					this.isContinued = true;
					this.saveRecord((byte) 1);
					actionRequest = 17;
					previousState = 5;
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
				this.resetSound();
				this.playSound(22);
				// After results, levels 1 to 9 go straight to game start. Any higher level goes to
				// the level intro without a painted load.
				if (currentLevel <= 9)
				{
					actionRequest = 17;
					previousState = 16;
					this.changeState((byte) 4, true);
				}
				else
				{
					actionRequest = 12;
					previousState = 16;
					this.changeState((byte) 4, false);
				}
			}
			break;

		case 17:
			// With restartPending set, restartLevel runs once and the flag is cleared. Otherwise the next
			// load targets the level intro, 12.
			if (this.restartPending)
			{
				this.restartLevel();
				this.restartPending = false;
			}
			else
			{
				actionRequest = 12;
				previousState = 17;
			}

			this.changeState((byte) 4, false);
			break;

		case 96:
			if (isKeyPressed(18) || isKeyPressed(keyFire))
			{
				this.playSound(22);
				this.showBonusNotice = false;
				actionRequest = 97;
				previousState = 5;
				this.changeState((byte) 4, false);
				statusText = null;
				shortTable = null;
			}
			break;

		case 97:
			this.updateExtensionScreen();
			break;

		case 98:
			this.updateExtensionScreen();
			break;

		case 99:
			// Cheat menu
			if (this.gameMenu != null)
			{
				this.gameMenu.update();
				this.gameMenu.animate(this.menuTick);
			}

			if (this.gameMenu != null && this.gameMenu.isConfirmed())
			{
				// Rows 0 to 3 each flip one switch and rewrite the row text to ON or OFF.
				if (MenuSelection.selected() == 0)
				{
					this.infiniteHealth = !this.infiniteHealth;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE HEALTH: ").append(this.infiniteHealth ? "ON" : "OFF").toString(), 0);
				}
				else if (MenuSelection.selected() == 1)
				{
					this.infiniteFuel = !this.infiniteFuel;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE T-ENG: ").append(this.infiniteFuel ? "ON" : "OFF").toString(), 1);
				}
				else if (MenuSelection.selected() == 2)
				{
					this.infiniteLives = !this.infiniteLives;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE LIVES: ").append(this.infiniteLives ? "ON" : "OFF").toString(), 2);
				}
				else if (MenuSelection.selected() == 3)
				{
					this.infiniteGrenades = !this.infiniteGrenades;
					this.gameMenu.setItemText(new StringBuffer().append("INFINATE GRENADES: ").append(this.infiniteGrenades ? "ON" : "OFF").toString(), 3);
				}
				else if (MenuSelection.selected() == 4)
				{
					// Row 4 starts a fresh run at the chosen level when opened from options (7).
					// From anywhere else it loads the results screen, 16, with previousState 6.
					if (previousState != 7)
					{
						actionRequest = 16;
						previousState = 6;
						this.changeState((byte) 4, false);
						break;
					}
					actionRequest = 17;
					previousState = 5;
					currentLevel = this.startingLevel;
					this.lives = 3;
					this.grenadeCount = 5;
					System.gc();
					this.changeState((byte) 4, true);
				}
			}

			if (isKeyPressed(leftKey) && MenuSelection.selected() == 4)
			{
				// The start level wraps both ways inside 1 to 9: left from 1 gives 9 and right from 9
				// gives 1.
				this.startingLevel--;
				if (this.startingLevel < 1)
				{
					this.startingLevel = 9;
				}
				this.gameMenu.setItemText(new StringBuffer().append("START ON LEVEL: ").append(this.startingLevel).toString(), 4);
			}

			if (isKeyPressed(rightKey) && MenuSelection.selected() == 4)
			{
				this.startingLevel++;
				if (this.startingLevel > 9)
				{
					this.startingLevel = 1;
				}
				this.gameMenu.setItemText(new StringBuffer().append("START ON LEVEL: ").append(this.startingLevel).toString(), 4);
			}

			if (!isKeyPressed(19) && !isKeyPressed(cancelKeyCode))
			{
				break;
			}

			// Back returns straight to gameplay when previousState is 6. Otherwise it loads the screen
			// in previousState and restores the saved returnState.
			if (previousState == 6)
			{
				currentMode = previousState;
				this.setSoftKeys((byte) -1, (byte) 3);
				break;
			}

			actionRequest = previousState;
			previousState = returnState;
			this.changeState((byte) 4, false);
			this.setSoftKeys((byte) 0, (byte) 2);
			break;

		default:
			break;
		}

		// Both counters advance on every frame in every state. tick also drives the scroll offset
		// in drawHeader.
		this.tick++;
		this.frameCounter++;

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
				this.splashSprite.drawFrame(g, 0, 88, 104, 0, 0, 0);

				// Once brightness reaches 0, a second black fill hides the logo on that frame.
				if (this.splashBrightness <= 0)
				{
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
				}

				// The notice text is fitted to 146 pixels and drawn with anchor 33, HCENTER |
				// BOTTOM in MIDP Graphics, so it is centred with its bottom edge at y 198.
				String text = fonts[1].fitText("Sample Title\u00ae 2 \u00a9SAMPLE CO., LTD. 2010 ALL RIGHTS RESERVED.", 146);
				fonts[1].prepareText(text, null);
				fonts[1].setStyle(0);
				fonts[1].drawText(g, text, 88, 198, 33, 0, text.length());
				break;
			}

			case 1:
			{
				Graphics g = screenGraphics;
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				this.titleSprite.drawFrame(g, 0, 88, 104, 0, 0, 0);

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
					this.drawHeader(g, getLabel(116));
					// The press-fire prompt appears only while game start is waiting at counter
					// value 17.
					if (actionRequest == 17 && this.loadingStep == 17 && (System.currentTimeMillis() & 0x200L) != 0L)
					{
						setFontStyle(1, 0);
						drawText(g, getLabel(126), 88, 180, 17, 1);
					}
					// Progress bar
					g.setColor(4227072);
					// The bar is 11 pixels wide per loading frame, so at 16 it spans 176 pixels,
					// the full width; at 17 the width of 187 runs off the edge.
					g.fillRect(0, 104, 11 * this.loadingStep, 9);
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
				// Frame 1 of titleSprite is the menu background, centred at 88, 104, before the menu
				// is painted over it.
				this.titleSprite.drawFrame(g, 1, 88, 104, 0, 0, 0);

				if (this.gameMenu != null)
				{
					this.gameMenu.paint(g);
				}

				// A 2 × 2 red mark in the top-left corner shows that cheatUnlocked is on.
				if (this.cheatUnlocked)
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
				switch (helpSubState)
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
				// The arrows are centred by subtracting half of arrowSize from 88, and sit just
				// above and just below the backdrop, which is drawn from y 43.
				drawArrow(g, 88 - (this.arrowSize >> 1), 43 - this.arrowSize - 4, 0, this.arrowSize, 16771229);
				drawArrow(g, 88 - (this.arrowSize >> 1), 43 + this.backdrop.getHeight() + 4, 1, this.arrowSize, 16771229);
				this.drawHeader(screenGraphics, this.dialogTitle);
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
				this.drawHeader(g, this.dialogTitle);
				setFontStyle(1, 1);

				// The level heading and lives line are drawn only for levels 1 to 9. Anchor 20 is
				// TOP | LEFT, so the heading starts at 8, 25.
				if (currentLevel - 1 < 9)
				{
					drawText(g, new StringBuffer().append(getLabel(101 + (levelTypes[currentLevel - 1] - 1))).append(" ").append(levelHeights[currentLevel - 1]).toString(), 8, 25, 20, 1);
					// The lives line sits directly above the digit font's frame height at the
					// bottom of the screen.
					drawAlignedText(g, new StringBuffer().append("- ").append(getLabel(104)).append(" ").append(this.lives).append(" -").toString(), 0, 208 - this.softKeySprite.getFrameHeight(0) - getFontHeight(1), 176, 1, 1);
				}

				this.textBox.paint(g);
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
				drawLevelSelect(screenGraphics);
				break;

			case 15:
			{
				Graphics g = screenGraphics;
				// The intro paints only in sub-step 1; sub-steps 0 and 2 leave the frame
				// unpainted.
				switch (this.introStep)
				{
					case 1:
						g.setColor(0);
						g.fillRect(0, 0, 176, 208);
						this.backdrop.paint(g, 0, 43);
						drawArrow(g, 88 - (this.arrowSize >> 1), 39 - this.arrowSize, 0, this.arrowSize, 16771229);
						drawArrow(g, 88 - (this.arrowSize >> 1), 43 + this.backdrop.getHeight() + 4, 1, this.arrowSize, 16771229);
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
					fonts[1].drawWrappedText(g, statusText, shortTable, 88, 104, 0, -1, 3, -1);
				}
				break;
			}

			case 97:
				drawExtensionScreen(screenGraphics);
				break;

			case 98:
				drawExtensionScreen(screenGraphics);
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
		drawSoftKeyIcons(screenGraphics);
		presentFrame();
	}

	/**
	 * Loader of the screens that need nothing of their own. The soft-key icons and the title
	 * picture, which leaving a game drops, are loaded again when missing.
	 */
	private void prepareScreen() {
		if (softKeySprite == null || titleSprite == null) {
			openResource("/6");
			softKeySprite = loadItem(0, true, true);
			titleSprite = loadItem(1, true, true);
			releaseResource();
		}
	}

	/**
	 * Loader of state 17, the level `currentLevel`, one part a loading frame when the load is painted
	 * (as loadAbout). Pack /5 holds two entries a level: the map (width, height, then the
	 * cells row by row) and the script; pack /7 the sprites of play: the map tiles, the HUD, the
	 * shots and beam, the script objects, the message arrow, the grapple cursor, then one sprite a
	 * set of entitySheets.
	 */
	private void loadGame() {
		while (loadingStep <= 16) {
			switch (loadingStep) {
			case 1:
				hardMode = currentLevel == 7 || currentLevel == 9 || currentLevel == 13 || currentLevel == 14;
				openResource("/5");
				levelData = readEntry(2 * currentLevel - 2);
				levelScript = readEntry(2 * currentLevel - 1);
				releaseResource();
				mapWidth = levelData[0] & 0xFF;
				mapHeight = levelData[1] & 0xFF;
				byte[] cells = new byte[mapWidth * mapHeight];
				System.arraycopy(levelData, 2, cells, 0, cells.length);
				levelData = cells;
				tileSize = 18;
				mapPixelWidth = (short) (mapWidth * tileSize);
				mapPixelHeight = (short) (mapHeight * tileSize);
				break;
			case 2:
				openResource("/7");
				Animation.setLayer(0, loadItem(0, true, true), levelData, mapWidth, mapHeight);
				statusBarSprite = loadItem(1, true, true);
				shotSprite = loadItem(2, true, true);
				objectSprite = loadItem(3, true, true);
				arrowSprite = fontSprite = loadItem(4, true, true);
				cursor = new Animation(loadItem(5, true, true), 0, 0);
				cursor.play(0, -1);
				entitySheets = new Sprite[31];
				for (int i = 0; i < entitySheets.length; i++) {
					entitySheets[i] = loadItem(6 + i, true, true);
				}
				Entity.sheets = entitySheets;
				releaseResource();
				break;
			case 3:
				entities = new Entity[48];
				for (int i = 0; i < entities.length; i++) {
					entities[i] = new Entity();
				}
				nearbyEntities = new Entity[entities.length];
				mapObjects = new Trigger[32];
				visibleTriggers = new Trigger[mapObjects.length];
				mapObjectCount = 0;
				visibleTriggerCount = 0;
				nearbyEntityCount = 0;
				tileTypes = new byte[mapWidth][mapHeight];
				scannedGrapplePoints = new short[0][];
				effectPoints = new byte[0][];
				enemyPoints = new byte[0][];
				brickPoints = new byte[0][];
				columnOffsets = new byte[0];
				doors = new short[0][][];
				pumpLevel = new byte[0];
				pumpDone = new boolean[0];
				switchOn = new boolean[0];
				break;
			case 4:
				currentIndex = 0;
				hasSecondPlayer = false;
				facingLeft[0] = facingLeft[1] = false;
				// Standing (8) in the idle pose, as restartLevel puts the heroes back at a checkpoint
				flags[0] = flags[1] = 8 | 0x4000;
				if (hardMode) {
					flags[0] |= 0x10;
				}
				currentFrame[0] = (byte) (hardMode ? 11 : 25);
				currentFrame[1] = 22;
				landingTimer = 0;
				bossState = 0;
				hoverPower = 100;
				hoverActive = false;
				hoverExhausted = false;
				for (int i = 0; i < 2; i++) {
					lastPlayerAnim[i] = pumpTimer[i] = hurtTimer[i] = blinkTimer[i] = 0;
					actionFrame[i] = heldActionFrame[i] = -1;
				}
				loadMapCodes();
				grapplePoints = scannedGrapplePoints;
				break;
			case 5:
				parseLevelScript();
				pickups = entitiesOfType(24);
				obstacles = entitiesOfType(23);
				// A level with an actor (kind 22) holds its part below (25) and the part on its row
				// (26); its cycle starts at phase 16384.
				if (entitiesOfType(22).length > 0) {
					entitiesOfType(22)[0].addFlag(16384);
					bossPart = entitiesOfType(25)[0];
					shot = entitiesOfType(26)[0];
				}
				break;
			case 6:
				energy[0] = energy[1] = 100;
				fuel[0] = fuel[1] = hardMode ? 1500 : 500;
				shotX = new short[6];
				shotY = new short[6];
				shotVy = new short[6];
				shotFlags = new byte[6];
				shotStep = new byte[6];
				shotOwner = new byte[6];
				shotImpactFrame = new byte[6];
				shotFrames = new int[][] { { 2, 3 }, { 2, 3 } };
				numberText = new StringBuffer();
				checkpointRestart = false;
				savedEnemyCount = 0;
				introTime = 0L;
				needsRedraw = true;
				sortEntities();
				// The level-start banner holds play from its first frame on, so the camera follows the
				// hero (stood on the floor by loadMapCodes) and is kept inside the map here, as that
				// frame would do.
				moveSprites();
				updateCamera();
				// The level's start is where a lost life goes back to until a save point is touched.
				setCheckpoint();
				break;
			default:
				break;
			}
			if (dirty) {
				break;
			}
			loadingStep++;
		}
	}

	/** The entities of the pool of one type, in pool order. */
	private Entity[] entitiesOfType(int type) {
		int count = 0;
		for (int i = 0; i < entities.length; i++) {
			if (entities[i].hasFlag(2) && entities[i].type == type) {
				count++;
			}
		}
		Entity[] found = new Entity[count];
		for (int i = 0, j = 0; i < entities.length; i++) {
			if (entities[i].hasFlag(2) && entities[i].type == type) {
				found[j++] = entities[i];
			}
		}
		return found;
	}

	private void loadTitle() {
		prepareScreen();
	}

	/**
	 * The main menu's rows depend on the saved progress, read here.
	 */
	private void loadMainMenu() {
		prepareScreen();
		loadRecord((byte) 1);
	}

	private void loadHelp() {
		prepareScreen();
	}

	private void loadLevelIntro() {
		prepareScreen();
	}

	/**
	 * Level select shows one picture a level and a slide marker, both freed when it is left.
	 */
	private void loadLevelSelect() {
		prepareScreen();
		openResource("/6");
		levelPictureSprite = loadItem(3, true, true);
		slideMarkerSprite = loadItem(4, true, true);
		releaseResource();
	}

	/**
	 * Nothing is left to show at the end of a frame: paint draws straight on the screen.
	 */
	private void presentFrame() {
	}

	/**
	 * Keys need no step of their own here: paint has already taken this frame's snapshot.
	 */
	private void updateInput() {
	}

	/**
	 * The first screen, set without loading.
	 */
	private void initScreen(byte mode) {
		currentMode = mode;
		tick = 0;
	}

	/**
	 * The track that loops while a level is played: one for a boss level, one of three otherwise.
	 */
	private int levelMusic() {
		return hardMode ? 6 : 3 + (currentLevel - 1) % 3;
	}

	private void drawHeader(Graphics g, String msg)
	{
		// Draws the header band used by the loading, level-select and intro screens. The scroll
		// offset grows by 2 each frame from tick, and the font style is restored afterwards.
		setClipRect(g, 0, 0, 176, 208, true, screenHeight);
		panelSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
		int style = getFontStyle(0);
		setFontStyle(0, 1);
		drawScrollingText(g, msg, 30, 7, 141, 4, 0, this.tick << 1, 44, 5);
		setFontStyle(0, style);
	}

	// Draws the digits of the buffer with the digit frames of the status-bar sprite
	private void drawNumber(Graphics g, StringBuffer digits, int x, int y, int anchor)
	{
		// Each character c selects frame 4 + (c − '0'), so the digits 0 to 9 use frames 4 to 13;
		// "37" draws frames 7 and 11. The step between digits is the width of frame 4 plus one
		// pixel.
		int spacing = this.statusBarSprite.getFrameWidth(4) + 1;
		for (int i = 0; i < digits.length(); i++)
		{
			this.statusBarSprite.drawFrame(g, 4 + (digits.charAt(i) - 48), x, 2, 0, 0, 0);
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
		panelSprite.drawFrame(g, 5, 0, yPos1, 0, 0, 0);
		panelSprite.drawFrame(g, 6, 0, yPos1 + yPos2, 0, 0, 0);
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
			if ((currentIndex == 1 && effect.type == 104 && effect.sequenceId == 30) ||
				(!cheatPending && effect.type == 104) ||
				(currentLevel == 1 && maxLevel > 1 && effect.type == 104 &&
				 (effect.sequenceId == 5 || effect.sequenceId == 11 || effect.sequenceId == 14)))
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
					effect.anim.draw();
					break;
				case 104:
				case 107:
					effect.anim.draw();
					break;
				default:
					break;
			}
		}

		if (nearbyEntities != null)
		{
			for (int i = 0; i < nearbyEntityCount; i++)
			{
				Entity effect = nearbyEntities[i];

				if (effect.showing)
				{
					byte type = effect.collisionIndex;

					int transform = 0, enemyFrame = 0;

					// Flag 16 marks a flipped entity: it uses frame 2 and transform 1, and the
					// same flag moves the beam end point 35 pixels to the other side of the
					// player.
					if (effect.hasFlag(16))
					{
						enemyFrame = 2;
						transform = 1;
					}

					effect.anim.setTransform(enemyFrame);

					// Shadow below the entity, lifted by its height
					if (effect.type == 3)
					{
						Sprite sprite = entitySheets[type];
						int x = 88 + (effect.x - cameraX) + 3;
						int y = 104 + (effect.y - cameraY);
						// The shadow rises 14 percent of the pumpLevel value plus 14 pixels; for
						// example y 104 with a value of 50 gives 104 - 7 - 14 = 83.
						int yOffset = y - pumpLevel[effect.state] * 14 / 100 - 14;

						sprite.paint(g, 3, x, yOffset, transform, 0, 0);
					}

					effect.anim.x = 88 + (effect.x - cameraX);
					effect.anim.y = 104 + (effect.y - cameraY);
					effect.anim.draw();

					// Beam repeated between the entity and the player
					if (effect.type == 21 && boss != null)
					{
						// The beam frame alternates between 0 and 1 on every tick.
						int f = tick % 2 == 0 ? 0 : 1;
						int effectW = entitySheets[type].getFrameSize(f);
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
								Sprite sprite = entitySheets[type];
								int x = 88 + (effect.x - cameraX) - k * effectW - effectW / 2;
								int y = 104 + (effect.y - cameraY) + 2;

								sprite.paint(g, f, x, y, transform, 0, 0);
							}
							else
							{
								Sprite sprite = entitySheets[type];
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
			entityHitbox = target.hitBox;
			int bX = target.x + entityHitbox[0][0];
			int bY = target.y + entityHitbox[3][1];

			// The frame index advances every 8 steps of animTimer and cycles through three frames.
			shotSprite.paintFrame(g, 3, (animTimer >> 3) % 3,
					bX + 88 - cameraX, bY + 104 - cameraY, 0, 0, 0);
		}

		// Players
		playerTransforms[0] = 0;
		playerTransforms[1] = 0;
		// With two players the current one goes in the second slot and is drawn last, on top; with
		// one player only index 0 is drawn.
		playerDrawOrder[0] = (byte) (hasSecondPlayer ? currentIndex == 0 ? 1 : 0 : 0);
		playerDrawOrder[1] = (byte) (currentIndex == 0 ? 0 : 1);
		for (int i = 0; i < (hasSecondPlayer ? 2 : 1); i++)
		{
			// playerPlaced is indexed by draw slot, not by player index.
			if (!playerPlaced[i]) continue;
			int flipped = 0;
			playerTransforms[playerDrawOrder[i]] = 0;

			// Flag 4 marks a flipped player; counts records this, and counts[0] later selects the
			// transform for the beam sprites.
			if ((flags[playerDrawOrder[i]] & 4) != 0) {
				playerTransforms[playerDrawOrder[i]] = 2;
				flipped = 1;
			}

			if (animations[playerDrawOrder[i]].isFinished() && animations[playerDrawOrder[i]].loopCount != 4)
			{
				// Bit 0x4000 is set once a player animation has finished, unless its loop count is 4.
				flags[playerDrawOrder[i]] |= 0x4000;
			}

			if (flipped == 1) {
				animations[playerDrawOrder[i]].setTransform(2);
			} else {
				animations[playerDrawOrder[i]].setTransform(0);
			}

			animations[playerDrawOrder[i]].x = 88 + (posX[playerDrawOrder[i]] - cameraX);
			animations[playerDrawOrder[i]].y = 104 + (posY[playerDrawOrder[i]] - cameraY);

			// Blink while flagged
			if ((flags[playerDrawOrder[i]] & 0x2000) == 0 || tick % 2 == 0)
			{
				animations[playerDrawOrder[i]].draw();
			}

			// A negative heldActionFrame value advances the animation by deltaTime each frame while the game
			// is not paused.
			if (heldActionFrame[playerDrawOrder[i]] < 0 && !paused)
			{
				animations[playerDrawOrder[i]].advance(deltaTime);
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

		if ((animTimer >> 3) % shotSprite.getFrameCount(frameSet) != frameId)
		{
			frameId = (animTimer >> 3) % shotSprite.getFrameCount(frameSet);
			anim = true;
		}

		// For the six enemy slots, bit 2 draws a pose from shotFrames and bit 4 mirrors it.
		// Bit 8 instead plays frameSet, using shotImpactFrame as the frame counter.
		for (int i = 0; i < 6; i++)
		{
			if ((shotFlags[i] & 2) != 0 && (shotFlags[i] & 8) == 0)
			{
				// In state 14 the sprite is drawn only when one of the two tiles tests as a
				// hazard, shifted 6 pixels left or right, and 3 pixels lower for player index 0.
				if (currentState == 14) {
					if (isKeyHeld(leftKey))
					{
						shotSprite.paint(g, shotFrames[shotOwner[i]][shotStep[i]], 88 + (shotX[i] - cameraX) - 6
						, 104 + (shotY[i] - cameraY) + (currentIndex == 0 ? 3 : 0)
						, (shotFlags[i] & 4) != 0 ? 1 : 0, 0
						, 0);
					}
					else if (isKeyHeld(rightKey))
					{
						shotSprite.paint(g, shotFrames[shotOwner[i]][shotStep[i]], 88 + (shotX[i] - cameraX) + 6
						, 104 + (shotY[i] - cameraY) + (currentIndex == 0 ? 3 : 0)
						, (shotFlags[i] & 4) != 0 ? 1 : 0, 0
						, 0);
					}
				}
				else
					shotSprite.paint(g, shotFrames[shotOwner[i]][shotStep[i]] + shotFrameOffset, 88 + (shotX[i] - cameraX)
									, 104 + (shotY[i] - cameraY), (shotFlags[i] & 4) != 0 ? 1 : 0, 0
									, 0);
			}
			else if ((shotFlags[i] & 8) != 0)
			{
				int f = (shotFlags[i] & 4) != 0 ? 1 : 0;
				shotSprite.paintFrame(g, frameSet
								, shotImpactFrame[i], 88 + (shotX[i] - cameraX), 104 + (shotY[i] - cameraY), f, 0, 0);
				if (anim)
				{
					shotImpactFrame[i]++;
				}
				// The sequence ends once the counter equals the set's frame count, which clears
				// bit 8 for that slot.
				if (shotImpactFrame[i] == shotSprite.getFrameCount(frameSet))
				{
					shotFlags[i] &= ~8;
				}
			}
		}

		// Beam from the player to its target point
		if ((flags[currentIndex] & 0x20) != 0 && actionFrame[currentIndex] == findFrameStep(currentIndex, 5))
		{
			// The beam starts 9 pixels ahead of the player in its facing direction and 24 pixels
			// up, and is drawn only while the target lies above that point.
			int x = posX[currentIndex] + ((flags[currentIndex] & 4) != 0 ? -9 : 9);
			int y;

			if ((y = posY[currentIndex] - 24) > grappleTarget[1]) {
				int d = distance(x, y, grappleTarget[0], grappleTarget[1]);
				int spacing = d / shotSprite.getFrameSize(1);
				int dx = x - grappleTarget[0];
				int dy = y - grappleTarget[1];
				// A zero difference is replaced by -1 so the fixed-point division and atan always
				// get a nonzero value.
				if (dx == 0) dx = -1;
				if (dy == 0) dy = -1;

				int angle = Codec.atan(Codec.div(Codec.toFixed(dy), Codec.toFixed(dx)));
				int cf = Codec.toInt(Codec.mul(angle, beamAngleScale));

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

					if (playerTransforms[0] == 0) {
						shotSprite.paint(g, 1, 88 + (ix - cameraX), 104 + (iy - cameraY), 0, 0, 0);
					} else {
						shotSprite.paint(g, 1, 88 + (ix - cameraX), 104 + (iy - cameraY), 1, 0, 0);
					}
				}
				if (playerTransforms[0] == 0) {
					shotSprite.paint(g, 0, 88 + (grappleTarget[0] - cameraX), 104 + (grappleTarget[1] - cameraY), 0, 0, 0);
				} else {
					shotSprite.paint(g, 0, 88 + (grappleTarget[0] - cameraX), 104 + (grappleTarget[1] - cameraY), 1, 0, 0);
				}
			}
		}

		// Status bar
		g.setColor(0x000000);
		// The buffer is reused. Ammo is zero-padded to four digits, so 7 becomes "0007" and 120
		// becomes "0120".
		numberText.delete(0, 10);

		if (fuel[currentIndex] < 1000) numberText.append('0');
		if (fuel[currentIndex] < 100) numberText.append('0');
		if (fuel[currentIndex] < 10) numberText.append('0');
		numberText.append(fuel[currentIndex]);

		// Without a full redraw, the clip limits the black fill to the 50 by 7 digit box, so only
		// the number is repainted.
		if (needsRedraw) {
			setClipRect(g, 0, 0, 176, 208, true, screenHeight);
		}
		else
			setClipRect(g, 27, 2, 50, 7, true, screenHeight);

		g.fillRect(0, 0, 176, 31);
		drawNumber(g, numberText, 27, 2, 4);
		setClipRect(g, 0, 0, 176, 208, true, screenHeight);

		// Ammo above 100 never blinks; otherwise the icon shows its first frame for tick%12 from 0
		// to 6, which is 7 of every 12 ticks.
		boolean blink = fuel[currentIndex] > 100 ? false
			: tick % 12 <= 6;

		if (needsRedraw || blinkOn != blink)
		{
			statusBarSprite.paint(g, 0 + (blink ? 0 : 1), 0, 0, 0, 0, 0);

			blinkOn = blink;
		}

		if (!hardMode && currentIndex == 0) {
			if (grenadeCount == 0) {
				// When grenadeCount is zero, this icon alternates frames every half cycle of 12
				// ticks; otherwise it is drawn only on a full redraw.
				statusBarSprite.paint(g, 2 + (tick % 12 > 6 ? 1 : 0), 176, 0, 0, 0, 0);
			} else {
				if (needsRedraw) statusBarSprite.paint(g, 2, 176, 0, 0, 0, 0);
			}

			if (needsRedraw) {
				setFontStyle(1, 0);
				numberText.delete(0, 10);
				if (grenadeCount < 10) numberText.append('0');
				numberText.append(grenadeCount);
				drawNumber(g, numberText, 146, 2, 4);
			}
		}

		if (needsRedraw) {
			// The lives icon frame starts at 17 for one life, so lives must be at least 1.
			statusBarSprite.paint(g, 17 + lives - 1, 5, 19, 0, 0, 0);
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
			statusBarSprite.paint(g, fr, 168, 18, 3, 0, 0);

			// The gauge grows leftward from x 151, and its colour runs from (130,191,223) at
			// hoverPower 100 to (255,0,0) at 0.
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
			// Health becomes a percent of bossHealth scaled to 85 pixels; for example health 50 and
			// bossHealth 200 give 25 percent, or a width of 21.
			int w2 = boss.energy <= 0 ? 0
				: 85 * (boss.energy * 1000 / bossHealth / 10) / 100;
			g.setColor(15902502);
			g.fillRect(45, 190, w2, 6);
			g.setColor(0xFFFFFF);
			g.drawRect(45, 190, 85, 6);
		}

		setClipRect(g, 0, 31, 176, 208, true, screenHeight);

		needsRedraw = false;

		// Goal cursor
		if (currentIndex == 0 && canGrapple && messageState != 1 &&
			!isKeyHeld(keyFire) && (flags[currentIndex] & 8) != 0)
		{
			// The cursor is placed over the tile at cursorCol and cursorRow, 12 pixels right and
			// 60 pixels up, using the view offsets.
			int x = cursorCol * tileSize - viewX + 12,
				y = cursorRow * tileSize - viewY - 60;

			cursor.x = x;
			cursor.y = y;

			cursor.draw();
		}

		// This runs once: tm is set nonzero and messageState to 1. A message chosen by currentLevel,
		// such as string 134 for currentLevel 1, is shown with a second argument that depends on
		// whether the player is below y 104, and then key 34 is handled.
		if (introTime == 0L)
		{
			introTime = 1000000L;
			messageState = 1;

			String s = getStringAt(134 + currentLevel - 1);
			if (posY[currentIndex] > 104)
				showMessage(s, 55);
			else
				showMessage(s, 153);
			playSound(34);
		}
	}

	/*
	 * Draws the full-screen panels of a 176 by 208 canvas, builds the in-game menus, keeps a backup of
	 * level state, pans the camera and runs a fixed pool of Entity slots. Each menu builder fills the
	 * shared menuLabels array and stores each item's index in a static byte field, so that later code can
	 * map the selected index back to an action. The menu builders and the drawing methods both depend
	 * on gameMenu, boss and dialogTitle, which the builders set before the matching draw method reads
	 * them. scrollTo sets up a pan in thousandths of a pixel, and allocEntity and sortEntities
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
	private void drawMenuScreen(Graphics graphics, boolean showTextBox, boolean showMenu) {
		clearScreen(graphics);
		drawSpritePair(graphics, 43, 120);
		drawHeader(graphics, dialogTitle);
		if (showTextBox && textBox != null) {
			textBox.paint(graphics);
		}
		if (showMenu && gameMenu != null) {
			gameMenu.paint(graphics);
		}
	}

	/**
	 * Nothing is drawn in mode 4. softKeyX and softKeyY only serve here as scratch
	 * coordinates.
	 */
	private void drawSoftKeyIcons(Graphics graphics) {
		if (currentMode == 4) {
			return;
		}
		if (softKeyIcons[0] >= 0) {
			softKeyX = 2;
			// Subtracting the frame height from 206 puts the bottom of the frame 2 pixels above
			// the bottom edge of the screen.
			softKeyY = 206 - softKeySprite.frameHeight(softKeyIcons[0]);
			softKeySprite.drawFrame(
					graphics,
					softKeyIcons[0],
					softKeyX,
					softKeyY,
					0, 0, 0);
		}
		if (softKeyIcons[1] >= 0) {
			// Subtracting the frame width from 174 right-aligns this frame 2 pixels from the right
			// edge of the screen.
			softKeyX = 174 - softKeySprite.frameWidth(softKeyIcons[1]);
			softKeyY = 206 - softKeySprite.frameHeight(softKeyIcons[1]);
			if (currentMode == 6) {
				softKeySprite.drawFrame(
						graphics,
						softKeyIcons[1],
						softKeyX,
						softKeyY,
						0, 0, 0);
				return;
			}
			softKeySprite.drawFrame(
					graphics,
					softKeyIcons[1],
					softKeyX,
					softKeyY,
					0, 0, 0);
		}
	}

	/**
	 * Draws the lines made by setupDialog in a block centred on the screen, then a frame chosen
	 * by dialogStep and two labels on the row at y 134.
	 */
	private void drawDialog(Graphics graphics) {
		clearScreen(graphics);
		drawSpritePair(graphics, 43, 120);
		drawHeader(graphics, dialogTitle);
		int slotWidth = getFontHeight(1);
		// Centres the block vertically around y 94. For 3 lines with a step of 12 the block is 36
		// high, so top is 94 - 18 = 76 and the lines fall at 76, 88 and 100.
		int top = 94 - ((lines.length * slotWidth) >> 1);
		for (int i = 0; i < lines.length; ++i) {
			fonts[1].drawString(graphics, lines[i], 88, top, 3);
			top += slotWidth;
		}
		fonts[1].setStyle(0);
		panelSprite.drawFrame(graphics, 7 + dialogStep, 0, 134, 0, 0, 0);
		fonts[1].drawString(graphics, getStringAt(32), 10, 134, 6);
		fonts[1].drawString(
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
	private void drawLevelSelect(Graphics graphics) {
		int top = backdrop.height - 24;
		// The still picture is drawn unless a slide is running. When hasRecords is set, it is also
		// drawn under the slide.
		if (!mapScrolling || hasRecords) {
			clearScreen(graphics);
			backdrop.draw(graphics, 0, 100);
			panelSprite.drawFrame(graphics, 5, 0, 100, 0, 0, 0);
			panelSprite.drawFrame(graphics, 6, 0, top + 100, 0, 0, 0);
			levelPictureSprite.drawFrame(graphics, currentLevel - 1, 88, 25, 0, 0, 0);
			drawHeader(graphics, dialogTitle);
			// Bit 512 of the clock changes every 512 milliseconds, so the side frames swap between
			// 1/3 and 2/4 at that rate.
			if ((System.currentTimeMillis() & 512L) != 0L) {
				panelSprite.drawFrame(graphics, 1, 4, 55, 0, 0, 0);
				panelSprite.drawFrame(graphics, 3, 172, 55, 0, 0, 0);
			} else {
				panelSprite.drawFrame(graphics, 2, 4, 55, 0, 0, 0);
				panelSprite.drawFrame(graphics, 4, 172, 55, 0, 0, 0);
			}
			setFontStyle(1, 1);
			drawText(
					graphics,
					cheatCode,
					8,
					95,
					36,
					1);
			// arrowSize is used both as the arrow's offset and as its size argument, so the two
			// arrows grow apart as it grows.
			drawArrow(
					graphics,
					88,
					96 - arrowSize,
					0,
					arrowSize,
					0xFFE89D);
			drawArrow(graphics, 88, top + 100 + 4, 1, arrowSize, 0xFFE89D);
		}
		if (mapScrolling) {
			// the old and new picture are drawn in two clipped halves that slide with mapScrollX
			if (slideStep > 0) {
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
			levelPictureSprite.drawFrame(graphics, mapOffsetX, 88, 25, 0, 0, 0);
			if (slideStep > 0) {
				setClipRect(
						graphics,
						88 - barWidth / 2,
						0,
						mapScrollX,
						208,
						true,
						screenHeight);
				levelPictureSprite.drawFrame(graphics, mapOffsetY, 88, 25, 0, 0, 0);
			} else {
				setClipRect(
						graphics,
						88 - barWidth / 2 + mapScrollX,
						0,
						88 + barWidth / 2,
						208,
						true,
						screenHeight);
				levelPictureSprite.drawFrame(graphics, mapOffsetY, 88, 25, 0, 0, 0);
			}
			// The slideMarkerSprite frame is drawn at the slide point itself, moving across with mapScrollX.
			slideMarkerSprite.drawFrame(
					graphics, 0, 88 + mapScrollX - barWidth / 2, 25, 0, 0, 0);
			// Restores a clip covering the whole 176 by 208 screen, so that later drawing is not
			// cut to the last half.
			setClipRect(graphics, 0, 0, 176, 208, true, screenHeight);
		}
	}

	private void drawStats(Graphics graphics) {
		clearScreen(graphics);
		drawSpritePair(graphics, 35, 135);
		drawHeader(graphics, getStringAt(60));
		// The two tables are looked up by currentLevel minus 2. The type value selects a string
		// starting at index 101, and the height value is added after it.
		String levelText =
				getStringAt(101 + (levelTypes[currentLevel - 2] - 1))
						+ " "
						+ levelHeights[currentLevel - 2];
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
		// becomes "2", labelMinutes, then "15" and labelSeconds.
		if (playTime >= 60) {
			timeText = "" + (playTime / 60) + " " + labelMinutes + "  " + (playTime % 60) + " " + labelSeconds;
		} else {
			timeText = "" + playTime + " " + labelSeconds;
		}
		// Four rows, 20 pixels apart, starting at y 52. Labels sit at x 12 and values at x 157.
		drawText(graphics, labelPlayTime, 12, 52, 20, 1);
		drawText(graphics, "" + timeText, 157, 52, 24, 1);
		drawText(graphics, labelEnemies, 12, 72, 20, 1);
		drawText(graphics, "" + killCount, 157, 72, 24, 1);
		drawText(graphics, labelCoins, 12, 92, 20, 1);
		drawText(graphics, "" + coins, 157, 92, 24, 1);
		drawText(graphics, labelItems, 12, 112, 20, 1);
		drawText(graphics, "" + secrets, 157, 112, 24, 1);
		// The prompt at the bottom blinks on the same 512-millisecond bit as drawLevelSelect.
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
		dialogTitle = title;
	}

	private void buildOptionsMenu() {
		setTitle(getStringAt(43));
		// Two items, plus a third when cheatUnlocked is set.
		menuLabels = new String[1 + 1 + (cheatUnlocked ? 1 : 0)];
		menuLabels[0] = getStringAt(36) + " " + (soundVolume > 0 ? getStringAt(34) : getStringAt(35));
		// optionsSoundId, optionsResetId and optionsCheatId are used here as the menu indices of the three items.
		optionsSoundId = 0;
		menuLabels[1] = getStringAt(40);
		optionsResetId = 1;
		if (cheatUnlocked) {
			menuLabels[2] = "CHEAT";
			optionsCheatId = 2;
		}
		// shrink the item spacing until the menu fits on screen
		byte size = 5;
		do {
			gameMenu.setItems(
					menuLabels, 88, 107, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size == 3) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		isTimed = false;
		if (!isContinued) {
			// Unless isContinued is set, the cursor starts on the second item.
			gameMenu.select(optionsResetId);
		}
	}

	/**
	 * Sets both dialogStep, which drawDialog uses for its frame, and savedDialogStep to the value. It
	 * then shows errorText as the title and wraps currentMessage into lines for drawDialog.
	 */
	private void setupDialog(int value) {
		savedDialogStep = (byte) value;
		dialogStep = savedDialogStep;
		dialogTitle = errorText;
		lines = wrapToLines(currentMessage, 112, 1, 100);
	}

	private void buildPauseMenu() {
		setTitle(getStringAt(16));
		menuLabels = null;
		// Every index is set to -1 first, so an index left over from an earlier menu cannot match
		// a selection in this one.
		pauseResumeId = pauseRestartId = pauseSoundId = pauseVibrationId = pauseMainMenuId = pauseCheatId = helpId = exitId = -1;
		// Six items, plus a seventh cheat item when cheatUnlocked is set.
		menuLabels = new String[5 + 1 + (cheatUnlocked ? 1 : 0)];
		menuLabels[pauseResumeId = 0] = getStringAt(42);
		menuLabels[pauseRestartId = 1] = getStringAt(57);
		menuLabels[helpId = 2] = getStringAt(44);
		menuLabels[pauseSoundId = 3] = getStringAt(36) + " "
				+ (soundVolume > 0 ? getStringAt(34) : getStringAt(35));
		menuLabels[pauseMainMenuId = 4] = getStringAt(45);
		menuLabels[exitId = 5] = getStringAt(54);
		if (cheatUnlocked) {
			menuLabels[pauseCheatId = 6] = "CHEAT";
		}
		// Starts with spacing 6 and lowers it by 2 until gameMenu reports a height of at most 183.
		byte size = 6;
		do {
			gameMenu.setItems(
					menuLabels, 88, 106, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size <= 3) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		isTimed = false;
	}

	private void buildHelpMenu() {
		menuLabels = null;
		menuLabels = new String[5];
		// Each assignment stores the item's index in its static field while filling the array.
		menuLabels[helpGoalId = 0] = getStringAt(70);
		menuLabels[helpControlsId = 1] = getStringAt(71);
		menuLabels[helpWeaponsId = 2] = getStringAt(72);
		menuLabels[helpEnergyId = 3] = getStringAt(73);
		menuLabels[helpHeroesId = 4] = getStringAt(74);
		// Tries spacing 5, then 3, then 1, and stops at 1 or as soon as the height is at most 183.
		byte size = 5;
		do {
			gameMenu.setItems(
					menuLabels, 88, 106, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size == 1) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		setTitle(getStringAt(12));
		// The text box height is what remains of the 208 pixels after the corner frame height and
		// 25 pixels. For a frame 20 high, boxHeight is 163 and boxY is 188 - 81 = 107.
		int boxHeight = 208 - softKeySprite.frameHeight(0) - 25;
		int boxY = 208 - softKeySprite.frameHeight(0) - boxHeight / 2;
		textBox.setText(" ", 88, boxY, 158, boxHeight, 1, 2, false);
		helpSubState = 0;
	}

	private void buildCheatMenu() {
		// phase is set to 1 before the labels are built, so the start-level item always reads 1 at
		// this point.
		startingLevel = 1;
		dialogTitle = "CHEAT MODE";
		String[] items;
		// When previousState is 11, the fifth item is the skip item; otherwise it is the start-level
		// item. The four toggles show infiniteHealth, infiniteFuel, infiniteLives and infiniteGrenades.
		if (previousState == 11) {
			items = new String[] {
					"INFINATE HEALTH: " + (infiniteHealth ? "ON" : "OFF"),
					"INFINATE T-ENG: " + (infiniteFuel ? "ON" : "OFF"),
					"INFINATE LIVES: " + (infiniteLives ? "ON" : "OFF"),
					"INFINATE GRENADES: " + (infiniteGrenades ? "ON" : "OFF"),
					"SKIP LEVEL"
			};
		} else {
			items = new String[] {
					"INFINATE HEALTH: " + (infiniteHealth ? "ON" : "OFF"),
					"INFINATE T-ENG: " + (infiniteFuel ? "ON" : "OFF"),
					"INFINATE LIVES: " + (infiniteLives ? "ON" : "OFF"),
					"INFINATE GRENADES: " + (infiniteGrenades ? "ON" : "OFF"),
					"START ON LEVEL: " + startingLevel
			};
		}
		byte size = 5;
		do {
			gameMenu.setItems(items, 88, 117, size, 0, 0, 2, 1, (byte) 2, true, true);
			if (size == 1) break;
			if (gameMenu.getHeight() <= 183) break;
			size -= 2;
		} while (true);
		// MenuSelection.selectRow is called with 0 only after the menu items are in place.
		MenuSelection.selectRow((byte) 0);
	}

	private void setSoftKeys(byte first, byte second) {
		softKeyIcons[0] = first;
		softKeyIcons[1] = second;
	}

	/**
	 * Copies the current level state into the backup fields. checkpointFuel stores fuel plus fuelRefill
	 * for each of the two entries.
	 */
	private void setCheckpoint() {
		checkpointX[0] = posX[0];
		checkpointX[1] = posX[1];
		checkpointY[0] = posY[0];
		checkpointY[1] = posY[1];
		checkpointFuel[0] = fuel[0] + fuelRefill[0];
		checkpointFuel[1] = fuel[1] + fuelRefill[1];
		checkpointGrenades = grenadeCount;
		checkpointPlayer = currentIndex;
		// Fresh backup arrays are made on every call, sized to the current tables. Only the first
		// two bytes of each row are copied.
		checkpointEffectPoints = new byte[effectPoints.length][2];
		checkpointEnemyPoints = new byte[enemyPoints.length][2];
		checkpointBrickPoints = new byte[brickPoints.length][2];
		for (int i = 0; i < effectPoints.length; ++i) {
			checkpointEffectPoints[i][0] = effectPoints[i][0];
			checkpointEffectPoints[i][1] = effectPoints[i][1];
		}
		for (int i = 0; i < enemyPoints.length; ++i) {
			checkpointEnemyPoints[i][0] = enemyPoints[i][0];
			checkpointEnemyPoints[i][1] = enemyPoints[i][1];
		}
		for (int i = 0; i < brickPoints.length; ++i) {
			checkpointBrickPoints[i][0] = brickPoints[i][0];
			checkpointBrickPoints[i][1] = brickPoints[i][1];
		}
		// The entity snapshot and playSound(33) run only after all the table copies are done.
		saveCheckpoint();
		playSound(33);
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
		panTargetX = (short) toX;
		panTargetY = (short) toY;
		if (panTargetX < 88) {
			panTargetX = 88;
		} else if (panTargetX > mapPixelWidth - 88) {
			panTargetX = (short) (mapPixelWidth - 88);
		}
		if (panTargetY < 104) {
			panTargetY = 104;
		} else if (panTargetY > mapPixelHeight - 104) {
			panTargetY = (short) (mapPixelHeight - 104);
		}
		dirX = cameraFixedX / 1000 > panTargetX ? (byte) -1 : (byte) 1;
		dirY = cameraFixedY / 1000 > panTargetY ? (byte) -1 : (byte) 1;
		// step size in thousandths of a pixel, for a move over 36 steps
		panStepX = (panTargetX * 1000 - cameraFixedX) / 36;
		// A move from x 88 to x 304 gives (304000 - 88000) / 36 = 6000, which is 6 pixels per
		// step.
		panStepY = (panTargetY * 1000 - cameraFixedY) / 36;
		// Step sizes are stored as positive values because dirX and dirY already hold the signs.
		if (panStepX < 0) {
			panStepX = -panStepX;
		}
		if (panStepY < 0) {
			panStepY = -panStepY;
		}
	}

	/**
	 * Collects used slots from the start of the pool and stops at the first free slot. It uses
	 * insertion ordering, in which each newly added entity of the listed types moves left past
	 * entities of other types. Entities keep their relative order within each group, and the
	 * result is written back over the start of the pool.
	 */
	private void sortEntities() {
		Entity[] sorted = new Entity[0];
		for (int i = 0; i < entities.length - 1; ++i) {
			if (!entities[i].hasFlag(2)) {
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
						|| previousType == 17 || previousType == 18 || previousType == 29 || previousType == 27) {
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
	 * Takes a slot through allocEntity and starts the given action on it at once. With no free
	 * slot it returns null.
	 */
	private Entity spawnEntity(byte type, int x, int y, int dx, int dy, int action) {
		Entity sprite = allocEntity(type, x, y, dx, dy);
		if (sprite != null) {
			sprite.startAction(action, true);
		}
		return sprite;
	}

	/**
	 * Takes the first slot without flag 2, resets it, marks it with flags 2 and 4, and sets its
	 * position, speed, type and starting health (entityHealth). The animation is chosen through
	 * charWidths by type.
	 */
	private Entity allocEntity(byte type, int x, int y, int dx, int dy) {
		for (int i = 0; i < entities.length; ++i) {
			if (!entities[i].hasFlag(2)) {
				entities[i].reset();
				entities[i].x = (short) x;
				entities[i].y = (short) y;
				entities[i].setFlag(2);
				entities[i].setFlag(4);
				entities[i].dx = (short) dx;
				entities[i].velocityY = (short) dy;
				entities[i].type = type;
				entities[i].energy = (short) entityHealth[type];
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

	/*
	 * Advances every pooled entity by one frame. Walkers get gravity, tile collision and patrol or
	 * shooting behaviour; projectiles and thrown charges move; explosions deal damage; and deaths play
	 * out with drops and level changes. updateEntities walks enemies up to nearbyEntityCount and branches
	 * on each entity's kind. All kinds share the collisionMap shape tables, the tile grid read through
	 * tileMatches and the hitFlags scratch array. Targeting reads the player slot at currentIndex in
	 * posX, posY and flags, and dodging reads the six shot slots in shotX, shotY and shotFlags. An
	 * entity is retired by clearing flags 2 and 4, and the damage scans here skip any entity without
	 * both.
	 */
	/**
	 * Extends FullCanvas so drawing can use the whole screen. The fields below hold the map, camera,
	 * player slots and entity pool that the per-frame updates share.
	 */
	/**
	 * Runs once per frame over the pool. Each entity's shape is refreshed first, and then exactly
	 * one kind branch runs. Later entities see changes made by earlier ones in the same frame,
	 * such as damage from an explosion.
	 */
	private void updateEntities() {
		// No pool means no level is running, so there is nothing to step.
		if (nearbyEntities == null) {
			return;
		}
		for (int i = 0; i < nearbyEntityCount; ++i) {
			Entity entity = nearbyEntities[i];
			int[] box = entity.getBox();
			byte anim = entity.getSpriteSet();
			byte frame = entity.getFrame();
			// The probes in the walker, drop and wreck branches use the shape array read right
			// after this refresh.
			entity.setShape(collisionMap[anim]);
			short[][] shape = entity.getShape();
			// Kinds 0, 1, 9, 13 and 28 share walker physics; only kinds 9 and 13 pass the reach
			// test and shoot.
			if (entity.getKind() == 0 || entity.getKind() == 1 || entity.getKind() == 9 || entity.getKind() == 13 || entity.getKind() == 28) {
				// Flag 8 means airborne. It is set on every frame and cleared only when a foot
				// lands, so gravity adds 2 per frame up to 10: a fall from rest moves 2, 4, 6, 8,
				// 10, 10 pixels.
				if (entity.hasFlag(8)) {
					entity.setVelY((short) (entity.getVelY() + 2));
					if (entity.getVelY() > 10) {
						entity.setVelY((short) 10);
					}
					entity.setY((short) (entity.getY() + entity.getVelY()));
				}
				// The entity is assumed airborne until the probe below finds ground under a foot.
				entity.setFlag(8);
				int blocked = 0;
				// A value of -1 means no door under a foot; 0 or 1 records whether point 6 or
				// point 7 stood on one.
				entity.setDoorSide((byte) -1);
				// Keeps x between box[0]+box[2] and mapPixelWidth-(box[0]+box[2]); for example, a
				// box with offset 4 and width 10 holds x inside 14 pixels of either edge. Hitting
				// a limit counts as blocked, so a patroller turns there.
				if (entity.getX() > mapPixelWidth - (box[0] + box[2])) {
					entity.setX((short) (mapPixelWidth - (box[0] + box[2])));
					blocked = 1;
				} else if (entity.getX() < 0 + (box[0] + box[2])) {
					entity.setX((short) (0 + (box[0] + box[2])));
					blocked = 1;
				}
				short pushX = 0;
				short pushY = 0;

				for (int point = 0; point < hitFlags.length; ++point) {
					hitFlags[point] = false;
				}

				// Shape points have these roles here: 1, 6 and 7 are feet; 0, 4 and 5 the head; 3,
				// 5 and 7 the right side; 2, 4 and 6 the left side. Each point is turned into a
				// cell, and points outside the map are ignored.
				for (int point = 0; point < shape.length; ++point) {
					int tileX = (entity.getX() + shape[point][0]) / tileSize;
					int tileY = (entity.getY() + shape[point][1]) / tileSize;
					if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
						// A foot on a floor cell (code 0, BRICK, WALL, BLOCK or SPIKE) goes to the
						// landing branch. Any other point, or a foot on any other cell, is tested
						// for side contact.
						if (!tileMatches(tileX, tileY, floorCode) && !tileMatches(tileX, tileY, TILE_BRICK) && !tileMatches(tileX, tileY, TILE_WALL)
								&& !tileMatches(tileX, tileY, TILE_BLOCK) && !tileMatches(tileX, tileY, TILE_SPIKE)
								|| point != 1 && point != 6 && point != 7) {
							// Only LADDER2, BONUS and ENEMY cells push the body back and set
							// hitFlags; any other cell is ignored unless a foot stands on a door.
							if (!tileMatches(tileX, tileY, TILE_SOLID) && !tileMatches(tileX, tileY, TILE_BONUS) && !tileMatches(tileX, tileY, TILE_ENEMY)) {
								// a door under the feet turns the walker around
								if (tileMatches(tileX, tileY, TILE_DOOR) && (point == 1 || point == 6 || point == 7)) {
									blocked = 1;
									if (point == 6) {
										entity.setDoorSide((byte) 0);
									} else if (point == 7) {
										entity.setDoorSide((byte) 1);
									}
								}
							} else {
								blocked = 1;
								hitFlags[point] = true;
								// The head push applies only while rising, when lastY is greater
								// than y. It moves the head point to the cell's lower edge: with a
								// tile size of 18 and the head at y 95 in row 5, pushY = 90+18-95
								// = 13.
								if ((point == 0 || point == 4 || point == 5) && entity.getLastY() > entity.getY()) {
									pushY = (short) (tileSize * tileY + tileSize - (entity.getY() + shape[point][1]));
								}
								// The right-side push leaves the point one pixel left of the cell:
								// a point at x 100 in column 5 with tiles of 18 gives 90-100-1 =
								// -11, ending at 89 in column 4. Later matching points overwrite
								// pushX.
								if (point == 3 || point == 5 || point == 7) {
									pushX = (short) (tileSize * tileX - (entity.getX() + shape[point][0]) - 1);
								}
								// The left-side push moves the point to the cell's right edge: a
								// point at x 100 in column 5 gives 90+18-100 = 8, ending at 108 in
								// column 6.
								if (point == 2 || point == 4 || point == 6) {
									pushX = (short) (tileSize * tileX + tileSize - (entity.getX() + shape[point][0]));
								}
							}
						} else if (entity.hasFlag(8) && entity.getVelY() >= 0) {
							// Landing requires being airborne and not rising. It puts that foot at
							// the middle of its cell: with tiles of 18, row 10 and a foot offset
							// of 20, y = 180+9-20 = 169.
							entity.setVelY((short) 0);
							entity.clearFlag(8);
							entity.setY((short) (tileSize * tileY + tileSize / 2 - shape[point][1]));
						}
					}
				}

				// A head push is dropped once the body is standing, so a ceiling contact while
				// grounded does not shove it down.
				if ((hitFlags[0] || hitFlags[4] || hitFlags[5]) && pushY != 0 && !entity.hasFlag(8)) {
					pushY = 0;
				}

				// A head point and a foot point blocked on the same side form a wall, not a
				// ceiling, so the vertical push is dropped.
				if ((hitFlags[0] && hitFlags[1]) || (hitFlags[4] && hitFlags[6]) || (hitFlags[5] && hitFlags[7])) {
					pushY = 0;
				}

				// Left and right points blocked at the same height mean the cells span the body,
				// so the horizontal push is dropped.
				if ((hitFlags[2] && hitFlags[3]) || (hitFlags[4] && hitFlags[5]) || (hitFlags[6] && hitFlags[7])) {
					pushX = 0;
				}

				// Upward speed is cancelled only for a true ceiling bump: a head point hit, no
				// blocked pair forming a wall, and velY still negative.
				if ((hitFlags[0] || hitFlags[4] || hitFlags[5]) && (!hitFlags[4] || !hitFlags[2])
						&& (!hitFlags[5] || !hitFlags[3]) && (!hitFlags[2] || !hitFlags[6]) && (!hitFlags[3] || !hitFlags[7])
						&& (!hitFlags[4] || !hitFlags[6]) && (!hitFlags[5] || !hitFlags[7]) && entity.getVelY() < 0) {
					entity.setVelY((short) 0);
				}

				entity.setX((short) (entity.getX() + pushX));
				entity.setY((short) (entity.getY() + pushY));
				// lastY keeps the corrected y so that next frame's head test can tell whether the
				// body rose.
				entity.setLastY(entity.getY());

				// Everything below, including timers and death handling, is skipped during a
				// cutscene.
				if (!cutscene) {
					// Behaviour runs only when grounded, active (flag 4) and not in hit state 512.
					if (!entity.hasFlag(8) && entity.hasFlag(4) && !entity.hasFlag(512)) {
						// Subtype 0 is patrolling. When blocked, flag 16 (facing left) flips
						// unless doorSide pins it: doorSide 1 keeps it set and doorSide 0 keeps it
						// clear.
						if (entity.getSubtype() == 0) {
							if (blocked != 0) {
								int turned = 0;
								if (entity.hasFlag(16) && entity.getDoorSide() != 1) {
									entity.clearFlag(16);
									turned = 1;
								} else if (!entity.hasFlag(16) && entity.getDoorSide() != 0) {
									entity.setFlag(16);
									turned = 1;
								}
								// After a turn, kinds 9 and 13 pause in subtype 6 for 36 frames.
								if (entity.getSubtype() != 6 && (entity.getKind() == 9 || entity.getKind() == 13) && turned != 0) {
									entity.setSubtype((byte) 6);
									entity.setTimer((short) 36);
								}
							}
							// Flag 262144 comes from the reach check of the previous frame; while
							// it is set, the walker stands in action 4 instead of moving 3 pixels
							// per frame toward its facing.
							if (!entity.hasFlag(262144)) {
								entity.setX((short) (entity.getX() + (entity.hasFlag(16) ? -3 : 3)));
								// footBefore is just the vertical offset of shape row 1, because
								// the y terms cancel. After the action and shape change, y moves
								// by the opposite of the change, so the foot keeps its height: an
								// offset going from 20 to 24 lowers y by 4.
								int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
								frame = entity.setAction((byte) 0, true);
								entity.setShape(collisionMap[anim]);
								int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
								entity.setY((short) (entity.getY() - (footAfter - footBefore)));
							} else {
								int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
								frame = entity.setAction((byte) 4, true);
								entity.setShape(collisionMap[anim]);
								int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
								entity.setY((short) (entity.getY() - (footAfter - footBefore)));
							}
						} else if (entity.getTimer() > 0 && entity.getSubtype() == 6) {
							// A pause with time left holds action 4 without looping.
							int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
							frame = entity.setAction((byte) 4, false);
							entity.setShape(collisionMap[anim]);
							int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
							entity.setY((short) (entity.getY() - (footAfter - footBefore)));
						} else if (entity.getTimer() == 0 && entity.getSubtype() == 6) {
							// When the pause ends, patrolling resumes, and a living walker gets a
							// 24-frame cooldown.
							entity.setSubtype((byte) 0);
							if (entity.getHealth() > 0) {
								entity.setTimer((short) 24);
							}
						}
					}
					// Cleared every frame and set again only in the reach branch, so it reflects
					// only the latest check.
					entity.clearFlag(262144);
					if (entity.hasFlag(512)) {
						if (entity.getHitTimer() <= 0) {
							entity.clearFlag(512);
						}
						entity.setTimer((byte) (entity.getHitTimer() - 1));
					}
					// Flag 1024 is the hurt reaction and lasts until counter reaches 0. The
					// counter is then rearmed at 6 and decremented to 5 in the same frame. Kinds
					// other than 9 and 13 re-anchor their foot.
					if (entity.hasFlag(1024)) {
						if (entity.getCounter() == 0) {
							entity.clearFlag(1024);
							entity.setCounter((byte) 6);
						}
						entity.setCounter((byte) (entity.getCounter() - 1));
						if (entity.getKind() != 9 && entity.getKind() != 13) {
							int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
							entity.setShape(collisionMap[anim]);
							int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
							entity.setY((short) (entity.getY() - (footAfter - footBefore)));
						}
					}
					// Flag 524288 blinks the sprite by toggling showing every frame until blinkTimer
					// reaches 0, after which showing is set back to true. While it is set, the
					// reach and attack logic below is skipped.
					if (entity.hasFlag(524288)) {
						entity.setShowing(!entity.isShowing());
						if (entity.getBlinkTimer() == 0) {
							entity.clearFlag(524288);
							entity.setShowing(true);
						}
						entity.setBlinkTimer((byte) (entity.getBlinkTimer() - 1));
					} else if (entity.getKind() != 9 && entity.getKind() != 13
							|| distance(posX[currentIndex], posY[currentIndex], entity.getX(), entity.getY()) > 176
							|| posY[currentIndex] + spriteSize[3] / 2 <= entity.getY() - collisionMap[anim][frame][3] / 2
							|| posY[currentIndex] - spriteSize[3] / 2 >= entity.getY() + collisionMap[anim][frame][3] / 2
							|| entity.getHealth() <= 0) {
						// Reached for non-shooting kinds, for a dead walker, or when the player is
						// over 176 pixels away by distance() or its height span (spriteSize[3])
						// misses the walker's frame height. A living walker then just rearms a
						// 24-frame cooldown whenever its timer is 0, unless it is pausing.
						if (entity.getTimer() == 0 && entity.getHealth() > 0 && entity.getSubtype() != 6) {
							entity.setSubtype((byte) 0);
							entity.setTimer((short) 24);
						}
					} else {
						// the player is in reach of this enemy
						if (entity.getSubtype() == 6) {
							entity.setSubtype((byte) 0);
						}
						// Marks the player as close ahead, which stops the patrol walk on the next
						// frame.
						if (posX[currentIndex] + spriteSize[2] / 2 >= entity.getX() - collisionMap[anim][frame][2] && entity.hasFlag(16)
								|| posX[currentIndex] - spriteSize[2] / 2 <= entity.getX() + collisionMap[anim][frame][2] && !entity.hasFlag(16)) {
							entity.setFlag(262144);
						} else {
							entity.clearFlag(262144);
						}
						if (entity.getTimer() == 0) {
							// An attack is chosen only at cooldown 0 and with the player in front,
							// judged from flag 16. A player behind takes the final else branch,
							// which turns the walker around.
							if (posX[currentIndex] + spriteSize[2] / 2 < entity.getX() && entity.hasFlag(16)
									|| posX[currentIndex] - spriteSize[2] / 2 > entity.getX() && !entity.hasFlag(16)) {
								if (entity.getSubtype() == 0) {
									int roll;
									int attack;
									// Rolls below 5 pick attack 2, rolls 5 to 7 pick 3, and higher
									// rolls pick 1; a roll of 6, for example, picks 3.
									if ((roll = nextRandomBelow(10)) < 5) {
										attack = 2;
									} else if (roll < 8) {
										attack = 3;
									} else {
										attack = 1;
									}
									entity.setSubtype((byte) attack);
									// Attack 3 becomes 4 when a second roll beats 8 if player flag
									// 0x100 is set, or beats 4 otherwise, so that bit makes the
									// switch rarer.
									if (entity.getSubtype() == 3
											&& nextRandomBelow(10) > ((flags[currentIndex] & 0x100) != 0 ? 8 : 4)) {
										entity.setSubtype((byte) 4);
									}
									// Kind 13 firing attack 2 stores nextRandomBelow(3) extra shots for
									// a burst.
									if (entity.getSubtype() == 2 && entity.getKind() == 13) {
										entity.setBurst((byte) nextRandomBelow(3));
									}
								} else if (entity.getSubtype() == 1) {
									// Subtype 1 plays action 4 once, then holds in subtype 5 for
									// 12 frames.
									int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setAction((byte) 4, false);
									entity.setShape(collisionMap[anim]);
									int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setY((short) (entity.getY() - (footAfter - footBefore)));
									entity.setSubtype((byte) 5);
									entity.setTimer((short) 12);
								} else if (entity.getSubtype() == 2) {
									// Subtype 2 plays action 1 and releases a shot when the action step is
									// 1. Kind 9 fires kind 10 and the others fire kind 14, at
									// speed 10 toward the facing. Kind 9 facing right at (200,150)
									// spawns at (237,136).
									int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setAction((byte) 1, false);
									entity.setShape(collisionMap[anim]);
									int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setY((short) (entity.getY() - (footAfter - footBefore)));
									playSound(27);
									// When the action ends, kind 13 with burst left spends one and
									// fires again 6 frames later; otherwise the walker returns to
									// patrol with a 24-frame cooldown.
									if (entity.isDone()) {
										if (entity.getKind() == 13 && entity.getBurst() > 0) {
											entity.setBurst((byte) (entity.getBurst() - 1));
											entity.setSubtype((byte) 2);
											entity.setTimer((short) 6);
										} else {
											entity.setSubtype((byte) 0);
											entity.setTimer((short) 24);
										}
									} else if (entity.getActionStep() == 1) {
										int offsetX = entity.getKind() == 13 ? 25 : 37;
										int offsetY = entity.getKind() == 13 ? 40 : 14;
										Entity shot;
										if ((shot = allocEntity(entity.getKind() == 9 ? (byte) 10 : (byte) 14,
												entity.getX() + (entity.hasFlag(16) ? -offsetX : offsetX), entity.getY() - offsetY,
												entity.hasFlag(16) ? -10 : 10, 0)) != null) {
											if (entity.hasFlag(16)) {
												shot.setFlag(16);
											}
											// The cooldown is rearmed only when allocEntity
											// returned a shot, so a full pool spawns nothing here.
											entity.setTimer((short) 24);
										}
									}
								} else if (entity.getSubtype() == 3) {
									// Subtype 3 works like 2 but releases at step 2 with speed
									// 12 and offsets 35/10, or 20/36 for kind 13. It ends in
									// subtype 5 for 6 frames.
									int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setAction((byte) 3, false);
									entity.setShape(collisionMap[anim]);
									int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setY((short) (entity.getY() - (footAfter - footBefore)));
									playSound(27);
									if (entity.isDone()) {
										entity.setSubtype((byte) 5);
										entity.setTimer((short) 6);
									} else if (entity.getActionStep() == 2) {
										int shotKind = entity.getKind() == 9 ? 10 : 14;
										int offsetX = entity.getKind() == 13 ? 20 : 35;
										int offsetY = entity.getKind() == 13 ? 36 : 10;
										Entity shot;
										if ((shot = allocEntity((byte) shotKind, entity.getX() + (entity.hasFlag(16) ? -offsetX : offsetX),
												entity.getY() - offsetY, entity.hasFlag(16) ? -12 : 12, 0)) != null) {
											if (entity.hasFlag(16)) {
												shot.setFlag(16);
											}
											entity.setTimer((short) 24);
										}
									}
								} else if (entity.getSubtype() == 4) {
									// Subtype 4 plays action 2 once and holds subtype 5 for 12
									// frames; the dodge below also selects it.
									int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setAction((byte) 2, false);
									entity.setShape(collisionMap[anim]);
									int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
									entity.setY((short) (entity.getY() - (footAfter - footBefore)));
									entity.setSubtype((byte) 5);
									entity.setTimer((short) 12);
								} else if (entity.getSubtype() == 5 && entity.getTimer() == 0) {
									// Subtype 5 is a hold, and when its timer reaches 0 the walker
									// returns to patrol with no cooldown.
									entity.setSubtype((byte) 0);
									entity.setTimer((short) 0);
								}
							} else {
								// Faces the player by flipping flag 16; when the x values are
								// equal, the walker ends up facing left.
								entity.setSubtype((byte) 1);
								if (entity.hasFlag(16)) {
									if (posX[currentIndex] > entity.getX()) {
										entity.clearFlag(16);
									}
								} else if (posX[currentIndex] <= entity.getX()) {
									entity.setFlag(16);
								}
							}
							// sometimes duck away from an incoming player shot
							if (nextRandomBelow(10) >= 4 && !entity.hasFlag(524288)) {
								// Runs on rolls of 4 or more while not blinking. A shot slot with
								// bit 2 set in shotFlags that lies in front and within half the
								// frame height switches the walker to subtype 4 for 12 frames, and
								// the first match ends the scan.
								for (int shotIndex = 0; shotIndex < 6; shotIndex++) {
									if ((shotFlags[shotIndex] & 2) != 0 && (shotX[shotIndex] < entity.getX() && entity.hasFlag(16)
											|| shotX[shotIndex] > entity.getX() && !entity.hasFlag(16))
											&& shotY[shotIndex] > entity.getY() - collisionMap[anim][entity.getFrame()][3] / 2
											&& shotY[shotIndex] < entity.getY() + collisionMap[anim][entity.getFrame()][3] / 2) {
										entity.setSubtype((byte) 4);
										entity.setTimer((short) 12);
										break;
									}
								}
							}
						}
					}
					// Death plays action 5 once and clears flag 4, which keeps the behaviour
					// branch from running on later frames.
					if (entity.getHealth() <= 0) {
						entity.clearFlag(1024);
						int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
						entity.setAction((byte) 5, false);
						entity.setShape(collisionMap[anim]);
						int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
						entity.setY((short) (entity.getY() - (footAfter - footBefore)));
						entity.clearFlag(4);
						// When death finishes, a kind 4 drop is spawned at the box centre with 120
						// frames and value 50, killCount counts the kill, and the walker is retired.
						// Only the first such kill shows label 85 and deactivates the trigger
						// found by findTriggerBySequence(11, 104).
						if (entity.isDone()) {
							Entity drop;
							if ((drop = spawnEntity((byte) 4, entity.getX() + box[0] + box[2] / 2, entity.getY(), 0, 0, 0)) != null) {
								drop.setTimer((short) 120);
								drop.setHealth((short) 50);
							}
							++killCount;
							entity.clearFlag(4);
							entity.clearFlag(2);
							if ((shownHints & 2) == 0) {
								shownHints |= 2;
								messageState = 1;
								message = getLabel(85);
								deactivateObject(findTriggerBySequence(11, 104));
							}
						} else {
							// Until then, facing is forced to true, which stops any blink.
							entity.setShowing(true);
						}
					}
					// The timer counts down once per frame. While it runs, a living walker outside
					// subtypes 5 and 6 is held at subtype 0.
					if (entity.getTimer() > 0) {
						entity.setTimer((short) (entity.getTimer() - 1));
						if (entity.getHealth() > 0 && entity.getSubtype() != 5 && entity.getSubtype() != 6) {
							entity.setSubtype((byte) 0);
						}
					}
				}
			} else if (entity.getKind() == 2 || entity.getKind() == 10 || entity.getKind() == 12 || entity.getKind() == 14 || entity.getKind() == 30) {
				// Kinds 2, 10, 12, 14 and 30 are projectiles, retired once they are more than half
				// a frame width past either map edge.
				if (entity.getX() > mapPixelWidth + collisionMap[anim][frame][2] / 2) {
					entity.clearFlag(2);
					entity.clearFlag(4);
				} else if (entity.getX() < 0 - collisionMap[anim][frame][2] / 2) {
					entity.clearFlag(2);
					entity.clearFlag(4);
				}
				int nextX = entity.getX() + entity.getVelX();
				int nextY = entity.getY() + entity.getVelY();
				// The next position is mapped to a cell with the literal 18. The move is taken
				// only strictly between the first and last columns and not into a LADDER2 cell;
				// otherwise the projectile is retired where it is.
				int tileX = nextX / 18;
				int tileY = nextY / 18;
				if (tileX > 0 && tileX < mapWidth - 1 && !tileMatches(tileX, tileY, TILE_SOLID)) {
					entity.setX((short) nextX);
					entity.setY((short) nextY);
				} else {
					entity.clearFlag(2);
					entity.clearFlag(4);
				}
				// Kind 12 plays motion 7 once, kind 10 loops it, and the others loop action 0.
				if (entity.getKind() == 12) {
					entity.setMotion(7, false);
				} else if (entity.getKind() == 10) {
					entity.setMotion(7, true);
				} else {
					entity.setAction((byte) 0, true);
				}
			} else if (entity.getKind() == 3) {
				// Kind 3 shows motion 2 when its pumpDone entry is set and motion 1 otherwise.
				if (pumpDone[entity.getSubtype()]) {
					entity.setMotion(2, true);
				} else {
					entity.setMotion(1, true);
				}
			} else if (entity.getKind() == 15) {
				// Kind 15 shows motion 4 when its alerted entry is set and motion 3 otherwise.
				if (switchOn[entity.getSubtype()]) {
					entity.setMotion(4, true);
				} else {
					entity.setMotion(3, true);
				}
			} else if (entity.getKind() == 4) {
				// Kind 4 drops fall with walker gravity and land on code 0, BRICK, WALL or BLOCK
				// under a foot, with no side contact and no spike floor.
				if (entity.hasFlag(8)) {
					entity.setVelY((short) (entity.getVelY() + 2));
					if (entity.getVelY() > 10) {
						entity.setVelY((short) 10);
					}
					entity.setY((short) (entity.getY() + entity.getVelY()));
				}
				entity.setFlag(8);
				for (int point = 0; point < hitFlags.length; ++point) {
					hitFlags[point] = false;
				}
				for (int point = 0; point < shape.length; ++point) {
					int tileX = (entity.getX() + shape[point][0]) / tileSize;
					int tileY = (entity.getY() + shape[point][1]) / tileSize;
					if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight && (tileMatches(tileX, tileY, floorCode)
							|| tileMatches(tileX, tileY, TILE_BRICK) || tileMatches(tileX, tileY, TILE_WALL) || tileMatches(tileX, tileY, TILE_BLOCK))
							&& (point == 1 || point == 6 || point == 7) && entity.hasFlag(8) && entity.getVelY() >= 0) {
						entity.setVelY((short) 0);
						entity.clearFlag(8);
						entity.setY((short) (tileSize * tileY + tileSize / 2 - shape[point][1]));
					}
				}
				// Subtype 0 drops wait out their timer and blink for the last 24 frames. One
				// spawned with 120 stays steady for 96 frames, blinks for 24 and is removed at 0.
				if (entity.getSubtype() == 0) {
					entity.setAction((byte) 0, true);
					entity.setTimer((short) (entity.getTimer() - 1));
					// blink before vanishing
					if (entity.getTimer() < 24) {
						entity.setShowing(!entity.isShowing());
					}
					if (entity.getTimer() <= 0) {
						entity.clearFlag(4);
						entity.clearFlag(2);
					}
				} else {
					// Other drops play action 1 once, then call playSound(12) and retire.
					entity.setAction((byte) 1, false);
					if (entity.isDone()) {
						playSound(12);
						entity.clearFlag(4);
						entity.clearFlag(2);
					}
				}
			} else if (entity.getKind() == 7) {
				// Kind 7 charges loop motion 1, and x advances by velX only while airborne, so a
				// charge stops sliding once it lands.
				entity.setMotion(1, true);
				if (entity.hasFlag(8)) {
					entity.setVelY((short) (entity.getVelY() + 2));
					if (entity.getVelY() > 10) {
						entity.setVelY((short) 10);
					}
					entity.setY((short) (entity.getY() + entity.getVelY()));
					entity.setX((short) (entity.getX() + entity.getVelX()));
				}

				entity.setFlag(8);
				int hit = 0;
				int explode = 0;
				short pushX = 0;
				short pushY = 0;

				for (int point = 0; point < hitFlags.length; ++point) {
					hitFlags[point] = false;
				}

				for (int point = 0; point < shape.length; ++point) {
					int tileX = (entity.getX() + shape[point][0]) / tileSize;
					int tileY = (entity.getY() + shape[point][1]) / tileSize;
					if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
						// Landing on a floor cell detonates the charge. Its y snap uses half the
						// frame height, not the foot offset, so the frame's bottom sits at the
						// cell middle.
						if ((tileMatches(tileX, tileY, floorCode) || tileMatches(tileX, tileY, TILE_BRICK) || tileMatches(tileX, tileY, TILE_WALL)
								|| tileMatches(tileX, tileY, TILE_BLOCK)) && (point == 1 || point == 6 || point == 7) && entity.hasFlag(8)
								&& entity.getVelY() >= 0) {
							entity.setVelY((short) 0);
							entity.clearFlag(8);
							entity.setY((short) (tileSize * tileY + tileSize / 2 - collisionMap[anim][frame][3] / 2));
							hit = 1;
							explode = 1;
						}

						// Touching LADDER2, BONUS or ENEMY also detonates it; these pushes measure
						// from the frame's half width and height rather than from the point
						// offsets.
						if (tileMatches(tileX, tileY, TILE_SOLID) || tileMatches(tileX, tileY, TILE_BONUS) || tileMatches(tileX, tileY, TILE_ENEMY)) {
							hitFlags[point] = true;
							if ((point == 0 || point == 4 || point == 5) && entity.getLastY() > entity.getY()) {
								pushY = (short) (tileSize * tileY + tileSize - (entity.getY() - collisionMap[anim][frame][3] / 2));
							}

							if (point == 3 || point == 5 || point == 7) {
								pushX = (short) (tileSize * tileX - (entity.getX() + collisionMap[anim][frame][2] / 2) - 1);
							}

							if (point == 2 || point == 4 || point == 6) {
								pushX = (short) (tileSize * tileX + tileSize - (entity.getX() - collisionMap[anim][frame][2] / 2));
							}

							hit = 1;
							explode = 1;
						}
					}
				}

				entity.setX((short) (entity.getX() + pushX));
				entity.setY((short) (entity.getY() + pushY));
				entity.setLastY(entity.getY());

				// The charge also detonates on its first overlap with any other active entity
				// except kinds 19, 3 and 15, passing that entity's kind to playKindSound.
				for (int other = 0; other < nearbyEntityCount; ++other) {
					Entity target;
					if ((target = nearbyEntities[other]).getKind() != 19 && target.getKind() != 3 && target.getKind() != 15 && target.hasFlag(2)
							&& target.hasFlag(4) && other != i) {
						int[] targetBox = target.getBox();
						int boxX = targetBox[0];
						int boxY = targetBox[1];
						int boxWidth = targetBox[2];
						int boxHeight = targetBox[3];
						if (entity.overlaps(target.getX() + boxX, target.getY() + boxY, boxWidth, boxHeight)) {
							explode = 1;
							hit = 1;
							playKindSound(target.getKind());
							break;
						}
					}
				}

				if (explode != 0) {
					// The blast starts at the charge's x. If the player is to the right and the
					// next column is LADDER2, it jumps to the left edge of that column.
					int spawnX = entity.getX();
					int column = entity.getX() / 18;
					int row = entity.getY() / 18;
					if (posX[currentIndex] > entity.getX() && column < mapWidth - 1 && tileMatches(column + 1, row, TILE_SOLID)) {
						++column;
						spawnX = column * 18;
					}

					// move the explosion out of the wall, away from the player
					for (; column > 0 && column < mapWidth - 1 && tileMatches(column, row, TILE_SOLID); column = spawnX / 18) {
						if (posX[currentIndex] <= entity.getX()) {
							spawnX -= 18;
						} else {
							spawnX += 18;
						}
					}

					// The kind 8 blast appears on the charge's own row, and playSound(10) follows.
					Entity blast = allocEntity((byte) 8, spawnX, entity.getY(), 0, 0);
					if (blast != null) {
						blast.playAction(0, false);
					}
					playSound(10);
				}

				// hit is always set together with explode here, so a charge is retired on the
				// frame it explodes.
				if (hit != 0) {
					entity.clearFlag(4);
					entity.clearFlag(2);
				}
			} else if (entity.getKind() == 8) {
				// Kind 8 blasts index damagePercent by the action step. Each overlapping frame costs
				// 50*pct/100, which is 40 at 80 and 50 at 100; frames 7 to 9 cost nothing. Kind 4
				// drops, and kind 6 when currentLevel is 11, are never hit.
				byte[] damagePercent = new byte[]{80, 80, 80, 100, 80, 80, 80, 0, 0, 0};

				for (int other = 0; other < nearbyEntityCount; ++other) {
					Entity target;
					if ((target = nearbyEntities[other]).getKind() != 4 && (target.getKind() != 6 || currentLevel != 11) && target.hasFlag(2) && target.hasFlag(4) && other != i) {
						int[] targetBox = target.getBox();
						int boxX = targetBox[0];
						int boxY = targetBox[1];
						int boxWidth = targetBox[2];
						int boxHeight = targetBox[3];
						if (entity.overlaps(target.getX() + boxX, target.getY() + boxY, boxWidth, boxHeight)) {
							// Health drops on every frame the overlap lasts, not once per blast.
							target.setHealth((short) (target.getHealth() - 50 * damagePercent[entity.getActionStep()] / 100));
							// The hurt reaction starts only if the target is not already blinking.
							// It sets flag 1024 for 6 frames, a blink lasting the blast's counter
							// plus 12, and hit state 512 for 6 if not already set, then calls
							// playHurtSound(kind, 3).
							if (!target.hasFlag(524288)) {
								target.setFlag(1024);
								target.setCounter((byte) 6);
								target.setFlag(524288);
								target.setBlinkTimer((byte) (entity.getCounter() + 12));
								if (!target.hasFlag(512)) {
									target.setFlag(512);
									target.setTimer((byte) 6);
								}

								playHurtSound(target.getKind(), 3);
							}
						}
					}
				}

				// The blast retires when its action finishes.
				entity.setAction((byte) 0, false);
				if (entity.isDone()) {
					entity.clearFlag(4);
					entity.clearFlag(2);
				}
			} else if (entity.getKind() == 11) {
				// Kind 11 is handled by updateBoss; kinds 19 and 16 just loop motions 2 and 0.
				updateBoss(entity, box, anim, frame, shape);
			} else if (entity.getKind() == 19) {
				entity.setMotion(2, true);
			} else if (entity.getKind() == 16) {
				entity.setMotion(0, true);
			} else if (entity.getKind() == 17 || entity.getKind() == 6) {
				// Kinds 17 and 6 loop motion 1 while hurt and otherwise play motion 0 once.
				if (entity.hasFlag(1024)) {
					entity.setMotion(1, true);
				} else {
					entity.setMotion(0, false);
				}
				// Subtype 1 while hurt counts down unless frozen and retires at 0. On level
				// 12 it also clears cameraLocked and scrolls from the entity to 35 pixels ahead of
				// the player, on the left when player flag 4 is set.
				if (entity.getSubtype() == 1 && entity.hasFlag(1024)) {
					if (entity.getCounter() > 0 && !frozen) {
						entity.setCounter((byte) (entity.getCounter() - 1));
					} else if (!frozen) {
						entity.clearFlag(1024);
						entity.clearFlag(4);
						entity.clearFlag(2);
						if (currentLevel == 12) {
							cameraLocked = false;
							scrollTo(entity.getX(), entity.getY(),
									posX[currentIndex] + ((flags[currentIndex] & 4) != 0 ? -35 : 35), posY[currentIndex]);
						}
					}
				}
			} else if (entity.getKind() == 18 || entity.getKind() == 29) {
				// Kinds 18 and 29 loop motion 1 while alive. Their death is handled only when not
				// frozen and currentLevel is not 11; it clears the hurt and blink flags and plays
				// motion 0 once with the foot kept anchored.
				if (entity.getHealth() > 0) {
					entity.setMotion(1, true);
				}

				if (entity.getHealth() <= 0 && !frozen && currentLevel != 11) {
					entity.clearFlag(1024);
					entity.clearFlag(524288);
					entity.setShowing(true);
					int footBefore = entity.getY() + entity.getShape()[1][1] - entity.getY();
					entity.setMotion(0, false);
					entity.setShape(collisionMap[anim]);
					int footAfter = entity.getY() + entity.getShape()[1][1] - entity.getY();
					entity.setY((short) (entity.getY() - (footAfter - footBefore)));

					// Flag 64 makes the defeat outcome run once. On level 4, it shows label
					// 108, calls setSoftKeys(1, 3) and spawns kind 16 at the centre of cell (exitTileX,
					// exitTileY); with 3 and a tile size of 18 that is x 63. The camera then
					// scrolls there.
					if (entity.isDone() && !entity.hasFlag(64)) {
						if (currentLevel == 4) {
							messageState = 1;
							message = getLabel(108);
							setSoftKeys((byte) 1, (byte) 3);
							entity.setFlag(64);
							spawnEntity((byte) 16, exitTileX * tileSize + tileSize / 2, exitTileY * tileSize + tileSize / 2, 0, 0, 0);
							scrollTo(cameraX, cameraY, exitTileX * tileSize + tileSize / 2, exitTileY * tileSize + tileSize / 2);
							nextTurn();
							deactivateObject(findTriggerBySequence(8, 104));
							animations[0].play(12, 1);

							// Both defeat branches rewrite the listed cells, enemyPoints to
							// TILE_DOOR and brickPoints to TILE_BRICK.
							for (int n = 0; n < enemyPoints.length; ++n) {
								tileTypes[enemyPoints[n][0]][enemyPoints[n][1]] = (byte) TILE_DOOR;
							}

							for (int n = 0; n < brickPoints.length; ++n) {
								tileTypes[brickPoints[n][0]][brickPoints[n][1]] = (byte) TILE_BRICK;
							}

							// setCheckpoint runs after the tile rewrite, so it sees the changed
							// cells.
							setCheckpoint();
						} else if (currentLevel == 12 && entity.getTimer() <= 0) {
							// On level 12, the outcome waits until the timer, decremented
							// just below, reaches 0. It then scrolls from phaseX/phaseY to 35
							// pixels ahead of the player and rewrites the same cells.
							entity.setFlag(64);
							scrollTo(phaseX, phaseY, posX[currentIndex] + ((flags[currentIndex] & 4) != 0 ? -35 : 35), posY[currentIndex]);

							for (int n = 0; n < enemyPoints.length; ++n) {
								tileTypes[enemyPoints[n][0]][enemyPoints[n][1]] = (byte) TILE_DOOR;
							}

							for (int n = 0; n < brickPoints.length; ++n) {
								tileTypes[brickPoints[n][0]][brickPoints[n][1]] = (byte) TILE_BRICK;
							}

							cameraLocked = false;
						}
					}

					if (entity.getTimer() > 0) {
						entity.setTimer((short) (entity.getTimer() - 1));
					}
				}

				// On level 4, the hurt flag blinks the boss until counter is at or below 0,
				// then both flags are cleared and facing restored; the counter is still
				// decremented that frame.
				if (entity.hasFlag(1024) && currentLevel == 4) {
					entity.setShowing(!entity.isShowing());
					if (entity.getCounter() <= 0) {
						entity.clearFlag(1024);
						entity.clearFlag(524288);
						entity.setShowing(true);
					}

					entity.setCounter((byte) (entity.getCounter() - 1));
				}
			} else if (entity.getKind() == 20) {
				// Kind 20 plays motion 1 once. When it finishes, it retires and changes the
				// player's flags: 2048 is cleared and 4096 and 8192 are set.
				entity.setMotion(1, false);
				if (entity.isDone()) {
					entity.clearFlag(4);
					entity.clearFlag(2);
					if (boss != null) {
						boss.clearFlag(2048);
						boss.setFlag(4096);
						boss.setFlag(8192);
					}
				}

				if (boss != null) {
					// Each frame it is pinned to the player, 42+velX pixels ahead on the facing
					// side and 16 pixels up, offset by velY. With the player at x 100 facing right
					// and velX 3, x is 145. It retires when the player's subtype leaves 2 and 3.
					entity.setX((short) (boss.getX() + (boss.hasFlag(16) ? -(42 + entity.getVelX()) : 42 + entity.getVelX())));
					entity.setY((short) (boss.getY() - 16 + entity.getVelY()));
					if (boss.getSubtype() != 2 && boss.getSubtype() != 3) {
						entity.clearFlag(4);
						entity.clearFlag(2);
					}
				}
			} else if (entity.getKind() == 21) {
				// Kind 21 moves by its velocity and lives while its timer runs. When the timer
				// expires it clears the player's flag 8192 and retires.
				entity.setMotion(0, true);
				entity.setX((short) (entity.getX() + entity.getVelX()));
				entity.setY((short) (entity.getY() + entity.getVelY()));
				if (entity.getTimer() > 0) {
					if (boss.getHealth() <= 0) {
						entity.clearFlag(4);
						entity.clearFlag(2);
					}

					entity.setTimer((short) (entity.getTimer() - 1));
				} else {
					if (boss != null) {
						boss.clearFlag(8192);
					}

					entity.clearFlag(4);
					entity.clearFlag(2);
				}
			} else if (entity.getKind() == 22) {
				updateActor(entity, anim);
			} else if (entity.getKind() == 24 || entity.getKind() == 23) {
				// Kinds 24 and 23 fall into this branch once health reaches 0.
				if (entity.getHealth() <= 0) {
					if (entity.getKind() != 23 && (entity.getKind() != 24 || !entity.hasFlag(128))) {
						// The first death of a kind 24 facing right turns it to face left, sets
						// flag 1048576 and restores 300 health. It also spawns a kind 24 wreck
						// with 0 health and flags 128 and 4096, copying its facing flag 16.
						if (entity.getKind() == 24 && entity.isShowing()) {
							entity.setShowing(false);
							entity.setFlag(1048576);
							entity.setHealth((short) 300);
							Entity wreck;
							if ((wreck = allocEntity((byte) 24, entity.getX(), entity.getY(), 0, 0)) != null) {
								wreck.setHealth((short) 0);
								wreck.setFlag(128);
								wreck.setFlag(4096);
								if (entity.hasFlag(16)) {
									wreck.setFlag(16);
								}
							}
						}
					} else {
						// A wreck (kind 23, or kind 24 with flag 128) blinks on even ticks and
						// falls faster than walkers: 4 per frame up to 15.
						if (tick % 2 == 0) {
							entity.setShowing(!entity.isShowing());
						}

						entity.playAction(3, false);
						if (entity.hasFlag(8)) {
							entity.setVelY((short) (entity.getVelY() + 4));
							if (entity.getVelY() > 15) {
								entity.setVelY((short) 15);
							}

							entity.setY((short) (entity.getY() + entity.getVelY()));
						}

						entity.setFlag(8);

						for (int point = 0; point < hitFlags.length; ++point) {
							hitFlags[point] = false;
						}

						for (int point = 0; point < shape.length; ++point) {
							int tileX = (entity.getX() + shape[point][0]) / tileSize;
							int tileY = (entity.getY() + shape[point][1]) / tileSize;
							// A wreck lands only on a foot point, and only below columnRowY -
							// tileSize.
							if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight && (tileMatches(tileX, tileY, floorCode)
									|| tileMatches(tileX, tileY, TILE_BRICK) || tileMatches(tileX, tileY, TILE_WALL) || tileMatches(tileX, tileY, TILE_BLOCK))
									&& (point == 1 || point == 6 || point == 7) && entity.hasFlag(8)
									&& entity.getY() + collisionMap[anim][frame][3] / 2 > columnRowY - tileSize
									&& entity.getVelY() >= 0) {
								entity.setVelY((short) 0);
								entity.clearFlag(8);
								entity.setY((short) (tileSize * tileY + tileSize / 2 - collisionMap[anim][frame][3] / 2));
								// Its first landing while flag 4096 is set gives it a 36-frame
								// timer.
								if (entity.hasFlag(4096)) {
									entity.setTimer((short) 36);
									entity.clearFlag(4096);
								}
							}
						}

						// The wreck is removed once grounded with its timer at 0, or once its top
						// falls below mapPixelHeight. It leaves a drop worth 150 lasting 120
						// frames, is counted in killCount and is turned around.
						if (!entity.hasFlag(8) && entity.getTimer() == 0 || entity.getY() - collisionMap[anim][frame][3] / 2 > mapPixelHeight) {
							Entity drop;
							if ((drop = allocEntity((byte) 4, entity.getX() + box[0] + box[2] / 2, entity.getY(), 0, 0)) != null) {
								drop.setTimer((short) 120);
								drop.setHealth((short) 150);
							}

							++killCount;
							entity.clearFlag(4);
							entity.clearFlag(2);
							entity.turnAround();
						}

						if (entity.getTimer() > 0) {
							entity.setTimer((short) (entity.getTimer() - 1));
						}

						// The hurt flag is cleared every frame while wrecked.
						entity.clearFlag(1024);
					}
				} else if (entity.hasFlag(1024)) {
					// A living kind 23 or 24 that is hurt plays motion 1 or 2, chosen by doorSide,
					// for counter frames, then clears hurt and blink and shows motion 3 or 5.
					if (entity.getCounter() > 0) {
						entity.setCounter((byte) (entity.getCounter() - 1));
						if (entity.getDoorSide() == 0) {
							entity.setMotion(1, true);
						} else {
							entity.setMotion(2, true);
						}
					} else {
						entity.clearFlag(1024);
						entity.clearFlag(524288);
						if (entity.getDoorSide() == 0) {
							entity.setMotion(3, true);
						} else {
							entity.setMotion(5, true);
						}
					}
				}
			} else if (entity.getKind() == 25) {
				if (!pickups[0].hasFlag(4) && !pickups[1].hasFlag(4)) {
					if (boss.hasFlag(65536)) {
						entity.playAction(3, false);
						if (entity.hasFlag(1024)) {
							if (entity.getCounter() > 0) {
								entity.setCounter((byte) (entity.getCounter() - 1));
								entity.setAction((byte) 2, true);
							} else {
								entity.clearFlag(1024);
								entity.clearFlag(524288);
								entity.playAction(3, false);
							}
						}
					} else {
						entity.playAction(4, false);
					}
				} else if (entity.hasFlag(1024)) {
					if (entity.getCounter() > 0) {
						entity.setCounter((byte) (entity.getCounter() - 1));
						entity.setAction((byte) 2, true);
					} else {
						entity.clearFlag(1024);
						entity.clearFlag(524288);
						entity.playAction(4, false);
					}
				}
			}
		}
	}

	/*
	 * Drives a boss-style actor through a cycle of three flag-marked phases, once per call to
	 * updateActor. Bit 16384 places it on the column nearest the current position. Bit 32768 moves it
	 * up to a target row. Bit 65536 makes it bob and attack until it drops back, and then the cycle
	 * restarts. The fields actorColumnX, actorClimbY, columnRowY and energyBaselines are set in earlier phases and read
	 * in later ones, so the phases must run in that order. The shot and bossPart entities are placed
	 * relative to the actor on each call, and a per-call timer paces every step.
	 */
	//Used here, declared in other parts:
	//private void scrollTo(int cameraX, int cameraY, int x, int y)
	//private void playKindSound(int motion)
	//private void playSound(int key)
	//private int nextRandomBelow(int limit)
	//int distance(int x1, int y1, int x2, int y2)

	// pickups holds the parts at the actor's sides (left at even indices), whose energy it watches,
	// and obstacles the parts stacked below it; shot shakes on the row it rises through.
    private void updateActor(Entity actor, byte kind) {
		// Only one phase branch runs per call, and only while energy is positive; bit 131072
		// shortens waits and forces early transitions.
		if (actor.hasFlag(16384) && actor.energy > 0) {
			if (actor.state == 0) {
				// State 0 waits until the timer set at the end of the last cycle runs out, unless
				// bit 131072 skips the wait.
				if (actor.timer <= 0 || actor.hasFlag(131072)) {
					actor.state = 1;
				}
			}
			if (actor.state == 1) {
				byte column = 0;
				for (int i = 0; i < columnOffsets.length; i++) {
					// Both distance calls pass the same y, so this picks the column whose centre
					// is nearest in x; strict less-than keeps the earlier column on ties. With
					// tileSize 16, offsets {1,4} and x 70, the centres are 24 and 72, so column 1
					// wins.
					if (distance(posX[currentIndex], posY[currentIndex],
							columnOffsets[i] * tileSize + tileSize / 2, posY[currentIndex]) < distance(
							posX[currentIndex], posY[currentIndex], columnOffsets[column] * tileSize
									+ tileSize / 2, posY[currentIndex])) {
						column = (byte) i;
					}
				}
				this.actorColumnX = (short) (columnOffsets[column] * tileSize + tileSize / 2);
				// For example, columnRow 3 with tileSize 16 gives 56.
				this.columnRowY = (short) (columnRow * tileSize + (tileSize / 2));
				actor.x = actorColumnX;
				actor.y = (short)(this.columnRowY + collisionMap[kind][1][3]/2 + collisionMap[shot.collisionIndex][0][3]/2);
	 			actor.state = 2; 
				if (actor.hasFlag(131072)) {
					actor.timer = 12;
				} else {
					actor.timer = 24;
				}
				shot.setMotion(0, false);
				shot.showing = true;
				// The shot alternates 5 px either side of the column centre on even and odd ticks,
				// which makes it shake.
				shot.x = (short) (actorColumnX + (tick % 2 == 0 ? +5 : -5));
				shot.y = this.columnRowY;
			} else if (actor.state == 2) {
	  			shot.x = (short) (actorColumnX + (tick % 2 == 0 ? +5 : -5));
				if (actor.timer <= 0) {
					actor.state = 3;
					shot.setMotion(1, false);
				}
			} else if (actor.state == 3) {
				actor.clearFlag(16384); 
				actor.addFlag(32768);
				actor.state = 0;
				if (actor.hasFlag(131072)) {
					this.actorClimbY = posY[currentIndex];
				} else {
					// Centre of markerRow; with bit 131072 set, the current y is used instead.
					this.actorClimbY = (short) (markerRow * tileSize + tileSize / 2);
				}
				playSound(30);
			}
		} else if (actor.hasFlag(32768) && actor.energy > 0) {
			if (actor.state == 0) {
				actor.setMotion(1, false);
				// The actor climbs 20 per call. It can pass actorClimbY by up to 19 and is snapped
				// back on the next call, so state 1 may come one call late. For example, 100 with
				// target 65 goes to 80, then 60, then 65.
				if (actor.y > this.actorClimbY) {
					actor.y -= 20;
				} else if (actor.y <= this.actorClimbY) {
					actor.y = this.actorClimbY;
				}
				if (actor.y == this.actorClimbY) {
					actor.state = 1;
				}

				pickups[0].setMotion(5, false);
				pickups[1].setMotion(5, false);
			} else if (actor.state == 1) {
				// Enters phase 65536 moving down, with 24 calls before the first attack choice.
				actor.timer = 24;
				actor.clearFlag(32768);
				actor.addFlag(65536);
				actor.state = 0;
				actor.direction = 0; // down
				if (!pickups[0].hasFlag(4)
						&& !pickups[1].hasFlag(4)) {
					this.energyBaselines[0] = 
							this.boss.energy;

				} else {
					this.energyBaselines[0] = pickups[0].energy;
					this.energyBaselines[1] = pickups[1].energy;
				}
				// With bit 131072 set, the bobbing is skipped and the actor goes straight to the
				// descent in state 4.
				if (actor.hasFlag(131072)) {
					actor.state = 4;
				}
			}

		} else if (actor.hasFlag(65536) && actor.energy > 0) {
			// The threshold is doubled during state 1. For example, with a baseline of 500 in
			// state 0, energy 399 triggers.
			int damageThreshold = 100; 
			if( actor.state == 1 ) {
				damageThreshold += 100;
			}
			
			if (!pickups[0].hasFlag(4)
					&& !pickups[1].hasFlag(4)) {
				if (this.boss.energy < this.energyBaselines[0] - damageThreshold && !actor.hasFlag(131072)) {
					actor.addFlag(131072);
					actor.counter = 3;
					actor.state = 4;
				}
			} else {
				if (pickups[0].energy < this.energyBaselines[0] - damageThreshold) {
					if (!actor.hasFlag(131072)) {
						actor.addFlag(131072);
						actor.counter = 3;
						actor.state = 4;
					}
				} else if (pickups[1].energy < this.energyBaselines[1] - damageThreshold
						&& !actor.hasFlag(131072)) {
					actor.addFlag(131072);
					actor.counter = 3;
					actor.state = 4;
				}
			}
			// State 0 bobs 20 per call between actorClimbY and actorClimbY plus the kind's second-frame
			// height, reversing at each clamped end.
			if (actor.state == 0) {
				if (actor.direction == 0) {
					actor.y += 20;
					if (actor.y >= this.actorClimbY + collisionMap[kind][1][3]) {
						actor.y = (short) (this.actorClimbY + collisionMap[kind][1][3]);
					}
		
					pickups[0].setMotion(3, false);
					pickups[1].setMotion(3, false);
				} else {
					actor.y -= 20;
					if (actor.y <= this.actorClimbY) {
						actor.y = this.actorClimbY;
					}
			
					pickups[0].setMotion(5, false);
					pickups[1].setMotion(5, false);
				}
				if (actor.y == this.actorClimbY) {
					actor.direction = 0; // down
				} else if (actor.y == this.actorClimbY + collisionMap[kind][1][3]) {
					actor.direction = 1; // up
				}
				if (actor.timer <= 0) {
					// Draws of 2 or less collapse to 1, so only states 1, 3 and 4 come from this
					// draw; state 2 is never chosen here.
					int R = nextRandomBelow(4) + 1;
					if (R <= 2)
						R = 1;
					actor.state = (byte) R;
					if (R == 1) {
						actor.timer = 36;
					} else if (R == 2) {
						actor.timer = 12;
					} else {
						actor.timer = 24;
					}
				}
			} else if (actor.state == 1) {
				int minX = actor.x - (collisionMap[pickups[0].collisionIndex][0][2] >> 1);
				int maxX = actor.x + (collisionMap[pickups[1].collisionIndex][0][2] >> 1);
	
				// The three side steps start as the timer falls below 30, 24 and 18. State 1 lasts
				// 36 calls and then descends.
				if (actor.timer < 30) {
					pickups[0].x -= 10;
					pickups[1].x += 10;
					if (pickups[0].x == minX - 10 || pickups[1].x == maxX + 10) {
						playSound(14);
					}
				}
				if (actor.timer < 24) {
					pickups[0].x += 10;
					pickups[1].x -= 10;
					if (pickups[0].x == minX - 10 || pickups[1].x == maxX + 10) {
						playSound(14);
					}
				}
				if (actor.timer < 18) {
					pickups[0].x -= 10;
					pickups[1].x += 10;
					if (pickups[0].x == minX - 10 || pickups[1].x == maxX + 10) {
						playSound(14);
					}
				}
				if (actor.timer <= 0) {
					actor.state = 4;
				}
			} else if (actor.state == 2) {
				// State 2 keeps bit 131072 set and resets its counter to 6 on every call until the
				// timer ends.
				actor.addFlag(131072);
				actor.counter = 6;
				if (actor.timer <= 0) {
					actor.state = 4;
				}
			} else if (actor.state == 3) {
				if (actor.timer <= 0) {
					actor.state = 4;
				}
			} else if (actor.state == 4) {
		
				if (actor.y < this.columnRowY + collisionMap[kind][1][3]/2 + collisionMap[shot.collisionIndex][0][3]/2) {
					actor.y += 20;
				} else {
					// Reached once the actor is back at its rest height; it pauses 3 calls, or 6
					// without bit 131072.
					shot.setMotion(0, false);
					if (actor.hasFlag(131072)) {
						actor.timer = 3;
					} else {
						actor.timer = 6;
					}
					actor.state = 5;
				}
			} else if (actor.state == 5) {
				if (actor.timer <= 0) {
					// Waits 24 to 72 calls in steps of 12 before leaving state 0 of phase 16384,
					// since nextRandomBelow(5)+2 runs from 2 to 6.
					actor.timer = (short) (12 * (nextRandomBelow(5) + 2));
					actor.clearFlag(65536);
					actor.addFlag(16384);
					actor.state = 0;
					shot.showing = false;

					for (int i = 0; i < pickups.length; i++) {
						pickups[i].showing = true;
						pickups[i].clearFlag(1048576);
					}
					// Each finished cycle counts down, and bit 131072 clears after 3 cycles (6 if
					// state 2 last set it).
					if (actor.hasFlag(131072)) {
						actor.counter--;
						if (actor.counter == 0) {
							actor.clearFlag(131072);
						}
					}
				}
			}
		}
		if (actor.energy <= 0) {
			cameraLocked = false;
			// This runs once on defeat, because state then becomes -1 and this branch no longer
			// matches.
			if (actor.state >= 0) {
				playKindSound(actor.type);
				scrollTo(phaseX, phaseY, actor.x, actor.y);
				actor.state = -1;
			} else if (actor.y < this.columnRowY + collisionMap[kind][1][3]/2 + collisionMap[shot.collisionIndex][0][3]/2 && !locked) {
				actor.state = -1; 
				// Jitters 1 px either side of actorColumnX and sinks 1 or 3 per call until reaching
				// rest height, unless locked.
				actor.x = (short) (this.actorColumnX + (nextRandomBelow(10) * nextRandomBelow(2) == 0 ? +1 : -1));
				actor.y += 2;
				actor.y += (nextRandomBelow(5) * nextRandomBelow(2) == 0 ? +1 : -1);
				if (tick % 2 == 0) {
					actor.showing = !actor.showing;
					bossPart.showing = !bossPart.showing;
					
					for (int i = 0; i < obstacles.length; i++) {
						if( obstacles[i].hasFlag(2)
								&& obstacles[i].hasFlag(4)) {
							obstacles[i].showing = !obstacles[i].showing;
						}
					}
				}

				bossPart.addFlag(1024);
				bossPart.counter = 12;
				// Each time the summed deltaTime passes the current threshold, the index advances
				// and key 10 fires.
				int[] t = Timings.sinkSoundDelays;
				if(sinkSoundIndex>=t.length) { 
					sinkSoundIndex = 0;
				}
				if( (frameTimer+=deltaTime) > t[sinkSoundIndex] ) { 
					sinkSoundIndex++;
					frameTimer = 0;

					playSound(10);
				}
			} else {
				// Once the sinking ends, the camera scrolls 35 px to one side of the current
				// position, depending on bit 4 of its flags. State -2 keeps this from repeating.
				if (actor.state == -1) {
					actor.state = -2;
					scrollTo(phaseX, phaseY, posX[currentIndex]
							+ ((flags[currentIndex] & 4) != 0 ? -35
									: 35), posY[currentIndex]);
				}
				if (!locked) {
					actor.clearFlag(2);
					actor.clearFlag(4);
				}
			}
		}
		for (int i = 0; i < pickups.length; i++) {
			if (pickups[i].hasFlag(2) && pickups[i].hasFlag(4)
					&& pickups[i].energy > 0) {
				pickups[i].x = (short) (actor.x + (i % 2 == 0 ? -15 : +15));
				if (i % 2 == 0) {
					pickups[i].clearFlag(16);
				} else {
					pickups[i].addFlag(16);
				}
				pickups[i].y = (short) (actor.y + 7 - collisionMap[pickups[i].collisionIndex][pickups[i].frameId][3] / 2);
			}
		}
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i].hasFlag(2) && obstacles[i].hasFlag(4)) {
				obstacles[i].y = (short) (actor.y
						+ collisionMap[kind][1][3] / 2
						+ collisionMap[kind][0][3] / 2
						+ (i % 3 * collisionMap[kind][0][3]));
				if (!actor.hasFlag(65536)
						&& actor.state != 1) {
					short offset = (short) (collisionMap[obstacles[i].collisionIndex][0][2] / 2 * ((i % 2) == 0 ? -1
							: +1));
					obstacles[i].x = (short) (actor.x + offset);
				}
				if (i % 2 == 0) {
					obstacles[i].clearFlag(16);
				} else {
					obstacles[i].addFlag(16);
				}
			}
		}
		// bossPart follows the actor at half the kind's second-frame height below it.
		if( bossPart.hasFlag(2)
				&& bossPart.hasFlag(4) ) {
			bossPart.x = actor.x;
			bossPart.y = (short)(actor.y + collisionMap[kind][1][3]/2);
		}
		
		// Decrements once per call and stops at 0, so every timer value above counts calls, not
		// time.
		if (actor.timer > 0)
			actor.timer = (short) (actor.timer - 1);
	}

	/*
	 * Keeps per-entity state in parallel arrays indexed by currentIndex, so each method acts on
	 * whichever entity that field selects at the time of the call. Two searches over doors pick a
	 * neighbouring entry by the y and x of its [1] point, using doorCandidates as a scratch list.
	 * updateHitBoxes turns the current animation frame's bounds into eight collision points in
	 * collisionPoints. setPlayerAnim switches the animation and records the frame it lands on. updateCamera
	 * derives the static camera fields from cameraX and cameraY.
	 */

	// Finds the nearest entity in the next row above or below startIdx, depending on
	// which side of the current entity py lies; ties are broken by distance to (px, py).
	private byte findNextDoorRow(int px, int py, int startIdx) {
		int matchCount = 0;
		// A py below the current entity searches rows with smaller y, so for a start at y=100 with
		// others at 80, 60 and 80, both 80s are kept as ties.
		if (py > posY[currentIndex]) {
			for (int idx = 0; idx < doors.length; idx++) {
				if (idx == startIdx) {
					continue;
				}
				if (doors[idx][1][1] < doors[startIdx][1][1]) {
					// A strictly nearer row discards the earlier candidates by resetting
					// matchCount to 1, so only the nearest row survives.
					if (matchCount == 0 || doors[idx][1][1] > doors[doorCandidates[0]][1][1]) {
						doorCandidates[0] = (byte) idx;
						matchCount = 1;
					} else if (doors[idx][1][1] == doors[doorCandidates[0]][1][1]) {
						doorCandidates[matchCount++] = (byte) idx;
					}
					continue;
				}
			}
			if (matchCount == 1) {
				return doorCandidates[0];
			} else if (matchCount > 1) {
				// Only a strictly smaller distance replaces the best, so among equal distances the
				// earliest candidate wins, and the winner is also left in doorCandidates[0].
				int bestIdx = 0;
				for (int i = 0; i < matchCount; i++) {
					int distI = distance(px, py, doors[doorCandidates[i]][1][0], doors[doorCandidates[i]][1][1]);
					int distBest = distance(px, py, doors[doorCandidates[bestIdx]][1][0], doors[doorCandidates[bestIdx]][1][1]);
					if (distI < distBest) {
						bestIdx = i;
					}
				}
				doorCandidates[0] = doorCandidates[bestIdx];
				return doorCandidates[0];
			}
		} else {
			for (int idx = 0; idx < doors.length; idx++) {
				if (idx == startIdx) {
					continue;
				}
				if (doors[idx][1][1] > doors[startIdx][1][1]) {
					if (matchCount == 0 || doors[idx][1][1] < doors[doorCandidates[0]][1][1]) {
						doorCandidates[0] = (byte) idx;
						matchCount = 1;
					} else if (doors[idx][1][1] == doors[doorCandidates[0]][1][1]) {
						doorCandidates[matchCount++] = (byte) idx;
					}
					continue;
				}
			}
			if (matchCount == 1) {
				return doorCandidates[0];
			} else if (matchCount > 1) {
				int bestIdx = 0;
				for (int i = 0; i < matchCount; i++) {
					int distI = distance(px, py, doors[doorCandidates[i]][1][0], doors[doorCandidates[i]][1][1]);
					int distBest = distance(px, py, doors[doorCandidates[bestIdx]][1][0], doors[doorCandidates[bestIdx]][1][1]);
					if (distI < distBest) {
						bestIdx = i;
					}
				}
				doorCandidates[0] = doorCandidates[bestIdx];
				return doorCandidates[0];
			}
		}
		// Reached when no other door lies in the chosen direction.
		return -1;
	}

	// Finds an entity within two tile rows of startIdx lying on the same side of it
	// as the current entity, or -1 if there is none.
	private byte findSideDoorRow(int startIdx) {
		for (int idx = 0; idx < doors.length; idx++) {
			// Integer division into tile rows with strict bounds: for tileSize 16 and start y=100
			// (row 6), only rows 5 to 7 pass.
			if (idx != startIdx && doors[idx][1][1] / tileSize > doors[startIdx][1][1] / tileSize - 2
					&& doors[idx][1][1] / tileSize < doors[startIdx][1][1] / tileSize + 2) {
				// The first match in array order is returned, not the nearest one.
				if (doors[idx][1][0] < doors[startIdx][1][0] && posX[currentIndex] < doors[startIdx][1][0]) {
					return (byte) idx;
				}
				if (doors[idx][1][0] >= doors[startIdx][1][0] && posX[currentIndex] >= doors[startIdx][1][0]) {
					return (byte) idx;
				}
			}
		}
		return -1;
	}

	private void updateHitBoxes() {
		byte idx = currentIndex;
		// Stays all zeros when the entity has no animation, so every hit point then collapses onto
		// the vertical offset.
		int[] sz = new int[4];
		if (animations[idx] != null) {
			int frameIdx = animations[idx].sprite.getFrame(animations[idx].seq, 0);
			// Frame type 0 gives an explicit rectangle; any other type has its bounds written into
			// sz instead.
			if (animations[idx].sprite.getFrameType(frameIdx) == 0) {
				sz[0] = animations[idx].sprite.getFrameX(frameIdx);
				sz[1] = animations[idx].sprite.getFrameY(frameIdx);
				sz[2] = animations[idx].sprite.getFrameWidth(frameIdx);
				sz[3] = animations[idx].sprite.getFrameHeight(frameIdx);
			} else {
				animations[idx].sprite.getFrameBounds(frameIdx, 0, sz, 0);
			}
		} 
		spriteSize = sz;
		int offset = 0;
		if (hardMode && playerSprites[currentIndex] != null) {
			// Only in hardMode: a 32-pixel frame gives 32*25/100 = 8, while frames 40 or taller
			// get no offset.
			offset = playerSprites[currentIndex].getFrameHeight(currentFrame[currentIndex]) < 40 ? playerSprites[currentIndex].getFrameHeight(currentFrame[currentIndex]) * 25 / 100 : 0;
		}
		// Points 0 and 1 are top and bottom centre, 2 and 3 are left and right at mid height, 4 to
		// 7 are corners narrowed to x = ±8. For width 20, height 32 and offset 8, top is -8,
		// bottom 24, left -10 and right 10.
		collisionPoints[currentIndex][0][0] = 0;
		collisionPoints[currentIndex][0][1] = (short) (-(spriteSize[3] / 2) + offset);
		collisionPoints[currentIndex][1][0] = 0;
		collisionPoints[currentIndex][1][1] = (short) (spriteSize[3] / 2 + offset);
		collisionPoints[currentIndex][2][0] = (short) -(spriteSize[2] / 2);
		collisionPoints[currentIndex][2][1] = (short) offset;
		collisionPoints[currentIndex][3][0] = (short) (spriteSize[2] / 2);
		collisionPoints[currentIndex][3][1] = (short) offset;
		collisionPoints[currentIndex][4][0] = -8;
		collisionPoints[currentIndex][4][1] = (short) (-(spriteSize[3] / 2) + offset);
		collisionPoints[currentIndex][5][0] = 8;
		collisionPoints[currentIndex][5][1] = (short) (-(spriteSize[3] / 2) + offset);
		collisionPoints[currentIndex][6][0] = -8;
		collisionPoints[currentIndex][6][1] = (short) (spriteSize[3] / 2 + offset);
		collisionPoints[currentIndex][7][0] = 8;
		collisionPoints[currentIndex][7][1] = (short) (spriteSize[3] / 2 + offset);
	}

	private void setPlayerAnim(int newState, boolean loop) {
		byte state = (byte) newState;
		// State 1 becomes 15 when not in hardMode and shotFrameOffset is nonzero, while lastPlayerAnim
		// still stores the requested changeState.
		if (newState == 1 && !hardMode && shotFrameOffset != 0) {
			state = 15;
		}
		if (currentState != state) {
			// Flag bit 8 gates the animation switch, but currentState is updated either way, so
			// the same state is not re-applied later.
			if ((flags[currentIndex] & 8) != 0) {
				animations[currentIndex].setAnimation(state, loop ? -1 : 1);
			}
			currentState = state;
		}
		if (lastPlayerAnim[currentIndex] != newState) {
			actionFrame[currentIndex] = -1;
		}
		actionFrame[currentIndex] = (byte) animations[currentIndex].frameIndex;
		// A looping state wraps past the end to frame 0; a one-shot state holds its last frame.
		if (loop && actionFrame[currentIndex] >= animations[currentIndex].getFrameCount()) {
			actionFrame[currentIndex] = 0;
		} else if (actionFrame[currentIndex] >= animations[currentIndex].getFrameCount()) {
			actionFrame[currentIndex] = (byte) (animations[currentIndex].getFrameCount() - 1);
		}
		// A non-negative heldActionFrame entry overrides the measured frame.
		if (heldActionFrame[currentIndex] >= 0) {
			actionFrame[currentIndex] = heldActionFrame[currentIndex];
		}
		currentFrame[currentIndex] = (byte) animations[currentIndex].getSpriteFrame();
		lastPlayerAnim[currentIndex] = (byte) newState;
	}

	private void setStateKeepFrame(int newState, boolean loop, boolean preserveFrame) {
		// The frame is saved and put back after setPlayerAnim so a state change continues mid-animation
		// instead of restarting; the animation is then advanced by deltaTime.
		int savedFrame = animations[currentIndex].frameIndex;
		setPlayerAnim(newState, loop);
		animations[currentIndex].setFrameIndex(savedFrame);
		animations[currentIndex].update(deltaTime);
	}

	private void updateCamera() {
		// The static viewX and viewY are recomputed from the current camera fields on every
		// call, so they are only current after this method runs.
		viewX = cameraX - 88;
		viewY = cameraY - 104;
	}

	/*
	 * Runs one frame of gameplay for the character selected by `currentIndex` (index 0 or 1 into the
	 * per-character arrays). updateGame first collects the entities and triggers near the camera, then
	 * calls handlePlayerContacts. It then steps the character through a bit-flag state machine (falling,
	 * grapple swing, attacks, grenade throw, pumping and timers) and applies level bounds, energy and
	 * fuel bookkeeping, and pump, switch and grapple interactions. A scripted cutscene and the visible
	 * triggers are handled last. Screen changes go through the static actionRequest and previousState,
	 * which are set before changeState((byte) 4, false) is called. Any frame with messageState equal
	 * to 1 returns early, so gameplay freezes while a message is up.
	 */
	/**
	 * A full-screen Nokia canvas holding the game's whole per-level state. Per-character data sits in
	 * parallel arrays indexed by `currentIndex`, and screen and message flow is shared through static
	 * fields.
	 */

	/**
	 * Must run once per frame with deltaTime already set. Its early return during messages, and
	 * the placement of initialPosX/previousPosY near the end, mean those fields hold this frame's final
	 * position.
	 */
	private void updateGame() {
		// A pending level skip starts the transition to screen 11 and does not return, so the rest
		// of the frame still runs.
		if (levelSkip) {
			actionRequest = 11;
			previousState = 6;
			changeState((byte) 4, false);
		}
		if (isKeyPressed(19) || isKeyPressed(cancelKeyCode)) {
			clearKeyStates();
			actionRequest = 11;
			previousState = 6;
			changeState((byte) 4, false);
		}
		playTime += deltaTime;

		// collect the entities close enough to the screen to be updated
		nearbyEntityCount = 0;
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null && entity.hasFlag(2)) {
				byte type = entity.getType();
				entityHitbox = entity.getHitbox();
				short x = entity.getX();
				short y = entity.getY();
				int left = x + entityHitbox[4][0];
				int top = y + entityHitbox[4][1];
				int right = x + entityHitbox[5][0];
				int bottom = y + entityHitbox[7][1];
				int feet = y + entityHitbox[3][1];
				// An entity counts as near when its box overlaps ±88 by ±104 around the camera, or
				// when it lies within ±176 horizontally and its feet are within 36 pixels of the
				// character's y. For example, with cameraX 300, an entity spanning 420..460 is
				// dropped by the first test but kept by the second if its feet are level with the
				// character.
				boolean near = right > cameraX - 88 && bottom > cameraY - 104 && left < cameraX + 88 && top < cameraY + 104
						|| right > cameraX - 176 && left < cameraX + 176 && Math.abs(posY[currentIndex] - feet) < 36;
				// The listed types are always updated wherever they are. Of the others, only the
				// types in the inner test lose flags 2 and 4 when far away; the rest simply stay
				// active but skip this frame.
				if (!near && type != 11 && type != 12 && type != 7 && type != 8 && type != 17 && type != 22 && type != 23
						&& type != 24 && type != 25 && type != 26 && type != 21 && type != 29) {
					if (type == 2 || type == 10 || type == 12 || type == 14 || type == 30) {
						entity.clearFlag(2);
						entity.clearFlag(4);
					}
				} else {
					nearbyEntities[nearbyEntityCount++] = entity;
				}
			}
		}

		// collect the triggers within the screen
		visibleTriggerCount = 0;
		for (int i = 0; i < mapObjects.length; i++) {
			if (mapObjects[i] != null && mapObjects[i].isActive()) {
				int[] extents = mapObjects[i].extents;
				// extents[0] widens the box to the left and extents[1] to the right, while
				// extents[2] widens it equally above and below.
				if (mapObjects[i].x > cameraX - 88 - extents[0] && mapObjects[i].x < cameraX + 88 + extents[1]
						&& mapObjects[i].y > cameraY - 104 - extents[2] && mapObjects[i].y < cameraY + 104 + extents[2]) {
					visibleTriggers[visibleTriggerCount++] = mapObjects[i];
				}
			}
		}
		// The visibility lists are filled before this call and before moveSprites, so both work
		// with this frame's set.
		handlePlayerContacts();
		currentAnimFrame = (byte) animations[currentIndex].getFrame();
		// mapScrolling is true when the character's animation frame did not change since the last
		// update. The grapple swing uses it so each swingOffsets step is applied only once per
		// frame change.
		if (currentAnimFrame != lastFrame) {
			mapScrolling = false;
			lastFrame = currentAnimFrame;
		} else {
			mapScrolling = true;
		}
		playerMoved = false;
		// introTime is still 0 only on the first boss-fight frame, and incrementing it prevents a
		// repeat. The intro text id is 134 + level - 1, so level 9 shows text 142.
		if (hardMode && introTime == 0L && (currentLevel == 7 || currentLevel == 9 || currentLevel == 13 || currentLevel == 14)) {
			introTime += deltaTime;
			messageState = 1;
			String text = getLabel(134 + currentLevel - 1);
			// The second argument to showMessage depends only on whether the character is below y
			// 104.
			if (posY[currentIndex] > 104) {
				showMessage(text, 55);
			} else {
				showMessage(text, 153);
			}
			playSound(34);
		}
		// While a message is up, it is re-shown if it disappears, the skip keys jump to screen 11,
		// and the early return freezes all gameplay below.
		if (messageState == 1) {
			if (!isMessageShown()) {
				if (posY[currentIndex] > 104) {
					showMessage(message, 55);
				} else {
					showMessage(message, 153);
				}
			}
			if (isKeyPressed(19) || isKeyPressed(cancelKeyCode)) {
				clearKeyStates();
				switchScreen((byte) 11, false);
			}
			setSoftKeys((byte) 1, (byte) 3);
			return;
		}
		setSoftKeys((byte) -1, (byte) 3);
		// Controls are read only after the message check, so no input acts on gameplay while a
		// message is shown.
		updatePlayer();
		if (hoverPower <= 0) {
			hoverActive = false;
			hoverExhausted = true;
		}
		// flag 2: airborne
		if ((flags[currentIndex] & 2) != 0 && currentFrame[currentIndex] != animFrames[currentIndex][4][2]) {
			if (hoverActive) {
				hoverPower -= 2;
				if (hoverPower < 0) {
					hoverPower = 0;
				}
			} else if ((flags[currentIndex] & 0x20) == 0 || (flags[currentIndex] & 0x10) != 0) {
				if (jumpHoldTimer == -1) {
					// Acceleration is 4 per frame below 9, then 3 per frame up to the cap. From
					// rest this gives 4, 8, 12, 15, 18 and so on, reaching 60, or 30 in a boss
					// fight. When jumpHoldTimer is not -1, the current speed is still applied
					// but not changed.
					if (speedY[currentIndex] < 9) {
						speedY[currentIndex] = (byte) (speedY[currentIndex] + 4);
					} else if (speedY[currentIndex] < (hardMode ? 30 : 60)) {
						speedY[currentIndex] = (byte) (speedY[currentIndex] + 3);
					} else {
						speedY[currentIndex] = (byte) (hardMode ? 30 : 60);
					}
				}
				posY[currentIndex] += speedY[currentIndex];
			}
		}
		// flag 0x20: swinging towards the grapple point
		if ((flags[currentIndex] & 0x20) != 0) {
			// The hand sits 9 pixels ahead of the body in the facing direction, and the alignment
			// tests use the hand's x. Within one step of the target, x snaps so that the hand
			// lands exactly on it.
			int handOffset = 9 * ((flags[currentIndex] & 4) != 0 ? -1 : 1);
			int start = findFrameStep(currentIndex, 5);
			if (heldActionFrame[currentIndex] != -2) {
				if (posX[currentIndex] + handOffset > grappleTarget[0] - grappleSpeedX && posX[currentIndex] + handOffset < grappleTarget[0] + grappleSpeedX) {
					posX[currentIndex] = (short) (grappleTarget[0] - handOffset);
				}
				if (posX[currentIndex] + handOffset < grappleTarget[0] && currentFrame[currentIndex] != 4) {
					posX[currentIndex] += grappleSpeedX;
				} else if (posX[currentIndex] + handOffset > grappleTarget[0] && currentFrame[currentIndex] != 4) {
					posX[currentIndex] -= grappleSpeedX;
				}
				// The character rises grappleSpeedY per frame while a point 24 above posY is still
				// below the anchor, but only during the first two steps of the animation.
				if (posY[currentIndex] - 24 > grappleTarget[1] && actionFrame[currentIndex] <= start + 1 && currentFrame[currentIndex] != 4) {
					posY[currentIndex] -= grappleSpeedY;
				}
			} else if (actionFrame[currentIndex] > start - 1 && !mapScrolling) {
				posX[currentIndex] += (short) (swingOffsets[actionFrame[currentIndex] - start][0] * ((flags[currentIndex] & 4) != 0 ? -1 : 1));
				posY[currentIndex] -= swingOffsets[actionFrame[currentIndex] - start][1];
			}
			setPlayerAnim(5, false);
			// The step at which frame 5 first appears is recorded once, then the flag clears at
			// the animation's last step.
			if (heldActionFrame[currentIndex] == -1 && currentFrame[currentIndex] == 5) {
				heldActionFrame[currentIndex] = actionFrame[currentIndex];
			}
			if (actionFrame[currentIndex] == animFrames[currentIndex][5].length - 1) {
				flags[currentIndex] &= ~0x20;
			}
		}
		if ((flags[currentIndex] & 0x40) != 0) {
			// The key frame depends on character and mode: 13 in a boss fight and 10 otherwise for
			// character 0, and 8 for character 1. With flag 0x10 set, heldActionFrame is marked 0 at
			// once instead.
			int start = findFrameStep(currentIndex, currentIndex == 0 ? hardMode ? 13 : 10 : 8);
			setPlayerAnim(2, false);
			if ((flags[currentIndex] & 0x10) == 0) {
				if (heldActionFrame[currentIndex] == -1 && animations[currentIndex].position == start) {
					heldActionFrame[currentIndex] = actionFrame[currentIndex];
				}
			} else if (heldActionFrame[currentIndex] == -1) {
				heldActionFrame[currentIndex] = 0;
			}
		}
		if ((flags[currentIndex] & 0x80) != 0) {
			int attackFrame = currentIndex == 0 ? hardMode ? 15 : 10 : 8;
			if ((flags[currentIndex] & 0x10) == 0) {
				setPlayerAnim(3, false);
				if (heldActionFrame[currentIndex] == -1) {
					// The step of the attack frame is recorded on first sight, then advanced by
					// one each frame the character is still falling on that frame.
					if (currentFrame[currentIndex] == attackFrame) {
						heldActionFrame[currentIndex] = actionFrame[currentIndex];
					}
				} else if (speedY[currentIndex] > 0 && currentFrame[currentIndex] == attackFrame) {
					heldActionFrame[currentIndex]++;
				}
				// Holding down on the last step of animation 3 forces frame 23 for character 0 or
				// frame 22 for character 1.
				if (actionFrame[currentIndex] == animFrames[currentIndex][3].length - 1 && (isKeyHeld(keyFireCode) || isKeyHeld(keyAlt))) {
					currentFrame[currentIndex] = (byte) (currentIndex == 0 ? 23 : 22);
				}
				// An airborne attack marked -2 ends by dropping the flag and snapping the
				// character to the ground.
				if ((flags[currentIndex] & 2) != 0 && heldActionFrame[currentIndex] == -2) {
					flags[currentIndex] &= ~0x80;
					landFromFall(posX[currentIndex], posY[currentIndex], false);
				}
			} else {
				setPlayerAnim(3, false);
				if (heldActionFrame[currentIndex] == -1) {
					heldActionFrame[currentIndex] = (byte) attackFrame;
				}
			}
		}
		if ((flags[currentIndex] & 0x100) != 0) {
			// Outside pumping, and unless character 1 stands at a switch, the action key chooses
			// between animations 6 and 7. Pumping or switching plays animation 12 with vibration.
			if (!pumping && (!atSwitch || currentIndex != 1)) {
				if (!isKeyHeld(keyAction) && !isKeyHeld(keyActionAlt)) {
					setPlayerAnim(6, true);
				} else {
					setPlayerAnim(7, true);
				}
			} else {
				vibrate();
				setPlayerAnim(12, true);
			}
		}
		// flag 0x200: throwing a grenade
		if ((flags[currentIndex] & 0x200) != 0) {
			setPlayerAnim(8, false);
			if (animations[currentIndex].isFinished()) {
				flags[currentIndex] &= ~0x200;
				// The grenade starts 40 pixels ahead of the character and 21 pixels up, and moves
				// 12 per frame in the facing direction.
				int startX = posX[currentIndex] + ((flags[currentIndex] & 4) != 0 ? -40 : 40);
				int startY = posY[currentIndex] - 21;
				int speedX = (flags[currentIndex] & 4) != 0 ? -12 : 12;
				// grenades take the first free entity slot from index 15 on
				Entity grenade = null;
				// Slots below 15 are never used for grenades; a slot is free when flag 2 is clear.
				// The count drops and the HUD updates even when no free slot is found.
				for (int i = 15; i < entities.length; i++) {
					if (entities[i].hasFlag(2)) {
						continue;
					}
					entities[i].reset();
					entities[i].setX((short) startX);
					entities[i].setY((short) startY);
					entities[i].setFlag(2);
					entities[i].setFlag(4);
					entities[i].setVelocityX((short) speedX);
					entities[i].setVelocityY((short) 0);
					entities[i].setType((byte) 7);
					entities[i].setAnimation((byte) charWidths[7]);
					entities[i].setHealth((byte) entityHealth[7]);
					grenade = entities[i];
					break;
				}
				grenadeCount--;
				needsRedraw = true;
				// Flag 16 on the grenade mirrors it for a left-facing throw.
				if (grenade != null && (flags[currentIndex] & 4) != 0) {
					grenade.setFlag(16);
				}
			}
		}
		if ((flags[currentIndex] & 0x400) != 0 && (flags[currentIndex] & 0x10) == 0) {
			int start = findFrameStep(currentIndex, currentIndex == 0 ? hardMode ? 0 : 13 : 11);
			// The step is recorded once the animation shows the key frame (0 or 13 for character
			// 0, 11 for character 1), and the flag clears with a ground snap at the last step of
			// animation 9.
			if (heldActionFrame[currentIndex] == -1 && animations[currentIndex].getFrame() == (currentIndex == 0 ? hardMode ? 0 : 13 : 11)) {
				heldActionFrame[currentIndex] = (byte) start;
			}
			setPlayerAnim(9, false);
			if (actionFrame[currentIndex] == animFrames[currentIndex][9].length - 1) {
				flags[currentIndex] &= ~0x400;
				landFromFall(posX[currentIndex], posY[currentIndex], false);
			}
		}
		if ((flags[currentIndex] & 0x800) != 0) {
			setPlayerAnim(10, false);
			// The timer is tested before it is decremented, so a value of n keeps the flag for n +
			// 1 frames; the same holds for blinkTimer and pumpTimer below.
			if (hurtTimer[currentIndex] <= 0) {
				flags[currentIndex] &= ~0x800;
				currentFrame[currentIndex] = (byte) (currentIndex == 0 ? (flags[currentIndex] & 0x10) != 0 ? 11 : 25 : 22);
			}
			hurtTimer[currentIndex]--;
		}
		if ((flags[currentIndex] & 0x2000) != 0) {
			if (blinkTimer[currentIndex] <= 0) {
				flags[currentIndex] &= ~0x2000;
			}
			blinkTimer[currentIndex]--;
		}
		if ((flags[currentIndex] & 0x1000) != 0) {
			setPlayerAnim(11, true);
			if (pumpTimer[currentIndex] <= 0) {
				flags[currentIndex] &= ~0x1000;
				currentFrame[currentIndex] = (byte) (currentIndex == 0 ? 25 : 22);
			}
			pumpTimer[currentIndex]--;
		}
		// A one-frame request that is cleared at once. Animation 12 restarts only if it is not
		// already playing, which also drops mapScrollX to -1.
		if ((flags[currentIndex] & 0x4000) != 0) {
			flags[currentIndex] &= ~0x4000;
			if (animations[currentIndex].animation != 12) {
				setPlayerAnim(12, true);
				mapScrollX = -1;
			}
		}
		if (bossState > 0) {
			bossState--;
		}
		int shotFrame;
		// Outside boss fights, or on level 14, character 0 re-triggers the shoot animation at
		// speedY 1, 2 and 3; in other boss fights it does so at 1, 4 and 5. Character 1 uses 4
		// and 5.
		if (hardMode) {
			shotFrame = 5;
			if (currentLevel == 14) {
				shotFrame = 3;
			}
		} else {
			shotFrame = 3;
		}
		// The shoot animation starts only while fire or action is held without down, and not
		// during the 0x100 or 0x200 states. With flag 0x10 set, the character must also not be
		// airborne.
		if ((bossState == (currentIndex == 0 ? shotFrame - 1 : 4) || bossState == (currentIndex == 0 ? shotFrame : 5) || bossState == 1 && currentIndex == 0)
				&& !isKeyHeld(keyFireCode) && !isKeyHeld(keyAlt) && (flags[currentIndex] & 0x100) == 0 && (isKeyHeld(keyFire) || isKeyHeld(defaultKeyCode) || isKeyHeld(keyAction))
				&& ((flags[currentIndex] & 0x10) == 0 || (flags[currentIndex] & 2) == 0) && (flags[currentIndex] & 0x200) == 0) {
			setPlayerAnim(1, true);
		}
		// Recharge happens only while flag 0x10 is set. Climbing past 20 lifts exhaustion, and
		// reaching 100 starts the 12-frame flash.
		if ((flags[currentIndex] & 0x10) != 0 && hoverPower < 100 && !hoverActive) {
			hoverPower++;
			if (hoverPower > 20) {
				hoverExhausted = false;
			}
			if (hoverPower >= 100) {
				hoverPower = 100;
				hoverFlash = 12;
			}
		}
		if (hoverFlash > 0) {
			hoverFlash--;
			if (hoverFlash == 0) {
				needsRedraw = true;
			}
		}
		// Horizontal bounds use hitbox column offsets, so the hitbox edge, not posX itself, stops
		// at 0 and at mapPixelWidth.
		if (posX[currentIndex] > mapPixelWidth - collisionPoints[currentIndex][3][0]) {
			posX[currentIndex] = (short) (mapPixelWidth - collisionPoints[currentIndex][3][0]);
		} else if (posX[currentIndex] < 0 - collisionPoints[currentIndex][2][0]) {
			posX[currentIndex] = (short) (0 - collisionPoints[currentIndex][2][0]);
		}
		// Falling more than twice the character's height below the level bottom clears flags 8 and
		// 2. The sound plays only on the frame flag 8 was still set, so it does not repeat.
		if (posY[currentIndex] - 2 * spriteSize[3] > mapPixelHeight) {
			if ((flags[currentIndex] & 8) != 0) {
				stopSound();
				playSound(2);
			}
			flags[currentIndex] &= ~8;
			flags[currentIndex] &= ~2;
		} else if (currentFrame[currentIndex] == animFrames[currentIndex][4][2]) {
			flags[currentIndex] &= ~2;
		} else {
			flags[currentIndex] |= 2;
		}
		canGrapple = false;
		checkGrapple();
		moveSprites();
		updateCamera();
		// With flags 8 and 2 both clear, the character is grounded without energy. landingTimer
		// starts at 12 and is decremented before the test, so it shows landing frame 0 for values
		// 11 to 9, frame 1 for 8 and 7, and frame 2 for the rest.
		if ((flags[currentIndex] & 8) == 0 && (flags[currentIndex] & 2) == 0) {
			flags[currentIndex] &= ~0x800;
			energy[currentIndex] = 0;
			if (landingTimer > 0) {
				landingTimer--;
				if (landingTimer > 8) {
					currentFrame[currentIndex] = animFrames[currentIndex][4][0];
				} else if (landingTimer > 6) {
					currentFrame[currentIndex] = animFrames[currentIndex][4][1];
				} else {
					currentFrame[currentIndex] = animFrames[currentIndex][4][2];
				}
			} else if (!cutscene && graceTime <= 0 && (frameTimer += deltaTime) >= 1000) {
				frameTimer = 0;
				lives--;
				if (lives < 0) {
					actionRequest = 13;
					previousState = 6;
					changeState((byte) 4, false);
				} else {
					checkpointRestart = true;
					actionRequest = 12;
					previousState = 6;
					changeState((byte) 4, false);
				}
			}
		}
		// Above level 10, empty fuel drains energy by fuelDrain every other frame, except while
		// panning or in a cutscene.
		if (!frozen && damageOn && fuel[currentIndex] <= 0 && !cutscene && currentLevel > 10 && tick % 2 == 0) {
			addEnergy(-fuelDrain);
		}
		if (energy[currentIndex] > 100) {
			energy[currentIndex] = 100;
		} else if (energy[currentIndex] <= 0 && (hardMode || (flags[currentIndex] & 0xce0) == 0)) {
			if ((flags[currentIndex] & 8) != 0) {
				// A landingTimer of 12 starts the landing frame sequence read in the grounded
				// branch above.
				landingTimer = 12;
				setPlayerAnim(4, false);
				if (cutscene && currentLevel == 12) {
					playSound(9);
				} else {
					stopSound();
					playSound(2);
				}
				if (hardMode) {
					hoverPower = 0;
				}
			}
			flags[currentIndex] &= ~8;
			energy[currentIndex] = 0;
		}
		// Energy is topped up by refuelRate, or by whatever fuel is left, while fuel is always
		// charged the full refuelRate. For example, fuel 3 with rate 5 adds 3 energy and leaves
		// -2, which is clamped to 0 below.
		if (energy[currentIndex] < 100 && energy[currentIndex] > 0) {
			if (fuel[currentIndex] >= refuelRate) {
				addEnergy(refuelRate);
			} else {
				addEnergy(fuel[currentIndex]);
			}
			fuel[currentIndex] -= refuelRate;
		}
		if (graceTime > 0) {
			graceTime -= refuelRate;
			if (graceTime < 0) {
				graceTime = 0;
			}
		}
		if (tick % 2 == 0 && !frozen && damageOn && energy[currentIndex] > 0) {
			fuel[currentIndex] -= fuelDrain;
		}
		if (fuelRefill[currentIndex] > 0) {
			fuel[currentIndex] += 10;
			fuelRefill[currentIndex] -= 10;
		}
		// The clamp runs after every change to fuel this frame, so no earlier step has to guard
		// the range.
		if (fuel[currentIndex] < 0) {
			fuel[currentIndex] = 0;
		} else if (fuel[currentIndex] > 9999) {
			fuel[currentIndex] = 9999;
		}
		// Key 18 serves both pumps (25 per press, capped at 100, plus the pump animation) and
		// switches, which only character 1 can operate.
		if (isKeyPressed(18) && !cutscene) {
			if (pumping) {
				pumpLevel[pumpIndex] += 25;
				if (pumpLevel[pumpIndex] > 100) {
					pumpLevel[pumpIndex] = 100;
				}
				flags[currentIndex] |= 0x1000;
				pumpTimer[currentIndex] = 12;
				vibrate();
			}
			if (atSwitch && currentIndex == 1) {
				playSound(16);
				setSoftKeys((byte) -1, (byte) 3);
				switchOn[switchIndex] = true;
				setPlayerAnim(11, true);
				// On level 4 the switch opens every door tile and sets entities of type 17 to
				// action 4, state 1. It also shows text 106, pans to the first target point when
				// the character is grounded, and saves.
				if (currentLevel == 4) {
					flags[0] &= ~4;
					messageState = 1;
					message = getLabel(106);
					setSoftKeys((byte) 1, (byte) 3);
					for (int i = 0; i < effectPoints.length; i++) {
						tileTypes[effectPoints[i][0]][effectPoints[i][1]] = (byte) openTile;
					}
					for (int i = 0; i < entities.length; i++) {
						if (entities[i].hasFlag(2) && entities[i].getType() == 17) {
							entities[i].setFlag(1024);
							entities[i].setCounter((byte) 4);
							entities[i].setSubtype((byte) 1);
						}
					}
					if ((flags[currentIndex] & 2) == 0) {
						if (currentLevel == 4) {
							scrollTo(posX[currentIndex] + ((flags[currentIndex] & 4) != 0 ? -35 : 35), posY[currentIndex], enemyPoints[0][0] * tileSize, enemyPoints[0][1] * tileSize);
						}
						resetPlayerPose();
					}
					setCheckpoint();
				} else if (currentLevel == 12 && tileMatches(brickPoints[0][0], brickPoints[0][1], switchTile)) {
					int found = 0;
					for (int i = 0; i < entities.length; i++) {
						if (entities[i].hasFlag(2) && entities[i].getType() == 29) {
							entities[i].setHealth((short) 0);
							entities[i].setDelay((short) 12);
							if (found == 0) {
								found = 1;
							} else {
								entities[i].setFlag(64);
							}
						}
					}
					scrollTo(cameraX, cameraY, phaseX, phaseY);
					cameraLocked = true;
				} else if (currentLevel == 12) {
					for (int i = 0; i < effectPoints.length; i++) {
						tileTypes[effectPoints[i][0]][effectPoints[i][1]] = (byte) openTile;
					}
					for (int i = 0; i < entities.length; i++) {
						if (entities[i].hasFlag(2) && entities[i].getType() == 6) {
							entities[i].setFlag(1024);
							entities[i].setCounter((byte) 24);
							entities[i].setSubtype((byte) 1);
							scrollTo(posX[currentIndex] + ((flags[currentIndex] & 4) != 0 ? -35 : 35), posY[currentIndex], entities[i].getX(), entities[i].getY());
						}
					}
					cameraLocked = true;
				}
			}
		}
		if (canGrapple && isKeyPressed(keyAction) && !cutscene) {
			if (pumping) {
				pumpLevel[pumpIndex] += 25;
				if (pumpLevel[pumpIndex] > 100) {
					pumpLevel[pumpIndex] = 100;
				}
				flags[currentIndex] |= 0x1000;
				pumpTimer[currentIndex] = 12;
			}
			// Only character 0 can grapple, and only with flag 8 set and none of the action or
			// swing states active.
			if (canGrapple && (flags[currentIndex] & 0x40) == 0 && (flags[currentIndex] & 0x400) == 0 && (flags[currentIndex] & 0x200) == 0 && (flags[currentIndex] & 0x80) == 0
					&& (flags[currentIndex] & 0x100) == 0 && (flags[currentIndex] & 8) != 0 && (flags[currentIndex] & 0x20) == 0 && currentIndex == 0) {
				grappleTarget[0] = grapplePoints[0][0];
				grappleTarget[1] = grapplePoints[0][1];
				// In mirrored mode only points stored negated are considered, and each is restored
				// after its test. In normal mode only points with non-negative x are. The starting
				// distance always comes from point 0 as stored.
				if (grappleMirrored) {
					int nearest = distance(posX[currentIndex], posY[currentIndex], grapplePoints[0][0], grapplePoints[0][1]);
					for (int i = 0; i < grapplePoints.length; i++) {
						if (grapplePoints[i][0] < 0) {
							// mirrored points are stored negated; flip them for the test and back afterwards
							short[] point = grapplePoints[i];
							point[0] = (short) -point[0];
							point[1] = (short) -point[1];
							if (distance(posX[currentIndex], posY[currentIndex], grapplePoints[i][0], grapplePoints[i][1]) < nearest) {
								grappleTarget[0] = grapplePoints[i][0];
								grappleTarget[1] = grapplePoints[i][1];
								nearest = distance(posX[currentIndex], posY[currentIndex], grapplePoints[i][0], grapplePoints[i][1]);
							}
							point[0] = (short) -point[0];
							point[1] = (short) -point[1];
						}
					}
				} else {
					int nearest = distance(posX[currentIndex], posY[currentIndex], grapplePoints[0][0], grapplePoints[0][1]);
					for (int i = 0; i < grapplePoints.length; i++) {
						if (grapplePoints[i][0] >= 0 && distance(posX[currentIndex], posY[currentIndex], grapplePoints[i][0], grapplePoints[i][1]) < nearest) {
							grappleTarget[0] = grapplePoints[i][0];
							grappleTarget[1] = grapplePoints[i][1];
							nearest = distance(posX[currentIndex], posY[currentIndex], grapplePoints[i][0], grapplePoints[i][1]);
						}
					}
				}
				// dy and dx are the vertical and horizontal distances from the hand, 24 above posY
				// and 9 toward the target, to the anchor.
				int handOffset = 9 * (posX[currentIndex] > grappleTarget[0] ? -1 : 1);
				int dy = distance(posX[currentIndex] + handOffset, posY[currentIndex] - 24, posX[currentIndex] + handOffset, grappleTarget[1]);
				int dx = distance(posX[currentIndex] + handOffset, posY[currentIndex] - 24, grappleTarget[0], posY[currentIndex] - 24);
				Codec.setPrecision(4);
				int ratio;
				// The speed equals 8 times dx divided by dy, so horizontal travel ends when the
				// vertical climb at 8 per frame does. For example, dx 48 and dy 96 give a ratio of
				// 50, then 400, then 4 per frame. A result of 0 is raised to 1 so alignment still
				// progresses.
				grappleSpeedX = (byte) ((Codec.toInt(ratio = Codec.multiply(Codec.divide(Codec.toFixed(dx), Codec.toFixed(dy)), Codec.toFixed(100))) << 3) / 100);
				grappleSpeedY = 8;
				if (grappleSpeedX == 0) {
					grappleSpeedX = 1;
				}
				Codec.setPrecision(12);
				// Facing is turned toward the anchor before the swing begins, because the swing
				// code reads flag 4 for its hand offset.
				if (posX[currentIndex] <= grappleTarget[0]) {
					flags[currentIndex] &= ~4;
				} else {
					flags[currentIndex] |= 4;
				}
				flags[currentIndex] |= 0x20;
				heldActionFrame[currentIndex] = -1;
				actionFrame[currentIndex] = 0;
				setPlayerAnim(5, false);
				playSound(14);
			}
		}
		// Cleared every frame after use, so mirrored selection applies only in a frame where
		// grappleMirrored was set before this point.
		grappleMirrored = false;
		if (pumping && messageState != 1) {
			// The icon is off for two frames out of every four, so it blinks while pumping.
			if (tick % 4 >= 2) {
				setSoftKeys((byte) -1, (byte) 3);
			} else {
				setSoftKeys((byte) 5, (byte) 3);
			}
			// A full pump is marked done, which stops its decay, queues 200 fuel and saves.
			if (pumpLevel[pumpIndex] == 100) {
				setSoftKeys((byte) -1, (byte) 3);
				pumpDone[pumpIndex] = true;
				fuelRefill[currentIndex] = 200;
				setCheckpoint();
			}
		}
		if (atSwitch && messageState != 1 && currentIndex == 1) {
			if (tick % 4 >= 2) {
				setSoftKeys((byte) -1, (byte) 3);
			} else {
				setSoftKeys((byte) 7, (byte) 3);
			}
		}
		for (int i = 0; i < pumpDone.length; i++) {
			if (!pumpDone[i]) {
				pumpLevel[i] -= 2;
			}
			if (pumpLevel[i] < 0) {
				pumpLevel[i] = 0;
			}
		}
		if (canGrapple && messageState != 1) {
			cursor.update(deltaTime);
		}
		initialPosX[currentIndex] = posX[currentIndex];
		previousPosY[currentIndex] = posY[currentIndex];
		// The boss fight ends once the boss loses flag 4, moving on to screen 16.
		if (hardMode && !boss.hasFlag(4)) {
			stopSound();
			actionRequest = 16;
			previousState = 6;
			changeState((byte) 4, false);
		}
		if (cutscene) {
			// The character walks right 7 per frame and snaps to cutsceneX when within 7. Its
			// flags are overwritten with exactly 8, which drops every other state.
			if (posX[currentIndex] < cutsceneX) {
				flags[currentIndex] &= ~4;
				posX[currentIndex] += 7;
				if (posX[currentIndex] > cutsceneX - 7 && posX[currentIndex] < cutsceneX + 7) {
					posX[currentIndex] = cutsceneX;
				}
				flags[currentIndex] = 8;
				setPlayerAnim(0, true);
			} else {
				if (cutsceneStep < 5) {
					setPlayerAnim(11, true);
				}
				// Scripted steps wait on three conditions: cutsceneTimer, the end of a message
				// (messageState no longer 1) and the end of a pan (panning false). Each step
				// advances cutsceneStep once its condition is met.
				switch (cutsceneStep) {
					case 0:
						cameraLocked = true;
						cutsceneTimer = 24;
						cutsceneStep++;
						bossPart = null;
						break;
					case 1:
						if (cutsceneTimer <= 0) {
							messageState = 1;
							message = getLabel(112);
							cutsceneStep++;
						}
						cutsceneTimer--;
						break;
					case 2:
						if (messageState != 1) {
							currentFrame[currentIndex] = 23;
							scrollTo(cameraX, cameraY, posX[0], posY[0]);
							cutsceneStep++;
						}
						break;
					case 3:
						if (!frozen) {
							messageState = 1;
							message = getLabel(113);
							cutsceneStep++;
						}
						break;
					case 4:
						if (messageState != 1) {
							cameraLocked = false;
							scrollTo(cameraX, cameraY, posX[1] + 35, posY[1]);
							// The boss is spawned 88 pixels to the right of character 1 and
							// mirrored with flag 16.
							boss = spawnEntity((byte) 13, posX[1] + 88, posY[1], 0, 0, 4);
							boss.setFlag(16);
							cutsceneStep++;
						}
						break;
					case 5:
						if (!frozen) {
							if (energy[1] > 0) {
								boss.setFlag(16);
								// The hitbox point [1][1] is measured before and after the
								// animation change, and y is moved by the difference so that the
								// point stays put. For example, an offset of 30 before and 36
								// after lowers y by 6.
								int before = boss.getY() + boss.getHitbox()[1][1] - boss.getY();
								boss.setAnimation((byte) 1, false);
								boss.setFrames(collisionMap[boss.getSpriteIndex()]);
								int after = boss.getY() + boss.getHitbox()[1][1] - boss.getY();
								boss.setY((short) (boss.getY() - (after - before)));
								// A shot fires on frame tick 0 only when none is held. bossPart is
								// cleared in step 0 and not in this step, so this step fires at
								// most once.
								if (boss.getFrameTick() == 0 && bossPart == null) {
									bossPart = allocEntity((byte) 14, boss.getX() + (boss.hasFlag(16) ? -25 : 25), boss.getY() - 40,
											boss.hasFlag(16) ? -10 : 10, 0);
									if (bossPart != null && boss.hasFlag(16)) {
										bossPart.setFlag(16);
									}
								}
							} else {
								boss.clearFlag(16);
								boss.setX((short) (boss.getX() + 3));
								boss.setAnimation((byte) 0, true);
							}
							if (boss.getX() + collisionMap[boss.getSpriteIndex()][boss.getFrameIndex()][2] / 2 >= mapPixelWidth) {
								cameraLocked = true;
								scrollTo(cameraX, cameraY, posX[0], posY[0]);
								boss.clearFlag(4);
								boss.clearFlag(2);
								boss = null;
								cutsceneStep++;
							}
							// The shot moves an extra 10 per frame to the left on top of its own
							// movement.
							if (bossPart != null && bossPart.hasFlag(2)) {
								bossPart.setX((short) (bossPart.getX() - 10));
							}
						}
						break;
					case 6:
						if (!frozen) {
							messageState = 1;
							message = getLabel(114);
							cutsceneStep++;
						}
						break;
					case 7:
						if (messageState != 1) {
							scrollTo(cameraX, cameraY, posX[1], posY[1]);
							cutsceneTimer = 24;
							cutsceneStep++;
						}
						break;
					case 8:
						if (!frozen) {
							if (cutsceneTimer <= 0) {
								cutsceneStep++;
							}
							cutsceneTimer--;
						}
						break;
					case 9:
						stopSound();
						actionRequest = 16;
						previousState = 6;
						changeState((byte) 4, false);
						break;
					default:
						break;
				}
			}
		}
		// Applied after all of this frame's energy, fuel, life and grenade changes, so they always
		// win.
		if (infiniteHealth) {
			energy[currentIndex] = 100;
		}
		if (infiniteFuel) {
			fuel[currentIndex] = 9999;
		}
		if (infiniteLives) {
			lives = 3;
		}
		if (infiniteGrenades) {
			grenadeCount = 1;
		}
		for (int i = 0; i < visibleTriggerCount; i++) {
			Trigger trigger = visibleTriggers[i];
			if (trigger.isActive()) {
				// The animation of triggers of kinds 102, 104 and 107 advances, while the
				// behaviour below is chosen by getType().
				switch (trigger.type) {
					case 102:
					case 104:
					case 107:
						trigger.anim.update(deltaTime);
						break;
					default:
						break;
				}
				switch (trigger.getType()) {
					case 103:
						// Touching a type 103 trigger activates its target (another 103 or 104
						// trigger) or shows the target 105 trigger's text. It then deactivates its
						// secondary and itself, so it fires once.
						if (trigger.intersects(posX[currentIndex] - spriteSize[2] / 2, posY[currentIndex] - spriteSize[3] / 2, spriteSize[2], spriteSize[3])) {
							int target;
							if (trigger.getTargetId() > 0 && (target = findTrigger(trigger.getTargetId())) != -1) {
								switch (mapObjects[target].getType()) {
									case 103:
									case 104:
										mapObjects[target].setFlag(2, true);
										break;
									case 105:
										messageState = 1;
										message = getLabel(mapObjects[target].textId);
										setSoftKeys((byte) 1, (byte) 3);
										break;
									default:
										break;
								}
							}
							int secondary;
							if (trigger.getDisableId() > 0 && (secondary = findTrigger(trigger.getDisableId())) != -1) {
								switch (mapObjects[secondary].getType()) {
									case 103:
									case 104:
										mapObjects[secondary].setFlag(2, false);
										break;
									default:
										break;
								}
							}
							trigger.setFlag(2, false);
						}
						break;
					case 106:
						// Touching a save trigger saves the game, shows a fixed message and
						// deactivates the trigger, so each one saves only once.
						if (trigger.intersects(posX[currentIndex], posY[currentIndex], spriteSize[2], spriteSize[3])) {
							setCheckpoint();
							messageState = 1;
							message = "Game saved";
							trigger.setFlag(2, false);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/*
	 * Runs one game step on a full-screen MIDP canvas: it resolves the active character against the
	 * tile map, moves the camera, then advances six enemy sprites and tests them against entities. The
	 * character is stored in parallel per-character arrays indexed by currentIndex, with bit flags in
	 * flags, counters in speedY and modes in heldActionFrame; these are read and rewritten through the
	 * whole pass. Hit-box pushes are collected in locals and applied only after every box has been
	 * tested. The character position must be final before the camera follows it. The camera clamp runs
	 * after the frozen fixed-point scroll, and hit-boxes and entities are refreshed before the enemy
	 * loop reads enemies.
	 */

	/**
	 * Moves the active character against the tile map, follows it with the camera
	 * and updates the six enemy sprites.
	 * Steps:
	 * 1. Check all hit-boxes of the active character against the tiles.
	 * 2. Push the character out of walls and floors.
	 * 3. Handle special tiles.
	 * 4. Move the camera towards the character, or towards a fixed target while frozen.
	 * 5. Clamp the camera to the map.
	 * 6. Update hit-boxes, entities and enemy sprites.
	 */
	private void moveSprites() {
		// Push corrections for side and head hits; each hit overwrites rather than adds, so the
		// last box tested wins on each axis, and both are applied once after the loop.
		short pushX = 0;
		short pushY = 0;

		// reset collision flags
		for (int i = 0; i < this.hitFlags.length; i++) {
			this.hitFlags[i] = false;
		}

		// check each hit-box of active character
		for (int h = 0; h < this.collisionPoints[this.currentIndex].length; h++) {
			// Pixel-to-tile conversion by integer division, e.g. posX 100 plus offset 8 with
			// tileSize 16 gives column 6.
			int tileX = (this.posX[this.currentIndex] + this.collisionPoints[this.currentIndex][h][0]) / this.tileSize;
			int tileY = (this.posY[this.currentIndex] + this.collisionPoints[this.currentIndex][h][1]) / this.tileSize;
			// Row of the same box at the previous Y, used to catch floors crossed during a fast
			// fall.
			int tileYOld = (this.previousPosY[this.currentIndex] + this.collisionPoints[this.currentIndex][h][1]) / this.tileSize;

			if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
				continue;
			}

			// first floor tile row between the previous and the current row, or -1
			int[] floorTiles = {TILE_BRICK, floorCode, TILE_WALL, TILE_BLOCK, TILE_ROPE, TILE_SLOPE, TILE_WATER, TILE_LAVA};
			// The outer loop stops at the first tile type found, so an earlier type in the list
			// wins even when a later type lies in a higher row.
			int verticalColliderIndex = -1;
			for (int colliderType = 0; colliderType < floorTiles.length && verticalColliderIndex == -1; colliderType++) {
				// When moving down across rows, every row from the old one to the new one is
				// scanned, e.g. old row 3 and new row 5 checks rows 3, 4 and 5, so a fast fall
				// cannot pass through a floor.
				if (tileY > tileYOld && tileYOld >= 0) {
					for (int s = tileYOld; s <= tileY; s++) {
						if (this.tileMatches(tileX, s, floorTiles[colliderType])) {
							verticalColliderIndex = s;
							break;
						}
					}
				} else if (this.tileMatches(tileX, tileY, floorTiles[colliderType])) {
					verticalColliderIndex = tileY;
				}
			}

			// Only foot boxes land; a floor hit on any other box falls through to the special-tile
			// checks below.
			if (verticalColliderIndex != -1 && (h == 1 || h == 6 || h == 7)) {
				// land on the floor tile
				if ((this.flags[this.currentIndex] & 2) != 0 && this.speedY[this.currentIndex] >= 0
						&& (this.flags[this.currentIndex] & 0x20) == 0) {
					// Flag 2 is the airborne bit; a plain landing clears it, but a 0x40 or 0x80
					// state keeps it until the cooldown is positive or the action's animation
					// ends.
					if ((this.flags[this.currentIndex] & 0x40) == 0 && (this.flags[this.currentIndex] & 0x80) == 0) {
						this.flags[this.currentIndex] &= ~2;
					}
					// State 0x40 uses animFrames row 2 and 0x80 uses row 3; reaching the row's
					// last frame ends the state.
					if ((this.flags[this.currentIndex] & 0x40) != 0 || (this.flags[this.currentIndex] & 0x80) != 0) {
						if (this.speedY[this.currentIndex] > 0) {
							this.flags[this.currentIndex] &= ~2;
							this.heldActionFrame[this.currentIndex] = -2;
						}
						if (this.actionFrame[this.currentIndex] == this.animFrames[this.currentIndex][2].length - 1
								&& (this.flags[this.currentIndex] & 0x40) != 0
								|| this.actionFrame[this.currentIndex] == this.animFrames[this.currentIndex][3].length - 1
								&& (this.flags[this.currentIndex] & 0x80) != 0) {
							// With 0x10 set the state ends only once heldActionFrame is already -2, and
							// then playSound(32) is called; otherwise landFromFall is called
							// at the current position.
							if ((this.flags[this.currentIndex] & 0x10) != 0) {
								if (this.heldActionFrame[this.currentIndex] == -2) {
									this.flags[this.currentIndex] &= ~0x40;
									this.flags[this.currentIndex] &= ~0x80;
									playSound(32);
								}
							} else {
								this.flags[this.currentIndex] &= ~0x40;
								this.flags[this.currentIndex] &= ~0x80;
								this.landFromFall(this.posX[this.currentIndex], this.posY[this.currentIndex], false);
							}
						}
					}
					// A character that was falling (0x400) gets heldActionFrame -2 on landing.
					if ((this.flags[this.currentIndex] & 0x400) != 0) {
						this.heldActionFrame[this.currentIndex] = -2;
					}

					if (verticalColliderIndex == -1) {
						int newY = this.tileSize * tileY + this.tileSize / 2 - GameCanvas.spriteSize[3] / 2;
						this.posY[this.currentIndex] = (short) newY;
					} else {
						// Centres the sprite in the floor row, e.g. tileSize 16, row 5 and
						// spriteSize[3] 20 give 80 + 8 - 10 = 78.
						int newY = this.tileSize * verticalColliderIndex + this.tileSize / 2 - GameCanvas.spriteSize[3] / 2;
						this.posY[this.currentIndex] = (short) newY;
					}
				}
			} else if (this.tileMatches(tileX, tileY, TILE_SOLID) || this.tileMatches(tileX, tileY, TILE_BONUS)
					|| this.tileMatches(tileX, tileY, TILE_ENEMY)) {
				// apply collision per-side
				this.hitFlags[h] = true;

				// Head boxes push down only while moving up (old Y greater than new Y); the push
				// is the tile's bottom edge minus the sprite's top edge.
				if ((h == 0 || h == 4 || h == 5) && this.previousPosY[this.currentIndex] > this.posY[this.currentIndex]) {
					pushY = (short) (this.tileSize * tileY + this.tileSize - (this.posY[this.currentIndex]
						- GameCanvas.spriteSize[3] / 2));

				}
				// Right-side boxes move the character left so that box 3's offset sits on the
				// tile's left edge; boxes 5 and 7 also use box 3's offset.
				if (h == 3 || h == 5 || h == 7) {
					pushX = (short) (this.tileSize * tileX - (this.posX[this.currentIndex] + this.collisionPoints[this.currentIndex][3][0]));

				}
				// Left-side boxes move the character right so that box 2's offset sits on the
				// tile's right edge.
				if (h == 2 || h == 4 || h == 6) {
					pushX = (short) (this.tileSize * tileX + this.tileSize
							- (this.posX[this.currentIndex] + this.collisionPoints[this.currentIndex][2][0]));
				}

				// Corner boxes push 8 px less, e.g. a -10 push from box 7 becomes -2 and a +10
				// push from box 6 becomes +2.
				if (h == 7) {
					pushX += 8;
				}
				if (h == 6) {
					pushX -= 8;
				}
			}

			// handle special tile colliders
			if ((this.tileMatches(tileX, tileY, TILE_WALL) || this.tileMatches(tileX, tileY, TILE_ROPE))) {
				// Wall and rope tiles act only under foot boxes; they record the tile, flag the
				// goal for character 0 and then apply the landing rules.
				if (h == 1 || h == 6 || h == 7) {
					// Key states are cleared only for character 0, and only when
					// isKeyHeld(defaultKeyCode) is true and isKeyPressed(keyFire) is false.
					boolean goalReachable = this.currentIndex == 0 && isKeyHeld(defaultKeyCode) && !isKeyPressed(keyFire);
					if (goalReachable) {
						clearKeyStates();
					}
					GameCanvas.cursorCol = tileX;
					GameCanvas.cursorRow = tileY;

					if (this.tileMatches(tileX, tileY, TILE_ROPE)) {
						this.grappleMirrored = true;

					}
					if (this.currentIndex == 0) {
						if ((this.shownHints & 8) == 0) {
							this.shownHints |= 8; // show the message only once
							messageState = 1;
							this.message = getStringAt(87);
						}
						this.canGrapple = true;
					}

					// land on the tile
					if ((this.flags[this.currentIndex] & 2) != 0 && (this.speedY[this.currentIndex] >= 0)
						&& ((this.flags[this.currentIndex] & 0x20) == 0)) {
						// Same landing rules as the floor branch, except that here flag 0x10 alone
						// also ends 0x40 or 0x80 at once.
						if ((this.flags[this.currentIndex] & 0x40) == 0 && (this.flags[this.currentIndex] & 0x80) == 0) {
							this.flags[this.currentIndex] &= ~2;
						}
						if ((this.flags[this.currentIndex] & 0x40) != 0 || (this.flags[this.currentIndex] & 0x80) != 0) {
							if (this.speedY[this.currentIndex] > 0) {
								this.flags[this.currentIndex] &= ~2;
								this.heldActionFrame[this.currentIndex] = -2;
							}
							if (((this.actionFrame[this.currentIndex] == this.animFrames[this.currentIndex][2].length - 1)
								&& (this.flags[this.currentIndex] & 0x40) != 0)
								|| ((this.actionFrame[this.currentIndex] == this.animFrames[this.currentIndex][3].length - 1)
								&& (this.flags[this.currentIndex] & 0x80) != 0)
								|| ((this.flags[this.currentIndex] & 0x10) != 0)) {
								this.flags[this.currentIndex] &= ~0x40;
								this.flags[this.currentIndex] &= ~0x80;
								this.landFromFall(this.posX[this.currentIndex], this.posY[this.currentIndex], false);
							}
						}
						if ((this.flags[this.currentIndex] & 0x400) != 0) {
							this.heldActionFrame[this.currentIndex] = -2;
						}
						// save Y position
						int newY = this.tileSize * tileY + this.tileSize / 2 - GameCanvas.spriteSize[3] / 2;
						// Snaps to the centre of the tile's row, using the same formula as a floor
						// landing.
						this.posY[this.currentIndex] = (short) newY;
					}
				}
			}

			// Block and slope tiles act only during state 0x20, and only when the character's Y is
			// below the tile's top edge.
			if ((this.tileMatches(tileX, tileY, TILE_BLOCK) || this.tileMatches(tileX, tileY,
				TILE_SLOPE)) && ((this.flags[this.currentIndex] & 0x20) != 0)
				&& (this.posY[this.currentIndex] > tileY * this.tileSize)) {

				GameCanvas.cursorCol = tileX;
				GameCanvas.cursorRow = tileY;
				// The x snap runs once, before heldActionFrame becomes -2: facing left (bit 4) gives +9
				// and facing right gives -9, e.g. grappleTarget[0] 200 facing right gives 191.
				if (this.heldActionFrame[this.currentIndex] != -2) {
					int facing = (this.flags[this.currentIndex] & 4) != 0 ? -1 : 1;
					this.posX[this.currentIndex] = (short) (this.grappleTarget[0] - 9 * facing);
				}
				this.heldActionFrame[this.currentIndex] = -2;
				// State 0x20 ends when animFrames row 5 reaches its last frame, which lets the
				// landing block below run in the same pass.
				if (this.actionFrame[this.currentIndex] == this.animFrames[this.currentIndex][5].length - 1) {
					this.flags[this.currentIndex] &= ~0x20;
				}
				// land on the tile
				if ((this.flags[this.currentIndex] & 2) != 0 && (this.speedY[this.currentIndex] >= 0)
					&& ((this.flags[this.currentIndex] & 0x20) == 0)) {
					if ((this.flags[this.currentIndex] & 0x40) == 0 && (this.flags[this.currentIndex] & 0x80) == 0) {
						this.flags[this.currentIndex] &= ~2;
					}
					if ((this.flags[this.currentIndex] & 0x40) != 0 || (this.flags[this.currentIndex] & 0x80) != 0) {
						if (this.speedY[this.currentIndex] > 0) {
							this.flags[this.currentIndex] &= ~2;
							this.heldActionFrame[this.currentIndex] = -2;
						}
						if (((this.actionFrame[this.currentIndex] == this.animFrames[this.currentIndex][2].length - 1)
							&& (this.flags[this.currentIndex] & 0x40) != 0)
							|| ((this.actionFrame[this.currentIndex] == this.animFrames[this.currentIndex][3].length - 1)
							&& (this.flags[this.currentIndex] & 0x80) != 0)
							|| ((this.flags[this.currentIndex] & 0x10) != 0)) {
							// Unlike the wall branch, the state here ends through playSound(32)
							// instead of landFromFall.
							this.flags[this.currentIndex] &= ~0x40;
							this.flags[this.currentIndex] &= ~0x80;
							playSound(32);
						}

					}
					if ((this.flags[this.currentIndex] & 0x400) != 0) {
						this.heldActionFrame[this.currentIndex] = -2;

					}
					// save Y position
					int newY = this.tileSize * tileY + this.tileSize / 2 - GameCanvas.spriteSize[3] / 2;
					this.posY[this.currentIndex] = (short) newY;
				}
			}

		}
		// A head push is kept only while airborne; on the ground it is dropped.
		if (((this.hitFlags[0] || this.hitFlags[4] || this.hitFlags[5]) && (pushY != 0))
			&& (this.flags[this.currentIndex] & 2) == 0) {
			pushY = 0;
		}
		// When a head box and the foot box below it both hit, the character is wedged, so no
		// vertical push is applied.
		if ((this.hitFlags[0] && this.hitFlags[1]) || (this.hitFlags[4] && this.hitFlags[6]) ||
			(this.hitFlags[5] && this.hitFlags[7])) {
			pushY = 0;
		}

		// When both sides of the same row hit, the pushes would oppose each other, so no
		// horizontal push is applied.
		if ((this.hitFlags[2] && this.hitFlags[3]) || (this.hitFlags[4] && this.hitFlags[5]) ||
			(this.hitFlags[6] && this.hitFlags[7])) {
			pushX = 0;
		}
		// A head hit with no opposing side pair clears a negative cooldown to zero.
		if ((this.hitFlags[0] || this.hitFlags[4] || this.hitFlags[5]) && (!this.hitFlags[4] || !this.hitFlags[2])
			&& (!this.hitFlags[5] || !this.hitFlags[3]) && (!this.hitFlags[2] || !this.hitFlags[6])
			&& (!this.hitFlags[3] || !this.hitFlags[7]) && (!this.hitFlags[4] || !this.hitFlags[6]) &&
			((!this.hitFlags[5] || !this.hitFlags[7])) && this.speedY[this.currentIndex] < 0) {
			this.speedY[this.currentIndex] = 0;
		}

		// Pushes are applied only here, after all boxes have been tested.
		this.posX[this.currentIndex] += pushX;
		this.posY[this.currentIndex] += pushY;
		// start falling when no other movement state is active
		if ((this.flags[this.currentIndex] & 2) != 0 && (this.flags[this.currentIndex] & 0x40) == 0
			&& (this.flags[this.currentIndex] & 0x80) == 0 && (this.flags[this.currentIndex] & 0x400) == 0
			&& (this.flags[this.currentIndex] & 0x100) == 0
			&& (this.flags[this.currentIndex] & 0x20) == 0
			&& (this.flags[this.currentIndex] & 0x10) == 0
			&& (this.flags[this.currentIndex] & 0x800) == 0
			&& (this.flags[this.currentIndex] & 0x200) == 0) {

			// A fall starts: 0x400 is set, mode and frame go to -1, the cooldown is zeroed, and
			// the start point is stored in lastPos[0] and lastPos[1] whichever character is
			// active.
			this.flags[this.currentIndex] |= 0x400;
			this.heldActionFrame[this.currentIndex] = -1;
			this.actionFrame[this.currentIndex] = -1;
			this.speedY[this.currentIndex] = 0;
			this.lastPos[0] = this.posX[this.currentIndex];
			this.lastPos[1] = this.posY[this.currentIndex];
		}

		// In state 0x10 while airborne, a -2 mode set by a landing check goes back to -1.
		if ((this.flags[this.currentIndex] & 0x10) != 0
			&& (this.flags[this.currentIndex] & 2) != 0) {
			if (this.heldActionFrame[this.currentIndex] == -2) {
				this.heldActionFrame[this.currentIndex] = -1;
			}
		}

		// Camera follow scrolling behavior
		short cameraOldX = this.cameraX;
		// The old camera position is kept so that 509 can accumulate the move made in this call.
		short cameraOldY = this.cameraY;
		if (!this.cameraLocked) {
			// Normal follow step in pixels per call; either key condition raises it to 10.
			int pixelsPerTickHorizontal = 7;
			if (isKeyHeld(GameCanvas.keyAltCode) || isKeyHeld(GameCanvas.backKeyCode)) {
				pixelsPerTickHorizontal = 10;
			}
			// The camera leads the character by 35 px in its facing direction.
			int xMinusFacing = 35;
			int xPlusFacing = 35;

			// scroll camera to keep the character ahead of its facing direction
			boolean facingRight = (this.flags[this.currentIndex] & 4) == 0;
			boolean facingLeft = (this.flags[this.currentIndex] & 4) != 0;
			// Facing right, the target is posX + 35; the camera steps toward it unless one step
			// would pass it, in which case it snaps. E.g. posX 100, cameraX 120 and step 7 give
			// 127; cameraX 130 would snap to 135.
			boolean xDisplaced = this.posX[this.currentIndex] > this.cameraX - xMinusFacing;
			if (facingRight && xDisplaced) {
				boolean minSpeedSet = this.posX[this.currentIndex] > this.cameraX - xMinusFacing
						+ ((this.flags[this.currentIndex] & 0x20) != 0 ? this.grappleSpeedX : pixelsPerTickHorizontal);
				if (minSpeedSet) {
					this.cameraX += ((this.flags[this.currentIndex] & 0x20) != 0)
							? (pixelsPerTickHorizontal + this.grappleSpeedX) : (pixelsPerTickHorizontal * (this.fastCameraScroll ? 2 : 1));
				} else {
					this.cameraX = (short) (this.posX[this.currentIndex] + xPlusFacing);
				}

			} else if (facingRight) {
				// A camera already at or past the target jumps straight to posX + 35.
				this.cameraX = (short) (this.posX[this.currentIndex] + xPlusFacing);

			} else if (facingLeft && this.posX[this.currentIndex] < this.cameraX + xPlusFacing) {
				// Mirror of the right-facing case with target posX - 35: the camera steps left
				// unless one step would pass the target.
				boolean maxSpeedSet = this.posX[this.currentIndex] < this.cameraX + xPlusFacing
					- ((this.flags[this.currentIndex] & 0x20) != 0 ? this.grappleSpeedX : pixelsPerTickHorizontal);
				if (maxSpeedSet) {
					this.cameraX -= ((this.flags[this.currentIndex] & 0x20) != 0)
							? (pixelsPerTickHorizontal + this.grappleSpeedX) : (pixelsPerTickHorizontal * (this.fastCameraScroll ? 2 : 1));
				} else {
					this.cameraX = (short) (this.posX[this.currentIndex] - xPlusFacing);
				}
			} else if (facingLeft) {
				this.cameraX = (short) (this.posX[this.currentIndex] - xPlusFacing);
			}
			// Vertical dead zone of 6 px, e.g. posY 200 with cameraY 190 moves the camera to 194.
			int verticalOrientation = 6;
			if (this.posY[this.currentIndex] > this.cameraY + verticalOrientation) {
				this.cameraY = (short) (this.posY[this.currentIndex] - verticalOrientation);
			} else if (this.posY[this.currentIndex] < this.cameraY - verticalOrientation) {
				this.cameraY = (short) (this.posY[this.currentIndex] + verticalOrientation);
			}
		}
		// smooth scrolling camera behavior, positions in thousandths of a pixel
		int scrollXIndex;
		int scrollYIndex;
		if (this.frozen) {
			// Steps toward the target in thousandths of a pixel, then clamps at the target per
			// direction, e.g. 50000 + 2500 with target 52 gives 52500, then 52 reaches 52 and is
			// set to 52000.
			this.cameraFixedX = this.cameraFixedX + this.panStepX * this.dirX;
			this.cameraFixedY = this.cameraFixedY + this.panStepY * this.dirY;
			if (this.dirX < 0) {
				if (this.cameraFixedX / 1000 <= this.panTargetX) {
					this.cameraFixedX = this.panTargetX * 1000;
				}
			} else if (this.cameraFixedX / 1000 >= this.panTargetX) {
				this.cameraFixedX = this.panTargetX * 1000;
			}
			if (this.dirY < 0) {
				if (this.cameraFixedY / 1000 <= this.panTargetY) {
					this.cameraFixedY = this.panTargetY * 1000;
				}
			} else if (this.cameraFixedY / 1000 >= this.panTargetY) {
				this.cameraFixedY = this.panTargetY * 1000;
			}
			int aiModeToCheck;
			// Reached only when both axes have hit the target.
			if (this.cameraFixedX / 1000 == this.panTargetX && this.cameraFixedY / 1000 == this.panTargetY) {
				int targetX = this.panTargetX;
				int targetY = this.panTargetY;
				// The scroll-back target is the character plus its 35 px facing lead.
				scrollXIndex = this.posX[this.currentIndex]
						+ ((this.flags[this.currentIndex] & 4) != 0 ? -35 : 35);
				scrollYIndex = this.posY[this.currentIndex];
				// The camera unfreezes unless currentLevel is 4 or 95, and also when either axis of
				// the scroll-back target already matches.
				if (GameCanvas.currentLevel != 4 && GameCanvas.currentLevel != 95
						|| targetX == scrollXIndex || targetY == scrollYIndex) {
					this.frozen = false;
				} else {
					// scroll on back to the character
					this.scrollTo(targetX, targetY, scrollXIndex, scrollYIndex);
					// Difficulty 95 also sets messageState to 1, loads string 110, calls
					// setSoftKeys(1, 3) and unfreezes.
					if (GameCanvas.currentLevel == 95) {
						GameCanvas.messageState = 1;
						aiModeToCheck = 110;
						this.message = getStringAt(aiModeToCheck);
						this.setSoftKeys((byte) 1, (byte) 3);
						this.frozen = false;
					}
					this.sleep(1000L);
				}
				if (this.aboutShown) {
					this.aboutShown = false;
				}
			}
			// While frozen, the fixed-point position overrides the follow result of this call.
			this.cameraX = (short) (this.cameraFixedX / 1000);
			this.cameraY = (short) (this.cameraFixedY / 1000);
		}
		// Clamping the centre between 88 and width - 88 keeps a 176 px window inside the map, and
		// 104 does the same for 208 px in height.
		if (this.cameraX < 88) {
			this.cameraX = 88;
		} else if (this.cameraX > this.mapPixelWidth - 88) {
			this.cameraX = (short) (this.mapPixelWidth - 88);
		}

		if (this.cameraY < 104) {
			this.cameraY = 104;
		} else if (this.cameraY > this.mapPixelHeight - 104) {
			this.cameraY = (short) (this.mapPixelHeight - 104);
		}
		// set to default camera position if map is small
		if (this.mapPixelWidth < 176) {
			this.cameraX = 88;
		}
		if (this.mapPixelHeight < 208) {
			this.cameraY = 104;
		}

		// Half of each camera move is added, truncated toward zero, so a 1 px move adds nothing
		// and a 7 px move adds 3.
		this.halfScrollX = (short) (this.halfScrollX + (this.cameraX - cameraOldX) / 2);
		this.halfScrollY = (short) (this.halfScrollY + (this.cameraY - cameraOldY) / 2);

		// Refreshed after the camera and character have settled, and before the enemy loop reads
		// enemies.
		this.updateHitBoxes();
		this.updateEntities();

		// Handle enemy sprites and their collision with entities
		for (int i = 0; i < 6; i++) {
			// Animation advances every second call, but an enemy still at -1 starts on the next
			// call regardless of parity.
			if (this.tick % 2 == 0) {
				this.shotStep[i]++;
			} else if (this.shotStep[i] == -1) {
				this.shotStep[i]++;
			}

			// Clamped so a finished animation holds its last frame.
			if (this.shotStep[i] > this.shotFrames[this.shotOwner[i]].length - 1) {
				this.shotStep[i] = (byte) (this.shotFrames[this.shotOwner[i]].length - 1);
			}
			// A moving enemy moves only while on its last frame: 15 px left if bit 4 is set,
			// otherwise right, plus shotVy vertically.
			if ((this.shotFlags[i] & 2) != 0) {
				if (this.shotStep[i] == this.shotFrames[this.shotOwner[i]].length - 1) {
					if ((this.shotFlags[i] & 4) != 0) {
						this.shotX[i] = (short) (this.shotX[i] - 15);
					} else {
						this.shotX[i] = (short) (this.shotX[i] + 15);
					}
					this.shotY[i] = (short) (this.shotY[i] + this.shotVy[i]);
					// stop when leaving the visible area
					if (this.shotX[i] - (this.shotSprite.getFrameWidth(this.shotFrames[this.shotOwner[i]][this.shotStep[i]]) >> 1) < this.cameraX - 88
							|| this.shotX[i]
									- (this.shotSprite.getFrameWidth(this.shotFrames[this.shotOwner[i]][this.shotStep[i]]) >> 1) > this.cameraX + 88) {
						this.shotFlags[i] = (byte) (this.shotFlags[i] & ~2);
					} else {
						if (this.shotY[i]
								- (this.shotSprite.getFrameHeight(this.shotFrames[this.shotOwner[i]][this.shotStep[i]]) >> 1) < this.cameraY - 104
								|| this.shotY[i]
										- (this.shotSprite.getFrameHeight(this.shotFrames[this.shotOwner[i]][this.shotStep[i]]) >> 1) > this.cameraY
												+ 104) {
							this.shotFlags[i] = (byte) (this.shotFlags[i] & ~2);
						} else {
							// Tiles are taken as 18 px here rather than tileSize; only the
							// column's upper bound is clamped.
							int shotTileX = this.shotX[i] / 18;
							int shotTileY = this.shotY[i] / 18;
							if (shotTileX > mapWidth - 1) {
								shotTileX = mapWidth - 1;
							}
							if (this.tileMatches(shotTileX, shotTileY, TILE_SOLID)) {
								// An enemy entering a TILE_SOLID tile stops, is marked with bit
								// 8 and its hp is set to zero.
								this.shotFlags[i] = (byte) (this.shotFlags[i] & ~2);
								this.shotFlags[i] = (byte) (this.shotFlags[i] | 8);
								this.shotImpactFrame[i] = 0;
							}
						}
					}
					// check overlap with active entities
					for (int j = 0; j < nearbyEntityCount; j++) {
						Entity effect = this.nearbyEntities[j];
						if (!effect.hasFlag(4) || !effect.hasFlag(2) ||
								(effect.type == 2) ||
								(effect.type == 3) ||
								(effect.type == 4) ||
								(effect.type == 22) ||
								(effect.type == 18) ||
								(effect.type == 29) ||
								(effect.type == 16) ||
								(effect.type == 17) ||
								(effect.type == 6) ||
								(effect.type == 15) ||
								(effect.hasFlag(524288)) ||
								(!effect.overlaps(
										this.shotX[i]
												- (this.shotSprite.getFrameWidth(this.shotFrames[this.shotOwner[i]][this.shotStep[i]]) >> 1),
										this.shotY[i]
												- (this.shotSprite.getFrameHeight(this.shotFrames[this.shotOwner[i]][this.shotStep[i]]) >> 1),
										this.shotSprite.getFrameWidth(this.shotFrames[this.shotOwner[i]][this.shotStep[i]]),
										this.shotSprite.getFrameHeight(this.shotFrames[this.shotOwner[i]][this.shotStep[i]])))
								) {
							continue;
						}

						// A hit stops the enemy, marks it with bit 8 and sets its hp to zero.
						this.shotFlags[i] = (byte) (this.shotFlags[i] & ~2);
						this.shotFlags[i] = (byte) (this.shotFlags[i] | 8);
						this.shotImpactFrame[i] = 0;
						// Kinds 25 and 24 lose no energy; kind 23 loses 30, and others lose 20 for
						// character 0 or 35 otherwise. E.g. energy 50 and character 0 leave 30, so
						// playHurtSound is called with frame (f+1)%3.
						if (effect.type != 25) {
							if (effect.type != 24) {
								int remaining = effect.energy
										- (effect.type == 23 ? 30
												: (this.currentIndex == 0 ? 20 : 35));
								effect.energy = (short) remaining;
								effect.hitCount = (effect.hitCount + 1) % 3;
								if (remaining > 0) {
									this.playHurtSound(effect.type, effect.hitCount);
								} else {
									this.playKindSound(effect.type);
								}
							}
						}
						// Flag 524288 is excluded above, so once it is set here later enemy slots
						// skip this effect; the effect also gets flag 1024 with counter 2 and flag 524288
						// with blinkTimer 4.
						if (!effect.hasFlag(524288)) {
							effect.addFlag(1024);
							effect.counter = 2;
							effect.addFlag(524288);
							effect.blinkTimer = (byte) (effect.counter + 2);
						}
					}
				}
			}
		}
	}

	/*
	 * Handles what happens when the active player touches nearby entities, shows an end-of-game
	 * message, and acts on a two-option menu choice, all through per-player arrays indexed by
	 * currentIndex and static screen fields. handlePlayerContacts scans the first nearbyEntityCount entries of
	 * enemies. It tests each against the player's hit box, or against a beam rectangle, and then
	 * changes the player's flags, position, energy and score, or opens one-time hint dialogs.
	 * refreshMenuItem and updateDialog change screens by setting actionRequest and previousState before they call
	 * changeState or switchScreen, so those fields must be set first.
	 */
	/**
	 * A full-screen canvas that is also Runnable and Updatable; every per-player array below is read
	 * at index currentIndex in the shown code.
	 */

	/**
	 * Tests every near entity that has flags 4 and 2 against the player and applies the effect for
	 * its type. Types 21 and 22 skip the box test, and type 21 uses the beam test instead. pumping
	 * and atSwitch are cleared first, so they stay true only while this pass finds the player
	 * on a door or switch.
	 */
	private void handlePlayerContacts() {
		pumping = false;
		atSwitch = false;
		for (int i = 0; i < nearbyEntityCount; i++) {
			Entity entity = nearbyEntities[i];
			// Once the boss's value is zero in a boss fight, the remaining entities are skipped
			// for this pass, so no further damage or pickups are applied.
			if (hardMode && boss != null && boss.energy <= 0) {
				break;
			}
			if (entity.hasFlag(4) && entity.hasFlag(2)) {
				if (entity.type != 21 && entity.type != 22) {
					// Each size subtracts two offsets from the same position, so the position
					// cancels: width is collisionPoints[p][3][0] minus collisionPoints[p][2][0], and height is
					// collisionPoints[p][1][1] minus collisionPoints[p][0][1].
					if (entity.intersects(posX[currentIndex] + collisionPoints[currentIndex][2][0],
							posY[currentIndex] + collisionPoints[currentIndex][0][1],
							posX[currentIndex] + collisionPoints[currentIndex][3][0] - (posX[currentIndex] + collisionPoints[currentIndex][2][0]),
							posX[currentIndex] + collisionPoints[currentIndex][1][1] - (posX[currentIndex] + collisionPoints[currentIndex][0][1]))) {
						switch (entity.type) {
							// Contact damage applies only while the player has energy and none of
							// 0x800, 0x20 or 0x2000 is set; setting 0x800 and 0x2000 below blocks
							// repeat hits until those bits are cleared elsewhere.
							case 0:
							case 9:
							case 11:
							case 13:
							case 23:
							case 24:
							case 28:
								if (energy[currentIndex] > 0 && (flags[currentIndex] & 0x800) == 0
										&& (flags[currentIndex] & 0x20) == 0 && (flags[currentIndex] & 0x2000) == 0) {
									// Types 23 and 24 stop hurting once they are inactive or their
									// value has reached zero.
									if ((entity.type == 24 || entity.type == 23)
											&& (!entity.showing || entity.energy <= 0)) {
										break;
									}
									// With 0x10 set, bits 0x40 and 0x80 are kept; otherwise they
									// are cleared along with the others.
									if ((flags[currentIndex] & 0x10) == 0) {
										flags[currentIndex] &= ~0x40;
										flags[currentIndex] &= ~0x80;
									}
									flags[currentIndex] &= ~0x400;
									flags[currentIndex] &= ~0x200;
									flags[currentIndex] &= ~0x100;
									flags[currentIndex] &= ~0x1000;
									// An action id of -1 cancels the current action before the hit
									// state is entered.
									heldActionFrame[currentIndex] = -1;
									flags[currentIndex] |= 0x800;
									flags[currentIndex] |= 0x2000;
									hurtTimer[currentIndex] = 6;
									// hurtTimer is 6 here, so the timer becomes 26.
									blinkTimer[currentIndex] = (byte) (hurtTimer[currentIndex] + 20);
									// Knock the player away from the enemy
									if (posX[currentIndex] < entity.x) {
										posX[currentIndex] -= 2;
									} else {
										posX[currentIndex] += 2;
									}
									// Damage is 15, or 30 for type 11, and needs both invincible
									// off and damageOn set.
									if (!frozen && damageOn) {
										if (entity.type != 11) {
											addEnergy(-15);
										} else {
											addEnergy(-30);
										}
									}
									// Flag 512 and a timer of 6 are set once, and only while the
									// entity's value is above zero.
									if (!entity.hasFlag(512) && entity.energy > 0) {
										entity.setFlag(512);
										entity.timer = 6;
									}
									if (currentIndex == 0) {
										playSound(8);
										break;
									}
									if (currentIndex == 1) {
										playSound(9);
									}
								}
								break;
							// Stronger hits: knockback is a quarter of the width of frame
							// animFrames[p][10][0], skipped in a boss fight, and the timer is 6 +
							// 6 = 12. If 0x20 is set, the flags and position are left unchanged
							// but damage still applies.
							case 2:
							case 10:
							case 12:
							case 14:
							case 30:
								if ((flags[currentIndex] & 0x800) == 0 && (flags[currentIndex] & 0x2000) == 0) {
									if ((flags[currentIndex] & 0x20) == 0) {
										if ((flags[currentIndex] & 0x10) == 0) {
											flags[currentIndex] &= ~0x40;
											flags[currentIndex] &= ~0x80;
										}
										flags[currentIndex] &= ~0x400;
										flags[currentIndex] &= ~0x200;
										flags[currentIndex] &= ~0x100;
										flags[currentIndex] &= ~0x1000;
										heldActionFrame[currentIndex] = -1;
										flags[currentIndex] |= 0x800;
										flags[currentIndex] |= 0x2000;
										hurtTimer[currentIndex] = 6;
										blinkTimer[currentIndex] = (byte) (hurtTimer[currentIndex] + 6);
										if (!hardMode) {
											if (posX[currentIndex] < entity.x) {
												posX[currentIndex] -= playerSprites[currentIndex].frameWidth(animFrames[currentIndex][10][0]) / 4;
											} else {
												posX[currentIndex] += playerSprites[currentIndex].frameWidth(animFrames[currentIndex][10][0]) / 4;
											}
										}
									}
									// In a cutscene the hit empties energy directly and clears the
									// hit bits, so no hit state is left behind.
									if (cutscene) {
										energy[currentIndex] = 0;
										flags[currentIndex] &= ~0x800;
										flags[currentIndex] &= ~0x2000;
									} else if (!frozen && damageOn) {
										// Damage is 75 for type 30, 50 for type 12 and 45 for the
										// rest.
										if (entity.type == 30) {
											addEnergy(-75);
										} else if (entity.type == 12) {
											addEnergy(-50);
										} else {
											addEnergy(-45);
										}
										if (currentIndex == 0) {
											playSound(8);
										} else if (currentIndex == 1) {
											playSound(9);
										}
									}
									// Clearing flag 2 makes the entity fail the check at the top
									// of the loop, so it hits only once.
									entity.clearFlag(2);
									break;
								}
								// A player already in the hit state loses half of the current
								// energy instead, for example 90 gives addEnergy(-45); with
								// integer division, 1 gives -0.
								if (!frozen && damageOn) {
									addEnergy(-(energy[currentIndex] / 2));
								}
								entity.clearFlag(2);
								break;
							case 3:
								// A door counts only if unused and the player has none of bits 2,
								// 0x40 and 0x80; pumpIndex records which door was reached.
								if (!pumpDone[entity.state] && (flags[currentIndex] & 2) == 0
										&& (flags[currentIndex] & 0x40) == 0 && (flags[currentIndex] & 0x80) == 0) {
									pumping = true;
									pumpIndex = entity.state;
									// Each hint is shown only once
									if ((shownHints & 4) == 0) {
										shownHints |= 4;
										messageState = 1;
										message = getLabel(86);
										setSoftKeys((byte) 1, (byte) 3);
									}
								}
								break;
							case 4:
								// Setting id to 1 marks the coin as taken, so its value is added
								// to the score and counted once.
								if (entity.state != 1) {
									entity.state = 1;
									entity.showing = true;
									fuelRefill[currentIndex] += entity.energy;
									coins++;
								}
								break;
							case 8: {
								// Percent table indexed by getPhase(); phases 8 to 11 give zero,
								// and a phase above 11 would throw ArrayIndexOutOfBoundsException.
								byte[] push = {20, 40, 80, 100, 60, 30, 30, 10, 0, 0, 0, 0};
								if (!frozen && damageOn) {
									// Damage is 30 times the percent over 100, for example phase 3
									// gives 30*100/100 = 30.
									addEnergy(-(30 * push[entity.getPhase()] / 100));
								}
								// Push is half the frame width scaled by the percent: a width of
								// 40 at phase 2 gives 20*80/100 = 16.
								int shift = collisionMap[entity.collisionIndex][entity.frameId][2] / 2 * push[entity.getPhase()] / 100;
								// Dividing by 18 gives the column and row passed to tileMatches;
								// the push is applied only if the target column is inside the
								// bounds and walkable, otherwise the player stays put.
								int row = posY[currentIndex] / 18;
								if (posX[currentIndex] <= entity.x) {
									int col = (posX[currentIndex] - shift) / 18;
									if (col > 0 && tileMatches(col, row, walkMask)) {
										posX[currentIndex] -= shift;
									}
									break;
								}
								int col = (posX[currentIndex] + shift) / 18;
								if (col < mapWidth - 1 && tileMatches(col, row, walkMask)) {
									posX[currentIndex] += shift;
								}
								break;
							}
							case 15:
								// A switch counts only if unused, the player lacks bit 2, and no
								// cutscene runs; its hint is shown only to player 1.
								if (!switchOn[entity.state] && (flags[currentIndex] & 2) == 0 && !cutscene) {
									atSwitch = true;
									switchIndex = entity.state;
									if ((shownHints & 0x40) == 0 && currentIndex == 1) {
										shownHints |= 0x40;
										messageState = 1;
										message = getLabel(90);
										setSoftKeys((byte) 1, (byte) 3);
									}
								}
								break;
							case 16:
								// The first contact only shows the hint; later contacts either
								// start the level 12 cutscene or leave the level.
								if ((shownHints & 0x20) == 0) {
									shownHints |= 0x20;
									messageState = 1;
									message = getLabel(89);
									setSoftKeys((byte) 1, (byte) 3);
									break;
								}
								if (currentLevel == 12 && !cutscene) {
									flags[currentIndex] &= ~0x40;
									flags[currentIndex] &= ~0x80;
									heldActionFrame[currentIndex] = -1;
									updateHitBoxes();
									cutscene = true;
									// Find the closest type 15 entity within range
									int nearest = mapPixelWidth;
									for (int j = 0; j < entities.length; j++) {
										if (entities[j].type == 15 && distance(posX[currentIndex], posY[currentIndex],
												entities[j].x, entities[j].y) < nearest) {
											cutsceneX = entities[j].x;
											nearest = distance(posX[currentIndex], posY[currentIndex],
													entities[j].x, entities[j].y);
										}
									}
									entity.clearFlag(2);
									break;
								}
								// Returns rather than breaks, because the state has changed and
								// the rest of the scan must not run.
								resetSound();
								actionRequest = 16;
								previousState = 6;
								changeState((byte) 4, false);
								return;
							case 19:
								// Only player 0 picks up; on level 4 the count must reach 2, so a
								// first pickup (0 becomes 1) opens a dialog and skips
								// playSound(11).
								if (currentIndex == 0) {
									entity.clearFlag(2);
									grenadeCount++;
									needsRedraw = true;
									secrets++;
									boolean success = true;
									if (currentLevel == 4) {
										if (grenadeCount < 2) {
											messageState = 1;
											message = getLabel(107);
											setSoftKeys((byte) 1, (byte) 3);
											success = false;
										}
									} else if ((shownHints & 0x10) == 0) {
										shownHints |= 0x10;
										messageState = 1;
										message = getLabel(88);
										setSoftKeys((byte) 1, (byte) 3);
										success = false;
									}
									if (success) {
										playSound(11);
									}
								}
								break;
							default:
								break;
						}
					}
					continue;
				}
				// Boss beam hit test
				if (entity.type == 21 && boss != null) {
					int playerLeft = posX[currentIndex] - spriteSize[2] / 2;
					int playerTop = posY[currentIndex] - spriteSize[3];
					int width = spriteSize[2];
					int height = spriteSize[3];
					int beamStart;
					if (boss.hasFlag(16)) {
						beamStart = entity.x - collisionMap[entity.collisionIndex][entity.frameId][2] / 2;
					} else {
						beamStart = boss.x + 35;
					}
					int beamTop = entity.y - collisionMap[entity.collisionIndex][entity.frameId][3] / 2;
					// Both points share entity.y, so only the horizontal gap between the beam and
					// the boss point 35 to either side sets the length.
					int beamLength = distance(entity.x, entity.y, boss.x + (boss.hasFlag(16) ? -35 : 35), entity.y);
					short beamHeight = collisionMap[entity.collisionIndex][0][3];
					// Overlap test: the player's left edge must fall between beamStart - width and
					// the beam's end, and the top edge within the beam's vertical span widened by
					// height.
					if (playerLeft >= beamStart - width && playerLeft < beamStart + beamLength
							&& playerTop >= beamTop - height && playerTop < beamTop + beamHeight) {
						if ((flags[currentIndex] & 0x800) == 0 && (flags[currentIndex] & 0x2000) == 0) {
							if ((flags[currentIndex] & 0x20) == 0) {
								if ((flags[currentIndex] & 0x10) == 0) {
									flags[currentIndex] &= ~0x40;
									flags[currentIndex] &= ~0x80;
								} else if (posX[currentIndex] < boss.x) {
									flags[currentIndex] &= ~4;
								} else {
									flags[currentIndex] |= 4;
								}
								flags[currentIndex] &= ~0x400;
								flags[currentIndex] &= ~0x200;
								flags[currentIndex] &= ~0x100;
								flags[currentIndex] &= ~0x1000;
								heldActionFrame[currentIndex] = -1;
								// Unlike contact hits, 0x2000 is not set here and the timer is not
								// changed.
								flags[currentIndex] |= 0x800;
								hurtTimer[currentIndex] = 6;
								if (posX[currentIndex] < boss.x) {
									posX[currentIndex] -= playerSprites[currentIndex].frameWidth(animFrames[currentIndex][10][0]) / 4;
								} else {
									posX[currentIndex] += playerSprites[currentIndex].frameWidth(animFrames[currentIndex][10][0]) / 4;
								}
								playSound(8);
							}
							// Damage applies on every pass that overlaps, whether or not knockback
							// ran.
							if (!frozen && damageOn) {
								addEnergy(-(fuelDrain + 2));
							}
						} else if (!frozen && damageOn) {
							addEnergy(-(fuelDrain + 2));
						}
					}
				}
			}
		}
	}

	/**
	 * Joins text 36 with text 34 when bgcolor is positive, otherwise with text 35. It sets
	 * isTimed, then calls playSound(0) in mode 7 or playSound(7) otherwise; with bgcolor zero or
	 * below it calls resetSound instead.
	 */
	private void refreshMenuItem(byte type) { int message_id = 35;
		gameMenu.setText(getLabel(36) + " " + (soundVolume > 0 ?
									   getLabel(message_id - 1) :
									   getLabel(message_id)), type);
		isTimed = true;
		if (soundVolume > 0) {
			if (currentMode == 7) playSound(0);
			else playSound(7);
		} else resetSound();
	}

	private void updateDialog() {
		// Pre-increment wraps the cursor: 0 becomes 1, and 1 becomes 2, which is reset to 0.
		if ((isKeyPressed(leftKey) ||
			 isKeyPressed(rightKey)) && (++dialogStep) > 1) dialogStep = 0;

		// Confirmation by tile 18 or keyFire acts on the cursor value together with previousState.
		if (isKeyPressed(18) || isKeyPressed(keyFire)) switch (dialogStep) {
		case 0: switch (previousState) {
			// After the state change, bgcolor 3 makes a later refreshMenuItem choose text 34; sleep
			// blocks the calling thread for 1000 ms.
			case 0: actionRequest = 1; previousState = 0; changeState((byte)4, true);
				soundVolume = 3;
				playSound(7);
				sleep(1000L);
				break;

			// Matches the chosen entry by comparing its text; an entry matching neither text 6 nor
			// text 4 only triggers collectGarbage.
			case 11: if (currentMessage.equals(getLabel(6))) {
						// Sets continues to 3 and grenadeCount to 5; the shown hints are cleared only
						// when starting from level 1, area 1.
						messageState = -1; clearMessage(); lives = 3; grenadeCount = 5;
						actionRequest = 17; previousState = 10;
						if (currentLevel == 1 && maxLevel == 1) shownHints = 0;
						changeState((byte)4, true);
						break;
					} else if (currentMessage.equals(getLabel(4))) {
						switchScreen((byte)5, true);
						break;
					} else collectGarbage();
					break;

					// start game
			case 5: if (currentMessage.equals(getLabel(5))) {
						// A new game resets level, area, continues, items and hints before
						// writeRecord(1) runs.
						currentLevel = 1; maxLevel = 1;
						lives = 3; grenadeCount = 5; shownHints = 0; gameFinished = false; saveRecord((byte)1);
						actionRequest = 15; previousState = 5;
						changeState((byte)4, false);
					} else collectGarbage();
					break;
			case 6: actionRequest = 17; previousState = 13; changeState((byte)4, true);
					break;

			// Record 0 is written before area and level become -1, and record 1 after, so the
			// order of these calls matters.
			case 7: saveRecord((byte)0); maxLevel = -1;
					currentLevel = -1;
					gameFinished = false; isContinued = false; saveRecord((byte)1);
					switchScreen(previousState, false); break;
			}

			break;
		case 1: switch (previousState) {
			// Returns right away, so the outer break is not reached; bgcolor 0 makes a later
			// refreshMenuItem choose text 35 and call resetSound.
			case  0: actionRequest = 1; previousState = 0; changeState((byte)4, true);
					 soundVolume = 0; saveRecord((byte)0);
					 return;

			// System.gc runs before the screen change to screen 5.
			case  6: System.gc(); actionRequest = 5; previousState = 13; changeState((byte)4, false); return;
			// Goes back to the menu saved in returnState.
			case 11: actionRequest = 11; previousState = returnState; changeState((byte)4, false); return;
			// Any other menu id reloads its own mode through switchScreen.
			default: switchScreen(previousState, false); break;
			}

			break;
		}
	}

	/*
	 * Restarts a level either from a checkpoint snapshot or through a fresh start, and saves and loads
	 * settings and progress records through a shared byte buffer. It also parses a level's binary
	 * script into entities and map objects, records checkpoint enemies, and answers queries such as
	 * the nearest target enemy or a frame's index. Screen changes go through changeState with state 4,
	 * after actionRequest and previousState are set, except for the checkpoint restart, which sets state to
	 * 6 directly. Static fields such as recordBuffer with recordPos, levelScript with scriptPos, and
	 * mapObjects with mapObjectCount are cursors and tables that several methods advance in turn.
	 */
	/**
	 * Static fields are shared by every instance, while per-player data sits in two-element arrays
	 * indexed by 0 or 1, usually through currentIndex.
	 */

	/**
	 * With a checkpoint below level 10, restores both players, stats, doors, switches, pickups,
	 * enemies and the boss in place and goes straight to state 6. Without one, it zeroes the stats
	 * and goes to state 6 through transition 4. Past level 9 it ends the game, saves progress and
	 * goes to state 9.
	 */
	private void restartLevel() {
		mapScrolling = false;
		statusText = null;
		shortTable = null;
		// Stays 1000000 only on the checkpoint path; the fresh-start branch sets it back to zero.
		introTime = 1000000L;
		// Without a checkpoint every counter and its checkpoint copy are zeroed; with one, the
		// live counters take the values saveCheckpoint stored.
		if (!checkpointRestart) {
			coins = 0;
			killCount = 0;
			secrets = 0;
			checkpointCoins = 0;
			checkpointKills = 0;
			checkpointSecrets = 0;
			playTime = 0;
			introTime = 0L;
		} else {
			coins = checkpointCoins;
			killCount = checkpointKills;
			secrets = checkpointSecrets;
		}
		mapScrollX = -1;
		frameTimer = 0;
		messageState = -1;
		clearKeyStates();
		speedY[0] = 0;
		speedY[1] = 0;
		playerDelay[0] = 10;
		playerDelay[1] = 10;
		// True for levels below 10; level 10 and above fall through to the end-of-game branch.
		if (currentLevel - 1 < 9) {
			if (checkpointRestart) {
				// restore both players from the checkpoint
				flags[0] &= ~0x10;
				// facingLeft chooses whether bit 4 is set or cleared, so the player faces
				// the way recorded at the checkpoint.
				if (facingLeft[0]) {
					flags[0] |= 4;
				} else {
					flags[0] &= ~4;
				}
				flags[0] |= 8;
				flags[0] &= ~0x40;
				flags[0] &= ~0x80;
				flags[0] &= ~0x400;
				flags[0] &= ~0x800;
				flags[0] &= ~0x2000;
				flags[0] &= ~0x1000;
				flags[0] &= ~0x200;
				flags[0] &= ~0x20;
				flags[0] |= 0x4000;
				flags[1] &= ~0x10;
				if (facingLeft[1]) {
					flags[1] |= 4;
				} else {
					flags[1] &= ~4;
				}
				flags[1] |= 8;
				flags[1] &= ~0x40;
				flags[1] &= ~0x80;
				flags[1] &= ~0x400;
				flags[1] &= ~0x800;
				flags[1] &= ~0x2000;
				flags[1] &= ~0x1000;
				flags[1] |= 0x4000;
				energy[0] = 100;
				energy[1] = 100;
				if (animations[0] != null) {
					animations[0].play(12, -1);
				}
				if (hasSecondPlayer) {
					animations[1].play(12, -1);
				}
				// The first player's action is 11 in a boss fight and 25 otherwise.
				currentFrame[0] = (byte) (hardMode ? 11 : 25);
				if (currentLevel == 95) {
					animations[1].play(11, -1);
				}
				resetPlayerPose();
				landingTimer = 0;
				bossState = 0;
				if (hardMode) {
					flags[0] |= 0x10;
				}
				hoverPower = 100;
				hoverActive = false;
				hoverExhausted = false;
				lastPlayerAnim[0] = 0;
				lastPlayerAnim[1] = 0;
				actionFrame[0] = -1;
				actionFrame[1] = -1;
				heldActionFrame[0] = -1;
				heldActionFrame[1] = -1;
				pumpTimer[0] = 0;
				pumpTimer[1] = 0;
				hurtTimer[0] = 0;
				hurtTimer[1] = 0;
				blinkTimer[0] = 0;
				blinkTimer[1] = 0;
				// Positions are copied from the checkpoint arrays, then initialPosX and previousPosY of the
				// active player are synced so no movement is seen from the old spot.
				currentIndex = checkpointPlayer;
				posX[0] = checkpointX[0];
				posX[1] = checkpointX[1];
				posY[0] = checkpointY[0];
				posY[1] = checkpointY[1];
				initialPosX[currentIndex] = posX[currentIndex];
				previousPosY[currentIndex] = posY[currentIndex];
				// The camera is offset from the active player, so a player at (100, 50) puts it at
				// (135, 56).
				cameraX = (short) (posX[currentIndex] + 35);
				cameraY = (short) (posY[currentIndex] + 6);
				fuel[0] = checkpointFuel[0];
				fuel[1] = checkpointFuel[1];
				grenadeCount = checkpointGrenades;
				// Only columns 0 and 1 of each row are restored, so every saved array needs at
				// least as many rows as the live one.
				for (int i1 = 0; i1 < effectPoints.length; i1++) {
					effectPoints[i1][0] = checkpointEffectPoints[i1][0];
					effectPoints[i1][1] = checkpointEffectPoints[i1][1];
				}
				for (int i1 = 0; i1 < enemyPoints.length; i1++) {
					enemyPoints[i1][0] = checkpointEnemyPoints[i1][0];
					enemyPoints[i1][1] = checkpointEnemyPoints[i1][1];
				}
				for (int i1 = 0; i1 < brickPoints.length; i1++) {
					brickPoints[i1][0] = checkpointBrickPoints[i1][0];
					brickPoints[i1][1] = checkpointBrickPoints[i1][1];
				}
				// All respawnable entities are first marked off by clearing flag 2, and then only
				// those recorded at the checkpoint are spawned again, so enemies killed before the
				// checkpoint stay gone.
				if (savedEnemyCount > 0) {
					for (int i1 = 0; i1 < entities.length; i1++) {
						if (isRespawnable(entities[i1].type)) {
							entities[i1].clearFlag(2);
						}
					}
					// respawn the enemies recorded at the checkpoint
					for (int i1 = 0; i1 < savedEnemyCount; i1++) {
						// Triple n is read from slots 3n to 3n+2; for example the third enemy, n =
						// 2, uses slots 6, 7 and 8.
						Entity entity = spawnEntity((byte) savedEnemies[i1 * 3], savedEnemies[i1 * 3 + 1], savedEnemies[i1 * 3 + 2], 0, 0, 0);
						short type;
						// Hit points follow the same level rules as parseLevelScript for types 28
						// and 0: type 0 gets 120 on levels 6 to 9 and 150 above 10, and on level
						// 10 it keeps the value spawnEntity gave it.
						if ((type = savedEnemies[i1 * 3]) == 27) {
							entity.energy = (short) 350;
						} else if (type == 1) {
							entity.energy = (short) 600;
						} else if (type == 28) {
							if (currentLevel > 10) {
								entity.energy = (short) 150;
							}
						} else if (type == 0) {
							if (currentLevel > 5 && currentLevel < 10) {
								entity.energy = (short) 120;
							} else if (currentLevel > 10) {
								entity.energy = (short) 150;
							}
						}
					}
				}
				// The listed types have flags 2 and 4 cleared, while every entity loses flags
				// 524288, 1024 and 512.
				for (int i1 = 0; i1 < entities.length; i1++) {
					byte type;
					if ((type = entities[i1].type) == 2 || type == 4 || type == 7 || type == 8 || type == 10 || type == 12
							|| type == 14 || type == 30 || type == 21) {
						entities[i1].clearFlag(2);
						entities[i1].clearFlag(4);
					}
					entities[i1].clearFlag(524288);
					entities[i1].clearFlag(1024);
					entities[i1].clearFlag(512);
				}
				// The boss's direction is read before reset() and set again after it, and its hit
				// points and position come from bossHealth, bossX and bossY stored when the script
				// was parsed.
				if (hardMode) {
					byte direction = this.boss.direction;
					this.boss.reset();
					this.boss.type = (byte) 11;
					this.boss.setDirection(direction);
					this.boss.energy = this.bossHealth;
					this.boss.setFlag(4);
					this.boss.setFlag(2);
					this.boss.x = this.bossX;
					this.boss.y = this.bossY;
				}
				// State is set directly, with no transition, and checkpointRestart is cleared so a
				// later restart takes the fresh-start path unless it is set again.
				currentMode = 6;
				previousState = 12;
				checkpointRestart = false;
				playSound(levelMusic());
				startLevel();
				return;
			}
			// Fresh start: transition state 4 runs first and then hands over to actionRequest 6.
			actionRequest = 6;
			previousState = 12;
			changeState((byte) 4, false);
			return;
		}
		// all levels done; with the add-on the credits lead on to its bonus notice
		if (hasExtraA) {
			showBonusNotice = true;
		} else {
			showBonusNotice = false;
		}
		// Progress is reset to level 1 with all nine levels unlocked and is written at once as
		// record 1 before the final state 9.
		currentLevel = 1;
		maxLevel = 9;
		isContinued = true;
		gameFinished = true;
		saveRecord((byte) 1);
		actionRequest = 9;
		previousState = 12;
		changeState((byte) 4, false);
	}

	/**
	 * Play goes on from the checkpoint without loading: restartLevel has already put the level back
	 * and set currentMode 6. The HUD is drawn whole over the briefing left on the screen.
	 */
	private void startLevel() {
		setSoftKeys((byte) -1, (byte) 3);
		needsRedraw = true;
		tick = 0;
		loadingStep = 0;
		dirty = false;
		messageState = 0;
		clearKeyStates();
	}

	/**
	 * Puts both characters into their idle pose, as updatePlayer does when nothing moves.
	 */
	private void resetPlayerPose() {
		currentFrame[0] = (byte) ((flags[0] & 0x10) != 0 ? 11 : 25);
		currentFrame[1] = 22;
		animEnd[0] = 0;
		animEnd[1] = 0;
		flags[0] |= 0x4000;
		flags[1] |= 0x4000;
		updateHitBoxes();
	}

	/**
	 * moveSprites finds the walls and ropes under character 0's feet as it moves it (canGrapple), and
	 * the action key then picks the nearest grapple point, so nothing is left to check before it.
	 */
	private void checkGrapple() {
	}

	/**
	 * Only while vibration is switched on.
	 */
	private void vibrate() {
		if (soundOn) {
			display.vibrate(200);
		}
	}

	/**
	 * Record 0 holds sound level and vibration, and record 1 holds progress; loadRecord reads
	 * the fields back in the same order, so the two must change together. Any other record number
	 * writes an empty record.
	 */
	private void saveRecord(byte record) {
		recordPos = 0;
		switch (record) {
			case 0:
				writeByte(soundVolume);
				writeBoolean(soundOn);
				break;
			case 1:
				{
					int max;
					// The stored level is capped at 9; for example level 12 with maxLevel 9
					// gives 12, which is written as 9.
					if ((max = Math.max(currentLevel, maxLevel)) > 9) {
						max = 9;
					}
					writeByte(max);
					writeByte(grenadeCount);
					writeByte(lives);
					writeByte(shownHints);
					writeBoolean(gameFinished);
					writeBoolean(isContinued);
					break;
				}
			default:
				break;
		}
		// recordBuffer is trimmed to the bytes actually written before being handed to
		// writeRecord.
		byte[] data = new byte[recordPos];
		System.arraycopy(recordBuffer, 0, data, 0, recordPos);
		writeRecord(recordNames[record], data, 0, data.length);
	}

	/**
	 * Reads fields in the order saveRecord wrote them. If a record can't be opened, the current
	 * values stay, except that a missing progress record sets isContinued to false.
	 */
	private void loadRecord(byte record) {
		recordPos = 0;
		switch (record) {
			case 0:
				if (openRecord(recordNames[record])) {
					soundVolume = readByte();
					soundOn = readBoolean();
					return;
				}
				break;
			case 1:
				if (openRecord(recordNames[record])) {
					byte savedLevel = readByte();
					byte savedGrenades = readByte();
					byte savedLives = readByte();
					shownHints = readByte();
					gameFinished = readBoolean();
					isContinued = readBoolean();
					currentLevel = savedLevel;
					// level takes the saved value as stored, while maxLevel is capped at 9.
					maxLevel = (byte) Math.min(savedLevel, 9);
					lives = savedLives;
					grenadeCount = savedGrenades;
					return;
				}
				isContinued = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Puts the bytes of the named record into recordBuffer for readByte; false when there is none.
	 */
	private static boolean openRecord(String name) {
		byte[] data = readRecord(name);
		if (data == null) {
			return false;
		}
		System.arraycopy(data, 0, recordBuffer, 0, Math.min(data.length, recordBuffer.length));
		recordPos = 0;
		return true;
	}

	private static byte readByte() {
		return recordBuffer[recordPos++];
	}

	private static boolean readBoolean() {
		return readByte() != 0;
	}

	private static void writeByte(int value) {
		recordBuffer[recordPos++] = (byte) value;
	}

	private static void writeBoolean(boolean value) {
		writeByte(value ? 1 : 0);
	}

	/**
	 * True only for types 0, 1, 5, 9, 13, 19, 27 and 28, the set saveCheckpoint records and
	 * restartLevel clears and respawns.
	 */
	private static boolean isRespawnable(byte type) {
		if (type != 0 && type != 5 && type != 9 && type != 13 && type != 1 && type != 27 && type != 19 && type != 28) {
			return false;
		}
		return true;
	}

	/**
	 * Records every respawnable entity that still has flag 2 as a type/x/y triple, and copies the
	 * coin, kill and secret counters. savedEnemies must hold three shorts per such entity, or the
	 * writes run past its end.
	 */
	private void saveCheckpoint() {
		int length = entities.length;
		savedEnemyCount = 0;
		for (int i1 = 0; i1 < length; i1++) {
			if (isRespawnable(entities[i1].type) && entities[i1].hasFlag(2)) {
				savedEnemies[savedEnemyCount * 3] = entities[i1].type;
				savedEnemies[savedEnemyCount * 3 + 1] = entities[i1].x;
				savedEnemies[savedEnemyCount * 3 + 2] = entities[i1].y;
				savedEnemyCount++;
			}
		}
		checkpointCoins = coins;
		checkpointKills = killCount;
		checkpointSecrets = secrets;
	}

	/**
	 * nextInt can be negative and % keeps the sign, so abs maps it into 0 to bound - 1; for
	 * example -17 % 5 is -2, giving 2. A bound of 0 throws ArithmeticException.
	 */
	private int nextRandomBelow(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * An interrupted sleep ends early and the exception is not passed on.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
			return;
		} catch (Exception e) {
			new StringBuffer().append("Thread sleep error: ").append(e);
			return;
		}
	}

	/**
	 * Drops references to sprites, animations, entities and map data so the memory can be
	 * reclaimed; all of them must be loaded again before the next level is drawn or updated.
	 */
	private void releaseGame() {
		playerSprites = null;
		animations = null;
		entitySheets = null;
		statusBarSprite = null;
		titleSprite = null;
		entities = null;
		nearbyEntities = null;
		mapObjects = null;
		visibleTriggers = null;
		boss = null;
		pickups = null;
		obstacles = null;
		bossPart = null;
		shot = null;
		Animation.release(0, true);
		fontSprite = null;
		tileTypes = null;
		explosionAnimation = null;
		hitAnimation = null;
		smokeAnimation = null;
		objectSprite = null;
	}

	/**
	 * Any nonzero level turns sound off, and off turns it on at level 3.
	 */
	private void toggleSound() {
		if (soundVolume == 0) {
			soundVolume = 3;
			return;
		}
		soundVolume = 0;
	}

	/**
	 * Does nothing if the target is already current. Otherwise the old previousState moves to
	 * returnState, the current state becomes previousState, and transition 4 leads to target.
	 */
	private void switchScreen(byte target, boolean instant) {
		if (target == currentMode) {
			return;
		}
		returnState = previousState;
		actionRequest = target;
		previousState = currentMode;
		changeState((byte) 4, instant);
	}

	/**
	 * Skips levels already completed but stops at 9 regardless; for example from level 3, with
	 * level 4 completed and level 5 not, it moves to 4 and then 5.
	 */
	private static void nextLevel() {
		currentLevel++;
		while (currentLevel < 9 && levelCompleted[currentLevel - 1]) {
			currentLevel++;
		}
	}

	/**
	 * tileTypes is indexed by column first, then row.
	 */
	private boolean tileMatches(int tileX, int tileY, int value) {
		if (tileTypes[tileX][tileY] == value) {
			return true;
		}
		return false;
	}

	/**
	 * Reads opcode records until the script is used up. Each known opcode reads a fixed number of
	 * bytes: 10 for 102, 15 for 103, 12 for 104, 3 for 105 and 8 for 107. Any other byte is
	 * skipped alone, so a record with an unknown opcode puts later reads out of step.
	 * mapObjectCount is not reset here, so objects are appended after any already present.
	 */
	private void parseLevelScript() {
		scriptPos = 0;
		int length = levelScript.length;
		while (scriptPos < length) {
			int record;
			switch (record = readScriptByte()) {
				case 102:
					{
						// entity
						int x = readScriptShort();
						int y = readScriptShort();
						int type = readScriptByte();
						int param = readScriptByte();
						readScriptShort();
						readScriptShort();
						// Type 5 records are read but never spawned, and type 13 is spawned as
						// type 9.
						if (type != 5) {
							if (type == 13) {
								type = 9;
							}
							Entity entity;
							if ((entity = spawnEntity((byte) type, x, y, 0, 0, param)) != null) {
								if (type == 11) {
									// Boss hit points are 500 on level 7, 750 on level 9 and 1000
									// elsewhere, and are kept in bossHealth with the spawn
									// position for checkpoint restarts.
									entity.energy = (short) (currentLevel == 7 ? 500 : currentLevel == 9 ? 750 : 1000);
									bossHealth = entity.energy;
									boss = entity;
									bossX = boss.x;
									bossY = boss.y;
									continue;
								}
								if (type == 4) {
									entity.timer = (short) 120;
									entity.energy = (short) 75;
									continue;
								}
								if (type == 3) {
									// Replacing the arrays with new ones one element longer resets
									// every earlier door to zero and false; the new door's slot is
									// the last index, so with empty arrays the first door gets
									// slot 0.
									pumpLevel = new byte[pumpLevel.length + 1];
									pumpDone = new boolean[pumpDone.length + 1];
									entity.state = (byte) (pumpDone.length - 1);
									continue;
								}
								if (type == 15) {
									// Switches grow the same way, losing earlier values, and take
									// the last index as their slot.
									switchOn = new boolean[switchOn.length + 1];
									entity.state = (byte) (switchOn.length - 1);
									continue;
								}
								if (type == 28) {
									if (currentLevel > 10) {
										entity.energy = (short) 150;
									}
									continue;
								}
								if (type == 0) {
									if (currentLevel > 5 && currentLevel < 10) {
										entity.energy = (short) 120;
										continue;
									}
									if (currentLevel > 10) {
										entity.energy = (short) 150;
									}
								}
							}
						}
						continue;
					}
				case 103:
				case 106:
					{
						// area object with bounds and destination; 106 a save point
						int id = readScriptShort();
						int x = readScriptShort();
						int y = readScriptShort();
						int width = readScriptShort();
						int height = readScriptShort();
						int enabled = readScriptByte();
						int enableId = readScriptShort();
						int disableId = readScriptShort();
						// The area's bounds start at its own origin (0, 0) and span width by
						// height; enableId and disableId are stored unchanged.
						mapObjects[mapObjectCount] = new Trigger(record, x, y);
						Trigger object = mapObjects[mapObjectCount];
						object.bounds = new int[4];
						object.bounds[0] = 0;
						object.bounds[1] = 0;
						object.bounds[2] = width;
						object.bounds[3] = height;
						// Only an enabled byte of exactly 1 sets flag 2; any other value clears
						// it.
						mapObjects[mapObjectCount].setFlag(2, enabled == 1);
						mapObjects[mapObjectCount].enableId = enableId;
						mapObjects[mapObjectCount].disableId = disableId;
						mapObjects[mapObjectCount].id = id;
						mapObjectCount++;
						continue;
					}
				case 104:
					{
						// animated object
						int id = readScriptShort();
						int x = readScriptShort();
						int y = readScriptShort();
						// This byte is read only to keep the cursor in step with the record
						// layout.
						readScriptByte();
						int animation = readScriptByte();
						int enabled = readScriptByte();
						int value = readScriptByte();
						// Offsets are cast to signed bytes, so 250 becomes -6.
						byte offsetX = (byte) readScriptByte();
						byte offsetY = (byte) readScriptByte();
						mapObjects[mapObjectCount] = new Trigger(objectSprite, 104, x, y);
						mapObjects[mapObjectCount].play(animation, -1);
						mapObjects[mapObjectCount].setFlag(2, enabled == 1);
						mapObjects[mapObjectCount].id = id;
						// 255 leaves value unset; any other byte is stored plus 127, so 10 becomes
						// 137.
						if (value != 255) {
							mapObjects[mapObjectCount].textId = value + 127;
						}
						mapObjects[mapObjectCount].textOffsetX = offsetX;
						mapObjects[mapObjectCount].textOffsetY = offsetY;
						mapObjectCount++;
						continue;
					}
				case 105:
					{
						int id = readScriptShort();
						int value = readScriptByte();
						mapObjects[mapObjectCount] = new Trigger(105, 0, 0);
						mapObjects[mapObjectCount].id = id;
						mapObjects[mapObjectCount].textId = value;
						mapObjectCount++;
						continue;
					}
				case 107:
					{
						readScriptShort();
						readScriptShort();
						readScriptByte();
						readScriptByte();
						readScriptByte();
						readScriptByte();
						continue;
					}
				default:
					continue;
			}
		}
		// The script is dropped after one pass, so it has to be loaded again before another parse.
		levelScript = null;
		scriptLoaded = false;
	}

	/**
	 * Linear search that returns the first index with a matching id among the parsed objects, or
	 * -1.
	 */
	private static int findTrigger(int id) {
		for (int i2 = 0; i2 < mapObjectCount; i2++) {
			if (mapObjects[i2].id == id) {
				return i2;
			}
		}
		return -1;
	}

	/**
	 * Returns the first kind-104 object with the given linkId, or -1; the second argument is not
	 * read.
	 */
	private static int findTriggerBySequence(int linkId, int unusedParam) {
		for (int i3 = 0; i3 < mapObjectCount; i3++) {
			if (mapObjects[i3].sequenceId == linkId && mapObjects[i3].type == 104) {
				return i3;
			}
		}
		return -1;
	}

	/**
	 * Accepts -1 so the result of a find method can be passed straight in.
	 */
	private static void deactivateObject(int index) {
		if (index == -1) {
			return;
		}
		mapObjects[index].setFlag(2, false);
	}

	/**
	 * Masking with 0xff yields 0 to 255 instead of a sign-extended byte.
	 */
	private static int readScriptByte() {
		return levelScript[scriptPos++] & 0xff;
	}

	// little-endian 16-bit value
	private static int readScriptShort() {
		// Bytes 0x34 then 0x12 give 0x1234; the result is always 0 to 65535, so script values are
		// never negative.
		return (levelScript[scriptPos++] & 0xff) + ((levelScript[scriptPos++] & 0xff) << 8);
	}

	/**
	 * Among type 0 enemies with flags 4 and 2 on the side chosen by facing bit 4, keeps those
	 * whose hit-box span overlaps cameraX ± 88 and whose box row is within 18 of the player's y,
	 * and returns the one with the smallest distanceTo, or null. With cameraX 200 the window is
	 * 112 to 288.
	 */
	private Entity findNearestEntity() {
		int count = nearbyEntityCount;
		int nearest = 999999;
		Entity result = null;
		for (int i2 = 0; i2 < count; i2++) {
			if (nearbyEntities[i2].hasFlag(4) && nearbyEntities[i2].hasFlag(2)
					&& ((flags[currentIndex] & 4) != 0 ? posX[currentIndex] >= nearbyEntities[i2].x : posX[currentIndex] <= nearbyEntities[i2].x)
					&& nearbyEntities[i2].type == 0) {
				Entity enemy = nearbyEntities[i2];
				entityHitbox = enemy.hitBox;
				short enemyX = enemy.x;
				short enemyY = enemy.y;
				int left = enemyX + entityHitbox[4][0];
				int right = enemyX + entityHitbox[5][0];
				int boxY = enemyY + entityHitbox[3][1];
				int distance;
				if ((right >= this.cameraX - 88 && left <= this.cameraX + 88 && Math.abs(this.posY[this.currentIndex] - boxY) <= 18 ? 1 : 0) != 0
						&& (distance = distanceTo(nearbyEntities[i2])) < nearest) {
					nearest = distance;
					result = nearbyEntities[i2];
				}
			}
		}
		return result;
	}

	private int distanceTo(Entity entity) {
		return distance(entity.x, entity.y, posX[currentIndex], posY[currentIndex]);
	}

	/**
	 * Searches the player's current animation and returns the first index whose frame id matches,
	 * or -1.
	 */
	private static int findFrameStep(int player, int frameId) {
		Sprite sprite = animations[player].sprite;
		int animation = animations[player].animation;
		int frames = animations[player].frameCount();
		for (int i3 = 0; i3 < frames; i3++) {
			if (sprite.frameId(animation, i3) == frameId) {
				return i3;
			}
		}
		return -1;
	}

	/**
	 * Always plays sound 32; damage applies only to a drop of more than 144 from lastPos[1],
	 * scaled by 5/10 through Codec, so a drop of 200 leaves 56 over and costs about 28.
	 */
	private void landFromFall(int x, int y, boolean landed) {
		playSound(32);
		int fall;
		if ((fall = Math.abs(y - lastPos[1]) - 144) > 0) {
			addEnergy(-Codec.toInt(Codec.mul(Codec.fromInt(fall), Codec.div(Codec.fromInt(5), Codec.fromInt(10)))));
		}
	}

	/**
	 * Negative amounts record graceTime, capped at the current health; health itself is not
	 * clamped, so 30 health taking -50 records 30 and leaves -20. needsRedraw is raised only for
	 * nonzero changes.
	 */
	private void addEnergy(int amount) {
		if (amount < 0) {
			graceTime = -amount;
			if (Math.abs(amount) > energy[currentIndex]) {
				graceTime = energy[currentIndex];
			}
		}
		energy[currentIndex] += amount;
		if (amount != 0) {
			needsRedraw = true;
		}
	}

	/*
	 * Runs a two-character action game on a Nokia full-screen MIDP canvas. initGame seeds the random
	 * generator, allocates the key arrays and starts the loop with Display.callSerially. From then on
	 * run repaints synchronously, sleeps to pace each frame and queues itself again. paint snapshots
	 * the key counters, measures the frame time and calls update. keyPressed writes into keyStateBuf
	 * through the key map tables, and the query helpers read the per-frame keyBuffer snapshot.
	 * updatePlayer turns that input into movement, jumps and shots for the character chosen by
	 * currentIndex. Any exception sets lastState to -1, and the next run frees the buffers and ends
	 * the MIDlet.
	 */
	/**
	 * The class is its own Runnable, so every frame is one run call that queues the next one on the
	 * display's event thread.
	 */

	// Applies the current key input to the active character: moving, crouching, jumping and firing.
	private void updatePlayer() {
		// A character with no energy also cancels any jump combo count before the early return
		// below.
		if (energy[currentIndex] <= 0) {
			jumpHoldTimer = -1;
		}
		if (frozen || cutscene || energy[currentIndex] <= 0) {
			return;
		}
		// Holding keyFireCode sets bit 0x100, but only if no bit in 0xe20 or 0xd2 is set. The bit
		// is cleared only when neither keyFireCode nor keyAlt is held, because the keyAlt branch
		// near the end does the matching clear.
		if (isKeyHeld(keyFireCode) && (flags[currentIndex] & 0xe20) == 0) {
			if ((flags[currentIndex] & 0xd2) == 0) {
				flags[currentIndex] |= 0x100;
				flags[currentIndex] &= ~0x1000;
			}
		} else if (!isKeyHeld(keyAlt)) {
			flags[currentIndex] &= ~0x100;
		}
		// Moving toward negative x needs ground bit 0x8 and no bit in 0xa20. The step is skipped
		// while bit 0x100 is set.
		if (isKeyHeld(leftKey) && (flags[currentIndex] & 0xa20) == 0 && (flags[currentIndex] & 8) != 0) {
			if ((flags[currentIndex] & 0x100) == 0) {
				int stepBonus = 0;
				// With bits 0x10 and 0x2 both set, bit 0x40 is swapped for 0x80, and stepBonus
				// adds 4 to the slow step.
				if ((flags[currentIndex] & 0x10) != 0 && (flags[currentIndex] & 2) != 0) {
					flags[currentIndex] &= ~0x40;
					flags[currentIndex] |= 0x80;
					stepBonus = 4;
				}
				// The step is 7 unless bit 0x40 or 0x400 remains set. Example: bit 0x400 set with
				// 0x10 and 0x2 set gives 4 + 3 = 7. Bit 0x400 alone gives 3.
				posX[currentIndex] -= (flags[currentIndex] & 0x40) == 0 && (flags[currentIndex] & 0x400) == 0 ? 7 : stepBonus + 3;
				// The walk state is chosen only when no bit in 0x4c0 is set. Switching between
				// states 0 and 14 uses setStateKeepFrame so the animation frame carries over. Any
				// other state starts fresh with setPlayerAnim.
				if ((flags[currentIndex] & 0x4c0) == 0) {
					if (!hardMode) {
						if (!isKeyHeld(keyFire)) {
							if (currentState == 14) {
								setStateKeepFrame(0, true, true);
							} else {
								setPlayerAnim(0, true);
							}
						} else if (currentState == 0) {
							setStateKeepFrame(14, true, true);
						} else {
							setPlayerAnim(14, true);
						}
					} else {
						setPlayerAnim(0, true);
					}
				}
				// Records that the character moved this frame. The shot-speed choice and the idle
				// step below both skip when this is set.
				playerMoved = true;
			}
			flags[currentIndex] &= ~0x1000;
			flags[currentIndex] |= 4;
		} else if (isKeyHeld(rightKey) && (flags[currentIndex] & 0xa20) == 0 && (flags[currentIndex] & 8) != 0) {
			if ((flags[currentIndex] & 0x100) == 0) {
				int stepBonus = 0;
				if ((flags[currentIndex] & 0x10) != 0 && (flags[currentIndex] & 2) != 0) {
					flags[currentIndex] &= ~0x40;
					flags[currentIndex] |= 0x80;
					stepBonus = 4;
				}
				posX[currentIndex] += (flags[currentIndex] & 0x40) == 0 && (flags[currentIndex] & 0x400) == 0 ? 7 : stepBonus + 3;
				if ((flags[currentIndex] & 0x4c0) == 0) {
					if (!hardMode) {
						if (!isKeyHeld(keyFire)) {
							if (currentState == 14) {
								setStateKeepFrame(0, true, true);
							} else {
								setPlayerAnim(0, true);
							}
						} else if (currentState == 0) {
							setStateKeepFrame(14, true, true);
						} else {
							setPlayerAnim(14, true);
						}
					} else {
						setPlayerAnim(0, true);
					}
				}
				playerMoved = true;
			}
			flags[currentIndex] &= ~4;
			flags[currentIndex] &= ~0x1000;
		}
		// Firing also requires bossState to be 0. A shot sets bossState to a nonzero value, so
		// only one shot can start until something resets it.
		if (!canGrapple && (isKeyHeld(keyFire) || isKeyHeld(defaultKeyCode))
				&& ((flags[currentIndex] & 0xe0) == 0 || (flags[currentIndex] & 0x10) != 0 && ((flags[currentIndex] & 0xc0) == 0 || (flags[currentIndex] & 2) != 0))
				&& (flags[currentIndex] & 0xe00) == 0 && bossState == 0) {
			playSound(7);
			// Takes the first free slot of the six and stops after it. If all are busy nothing
			// spawns, but playSound(7) has already run.
			for (int slot = 0; slot < 6; slot++) {
				if ((shotFlags[slot] & 0xa) == 0) {
					shotFlags[slot] |= 2;
					int offX;
					if ((flags[currentIndex] & 4) != 0) {
						shotFlags[slot] |= 4;
						// The spawn offset is 36 for character 0 with bit 0x10 set, 7 for
						// character 0 without it, and 18 for character 1. The sign follows the
						// facing bit.
						offX = -(currentIndex == 0 ? (flags[currentIndex] & 0x10) != 0 ? 36 : 7 : 18);
					} else {
						shotFlags[slot] &= ~4;
						offX = currentIndex == 0 ? (flags[currentIndex] & 0x10) != 0 ? 36 : 7 : 18;
					}
					shotX[slot] = (short) (posX[currentIndex] + (short) offX);
					// The shot rises 9 or 10 pixels above the character while bit 0x100 is set,
					// otherwise 17 or 15, for characters 0 and 1.
					shotY[slot] = (short) (posY[currentIndex] - ((flags[currentIndex] & 0x100) != 0 ? currentIndex == 0 ? 9 : 10 : currentIndex == 0 ? 17 : 15));
					// In hardMode the offsets are replaced. A grounded stand gives 36,16, a
					// grounded move gives 52,2, and an airborne shot (bit 0x40 or 0x80) gives
					// 29,5, each mirrored by facing.
					if (hardMode) {
						int dx;
						int dy;
						if ((flags[currentIndex] & 0x40) == 0 && (flags[currentIndex] & 0x80) == 0) {
							if (!isKeyHeld(leftKey) && !isKeyHeld(rightKey)) {
								dx = (flags[currentIndex] & 4) != 0 ? -36 : 36;
								dy = 16;
							} else {
								dx = (flags[currentIndex] & 4) != 0 ? -52 : 52;
								dy = 2;
							}
						} else {
							dx = (flags[currentIndex] & 4) != 0 ? -29 : 29;
							dy = 5;
						}
						shotX[slot] = (short) (posX[currentIndex] + dx);
						shotY[slot] = (short) (posY[currentIndex] - dy);
					}
					Entity target;
					// A nearby target gives speed 4 and shotFrameOffset 2 when distanceTo is under 98,
					// otherwise speed 2 and shotFrameOffset 1. Moving, holding bit 0x100 or having no
					// target leaves the shot at speed 0.
					if ((target = findNearestEntity()) != null && !playerMoved && (flags[currentIndex] & 0x100) == 0) {
						int dist;
						if ((dist = distanceTo(target)) < 98) {
							shotVy[slot] = 4;
							shotFrameOffset = 2;
						} else {
							shotVy[slot] = 2;
							shotFrameOffset = 1;
						}
					} else {
						shotFrameOffset = 0;
						shotVy[slot] = 0;
					}
					shotStep[slot] = -1;
					shotOwner[slot] = currentIndex;
					bossState = (byte) (currentIndex == 0 ? 3 : 6);
					flags[currentIndex] &= ~0x1000;
					// hardMode uses bossState 5 instead of 3 or 6, except when currentLevel is 14.
					if (hardMode && currentLevel != 14) {
						bossState = 5;
					}
					break;
				}
			}
		}
		// A jump starts only when no bit in 0xf20 and none in 0xc2 is set. It sets bits 0x2 and
		// 0x80, stores the start position in lastPos and sets the speedY entry to -11, or -14
		// in hardMode.
		if ((isKeyPressed(backKeyCode) || isKeyPressed(keyAltCode)) && (flags[currentIndex] & 0xf20) == 0) {
			if ((flags[currentIndex] & 0xc2) == 0) {
				jumpHoldTimer = 0;
				if (!hardMode) {
					speedY[currentIndex] = -11;
				} else {
					speedY[currentIndex] = -14;
				}
				flags[currentIndex] |= 2;
				flags[currentIndex] |= 0x80;
				heldActionFrame[currentIndex] = -1;
				actionFrame[currentIndex] = 0;
				flags[currentIndex] &= ~0x1000;
				lastPos[0] = posX[currentIndex];
				lastPos[1] = posY[currentIndex];
				// Without bit 0x10 the jump plays playSound(13). With bit 0x10 it plays
				// playSound(15), and the key that started the jump sets the facing.
				if ((flags[currentIndex] & 0x10) == 0) {
					playSound(13);
				} else {
					playSound(15);
					if (isKeyPressed(backKeyCode)) {
						flags[currentIndex] |= 4;
					} else if (isKeyPressed(keyAltCode)) {
						flags[currentIndex] &= ~4;
					}
				}
			} else if ((flags[currentIndex] & 2) != 0 && (flags[currentIndex] & 0x10) != 0) {
				boolean pressed = isKeyPressed(backKeyCode) && (flags[currentIndex] & 4) != 0
						|| isKeyPressed(keyAltCode) && (flags[currentIndex] & 4) == 0;
				if (pressed) {
					if (!hoverActive) {
						if (hoverPower > 0 && !hoverExhausted) {
							hoverActive = true;
							speedY[currentIndex] = -1;
						}
						if (heldActionFrame[currentIndex] == -2) {
							heldActionFrame[currentIndex] = -1;
						}
					} else {
						hoverActive = false;
					}
				}
			}
		}
		// Steering in the air: holding both directions gives a 3 pixel drift, holding one gives
		// 10. With hoverActive on there is no drift, and bit 0x80 becomes 0x40 unless the other
		// direction is also held.
		if (isKeyHeld(backKeyCode) && (flags[currentIndex] & 8) != 0 && (flags[currentIndex] & 2) != 0 && (flags[currentIndex] & 0xa20) == 0) {
			if ((flags[currentIndex] & 0x100) == 0) {
				if ((flags[currentIndex] & 0x10) != 0) {
					flags[currentIndex] &= ~0x40;
					flags[currentIndex] |= 0x80;
				}
				if (isKeyHeld(leftKey)) {
					if (!hoverActive) {
						posX[currentIndex] -= 3;
					}
				} else if (!hoverActive) {
					posX[currentIndex] -= 10;
				} else if (!isKeyHeld(rightKey)) {
					flags[currentIndex] &= ~0x80;
					flags[currentIndex] |= 0x40;
				}
				playerMoved = true;
			}
			// The facing changes in the air only while hoverActive is off.
			if (!hoverActive) {
				flags[currentIndex] |= 4;
			}
			flags[currentIndex] &= ~0x1000;
		}
		if (isKeyHeld(keyAltCode) && (flags[currentIndex] & 8) != 0 && (flags[currentIndex] & 2) != 0 && (flags[currentIndex] & 0xa20) == 0) {
			if ((flags[currentIndex] & 0x100) == 0) {
				if ((flags[currentIndex] & 0x10) != 0) {
					flags[currentIndex] &= ~0x40;
					flags[currentIndex] |= 0x80;
				}
				if (isKeyHeld(rightKey)) {
					if (!hoverActive) {
						posX[currentIndex] += 3;
					}
				} else if (!hoverActive) {
					posX[currentIndex] += 10;
				} else if (!isKeyHeld(leftKey)) {
					flags[currentIndex] &= ~0x80;
					flags[currentIndex] |= 0x40;
				}
				playerMoved = true;
			}
			if (!hoverActive) {
				flags[currentIndex] &= ~4;
			}
			flags[currentIndex] &= ~0x1000;
		}
		// Only character 0 on the ground with no bit in 0xff0 can trigger this. It also needs
		// grenadeCount above 0 and 1500 ms since the last trigger. Example: last trigger at 10000,
		// now 11200, gives 1200 ms, so the press is ignored.
		if (isKeyHeld(keyDown) && (flags[currentIndex] & 0xff0) == 0 && (flags[currentIndex] & 2) == 0 && currentIndex == 0) {
			long currentTimeMillis = System.currentTimeMillis();
			if (grenadeCount > 0 && currentTimeMillis - lastTickMillis >= 1500L) {
				lastTickMillis = currentTimeMillis;
				actionFrame[currentIndex] = 0;
				flags[currentIndex] &= ~0x1000;
				flags[currentIndex] |= 0x200;
			}
		}
		// The same jump start as above, but without setting the facing. It uses bit 0x40 when no
		// direction is held and 0x80 when one is.
		if (isKeyPressed(keyDownCode) && (flags[currentIndex] & 0xf20) == 0) {
			if ((flags[currentIndex] & 0xc2) == 0) {
				jumpHoldTimer = 0;
				if (!hardMode) {
					speedY[currentIndex] = -11;
				} else {
					speedY[currentIndex] = -14;
				}
				flags[currentIndex] |= 2;
				if (!isKeyHeld(leftKey) && !isKeyHeld(rightKey)) {
					flags[currentIndex] |= 0x40;
				} else {
					flags[currentIndex] |= 0x80;
				}
				heldActionFrame[currentIndex] = -1;
				actionFrame[currentIndex] = 0;
				flags[currentIndex] &= ~0x1000;
				lastPos[0] = posX[currentIndex];
				lastPos[1] = posY[currentIndex];
				if ((flags[currentIndex] & 0x10) == 0) {
					playSound(13);
				} else {
					playSound(15);
				}
			} else if ((flags[currentIndex] & 2) != 0 && (flags[currentIndex] & 0x10) != 0) {
				if (!hoverActive) {
					if (hoverPower > 0 && !hoverExhausted) {
						hoverActive = true;
						speedY[currentIndex] = -1;
					}
					if (heldActionFrame[currentIndex] == -2) {
						heldActionFrame[currentIndex] = -1;
					}
				} else {
					hoverActive = false;
				}
			}
		}
		// keyFireCode in the air cancels an active hoverActive without the hoverPower check.
		if (isKeyPressed(keyFireCode) && (flags[currentIndex] & 2) != 0 && (flags[currentIndex] & 0x10) != 0 && hoverActive) {
			hoverActive = false;
		}
		// The count runs only from a non-negative value. Starting at 0, five held frames reach 5
		// and it becomes -1. Any frame without these keys also sets it to -1, and it stays there
		// until the next jump start.
		if ((isKeyHeld(backKeyCode) || isKeyHeld(keyAltCode) || isKeyHeld(keyDownCode)) && jumpHoldTimer != -1) {
			jumpHoldTimer++;
			if (jumpHoldTimer >= 5) {
				jumpHoldTimer = -1;
			}
		} else {
			jumpHoldTimer = -1;
		}
		// A second fire path, blocked by pumping or by atSwitch for character 1. It sets
		// bit 0x100 and spawns a shot at speed 0 without the hardMode offsets.
		if (!pumping && (!atSwitch || currentIndex != 1) && isKeyHeld(keyAlt) && (flags[currentIndex] & 0xe20) == 0) {
			if ((flags[currentIndex] & 0xd2) == 0) {
				flags[currentIndex] &= ~0x1000;
				flags[currentIndex] |= 0x100;
				if (bossState == 0) {
					playSound(7);
					for (int slot = 0; slot < 6; slot++) {
						if ((shotFlags[slot] & 0xa) == 0) {
							shotFlags[slot] |= 2;
							int offX;
							if ((flags[currentIndex] & 4) != 0) {
								shotFlags[slot] |= 4;
								offX = -(currentIndex == 0 ? (flags[currentIndex] & 0x10) != 0 ? 36 : 7 : 18);
							} else {
								shotFlags[slot] &= ~4;
								offX = currentIndex == 0 ? (flags[currentIndex] & 0x10) != 0 ? 36 : 7 : 18;
							}
							shotX[slot] = (short) (posX[currentIndex] + (short) offX);
							shotY[slot] = (short) (posY[currentIndex] - ((flags[currentIndex] & 0x100) != 0 ? currentIndex == 0 ? 9 : 10 : currentIndex == 0 ? 17 : 15));
							shotFrameOffset = 0;
							shotVy[slot] = 0;
							shotStep[slot] = -1;
							shotOwner[slot] = currentIndex;
							bossState = (byte) (currentIndex == 0 ? 3 : 6);
							break;
						}
					}
				}
			}
		} else if (!isKeyHeld(keyFireCode)) {
			flags[currentIndex] &= ~0x100;
		}
		// If nothing moved, keyFire is up, the character is grounded (bit 0x8) and no bit in
		// 0x1fe2 is set, both characters get idle animation indices and bit 0x4000 is set. Slot
		// 0's choice always reads flags[0], whichever character is active.
		if (messageState != 1 && !playerMoved && !isKeyHeld(keyFire) && (flags[currentIndex] & 8) != 0 && (flags[currentIndex] & 0x1fe2) == 0) {
			currentFrame[0] = (byte) ((flags[0] & 0x10) != 0 ? 11 : 25);
			currentFrame[1] = 22;
			animEnd[0] = 0;
			animEnd[1] = 0;
			flags[currentIndex] |= 0x4000;
		}
	}

	/**
	 * Maps an entity kind to a playSound id. Kinds 0, 1, 22 and 28 use 17, kinds 9 and 13 use 18,
	 * and kind 27 uses 30. Other kinds do nothing.
	 */
	private void playKindSound(int kind) {
		switch (kind) {
			case 0:
			case 1:
			case 22:
			case 28:
				playSound(17);
				return;
			case 9:
			case 13:
				playSound(18);
				return;
			case 27:
				playSound(30);
				break;
			default:
				break;
		}
	}

	/**
	 * Works only on hit counts divisible by 3. Example: hitCount 6 proceeds and hitCount 7 returns.
	 * It then maps the kind to playSound 37, 28 or 29.
	 */
	private void playHurtSound(int kind, int hitCount) {
		if (hitCount % 3 != 0) {
			return;
		}
		switch (kind) {
			case 0:
			case 1:
			case 22:
			case 23:
			case 24:
			case 28:
				playSound(37);
				return;
			case 9:
			case 11:
			case 13:
				playSound(28);
				return;
			case 27:
				playSound(29);
				break;
			default:
				break;
		}
	}

	/**
	 * Clears bits 0x800 and 0x2000 on the outgoing character, then alternates currentIndex between
	 * 0 and 1. Key states are wiped so held keys do not act on the new character.
	 */
	private void nextTurn() {
		resetSound();
		flags[currentIndex] &= ~0x800;
		flags[currentIndex] &= ~0x2000;
		currentIndex++;
		if (currentIndex > 1) {
			currentIndex = 0;
		}
		clearKeyStates();
	}

	protected final void initGame() {
		// Runs only while the loop is stopped, so a second call while running does not reallocate
		// the buffers or start a second callSerially chain.
		if (lastState >= 0) {
			return;
		}
		screenWidth = 176;
		screenHeight = 208;
		keyBuffer = new byte[keyCount];
		keyStateBuf = new byte[keyCount];
		long currentTimeMillis = System.currentTimeMillis();
		if (random2 == null) {
			random2 = new Random(currentTimeMillis);
		} else {
			random2.setSeed(currentTimeMillis);
		}
		lastState = 0;
		// Without a display the loop is never started, although lastState is already 0.
		if (display != null) {
			display.callSerially(this);
		}
	}

	public final void hideNotify() {
		onHide();
	}

	public final void showNotify() {
		onShow();
	}

	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * The emulator hides the current screen when it is set again, so onShow setting this canvas
	 * once more would pause the game it has just resumed.
	 */
	private void setDisplayCurrent() {
		if (display == null || display.getCurrent() == this) {
			return;
		}
		display.setCurrent(this);
	}

	/**
	 * One loop step. repaint plus serviceRepaints runs paint and update before the sleep. Example:
	 * lastFrameTime 1000 and now 1040 gives a sleep of max(1, 66 - 40) = 26 ms.
	 */
	public final void run() {
		try {
			drawing = false;
			if (lastState >= 0) {
				if (!suspended) {
					((Canvas) this).repaint();
					((Canvas) this).serviceRepaints();
					hasRecords = false;
					long currentTimeMillis = System.currentTimeMillis();
					// Math.min keeps the elapsed time non-negative if the clock goes backwards.
					lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
					Thread.sleep(Math.max(1L, frameDelayMs - (currentTimeMillis - lastFrameTime)));
					lastFrameTime = System.currentTimeMillis();
				} else {
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
				}
				display.callSerially(this);
				return;
			}
		} catch (Exception unused) {
			lastState = -1;
		}
		keyBuffer = null;
		keyStateBuf = null;
		nameTable = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	/**
	 * paint runs the whole game frame: key snapshot, timing, graphics setup and update. The
	 * drawing flag drops a paint that arrives while one is already running.
	 */
	public final void paint(Graphics graphics) {
		Graphics frame = graphics;
		GameCanvas game = this;
		if (!suspended && !drawing) {
			drawing = true;
			// Snapshot the key counters and advance them; keys from index 18 on flip sign each frame.
			for (int index = 0; index < keyCount; index++) {
				// Keys below index 18 keep counting up to 126. Keys from 18 on show 1 on their
				// first frame, then a negative count on the next, and then 0. Example: 1 is
				// snapshotted, becomes 2, is negated to -2, and the next frame snapshots -2 and
				// zeroes it.
				keyBuffer[index] = keyStateBuf[index];
				if (keyStateBuf[index] != 0) {
					if (keyStateBuf[index] < 0) {
						keyStateBuf[index] = 0;
					} else if (keyStateBuf[index] < 126) {
						keyStateBuf[index]++;
						if (index >= 18) {
							keyStateBuf[index] = (byte) -keyStateBuf[index];
						}
					}
				}
			}
			if (keyBlockTimer > 0) {
				if (keyBlockTimer != Integer.MAX_VALUE) {
					// This uses the deltaTime from the previous frame, because the new value is
					// computed below.
					keyBlockTimer -= deltaTime;
				}
				clearKeyStates();
			}
			frameNow = System.currentTimeMillis();
			deltaTime = (int) (frameNow - lastFrameStart);
			if (deltaTime < 0) {
				deltaTime = 0;
			}
			if (deltaTime > 1000) {
				deltaTime = 1000;
			}
			lastFrameStart = frameNow;
			sessionCount += deltaTime;
			animTimer++;
			try {
				mainGraphics = frame;
				screenGraphics = frame;
				// A DirectGraphics wrapper is made again only when the platform hands paint a
				// different Graphics object.
				if (directGraphics == null || bufferGraphics != screenGraphics) {
					directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
					bufferGraphics = screenGraphics;
				}
				game.update();
			} catch (Exception unused) {
				// An exception in update sets lastState to -1, so the next run frees resources and
				// ends the MIDlet.
				lastState = -1;
			}
			drawing = false;
		}
	}

	protected final void keyPressed(int keyCode) {
		// The platform key code is mapped to a logical index before the null check. A held key
		// (positive count) is ignored, so repeats do not restart it. A pending negative value is
		// reset to 0 and then counted as a fresh press of 1.
		byte mapped = getKeyMapping(keyCode);
		if (keyStateBuf == null) {
			return;
		}
		if (keyStateBuf[mapped] > 0) {
			return;
		}
		if (keyStateBuf[mapped] < 0) {
			keyStateBuf[mapped] = 0;
		}
		if (keyStateBuf[mapped] < 126) {
			keyStateBuf[mapped]++;
		}
	}

	/**
	 * Removing any earlier entry first keeps a single action per key code. The persist argument is
	 * not read.
	 */
	private static void putKeyMapping(boolean persist, int key, int action) {
		Integer keyObj = new Integer(key);
		Hashtable map;
		Integer previous;
		if ((previous = (Integer) (map = keyMap).get(keyObj)) != null) {
			map.remove(keyObj);
		}
		map.put(keyObj, new Integer(action));
	}

	/**
	 * The key map is checked first, then fallbackKeyMap. An unknown key, or a missing key map,
	 * returns index 0.
	 */
	private static byte getKeyMapping(int key) {
		Integer keyObj = new Integer(key);
		if (keyMap == null) {
			return 0;
		}
		Integer mapped;
		if ((mapped = (Integer) keyMap.get(keyObj)) != null) {
			return mapped.byteValue();
		}
		Integer fallback;
		if ((fallback = (Integer) fallbackKeyMap.get(keyObj)) != null) {
			return fallback.byteValue();
		}
		return 0;
	}

	public static void clearKeyStates() {
		if (keyBuffer != null && keyStateBuf != null) {
			for (int index = 0; index < keyCount; index++) {
				keyBuffer[index] = 0;
				keyStateBuf[index] = 0;
			}
		}
	}

	/**
	 * True from the first snapshotted frame of a press while the count stays positive.
	 */
	private static boolean isKeyDown(int key) {
		if (keyBuffer[key] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Scans from the highest index down and returns the first key whose snapshot is negative,
	 * which only keys from index 18 up reach. Returns -1 if there is none.
	 */
	private static int findPressedKey() {
		int i = keyCount;
		while (--i >= 0) {
			if (keyBuffer[i] < 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True only on the first snapshotted frame of a press, when the counter equals 1.
	 */
	private static boolean isKeyPressedOnce(int key) {
		if (keyBuffer[key] == 1) {
			return true;
		}
		return false;
	}

	/*
	 * Reads numbered entries from segmented resource packs and turns them into byte arrays, nested
	 * primitive arrays or strings. It also wraps a few drawing calls and closes a record store.
	 * openResource reads a pack header: total entry count, segment count and the first entry index of
	 * each segment. It then loads the byte-offset table of segment 0. seekEntry picks the segment
	 * that holds an entry, reopens or skips the shared stream to that entry, and reads its flag byte.
	 * readEntry and readObject then consume the entry, either directly or after inline LZMA
	 * decoding. All reader state is static and shared, so calls must not interleave.
	 */
	/**
	 * All resource and decoder state below is static. Every instance shares one open pack, one stream
	 * position and one decoder.
	 */

	/**
	 * Returns the bytes of one entry, or null if decompression throws. seekEntry positions the
	 * stream and gives the size without the flag byte. A compressed entry is a standard 13-byte
	 * LZMA header followed by range-coded data, and is decoded here into a buffer of the stated
	 * size.
	 */
	private static byte[] readEntry(int entryIndex) {
		int segmentSize = seekEntry(entryIndex);
		byte[] segment = null;
		if (compressed) {
			try {
				// Compressed segment: LZMA inline
				byte[] segmentData = new byte[segmentSize + 1];
				readFullyFromStream(GameCanvas.resourceStream, segmentData, 0, segmentSize);

				int uncompressedSize = 0;
				// Takes the low 32 bits of the little-endian uncompressed size at header bytes 5
				// to 8; the upper four size bytes are ignored.
				for (int i = 0; i < 4; i++) {
					uncompressedSize += (segmentData[i + 5] & 0xFF) << (i << 3);
				}

				// Splits the property byte d into d/45, (d%45)/9 and d%9. For example, 93 gives 2,
				// 0 and 3, and the table size is 1846 + (768 << 3) = 7990 models.
				int propLc  = (segmentData[0] & 0xFF) / 45;
				int propLp  = ((segmentData[0] & 0xFF) % 45) / 9;
				int propPb  = ((segmentData[0] & 0xFF) % 45) % 9;
				int probIdx = 1846 + (768 << (propPb + propLp));

				outputWindow = new byte[uncompressedSize];
				probabilities = new short[probIdx];

				int decSize      = uncompressedSize;
				byte[] lzmaData  = segmentData;
				int lc           = propLc;
				int lp           = propLp;
				int pb           = propPb;

				int probLimit = probIdx << 1;
				// The model layout is: 0 match flags, 192 to 240 repeat flags, 432 distance slots,
				// 688 special distance bits, 802 align bits, 818 match lengths, 1332 repeat
				// lengths, and 1846 upward one 768-entry literal table per context.
				int probCount = 1846 + (768 << (pb + lp));
				int state = 0, prevMatch = 0, prevByte = 0;
				int dist = 1, rep1 = 1, rep2 = 1, rep3 = 1;
				// posMask is built from the first property and selects the position state.
				// literalPosMask is built from the second property and combines with the high bits
				// of the previous byte to choose a literal table.
				int pos = 0, posMask = (1 << lc) - 1, literalPosMask = (1 << lp) - 1;

				if (probLimit >= probCount << 1) {
					for (int i = 0; i < probCount; i++) {
						// Every model starts at 1024, even odds on the 11-bit scale used by
						// decodeBit.
						probabilities[i] = 1024;
					}

					compressedInput = lzmaData;
					inputLength = lzmaData.length;

					// Coded data starts after the 13-byte header; the first five bytes seed
					// rangeCode.
					inputPos = 13;
					rangeWidth = 4294967295L;
					rangeCode = 0;
					lzmaData[inputLength - 1] = -1;

					for (int i = 0; i < 5; i++) {
						rangeCode = (rangeCode << 8) | (compressedInput[inputPos++] & 255);
					}

					while (pos < decSize) {
						int posState = pos & posMask;

						// A 0 on the match flag for this state and position means a literal byte
						// follows.
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							int literalBase = 1846 + (768 * (((pos & literalPosMask) << pb) + ((prevByte & 255) >> (8 - pb))));
							// States 0 to 6 mean the last packet was a literal. After a literal,
							// state drops to 0 from below 4, by 3 from 4 to 9, and by 6 from 10 or
							// more.
							if (state < 4) {
								state = 0;
							} else {
								state = state < 10 ? state - 3 : state - 6;
							}
							// Right after a match, the literal is decoded against the byte at the
							// match distance. The bits of that byte select one of two extra model
							// sets until the first decoded bit differs, and the rest use the plain
							// literal models.
							if (prevMatch != 0) {
								byte matchByte = outputWindow[pos - dist];
								int symbol = 1;
								do {
									int matchBit = (matchByte >> 7) & 1;
									matchByte <<= 1;
									int bit = decodeBit(literalBase + ((matchBit + 1) << 8) + symbol);
									symbol = (symbol << 1) | bit;
									if (matchBit == bit) {
										continue;
									}
									while (symbol < 256) {
										symbol = (symbol << 1) | decodeBit(literalBase + symbol);
									}
									break;
								} while (symbol < 256);
								prevByte = symbol & 255;
								prevMatch = 0;
							} else {
								int symbol = 1;
								// Plain literal: eight bits decoded most significant first through
								// a 256-node tree. The leading 1 marks the depth and is dropped by
								// the & 255.
								while ((symbol = (symbol << 1) | decodeBit(literalBase + symbol)) < 256) { /* loop */ }
								prevByte = symbol & 255;
							}
							outputWindow[pos++] = (byte) prevByte;
							continue;
						} else {
							prevMatch = 1;
							int length;
							// A 1 at 192 means a repeat of a recent distance. A 0 at 204 with a 0
							// at 240 is a one-byte repeat of dist, and a 1 at 204 picks rep1,
							// rep2 or rep3 and moves it to the front.
							if (decodeBit(state + 192) == 1) {
								if (decodeBit(state + 204) == 0) {
									if (decodeBit(240 + (state << 4) + posState) == 0) {
										m_shortRep:
										{
										}
										state = state < 7 ? 9 : 11;
										// Short repeat: copies the single byte at distance dist
										// and sets state 9 or 11.
										prevByte = outputWindow[pos - dist] & 255;
										outputWindow[pos++] = (byte) prevByte;
										continue;
									}
								} else {
									int repDist;
									if (decodeBit(state + 216) == 0) {
										repDist = rep1;
									} else {
										if (decodeBit(state + 228) == 0) {
											repDist = rep2;
										} else {
											repDist = rep3;
											rep3 = rep2;
										}
										rep2 = rep1;
									}
									rep1 = dist;
									dist = repDist;
								}
								length = decodeLength(1332, posState);
								state = state < 7 ? 8 : 11;
							} else {
								// New match: the recent distances shift down, the length is
								// decoded first, and the distance slot model row is chosen by that
								// length capped at 3.
								rep3 = rep2;
								rep2 = rep1;
								rep1 = dist;
								state = state < 7 ? 7 : 10;
								length = decodeLength(818, posState);
								int lenState = (length < 4 ? length : 3);
								int slot = decodeBitTree(432 + (lenState << 6), 6);
								// Slots 0 to 3 are the distance itself. For a higher slot, base =
								// (2 | low bit) << ((slot >> 1) - 1). For example, slot 9 gives 3
								// << 3 = 24 plus 3 reverse-coded bits from the models starting at
								// 702.
								if (slot >= 4) {
									int directBits = (slot >> 1) - 1;
									dist = (2 | (slot & 1)) << directBits;
									if (slot < 14) {
										dist += decodeReverseBitTree(688 - slot + dist - 1, directBits);
									} else {
										directBits -= 4;
										long width = rangeWidth;
										long code = rangeCode;
										int bits = 0;
										while (directBits > 0) {
											width >>= 1;
											bits <<= 1;
											if (code >= width) {
												code -= width;
												bits |= 1;
											}
											if (width < 16777216L) {
												width <<= 8;
												code = (code << 8) | (compressedInput[inputPos++] & 255);
											}
											directBits--;
										}
										rangeWidth = width;
										rangeCode = code;
										dist += bits << 4;
										dist += decodeReverseBitTree(802, 4);
									}
								} else {
									dist = slot;
								}
								// Stored distances are one-based, so outputWindow[pos - dist] is the
								// previous byte when the coded distance is 0.
								dist += 1;
							}
							// Lengths run from 2 to 273. The copy goes byte by byte, so a distance
							// shorter than the length repeats the copied pattern, and it stops at
							// the stated output size.
							length += 2;
							do {
								prevByte = outputWindow[pos - dist] & 255;
								outputWindow[pos++] = (byte) prevByte;
							} while (--length > 0 && pos < decSize);
						}
					}
				}

				// Drops the model table and window references before collecting garbage, so only
				// the returned array stays reachable.
				probabilities = null;
				byte[] decompressedData = outputWindow;
				outputWindow = null;
				compressedInput = null;
				System.gc();

				// readFullyFromStream counted these bytes in bytesRead, not streamPosition, so the
				// stream position is updated here.
				streamPosition += segmentSize;
				segment = decompressedData;
			} catch (Exception e) {
				// an LZMA failure returns a null segment
			}
		} else {
			// Uncompressed segment: read directly
			segment = new byte[segmentSize];
			readFully(segment, 0, segment.length);
		}
		return segment;
	}

	/**
	 * Loads the absolute byte offsets of every entry in the current segment. For offsetTable {0,
	 * 40} and 55 entries in all, segment 0 reads 41 offsets and segment 1 reads 16, each a
	 * little-endian 32-bit value.
	 */
	private static void readEntryOffsets() {
		int count = (currentSegment == segmentCount - 1)
				? entryCount - offsetTable[currentSegment]
				: offsetTable[currentSegment + 1] - offsetTable[currentSegment];

		// count+1 offsets: the last marks the end of the segment's last resource
		indexTable = new int[count + 1];
		for (int i = 0; i < count + 1; i++) {
			indexTable[i] = (readStreamByte() & 255) | ((readStreamByte() & 255) << 8)
						  | (((readStreamByte() & 255) << 16) | ((readStreamByte() & 255) << 24));
		}
	}

	/**
	 * Opens the pack in class-path mode. When the name matches the pack already open, it does
	 * nothing. Otherwise it closes the old stream, reads the header and loads segment 0's offsets.
	 * seekEntry sets packName to null before calling it, to force that reread.
	 */
	private static void openResource(String name) {
		int mode = 1;
		int dataSize = 0;
		Object obj = null;
		sourceMode = mode;

		String newName = name;
		if (packName == null || newName == null || newName.compareTo(packName) != 0) {
			releaseResource();
			packName = newName;
			resourceBytes = null;
			byteOffset = 0;
			resourceStream = openStream(packName);

			entryCount = (short) readStreamShort();
			segmentCount = (short) readStreamShort();
			offsetTable = new short[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				offsetTable[i] = (short) readStreamShort();
			}

			currentSegment = 0;
			readEntryOffsets();
		}
	}

	/**
	 * Returns null in any mode other than 1 or 3. Class.getResourceAsStream resolves a name
	 * without a leading slash relative to the package of String.
	 */
	private static InputStream openStream(String name) {
		InputStream stream = null;
		if (sourceMode == 3) {
			stream = new ByteArrayInputStream(resourceBytes, byteOffset, resourceBytes.length - byteOffset);
		} else if (sourceMode != 2) {
			if (sourceMode == 1) {
				stream = "".getClass().getResourceAsStream(name);
			}
		}
		return stream;
	}

	/**
	 * In memory mode the backing bytes are dropped too, so they must be supplied again before the
	 * next openStream.
	 */
	private static void releaseResource() {
		closeStream();
		if (sourceMode == 3) {
			resourceBytes = null;
		}
		System.gc();
	}

	private static final void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {}
			resourceStream = null;
		}
		// A new stream starts at position 0, so the consumed-byte count restarts with it.
		streamPosition = 0;
	}

	/**
	 * Positions resourceStream at entry entryIndex and returns its payload size. It scans down for
	 * the last segment starting at or before entryIndex, so with offsetTable {0, 40} entry 45 is item 5 of
	 * segment 1. Segment files after the first are opened as name plus "." plus the segment
	 * number.
	 */
	private static int seekEntry(int entryIndex) {
		// finds the segment that holds the resource
		int targetSegment = segmentCount - 1;
		while (targetSegment >= 0 && offsetTable[targetSegment] > entryIndex) {
			targetSegment--;
		}

		// reopens the stream if the segment changed
		if (currentSegment != targetSegment) {
			currentSegment = targetSegment;
			releaseResource();
			if (currentSegment == 0) {
				String name = packName;
				packName = null;
				openResource(name);
			} else {
				resourceStream = openStream(new StringBuffer().append(packName)
												   .append(".")
												   .append(currentSegment)
												   .toString());
				readEntryOffsets();
			}
		} else if (resourceStream == null) {
			if (currentSegment == 0) {
				String name = packName;
				packName = null;
				openResource(name);
			} else {
				resourceStream = openStream(new StringBuffer().append(packName)
												   .append(".")
												   .append(currentSegment)
												   .toString());
			}
		}

		// Offsets are byte positions from the start of the segment file, counting the header bytes
		// already read, so they compare directly with streamPosition.
		int idx     = entryIndex - offsetTable[currentSegment];
		int fileSize = indexTable[idx + 1] - indexTable[idx];

		int skipBytes = indexTable[idx];
		// A stream cannot seek backwards. When more bytes were consumed than the target position,
		// it reopens at position 0 without rereading the header and skips the full offset.
		// Otherwise it skips only the difference.
		if (streamPosition != skipBytes) {
			if (streamPosition > skipBytes) {
				closeStream();
				if (currentSegment == 0) {
					resourceStream = openStream(packName);
				} else {
					resourceStream = openStream(new StringBuffer().append(packName)
													   .append(".")
													   .append(currentSegment)
													   .toString());
				}
			} else {
				skipBytes -= streamPosition;
			}
			skipBytes(skipBytes);
		}

		// reads the compressed/uncompressed flag byte
		compressed = false;
		// A non-empty entry starts with a flag byte. Values 127 and up mark LZMA data and leave
		// the rest in entryFlags. An empty entry has no flag byte and returns 0 as uncompressed.
		if (fileSize > 0) {
			int flags = readStreamByte() & 255;
			entryFlags = flags;
			if (flags >= 127) {
				compressed = true;
				entryFlags = flags - 127;
			}
			fileSize--;
		}
		return fileSize;
	}

	private static byte[] loadEntry(int resourceId) {
		return readEntry(resourceId);
	}

	/**
	 * Memory streams use skip until the whole count is gone. Other streams are read into a
	 * 256-byte scratch buffer, so streamPosition is advanced by readFully there.
	 */
	private static void skipBytes(int count) {
		if (count == 0) {
			return;
		}

		// in-memory stream: jumps with skip
		if (GameCanvas.sourceMode == 3) {
			streamPosition += count;
			try {
				while (count > 0) {
					long skipped = resourceStream.skip(count);
					count = (int)(count - skipped);
				}
			} catch (Exception e) {}
			return;
		}

		// other streams: reads and discards through the internal 256-byte buffer
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readFully(skipBuffer, 0, 256);
		}
		if (count > 0) {
			readFully(skipBuffer, 0, count);
		}
	}

	/**
	 * Returns the raw read result, so -1 at end of stream. It returns 0 if the read throws, and
	 * counts one byte in either case.
	 */
	private static int readStreamByte() {
		int value = 0;
		try {
			value = resourceStream.read();
		} catch (Exception e) {
			// a failed read returns 0
		}
		streamPosition++;
		return value;
	}

	/**
	 * Little-endian unsigned 16-bit value: bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readStreamShort() {
		int b0   = readStreamByte();
		int b1   = readStreamByte();
		int high = b1 & 255;
		int low  = b0 & 255;
		return low | (high << 8);
	}

	/**
	 * Always adds the full requested length to streamPosition, even if the read throws partway, so the
	 * position count assumes the bytes arrived.
	 */
	private static int readFully(byte[] buffer, int offset, int length) {
		int totalRead = 0;
		int remaining = length;
		try {
			while (remaining > 0) {
				int count = resourceStream.read(buffer, totalRead, remaining);
				remaining  -= count;
				totalRead  += count;
			}
		} catch (Exception e) {
			// a failed read keeps the partial bytes
		}
		streamPosition += length;
		return length;
	}

	/**
	 * Reads entry resourceId as an array tree. A compressed entry is decompressed whole and parsed
	 * from memory; readEntry calls seekEntry again itself. An uncompressed entry is parsed
	 * straight from resourceStream, and bytesRead, reset here, is added to streamPosition afterwards.
	 */
	private static Object readObject(int resourceId) {
		// selects the segment that holds resourceId
		seekEntry(resourceId);
		bytesRead = 0;

		Object result;
		if (GameCanvas.compressed) {
			byte[] segmentBytes = readEntry(resourceId);
			ByteArrayInputStream stream = new ByteArrayInputStream(segmentBytes);
			result = readObjectTree(stream);
		} else {
			result = readObjectTree(resourceStream);
			streamPosition += bytesRead;
		}
		return result;
	}

	/**
	 * Index errors, including a negative index thrown inside the try, and decoding errors both
	 * return an empty string.
	 */
	static String getStringFromTable(int index) {
		if (index >= nameTable.length) {
			return "";
		}
		try {
			return new String(nameTable[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Looks for an existing equal string by decoding each entry in turn, and returns its index
	 * when found.
	 */
	private static int addString(String str, boolean flag) {
		for (int i = 0; i < nameTable.length; i++) {
			if (getStringFromTable(i).compareTo(str) == 0) {
				return i;
			}
		}

		int size = nameTable.length;
		byte[][] newTable = new byte[size + 1][];
		for (int i = 0; i < size; i++) {
			newTable[i] = nameTable[i];
		}
		try {
			newTable[size] = str.getBytes("UTF-8");
		} catch (Exception e) {}
		nameTable = newTable;
		return size;
	}

	/**
	 * Decodes one bit with an 11-bit probability of zero. The range is split at (width >> 11) * p,
	 * and p moves 1/32 of the way toward the decoded value. For example, p = 1024 and a 0 gives
	 * 1024 + 32 = 1056. When the width falls below 2^24, one more input byte is shifted in.
	 */
	private static int decodeBit(int index) {
		long bound = (rangeWidth >> 11) * probabilities[index];
		if (rangeCode < bound) {
			rangeWidth = bound;
			probabilities[index] = (short)(probabilities[index] + ((2048 - probabilities[index]) >> 5));
			if (rangeWidth < 16777216L) {
				rangeCode = (rangeCode << 8) | (compressedInput[inputPos++] & 255);
				rangeWidth <<= 8;
			}
			return 0;
		} else {
			rangeWidth -= bound;
			rangeCode  -= bound;
			probabilities[index] = (short)(probabilities[index] - (probabilities[index] >> 5));
			if (rangeWidth < 16777216L) {
				rangeCode = (rangeCode << 8) | (compressedInput[inputPos++] & 255);
				rangeWidth <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Reads bits most significant first through a tree rooted at index + 1. For 3 bits decoded as
	 * 1, 0, 1, value goes 1, 3, 6, 13 and returns 13 - 8 = 5.
	 */
	private static int decodeBitTree(int index, int bits) {
		int value = 1;
		for (int i = bits; i > 0; i--) {
			value = (value << 1) + decodeBit(index + value);
		}
		return value - (1 << bits);
	}

	/**
	 * Decodes a match length in three bands. The first choice bit picks a 3-bit tree per position
	 * state for 0 to 7. The second picks another 3-bit tree for 8 to 15. Otherwise a shared 8-bit
	 * tree gives 16 to 271.
	 */
	private static int decodeLength(int index, int pos) {
		if (decodeBit(index) == 0) {
			return decodeBitTree(index + 2 + (pos << 3), 3);
		}
		if (decodeBit(index + 1) == 0) {
			return 8 + decodeBitTree(index + 130 + (pos << 3), 3);
		}
		return 16 + decodeBitTree(index + 258, 8);
	}

	/**
	 * Reverse bit tree: the tree is walked the same way, but each bit is placed at increasing
	 * significance. So bits 1, 1, 0 give 3.
	 */
	private static int decodeReverseBitTree(int index, int count) {
		int value = 1;
		int result = 0;
		for (int i = 0; i < count; i++) {
			int bit = decodeBit(index + value);
			value = (value << 1) + bit;
			result = result | (bit << i);
		}
		return result;
	}

	static final void clipRect(Graphics g, int x, int y, int width, int height, boolean bOffset, int alignment) {
		g.clipRect(x, y, width, height);
	}

	/**
	 * The clip is set to the rectangle and then intersected with the same rectangle, leaving that
	 * rectangle as the clip.
	 */
	static final void setClipRect(Graphics g, int x, int y, int width, int height, boolean bOffset, int alignment) {
		g.setClip(x, y, width, height);
		g.clipRect(x, y, width, height);
	}

	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static final void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	static final void drawRect(Graphics g, int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	static final void drawRgbImage(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean extraFlag, int transform, int extraValue, boolean extraFlag2) {
		// Bit 4 of transform swaps width and height, and the row length becomes the new width.
		// offset is passed on unchanged.
		if (transform != 0) {
			if ((transform & 4) != 0) {
				int temp = width;
				width = height;
				height = temp;
				scanlength = width;
			}
			rgb = Sprite.transform(rgb, width, height, transform);
		}

		// draws in absolute coordinates, undoing the current translation
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		g.translate(-tx, -ty);
		g.drawRGB(rgb, offset, scanlength, x + tx, y + ty, width, height, processAlpha);
		g.translate(tx, ty);
	}

	public static final void getImageRgb(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
		image.getRGB(rgb, offset, scanlength, x, y, width, height);
	}

	/**
	 * Little-endian signed 16-bit value: bytes 0xFF, 0x7F give 32767, and 0x00, 0x80 give -32768.
	 */
	static short readShortAt(byte[] buffer, int offset) {
		int value = buffer[offset++] & 0xFF;
		value |= (buffer[offset] & 0xFF) << 8;
		return (short) value;
	}

	/**
	 * Reads one tagged node: high nibble is the format, bit 3 selects a 16-bit count over an 8-bit
	 * one, and the low 3 bits are the type. For example, tag 0x1A is format 1, a 16-bit count, and
	 * ints stored as signed 16-bit values. Any exception, including end of stream, makes the whole
	 * call return null.
	 */
	private static Object readObjectTree(InputStream stream) {
		Object obj = null;
		try {
			// reads, recursively, an array encoded with a binary tag
			int tag = readCountedByte(stream);
			int format = tag >> 4;
			int typeCode = tag & 7;
			int count;

			if ((tag & 8) != 0) {
				count = readUnsignedShort(stream);
			} else {
				count = readCountedByte(stream);
			}

			switch (typeCode)
			{
			// Types 3 to 7 are nested nodes, with the element kind taken from typeCode & 3: 0
			// bytes, 1 shorts, 2 or 3 ints. Format 2 makes each child a flat array, and any other
			// format a two-level array. Each child carries its own tag.
			default:
				switch (typeCode & 3)
				{
				case 0:
					Object byteRows[];
					if (format == 2) {
						byteRows = new byte[count][];
					} else {
						byteRows = new byte[count][][];
					}
					for (int i = 0; i < count; i++) {
						byteRows[i] = readObjectTree(stream);
					}
					obj = byteRows;
					break;

				case 1:
					Object shortRows[];
					if (format == 2) {
						shortRows = new short[count][];
					} else {
						shortRows = new short[count][][];
					}
					for (int i = 0; i < count; i++) {
						shortRows[i] = readObjectTree(stream);
					}
					obj = shortRows;
					break;

				default:
					Object intRows[];
					if (format == 2) {
						intRows = new int[count][];
					} else {
						intRows = new int[count][][];
					}
					for (int i = 0; i < count; i++) {
						intRows[i] = readObjectTree(stream);
					}
					obj = intRows;
					break;
				}
				break;

			case 0:
				byte bytes[] = new byte[count];
				for (int i = 0; i < count; i++) {
					bytes[i] = (byte) readCountedByte(stream);
				}
				obj = bytes;
				break;

			case 1:
				short shorts[] = new short[count];
				// Format 0 stores each short as one signed byte. Any other format uses a 16-bit
				// little-endian value.
				if (format == 0) {
					for (int i = 0; i < count; i++) {
						shorts[i] = (byte) readCountedByte(stream);
					}
				} else {
					for (int i = 0; i < count; i++) {
						shorts[i] = (short) readUnsignedShort(stream);
					}
				}
				obj = shorts;
				break;

			case 2:
				int ints[] = new int[count];
				// Ints take one signed byte in format 0, a signed 16-bit value in format 1, and
				// four little-endian bytes otherwise.
				if (format == 0) {
					for (int i = 0; i < count; i++) {
						ints[i] = (byte) readCountedByte(stream);
					}
				} else if (format == 1) {
					for (int i = 0; i < count; i++) {
						ints[i] = (short) readUnsignedShort(stream);
					}
				} else {
					for (int i = 0; i < count; i++) {
						ints[i] = readInt(stream);
					}
				}
				obj = ints;
				break;
			}
		} catch (Exception e) {}
		return obj;
	}

	/**
	 * Only successful reads are counted, so end of stream returns -1 without changing bytesRead.
	 */
	private static int readCountedByte(InputStream stream) throws IOException {
		int b = stream.read();
		if (b >= 0) bytesRead++;
		return b;

	}

	private static int readUnsignedShort(InputStream stream) throws IOException {
		int lo = (readCountedByte(stream) & 255);
		int hi = ((readCountedByte(stream) & 255) << 8);
		return hi | lo;
	}

	private static int readInt(InputStream stream) throws IOException {
		int b0 = (readCountedByte(stream) & 255);
		int b1 = ((readCountedByte(stream) & 255) << 8);
		int b2 = ((readCountedByte(stream) & 255) << 16);
		int b3 = ((readCountedByte(stream) & 255) << 24);
		return b0 | b1 | b2 | b3;
	}

	/**
	 * Like readFully, but counts into bytesRead, and it adds the full length even when the read
	 * throws.
	 */
	private static int readFullyFromStream(InputStream stream, byte[] buf, int offset, int length) {
		int readOffset = 0;
		int totalRead = length;
		try {
			while (totalRead > 0) {
				int read = stream.read(buf, readOffset, totalRead);
				totalRead -= read;
				readOffset += read;
			}
		} catch (Exception e) {
			// a failed read keeps the partial bytes
		}
		bytesRead += length;
		return length;
	}

	/**
	 * Reads a count N, then N 32-bit end offsets into stringOffsets[1..N]; stringOffsets[0] stays 0. It
	 * then reads stringOffsets[N] bytes of string data.
	 */
	private static int loadStrings(InputStream stream) {
		try {
			stringCount = readInt(stream);
			stringOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++) {
				stringOffsets[i] = readInt(stream);
			}
			stringBytes = new byte[stringOffsets[stringCount]];
			readFullyFromStream(stream, stringBytes, 0, stringBytes.length);
		} catch (Exception e) {
		}
		// returns the table's size in bytes: data plus offsets
		return stringBytes.length + (stringCount + 1 << 2);
	}

	/**
	 * Handles one-, two- and three-byte UTF-8 sequences. The three-byte test comes first because a
	 * 1110xxxx lead byte also passes the two-byte mask. Any malformed, truncated or four-byte
	 * sequence makes the whole result an empty string. For example, C3 A9 gives (3 << 6) | 0x29 =
	 * 0xE9.
	 */
	private static String decodeUtf8(byte[] strBytes, int offset, int length) {
		char[] chars = new char[length];
		int position = offset;
		int end = offset + length;
		int count = 0;
		while (position < end) {
			if ((strBytes[position] & 128) == 0) {
				chars[count++] = (char)strBytes[position++];
			} else if ((strBytes[position] & 224) == 224 && position + 2 < end
					   && (strBytes[position + 1] & 192) == 128
					   && (strBytes[position + 2] & 192) == 128) {
				chars[count++] = (char)(((strBytes[position] & 15) << 12)
										| ((strBytes[position + 1] & 63) << 6)
										| (strBytes[position + 2] & 63));
				position += 3;
			} else if ((strBytes[position] & 192) == 192 && position + 1 < end
					   && (strBytes[position + 1] & 192) == 128) {
				chars[count++] = (char)(((strBytes[position] & 31) << 6)
										| (strBytes[position + 1] & 63));
				position += 2;
			} else {
				return "";
			}
		}
		return new String(chars, 0, count);
	}

	/**
	 * An empty slice returns null, as does an out-of-range index or an unsupported charsetName.
	 * UTF-8 goes through decodeUtf8, and other charsets through the String constructor.
	 */
	private static String getStringAt(int index) {
		int len;
		String value;
		try {
			len = stringOffsets[index + 1] - stringOffsets[index];
			value = len == 0 ? null : (!charsetName.equals("UTF-8")
									   ? new String(stringBytes, stringOffsets[index], len, charsetName)
									   : decodeUtf8(stringBytes, stringOffsets[index], len));
		} catch (Exception e) {
			value = null;
		}
		return value;
	}

	/**
	 * Clears each cached string before dropping the cache and the offset and data tables, leaving
	 * stringCount at 0 for the next loadStrings.
	 */
	private static void clearStringData() {
		if (stringCache != null) {
			for (int i = 0; i < stringCount; i++) {
				stringCache[i] = null;
			}
			stringCache = null;
		}
		stringOffsets = null;
		stringBytes = null;
		stringCount = 0;
	}

	private static void closeRecordStore() {
		// The reference is cleared even when closing throws, so a later open starts fresh.
		if (recordStore == null) return;
		try { recordStore.closeRecordStore(); } catch (RecordStoreException rse) {}
		recordStore = null;
	}

	/**
	 * Opens the named store, creating it if absent, and keeps it in recordStore; readRecord and
	 * writeRecord always call closeRecordStore afterwards.
	 */
	private static void openStore(String s) throws RecordStoreException {
		recordStore =
			RecordStore.openRecordStore(s, true);
	}

	/**
	 * Returns record 1, the only record this class writes, or null when the store is empty or
	 * opening or reading throws.
	 */
	private static byte[] readRecord(String s) {
		byte[] result = null;

		try {
			openStore(s);
			if (recordStore.getNumRecords() > 0) {
				result = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			result = null;
			(new StringBuffer()).append("ERROR! Failed reading from RMS: ").append(e);
		}

		// Runs after success or failure, so the store is never left open between calls.
		closeRecordStore();
		return result;
	}

	/**
	 * Keeps the store to a single record: record 1 is overwritten when it exists, otherwise the
	 * data is added as the first record.
	 */
	private static void writeRecord(String s, byte[] data, int offset, int length) {
		try {
			openStore(s);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, length);
			} else {
				recordStore.addRecord(data, 0, length);
			}
		} catch (RecordStoreException recordstoreexception) {
		}
		closeRecordStore();
	}

	public static void fillTable(int value) {
		// Refills only when the colour changes or the table is not yet allocated, so repeated
		// calls with the same value cost nothing.
		if (value != tableValue || colorTable == null) {
			tableValue = value;
			if (colorTable == null) {
				colorTable = new int[256];
			}
			for (int i = 256; i > 0; colorTable[--i] = value) {
			}
		}
	}

	/**
	 * Intersects the rectangle with the current clip first; for example, clip (0,0,100,100) and
	 * rect (-10,20,50,200) give left 0, top 20, right 40, bottom 100, so a 40x80 fill.
	 */
	public static void fillClipped(Graphics g, int x, int y, int width, int height) {
		int absX = g.getClipX();
		int absY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int left = x > absX ? x : absX;
		int top = y > absY ? y : absY;
		int right = x + width < absX + clipWidth ? x + width : absX + clipWidth;
		int bottom = y + height < absY + clipHeight ? y + height : absY + clipHeight;
		width = right - left;
		height = bottom - top;
		if (width <= 0 || height <= 0) {
			return;
		}
		// Narrows the clip so 16x16 tiles that overhang the intersected area are cut off; the
		// caller's clip is restored at the end.
		setClipRect(g, left, top, width, height, true, screenHeight);
		// Fewer than 256 pixels fit within the table in one draw, using the area's width as the
		// scan length.
		if (width * height < 256) {
			drawRgbImage(g, colorTable, 0, width, left, top, width, height, true, true, 0, -1, true);
		} else {
			// larger areas are covered in 16x16 tiles of the 256-entry table
			for (int i = left; i < left + width; i += 16) {
				for (int j = top; j < top + height; j += 16) {
					drawRgbImage(g, colorTable, 0, 16, i, j, 16, 16, true, true, 0, -1, true);
				}
			}
		}
		setClipRect(g, absX, absY, clipWidth, clipHeight, true, screenHeight);
	}

	// Colour components are stepped in 16.16 fixed point from c1 to c2.
	public static void fillGradient(
		int x, int y, int width, int height, int c1, int c2, int dir) {
		// Direction 4 steps right to left, 8 left to right, 16 bottom to top and 32 top to bottom,
		// always starting from c1.
		int r1 = c1 >> 16 & 0xff;
		int g1 = c1 >> 8 & 0xff;
		int b1 = c1 & 0xff;
		int r2 = c2 >> 16 & 0xff;
		int g2 = c2 >> 8 & 0xff;
		int b2 = c2 & 0xff;
		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int right = x + width - 1;
		int down = y + height - 1;
		int cr = r1 << 16;
		int cg = g1 << 16;
		int cb = b1 << 16;
		int rStep, gStep, bStep;
		if (dir == 4) {
			// For example, red from 0 to 255 over 256 columns gives (255<<16)/255 = 65536, exactly
			// one level per column.
			rStep = (dr << 16) / Math.max(width - 1, 1);
			gStep = (dg << 16) / Math.max(width - 1, 1);
			bStep = (db << 16) / Math.max(width - 1, 1);
			for (int xi = right; xi >= x; xi--) {
				screenGraphics.setColor(
					0xFF000000 | cr >> 16 << 16 | cg >> 16 << 8 | cb >> 16);
				drawLine(screenGraphics, xi, y, xi, down);
				cr += rStep;
				cg += gStep;
				cb += bStep;
			}
		}

		else if (dir == 8) {
			rStep = (dr << 16) / Math.max(width - 1, 1);
			gStep = (dg << 16) / Math.max(width - 1, 1);
			bStep = (db << 16) / Math.max(width - 1, 1);
			for (int xi = x; xi <= right; xi++) {
				screenGraphics.setColor(
					0xFF000000 | cr >> 16 << 16 | cg >> 16 << 8 | cb >> 16);
				drawLine(screenGraphics, xi, y, xi, down);
				cr += rStep;
				cg += gStep;
				cb += bStep;
			}
		}

		else if (dir == 16) {
			rStep = (dr << 16) / Math.max(height - 1, 1);
			gStep = (dg << 16) / Math.max(height - 1, 1);
			bStep = (db << 16) / Math.max(height - 1, 1);
			for (int yi = down; yi >= y; yi--) {
				screenGraphics.setColor(
					0xFF000000 | cr >> 16 << 16 | cg >> 16 << 8 | cb >> 16);
				drawLine(screenGraphics, x, yi, right, yi);
				cr += rStep;
				cg += gStep;
				cb += bStep;
			}
		}

		else if (dir == 32) {
			rStep = (dr << 16) / Math.max(height - 1, 1);
			gStep = (dg << 16) / Math.max(height - 1, 1);
			bStep = (db << 16) / Math.max(height - 1, 1);
			for (int yi = y; yi <= down; yi++) {
				screenGraphics.setColor(
					0xFF000000 | cr >> 16 << 16 | cg >> 16 << 8 | cb >> 16);
				drawLine(screenGraphics, x, yi, right, yi);
				cr += rStep;
				cg += gStep;
				cb += bStep;
			}
		}
	}

	/*
	 * Advances one computer-controlled Entity by a single tick: gravity, clamping to the map, tile
	 * collision through probe points, hit-flash blinking, facing toward the tracked target, then a
	 * chase, attack or section-change state machine, and finally a dying sequence. The tracked target
	 * is read from posX, posY and flags at currentIndex. Platform rows in doors and per-frame
	 * sizes in collisionMap are shared static or instance state. Projectiles and debris come from
	 * allocEntity, and playSound is called with a code after each shot or hit. Order matters: flag 8
	 * is set before collision, so only a solid tile under probe 1, 6 or 7 can clear it in the same
	 * tick.
	 */
	/**
	 * Static tables such as collisionMap and the tile constants are shared by every instance, so
	 * updateBoss reads the same level geometry for any entity it is given.
	 */

  /**
   * bounds feeds the vertical target comparison, frame picks the collisionMap table, frameIndex is
   * overwritten with each changeFrame result, and points holds the probe offsets, of which only
   * indices 1, 6 and 7 react to tiles.
   */
  private void updateBoss(Entity entity, int[] bounds, byte frame, byte frameIndex, short[][] points) {
	// box[0] and box[2] give the horizontal extent and box[1] and box[3] the vertical extent used
	// in clamping, landing and aiming.
	int[] box = entity.getBox();

	// gravity, if airborne
	if (entity.hasFlag(8) && !entity.hasFlag(256)) {
	  // Fall speed grows by 4 each tick and caps at 12: from rest it goes 4, 8, 12, 12.
	  entity.velocityY += 4;
	  if (entity.velocityY > 12) entity.velocityY = 12;
	  entity.y += entity.velocityY;
	}

	// Assume airborne every tick; only a landing below clears flag 8 again, so walking off a ledge
	// starts the fall with no extra check.
	entity.setFlag(8);
	// Reset each tick; a door tile under probe 6 sets 0 and under probe 7 sets 1.
	entity.doorSide = -1;

	// clamp to world
	if (entity.x > mapPixelWidth - box[2] - box[0]) {
	  // Both edges use box[0]+box[2] as margin; with mapPixelWidth 480 and a margin of 24, x
	  // stays within 24..456.
	  entity.x = (short)(mapPixelWidth - box[2] - box[0]);
	} else if (entity.x < 0 + (box[0] + box[2])) {
	  entity.x = (short)(0 + (box[0] + box[2]));
	}

	for (int idx = 0; idx < hitFlags.length; idx++) {
	  hitFlags[idx] = false;
	}

	entity.applyFrame(collisionMap[frame]);

	// tile collision
	int tilesX, tilesY;
	for (int idx = 0; idx < points.length; idx++) {
	  // Pixel to tile by integer division: with tileSize 16, x 100 and probe offset 4, the
	  // column is 104/16 = 6.
	  tilesX = (entity.x + points[idx][0]) / tileSize;
	  tilesY = (entity.y + points[idx][1]) / tileSize;
	  if (tilesX >= 0 && tilesX < mapWidth && tilesY >= 0 && tilesY < mapHeight) {
		// Any of the five listed tile kinds counts as ground, but only for probes 1, 6 and 7;
		// other probes pass through.
		if ((tileMatches(tilesX, tilesY, floorCode) ||
		  tileMatches(tilesX, tilesY, TILE_BRICK) ||
		  tileMatches(tilesX, tilesY, TILE_SLOPE) ||
		  tileMatches(tilesX, tilesY, TILE_WATER) ||
		  tileMatches(tilesX, tilesY, TILE_LAVA)) &&
		  (idx == 1 || idx == 6 || idx == 7)) {
		  if (entity.hasFlag(8)) {
			// Landing only applies while falling or at rest, so an upward jump is not stopped by a
			// tile above.
			if (entity.velocityY >= 0) {
			  entity.velocityY = 0;
			  entity.clearFlag(8);
			  // Snaps the feet to the tile's middle: with tileSize 16 and row 10, y becomes 168
			  // minus box[1] and box[3].
			  entity.y = (short)((tilesY * tileSize) + (tileSize / 2) - box[1] - box[3]);
			  // find the platform (door row) the entity landed on
			  int section = -1;
			  // A row matches when its y divided by tileSize equals the landed tile row and its
			  // column list holds tilesX; the labelled break keeps the first match and -1 means
			  // none.
			  sectionLoop:
			  for (int doorRow = 0; doorRow < doors.length; doorRow++) {
				if (tilesY == doors[doorRow][1][1] / tileSize) {
				  for (int columnIndex = 0; columnIndex < doors[doorRow][0].length; columnIndex++) {
					if (tilesX == doors[doorRow][0][columnIndex]) {
					  section = doorRow;
					  break sectionLoop;
					}
				  }
				}
			  }
			  entity.sectionIndex = (byte)section;
			}
		  }
		} else if (tileMatches(tilesX, tilesY, TILE_DOOR) &&
		  (idx == 1 || idx == 6 || idx == 7)) {
		  if (idx == 6) {
			entity.doorSide = 0;
		  } else if (idx == 7) {
			entity.doorSide = 1;
		  }
		}
	  }
	}

	// blinking hit flash
	if (entity.hasFlag(524288)) {
	  // Visibility flips on even ticks; when blinkTimer is 0 the flash ends with showing true, and
	  // the decrement then leaves the timer at -1.
	  if (tick % 2 == 0) {
		entity.showing = !entity.showing;
	  }
	  if (entity.blinkTimer == 0) {
		entity.clearFlag(524288);
		entity.showing = true;
	  }
	  entity.blinkTimer--;
	}

	// turn toward the target
	if (entity.x < posX[currentIndex] &&
	  !entity.hasFlag(128) && !entity.hasFlag(256) &&
	  entity.energy > 0 &&
	  entity.state == 0) {
	  entity.clearFlag(16);
	} else {
	  if (!entity.hasFlag(128) && !entity.hasFlag(256) &&
		entity.energy > 0 &&
		entity.state == 0) {
		entity.setFlag(16);
	  }
	}

	// far from the target: close in and fire
	if (distance(entity.x, entity.y, posX[currentIndex], entity.y) > 176 - (box[2] * 2) &&
	  entity.state == 0 &&
	  entity.energy > 0) {
	  // Steps 4 pixels toward the target only when grounded and not hanging or changing section.
	  if (!entity.hasFlag(8) && !entity.hasFlag(128) && !entity.hasFlag(256)) {
		if (entity.x > posX[currentIndex]) {
		  entity.x -= 4;
		} else {
		  entity.x += 4;
		}
		// Offset of hitBox[1][1] before and after the frame change; shifting y by the
		// difference keeps that reference point fixed, e.g. 20 then 26 moves y up 6.
		int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
		frameIndex = entity.changeFrame((byte) 0, true);
		entity.applyFrame(collisionMap[frame]);
		int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
		entity.y -= (hitBoxOffB - hitBoxOffA);
	  }
	  // Fires only when the target's y lies inside the entity's vertical extent, it is more than
	  // 88 pixels away, and tick is a multiple of 20.
	  if (posY[currentIndex] < entity.y + box[1] + box[3] &&
		posY[currentIndex] > entity.y + box[1] &&
		distance(entity.x, entity.y, posX[currentIndex], entity.y) > 88) {
		if (tick % 20 == 0) {
		  boolean facingLeft = entity.hasFlag(16);
		  // allocEntity can return null, hence the null check before marking the shot as facing
		  // left.
		  Entity bullet = allocEntity((byte) 12,
			entity.x + (facingLeft ? -40 : 40),
			entity.y - 10,
			facingLeft ? -11 : 11,
			0);
		  if (facingLeft && bullet != null) bullet.setFlag(16);
		  playSound(27);
		}
	  }
	} else if (entity.energy > 0) {
	  // probeY is the target's y plus half of spriteSize[3]; more than a tile above or below the
	  // entity's bottom starts a section change instead of attacking.
	  int probeY = posY[currentIndex] + (spriteSize[3] / 2);
	  if (probeY < entity.y + bounds[1] + bounds[3] - tileSize &&
		  (flags[currentIndex] & 0x2) == 0 &&
		  entity.state == 0) {
		if (!entity.hasFlag(128) && !entity.hasFlag(8)) {
		  entity.setFlag(128);
		  byte sArr;
		  // Nearest candidate first, then findSideDoorRow; if both give -1 flag 128 is dropped,
		  // otherwise targetIndex names the doors row to reach.
		  if ((sArr = findNextDoorRow(entity.x, entity.y, entity.sectionIndex)) == -1) {
			sArr = findSideDoorRow(entity.sectionIndex);
		  }
		  if (sArr == -1) {
			entity.clearFlag(128);
		  } else {
			entity.targetIndex = sArr;
		  }
		}
	  } else if ((probeY > entity.y + bounds[1] + bounds[3] + tileSize &&
		  (flags[currentIndex] & 0x2) == 0) &&
		  entity.state == 0) {
		if (!entity.hasFlag(128) && !entity.hasFlag(8)) {
		  entity.setFlag(128);
		  byte sArr;
		  if ((sArr = findNextDoorRow(entity.x, entity.y, entity.sectionIndex)) == -1) {
			sArr = findSideDoorRow(entity.sectionIndex);
		  }
		  if (sArr == -1) {
			entity.clearFlag(128);
		  } else {
			entity.targetIndex = sArr;
		  }
		}
	  } else if (!entity.hasFlag(8)) {
		if (entity.timer == 0) {
		  if (entity.state == 0) {
			// pick the next attack, fewer choices on lower levels
			int maxRand;
			// maxRand is 1 for currentLevel 7, 2 for 9 and 3 otherwise, and singleShotTime above 2000
			// forces 1, so state becomes 1..maxRand; a roll of 2 becomes 1 when
			// nextRandomBelow(100) is under 75.
			if (currentLevel == 7) {
			  maxRand = 1;
			} else if (currentLevel == 9) {
			  maxRand = 2;
			} else {
			  maxRand = 3;
			}
			if (singleShotTime > 2000) {
			  maxRand = 1;
			}
			if ((entity.state = (byte)(nextRandomBelow(maxRand) + 1)) == 2 && nextRandomBelow(100) < 75) {
			  entity.state = 1;
			}
			// Flag 4096 makes the wind-up spawn happen once; flag 2048 decides between wind-up and
			// release in states 2 and 3.
			entity.setFlag(2048);
			entity.setFlag(4096);
		  } else if (entity.state == 1) {
			singleShotTime += deltaTime;

			int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
			frameIndex = entity.changeFrame((byte) 1, false);
			entity.applyFrame(collisionMap[frame]);
			int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
			entity.y -= (hitBoxOffB - hitBoxOffA);
			if (entity.isDone()) {
			  boolean facingLeft = entity.hasFlag(16);
			  Entity bullet = allocEntity((byte) 12,
				entity.x + (facingLeft ? -35 : 35),
				entity.y - 16,
				facingLeft ? -11 : 11, 0);
			  if (facingLeft && bullet != null) bullet.setFlag(16);
			  entity.state = 0;
			  // With singleShotTime 2500 the next shot waits 1 tick; at 3100 it also resets to 0, and
			  // otherwise the wait is 20 ticks.
			  if (singleShotTime > 2000) {
				entity.timer = 1;
				if (singleShotTime > 3000) {
				  singleShotTime = 0;
				}
			  } else {
				entity.timer = 20;
			  }
			  playSound(27);
			}
		  } else if (entity.state == 2) {
			// State 2 holds frame 6 and spawns one stationary type 20 particle while flag 2048 is
			// set, then fires a type 30 projectile and returns to idle with timer 20.
			if (entity.hasFlag(2048)) {
			  int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
			  frameIndex = entity.changeFrame((byte) 6, true);
			  entity.applyFrame(collisionMap[frame]);
			  int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
			  entity.y -= (hitBoxOffB - hitBoxOffA);
			  if (entity.hasFlag(4096)) {
				boolean facingLeft = entity.hasFlag(16);
				allocEntity((byte) 20,
				  entity.x + (facingLeft ? -35 : 35),
				  entity.y - 16,
				  0, 0);
				entity.clearFlag(4096);
			  }
			} else {
			  boolean facingLeft = entity.hasFlag(16);
			  Entity bullet = allocEntity((byte) 30,
				entity.x + (facingLeft ? -35 : 35),
				entity.y - 16,
				facingLeft ? -11 : 11, 0);
			  if (bullet != null && facingLeft) bullet.setFlag(16);
			  entity.state = 0;
			  entity.timer = 20;
			  playSound(14);
			}
		  } else if (entity.state == 3) {
			// State 3 spawns three type 20 particles with velocities (-5,-5), (5,-5) and (0,5)
			// during its wind-up.
			if (entity.hasFlag(2048)) {
			  int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
			  frameIndex = entity.changeFrame((byte) 6, true);
			  entity.applyFrame(collisionMap[frame]);
			  int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
			  entity.y -= (hitBoxOffB - hitBoxOffA);
			  if (entity.hasFlag(4096)) {
				boolean facingLeft = entity.hasFlag(16);
				allocEntity((byte) 20,
				  entity.x + (facingLeft ? -30 : 30),
				  entity.y - 21,
				  -5, -5);
				allocEntity((byte) 20,
				  entity.x + (facingLeft ? -40 : 40),
				  entity.y - 21,
				  5, -5);
				allocEntity((byte) 20,
				  entity.x + (facingLeft ? -35 : 35),
				  entity.y - 11,
				  0, 5);
				entity.clearFlag(4096);
			  }
			} else {
			  // After the wind-up, flag 8192 holds frame 6 and allows one type 21 projectile with
			  // its own timer 60; without 8192 the entity idles for 24 ticks.
			  if (entity.hasFlag(8192)) {
				int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
				frameIndex = entity.changeFrame((byte) 6, true);
				entity.applyFrame(collisionMap[frame]);
				int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
				entity.y -= (hitBoxOffB - hitBoxOffA);
				if (entity.hasFlag(4096)) {
				  boolean facingLeft = entity.hasFlag(16);
				  Entity bullet = allocEntity((byte) 21,
					entity.x + (facingLeft ? -35 : 35),
					entity.y - 16,
					facingLeft ? -11 : 11, 0);
				  if (facingLeft && bullet != null) bullet.setFlag(16);
				  if (bullet != null) {
					bullet.timer = 60;
				  }
				  entity.clearFlag(4096);
				  playSound(14);
				}
			  } else {
				entity.state = 0;
				entity.timer = 24;
			  }
			}
		  }
		} else {
		  // While the timer runs the entity holds frame 4.
		  entity.changeFrame((byte) 4, true);
		}
	  }
	}

	// moving to a new section
	if (entity.hasFlag(128) && entity.state == 0 && entity.energy > 0) {
	  // The target row spans its centre plus or minus half its width: centre 200, four columns,
	  // tileSize 16 gives 168..232.
	  int startX = doors[entity.targetIndex][1][0] - ((tileSize * doors[entity.targetIndex][0].length) / 2);
	  int endX = doors[entity.targetIndex][1][0] + ((tileSize * doors[entity.targetIndex][0].length) / 2);
	  // Walks 4 pixels toward the span when the half-width edge lies outside it, using frame 3 in
	  // the air and frame 0 on the ground.
	  if (entity.x - collisionMap[frame][frameIndex][2] / 2 < startX) {
		if (entity.hasFlag(8)) {
		  int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
		  frameIndex = entity.changeFrame((byte) 3, true);
		  entity.applyFrame(collisionMap[frame]);
		  int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
		  entity.y -= (hitBoxOffB - hitBoxOffA);
		} else {
		  int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
		  frameIndex = entity.changeFrame((byte) 0, true);
		  entity.applyFrame(collisionMap[frame]);
		  int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
		  entity.y -= (hitBoxOffB - hitBoxOffA);
		}
		entity.clearFlag(16);
		entity.x += 4;
	  } else if (entity.x + collisionMap[frame][frameIndex][2] / 2 > endX) {
		if (entity.hasFlag(8)) {
		  int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
		  frameIndex = entity.changeFrame((byte) 3, true);
		  entity.applyFrame(collisionMap[frame]);
		  int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
		  entity.y -= (hitBoxOffB - hitBoxOffA);
		} else {
		  int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
		  frameIndex = entity.changeFrame((byte) 0, true);
		  entity.applyFrame(collisionMap[frame]);
		  int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
		  entity.y -= (hitBoxOffB - hitBoxOffA);
		}
		entity.setFlag(16);
		entity.x -= 4;
	  }

	  if (entity.hasFlag(8)) {
		// Flag 256 stops gravity, so an airborne entity that is not rising hangs in place until it
		// is inside the span.
		if (entity.velocityY >= 0 && !entity.hasFlag(256)) {
		  entity.setFlag(256);
		}
		// Fully inside the span, frame 2 is shown and flag 256 is cleared, so gravity resumes and
		// the entity drops.
		if (entity.x - collisionMap[frame][frameIndex][2] / 2 >= startX &&
		  entity.x + collisionMap[frame][frameIndex][2] / 2 <= endX) {
		  int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
		  frameIndex = entity.changeFrame((byte) 2, true);
		  entity.applyFrame(collisionMap[frame]);
		  int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
		  entity.y -= (hitBoxOffB - hitBoxOffA);
		  entity.clearFlag(256);
		}
	  }

	  if (entity.x - collisionMap[frame][frameIndex][2] / 2 >= startX &&
		entity.x + collisionMap[frame][frameIndex][2] / 2 <= endX) {
		// Below the row's y, the first pass records lastSection and jumps with velocityY -32 if
		// grounded off the target; a later pass still on the same section clears turning and flag
		// 128.
		if (entity.y > doors[entity.targetIndex][1][1]) {
		  if (entity.turning && entity.sectionIndex == entity.lastSection) {
			entity.turning = false;
			entity.clearFlag(128);
		  } else {
			entity.turning = true;
			entity.lastSection = entity.sectionIndex;
			if (!entity.hasFlag(8) && entity.sectionIndex != entity.targetIndex) {
			  entity.velocityY = -32;
			}
		  }
		} else {
		  // Above the row and grounded off the target, the entity is pushed down half a tile.
		  if (!entity.hasFlag(8) && entity.sectionIndex != entity.targetIndex) {
			entity.y += tileSize / 2;
		  }
		}
	  }

	  // Reaching the target section ends the change, including any hang from flag 256.
	  if (entity.sectionIndex == entity.targetIndex) {
		entity.clearFlag(128);
		entity.clearFlag(256);
	  }
	}

	// out of energy: dying animation and debris
	if (entity.energy <= 0) {
	  entity.clearFlag(256);
	  entity.clearFlag(128);
	  // The death frame 5 is applied once the entity is grounded.
	  if (!entity.hasFlag(8) || entity.doorSide == -2) {
		int hitBoxOffA = (entity.y + entity.hitBox[1][1]) - entity.y;
		entity.changeFrame((byte) 5, false);
		entity.applyFrame(collisionMap[frame]);
		int hitBoxOffB = (entity.y + entity.hitBox[1][1]) - entity.y;
		entity.y -= (hitBoxOffB - hitBoxOffA);
		entity.doorSide = -2;
	  }

	  if (entity.isDone()) {
		// The first finished tick sets a 60-tick countdown and marks state -1 so this runs
		// once.
		if (entity.state != -1) {
		  entity.timer = 60;
		  entity.state = -1;
		}
		// Debris spawns on even ticks at a random offset of up to half the frame's width and
		// height with random sign, so 60 ticks give about 30 pieces.
		if (entity.timer > 0 && tick % 2 == 0) {
		  int offX = nextRandomBelow(collisionMap[frame][entity.frameId][2] / 2) *
			(nextRandomBelow(2) == 0 ? 1 : -1);
		  int offY = nextRandomBelow(collisionMap[frame][entity.frameId][3] / 2) *
			(nextRandomBelow(2) == 0 ? 1 : -1);
		  Entity debris = allocEntity((byte) 8, entity.x + offX, entity.y + offY, 0, 0);
		  if (debris != null) debris.setMotion(0, false);
		  playSound(10);
		}
		// Once the countdown reaches 0, flags 4 and 2 are cleared.
		if (entity.timer == 0) {
		  entity.clearFlag(4);
		  entity.clearFlag(2);
		}
	  }
	}

	// Decremented last and never below 0, so a timer of 20 set this tick reads 19 on the next
	// call.
	if (entity.timer > 0) {
	  entity.timer--;
	}
  }
}
