/*
 * Builds the canvas's menus and several gameplay helpers. The main, options, level-select and
 * cheat menus are each built as a string array and passed to the shared Menu, which is rebuilt
 * with fewer visible rows until it is at most 120 pixels tall. Static option ids record which row
 * holds each action, so input code must read them only after the matching init call. The helpers
 * snapshot player and tile state, plan camera scrolls in thousandths of a pixel, reorder active
 * sprites, and take free sprites from a fixed pool.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas
  extends Canvas
  implements Runnable, GameListener, GameConstants
{
  private boolean cheatsUnlocked;
  private byte screenState;
  private boolean infiniteHealth;
  private boolean cheatAmmo;
  private boolean infiniteLives;
  private byte startLevel;
  private boolean infiniteGrenades;
  private static Layer[] layers;
  private SpriteSet backSprite;
  private SpriteSet frontSprite;
  private byte hudMode;
  private byte[] markerFrames;
  private String statusText;
  private static byte phase;
  private static byte gameState;
  private Menu menu;
  private static byte optionThreeId;
  private static byte optionSixId;
  private static byte optionOneId;
  private static byte optionTwoId;
  private static byte optionFourId;
  private static byte optionFiveId;
  /**
   * Row indices of main-menu actions. A value of -1 means the row is absent, as the cheat row is
   * while cheats are locked.
   */
  private static byte cheatOptionId;
  private static byte optionsFirstId;
  private static byte optionsSecondId;
  private static byte optionsThirdId;
  private static String[] menuItems;
  private TextPanel backdrop;
  /**
   * The level select disables every row whose entry here is true.
   */
  private static boolean[] itemChecked;
  /**
   * The level select disables rows at or above this index, so it counts the levels that are
   * reachable.
   */
  private static byte maxLevel;
  private byte[][] platformRows;
  private byte[][] doorCells;
  private byte[][] exitPoints;
  private short[] prevPlayerX;
  private short[] prevPlayerY;
  private int[] prevItemY;
  private byte prevDirection;
  private byte prevFacing;
  private byte[][] initialTilesA;
  private byte[][] initialTilesB;
  private byte[][] initialTilesC;
  private byte playerIndex;
  private short[] posX;
  private short[] posY;
  private short viewTileWidth;
  private short viewTileHeight;
  private int[] counters;
  private int[] healQueue;
  private Sprite[] sprites;
  private byte facing;
  private int cameraPosX;
  private int cameraPosY;
  private int cameraTargetX;
  private int cameraTargetY;
  private boolean cameraMoving;
  private byte scrollDirX;
  private byte scrollDirY;
  private int scrollSpeedX;
  private int scrollSpeedY;
  private boolean saveGame;
  private boolean fromMenu;
  /**
   * Maps a sprite type to its animation id.
   */
  private static int[] spawnTypes;
  
  private void initMainMenu() {
    this.statusText = getString(16);
    this.menuItems = null;
    // Six base rows, plus a seventh row when cheats are unlocked.
    byte cnt = 6;
    optionOneId = -1;
    optionTwoId = -1;
    optionFourId = -1;
    optionFiveId = -1;
    cheatOptionId = -1;
    optionThreeId = -1;
    optionSixId = -1;
    if (this.cheatsUnlocked) {
      cnt = (byte)(cnt + 1);
    }
    this.menuItems = new String[cnt];
    this.menuItems[0] = getString(38);
    optionOneId = 0;
    this.menuItems[1] = getString(52);
    optionTwoId = 1;
    this.menuItems[2] = getString(40);
    optionThreeId = 2;
    // The label joins a fixed string with one of two strings, chosen by whether hudMode is
    // positive, so this row must be rebuilt after hudMode changes.
    this.menuItems[3] = (getString(34) + " " + (this.hudMode > 0 ? getString(32) : getString(33)));
    
    optionFourId = 3;
    this.menuItems[4] = getString(41);
    optionFiveId = 4;
    this.menuItems[5] = getString(49);
    optionSixId = 5;
    if (this.cheatsUnlocked) {
      this.menuItems[6] = "CHEAT";
      cheatOptionId = 6;
    }
    // shrink the visible row count until the menu fits
    for (byte i = 6;; i -= 2)
    {
      this.menu.setItems(this.menuItems, 64, 85, i, 0, 0, 2, 0, (byte)2, true, true);
      if ((i <= 3) || (this.menu.getHeight() <= 120)) break;
    }
    this.saveGame = false;
  }
  
  private void initOptionsMenu() {
    this.menuItems = null;
    this.menuItems = new String[3];
    this.menuItems[0] = getString(65);
    optionsFirstId = 0;
    this.menuItems[1] = getString(66);
    optionsSecondId = 1;
    this.menuItems[2] = getString(67);
    optionsThirdId = 2;
    // Tries 5, then 3, then 1 visible rows, and stops early once the menu height is at most 120;
    // one row is the floor.
    for (byte i = 5;; i = (byte)(i - 2))
    {
      this.menu.setItems(this.menuItems, 64, 85, i, 0, 0, 2, 0, (byte)2, true, true);
      if ((i == 1) || (this.menu.getHeight() <= 120)) break;
    }
    this.statusText = getString(12);
    // Sizes the backdrop from the front sprite: with a height of 20, x = 160 - 20 - 40 = 100 and y
    // = 160 - 20 - 50 = 90.
    int x = 160 - this.frontSprite.getHeight(0) - 40;
    int y = 160 - this.frontSprite.getHeight(0) - x / 2;
    this.backdrop.setText(" ", 64, y, 115, x, 0, 2, false);
    phase = 0;
  }
  
  private void buildLevelSelect() {
    this.statusText = getString(29);
    String prefix = getString(85) + " ";
    String[] cnt = new String[8];
    int j = 0;
    // Labels run from prefix plus 1 up to prefix plus 8, one per row.
    for (int i = 1; i <= cnt.length; i++) {
      j++;cnt[(i - 1)] = (prefix + j);
    }
    for (byte i = 5;; i = (byte)(i - 2))
    {
      this.menu.setItems(cnt, 64, 85, i, 0, 0, 2, 0, (byte)2, true, true);
      if ((i == 1) || (this.menu.getHeight() <= 120)) break;
    }
    // Entered from the menu, the selection starts on the first row; otherwise it starts on the
    // highest reachable level, so maxLevel 3 selects row 2.
    MenuSelection.setIndex(this.fromMenu ? 0 : (byte)(maxLevel - 1));
    // With maxLevel 3, rows 3 through 7 are disabled.
    for (int i = maxLevel; i < cnt.length; i++) {
      this.menu.disableItem(i);
    }
    for (int i = 0; i < cnt.length; i++) {
      if (itemChecked[i])
        this.menu.disableItem(i);
    }
    // With a single reachable level, the scroll arrows are hidden.
    if (maxLevel == 1) {
      this.menu.setArrows(false, false);
    }
  }
  
  private void showCheatMenu() {
    // startLevel is reset to 1 on every showing, so the last row always opens at level 1.
    this.startLevel = 1;
    this.statusText = "CHEAT MODE";
    String[] items;
    // In game state 11 the last row skips the level; in other states it picks the start level.
    if (gameState == 11) {
      items = new String[] {
        "INFINATE HEALTH: " + (this.infiniteHealth ? "ON" : "OFF"),
        "INFINATE T-ENG: " + (this.cheatAmmo ? "ON" : "OFF"),
        "INFINATE LIVES: " + (this.infiniteLives ? "ON" : "OFF"),
        "INFINATE GRENADES: " + (this.infiniteGrenades ? "ON" : "OFF"),
        "SKIP LEVEL" };
    } else {
      items = new String[] {
        "INFINATE HEALTH: " + (this.infiniteHealth ? "ON" : "OFF"),
        "INFINATE T-ENG: " + (this.cheatAmmo ? "ON" : "OFF"),
        "INFINATE LIVES: " + (this.infiniteLives ? "ON" : "OFF"),
        "INFINATE GRENADES: " + (this.infiniteGrenades ? "ON" : "OFF"),
        "START ON LEVEL: " + this.startLevel };
    }
    for (byte i = 5;; i = (byte)(i - 2))
    {
      this.menu.setItems(items, 64, 100, i, 0, 0, 2, 0, (byte)2, true, true);
      if ((i == 1) || (this.menu.getHeight() <= 120)) break;
    }
    MenuSelection.setIndex((byte)0);
  }
  
  /**
   * Writes the two values into markerFrames, which must hold at least two entries.
   */
  private void setBytes(byte i, byte height) {
    this.markerFrames[0] = i;
    this.markerFrames[1] = height;
  }
  
  /**
   * Snapshots both position entries, the combined counters, facing and playerIndex, then copies
   * the first two bytes of every tile row into fresh arrays so later tile changes leave the
   * snapshot untouched. commitSavedState runs last, after all the copies are made.
   */
  private void saveState()
  {
    this.prevPlayerX[0] = this.posX[0];
    this.prevPlayerX[1] = this.posX[1];
    this.prevPlayerY[0] = this.posY[0];
    this.prevPlayerY[1] = this.posY[1];
    // Adds the pending healQueue amount, so the stored value already includes what is queued.
    this.prevItemY[0] = (this.counters[0] + this.healQueue[0]);
    this.prevItemY[1] = (this.counters[1] + this.healQueue[1]);
    this.prevFacing = this.facing;
    this.prevDirection = this.playerIndex;
    this.initialTilesA = new byte[this.platformRows.length][2];
    this.initialTilesB = new byte[this.doorCells.length][2];
    this.initialTilesC = new byte[this.exitPoints.length][2];
    for (int i = 0; i < this.platformRows.length; i++) {
      this.initialTilesA[i][0] = this.platformRows[i][0];
      this.initialTilesA[i][1] = this.platformRows[i][1];
    }
    for (int i = 0; i < this.doorCells.length; i++) {
      this.initialTilesB[i][0] = this.doorCells[i][0];
      this.initialTilesB[i][1] = this.doorCells[i][1];
    }
    for (int i = 0; i < this.exitPoints.length; i++) {
      this.initialTilesC[i][0] = this.exitPoints[i][0];
      this.initialTilesC[i][1] = this.exitPoints[i][1];
    }
    commitSavedState();
  }
  

  /**
   * Returns the rounded Euclidean distance using a fixed-point square root at precision 6; for a 3
   * by 4 offset it takes the root of 25, giving 5. The finally block restores precision 12 even if
   * a call throws.
   */
  private static int distance(int x1, int y1, int x2, int y2)
  {
    try {
      FixedPoint.setPrecision(6);
      return FixedPoint.toInt(FixedPoint.sqrt(FixedPoint.add(FixedPoint.mul(FixedPoint.fromInt(x2 - x1), FixedPoint.fromInt(x2 - x1)), FixedPoint.mul(FixedPoint.fromInt(y2 - y1), FixedPoint.fromInt(y2 - y1)))));
    } finally {
      FixedPoint.setPrecision(12);
    }
  }
  
  /**
   * Clamps the start and the target to margins of 64 horizontally and 80 vertically, stores the
   * start in thousandths, then derives a direction sign and a per-step speed for each axis.
   */
  private void startScroll(int x, int y, int targetX, int targetY) {
    if (x < 64) {
      x = 64;
    } else
      x = (short)(x > this.viewTileWidth - 64 ? this.viewTileWidth - 64 : x);
    if (y < 80) {
      y = 80;
    } else {
      y = (short)(y > this.viewTileHeight - 80 ? this.viewTileHeight - 80 : y);
    }
    this.cameraPosX = (x * 1000);
    this.cameraPosY = (y * 1000);
    this.cameraMoving = true;
    this.cameraTargetX = (short)targetX;
    this.cameraTargetY = ((short)targetY);
    this.cameraTargetX = (this.cameraTargetX < 64 ? 64 : (short)(this.cameraTargetX > this.viewTileWidth - 64 ? this.viewTileWidth - 64 : this.cameraTargetX));
    this.cameraTargetY = (this.cameraTargetY < 80 ? 80 : (short)(this.cameraTargetY > this.viewTileHeight - 80 ? this.viewTileHeight - 80 : this.cameraTargetY));
    // The sign is -1 when the target lies before the current position; equal positions give +1.
    this.scrollDirX = (byte)(this.cameraPosX / 1000 > this.cameraTargetX ? -1 : 1);
    this.scrollDirY = (byte)(this.cameraPosY / 1000 > this.cameraTargetY ? -1 : 1);
    // positions are kept in thousandths; the scroll takes 36 steps
    this.scrollSpeedX = (this.cameraTargetX * 1000 - this.cameraPosX);
    this.scrollSpeedY = (this.cameraTargetY * 1000 - this.cameraPosY);
    // Example: moving x from 64 to 136 gives (136000 - 64000) / 36 = 2000 per step, which is 2
    // pixels. Integer division drops any remainder, so the steps can total slightly less than the
    // distance.
    this.scrollSpeedX = (this.scrollSpeedX / 36);
    this.scrollSpeedY = (this.scrollSpeedY / 36);
    if (this.scrollSpeedX < 0)
      this.scrollSpeedX = (-this.scrollSpeedX);
    if (this.scrollSpeedY < 0)
      this.scrollSpeedY = (-this.scrollSpeedY);
  }
  

  /**
   * Takes the leading run of active sprites, insertion-sorts the listed types toward the front,
   * writes the run back into the pool, and requests garbage collection.
   */
  private void sortSpritesByType()
  {
    Sprite[] sort = new Sprite[0];
    // Stops at the first sprite without flag 2, so active sprites must be packed at the front of
    // the pool to be sorted.
    for (int i = 0; (i < this.sprites.length - 1) && (this.sprites[i].hasFlag(2)); i++) {
      Sprite[] hst = new Sprite[sort.length + 1];
      System.arraycopy(sort, 0, hst, 0, sort.length);
      hst[(hst.length - 1)] = this.sprites[i];
      sort = hst;
      // move sprites of the listed types ahead of all others
      for (int j = sort.length - 1; j > 0; j--) {
        byte typeA = sort[j].type;
        byte typeB = sort[(j - 1)].type;
        // Stops moving the sprite once it is not a listed type or its predecessor already is one,
        // which keeps the relative order within each group unchanged.
        if (((typeA != 3) && (typeA != 6) && (typeA != 15) && (typeA != 16) && (typeA != 17) && (typeA != 18) && (typeA != 29) && (typeA != 27)) || (typeB == 3) || (typeB == 6) || (typeB == 15) || (typeB == 16) || (typeB == 17) || (typeB == 18) || (typeB == 29) || (typeB == 27))
        {
          break;
        }
        Sprite s = sort[j];
        sort[j] = sort[(j - 1)];
        sort[(j - 1)] = s;
      }
    }
    // Only the sorted prefix is written back; the later slots keep their entries.
    for (int i = 0; i < sort.length; i++)
      this.sprites[i] = sort[i];
    System.gc();
  }
  
  /**
   * Spawns the sprite with the given speed, then starts its timer with extraTime. Returns null when
   * every slot is taken.
   */
  private Sprite spawnSpriteTimed(byte type, int x, int y, int dx, int dy, int extraTime) {
    Sprite sprt = spawnSprite(type, x, y, dx, dy);
    if (sprt != null) sprt.setTimer(extraTime, true);
    return sprt;
  }
  
  /**
   * Reuses the first sprite without flag 2 and sets flags 2 and 4 on it; flag 2 marks the slot as
   * in use. Returns null when every slot is taken.
   */
  private Sprite spawnSprite(byte type, int x, int y, int z, int r)
  {
    for (int i = 0; i < this.sprites.length; i++) {
      if (!this.sprites[i].hasFlag(2)) {
        this.sprites[i].reset();
        this.sprites[i].x = ((short)x);
        this.sprites[i].y = ((short)y);
        this.sprites[i].setFlag(2);
        this.sprites[i].setFlag(4);
        this.sprites[i].dx = ((short)z);
        this.sprites[i].dy = ((short)r);
        this.sprites[i].type = type;
        // Type 30 stays on the sprite, but its animation is looked up under the entry for type 21.
        type = (byte)(type == 30 ? 21 : type);
        this.sprites[i].setAnimation((byte)spawnTypes[type]);
        return this.sprites[i];
      }
    }
    return null;
  }

    /*
     * Loads packed binary resources from input streams, decodes strings from a UTF-8 table, keeps one
     * saved record per RMS store, and draws clipped RGB blocks, solid tiled fills and gradient
     * rectangles. The stream readers all add to the shared bytesRead counter. loadStringTable fills
     * numStrings, stringOffsets and stringData; getString reads them, and clearStringTable drops
     * them, so a table must be loaded before strings are fetched. fillColorTable must run before
     * drawTiledRect, because that method draws from gradientTable. screenGraphics must be set before
     * drawGradientRect is called.
     */
    private static  Image                       image;

    private         boolean                     paused;
    private         boolean                     finished;

    private         GameFont                    font;

    private         byte[][]                    tileTypes;

    private         short                       tileSize;

    public         static    short           [][][]      frameData;

    private         byte[][][]                  animFrames;

    private         byte                        cellWidth;
    private         byte                        cellHeight;

    /**
     * drawGradientRect sets its colours and draws its lines on this object, so it must be non-null
     * before that method runs.
     */
    public static                                       Graphics            screenGraphics   = null;
    /**
     * drawRgbClipped compares against this by identity, and it trims to the screen only when it is
     * handed this exact object.
     */
    private static Graphics            mainGraphics   = null; // the main screen Graphics object

    /**
     * drawTiledRect passes this value through to every setClip call it makes.
     */
    static         int           limit     = 160;

    // bytes read from resource streams
    private static int            bytesRead      = 0;

    /**
     * Count of strings in the loaded table; stringOffsets has one more slot than this.
     */
    private static         int numStrings;

    /**
     * getString uses the hand-written decoder only while this equals "UTF-8"; any other value
     * goes to the String constructor.
     */
    private static String           ENCODING       = "UTF-8";

    private static byte[]                  stringData;       // raw binary array of strings

    /**
     * Slot 0 stays 0 and slot i+1 holds the end of string i, so string i spans stringOffsets[i] up
     * to but not including stringOffsets[i+1].
     */
    private static int[]                   stringOffsets;    // offsets into the string array
    private static String[]                stringCache;      // array of decoded strings
    /**
     * Holds a store only while readRecord or writeRecord is running; both close it and set it back
     * to null.
     */
    private static RecordStore      recordStore;
    private static int              currentColor;
    /**
     * Holds 256 entries that all equal currentColor; drawTiledRect draws from it.
     */
    private static int[]                   gradientTable;


    /**
     * Starts the source index at row paletteMax of the pixel buffer (offset + paletteMax *
     * scanlen). Only when the target is mainGraphics does it drop rectangles that lie fully off a
     * screenW by screenH area and trim the rest, moving the source index past the pixels that were
     * cut. Any other Graphics gets the rectangle unchanged, and the last argument goes to drawRGB
     * as its alpha flag.
     */
    private static void drawRgbClipped(final Graphics graphics, final int screenW, final int screenH, final int[] rgb, final int scanlen, final int offset, final int paletteMax, int x, int y, int w, int h, final boolean gt_null_paletteIndices )
    {
        int i2 = ( offset + paletteMax * scanlen);
        // Always clip the image if its on the main screen
        if (graphics == mainGraphics)
        {
            // Entirely out of the screen
            if (x >= screenW || x + w <= 0 || y >= screenH || y + h <= 0)
                return;
            // partially clipped...
            if (x <= 0)
            {
                // Cutting -x columns from the left means skipping -x pixels in each row; for
                // example x=-3, w=10 gives i2+3, w=7, x=0.
                i2 -= x;
                w += x;
                x = 0;
            }
            // Runs after the left trim, so x is already 0 or more here.
            if (x + w >= screenW)
            {
                w = screenW - x;
            }
            if (y + h >= screenH )
            {
                h = screenH - y;
            }
            if (y <= 0)
            {
                // Cutting -y rows from the top means skipping -y whole scanlines of the source.
                i2 -= y * scanlen;
                h += y;
                y = 0;
            }
        }
        graphics.drawRGB(rgb, i2, scanlen, x, y, w, h, gt_null_paletteIndices );
    }

    /**
     * Reads a little-endian pair, low byte first, so {0x34, 0x12} gives 0x1234; a high byte above
     * 0x7F gives a negative short.
     */
    static short readShort(final byte[] array, int off)
    {
        final int i = array[off++] & 0xFF;
        final int j = array[off] & 0xFF;
        return (short) (i | (j << 8));
    }


    /**
     * Each array starts with one header byte. The high nibble is the width, the low three bits are
     * the type, and bit 3 selects a 16-bit element count instead of an 8-bit one. Types 0, 1 and 2
     * are flat byte, short and int arrays. Higher types build an outer array whose element kind is
     * type & 3 and fill each slot by calling readArray again. For example, header 0x12 means width
     * 1, type 2 and a one-byte count, so it reads an int[] of 16-bit values. Any exception makes
     * the whole call return null.
     */
    private static Object readArray(final InputStream is)
    {
        try
        {
            int b0 = readByte(is);
            final int width = b0 >> 4;
            final byte type = (byte) (b0 & 7);
            // This count is read before the elements, so a count of zero gives an empty array
            // without reading any more bytes.
            final int numElements = (b0 & 8) != 0 ?  readUnsignedShort(is) :  readByte(is);
            switch (type)
            {
                case 0:
                {
                    final byte[] array = new byte[numElements];
                    for ( int i = 0; i < numElements; i++)
                    {
                        array[i] = (byte) readByte(is);
                    }
                    return array;
                }
                case 1:
                {
                    final short[] array = new short[numElements];
                    if (width == 0)
                    {
                        for ( int i = 0; i < numElements; i++)
                        {
                            // With width 0, each byte is sign-extended into the short, so 0xFF
                            // becomes -1.
                            array[i] = (byte) readByte(is);
                        }
                    }
                    else
                    {
                        for ( int i = 0; i < numElements; i++)
                        {
                            array[i] = (short ) readUnsignedShort(is);
                        }
                    }
                    return array;
                }
                case 2:
                    final int[] array = new int[numElements];
                    {
                        if (width == 0)
                        {
                            for ( int i = 0; i < numElements; i++)
                            {
                                array[i] = (byte) readByte(is);
                            }
                        }
                        else if (width == 1)
                        {
                            for ( int i = 0; i < numElements; i++)
                            {
                                // The (short) cast sign-extends into the int, so 0xFFFF is stored
                                // as -1, not 65535.
                                array[i] = (short ) readUnsignedShort(is);
                            }
                        }
                        else
                        {
                            for ( int i = 0; i < numElements; i++)
                            {
                                array[i] = readInt(is);
                            }
                        }
                    }
                    return array;
                default:
                {
                    Object ret;
                    switch (type & 3)
                    {
                        case 0:
                            // Width 2 builds an array of flat arrays such as byte[][]; any other
                            // width builds a three-level array. A child of the wrong shape causes
                            // an ArrayStoreException, which is caught, and the whole read then
                            // returns null.
                            ret = (width == 2) ? (Object) new byte[numElements][] : (Object) new byte[numElements][][];
                            break;
                        case 1:
                            ret = (width == 2) ? (Object) new short[numElements][] : (Object) new short[numElements][][];
                            break;
                        default:
                            ret = (width == 2) ? (Object) new int[numElements][] : (Object) new int[numElements][][];
                            break;
                    }
                    for( int i = 0; i < numElements; i++)
                    {
                        ((Object[]) ret)[i] = readArray(is);
                    }
                    return ret;
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    // reads a single byte  from the stream and updates bytesRead
    private static int readByte(final InputStream is)
            throws IOException
    {
        // InputStream.read returns -1 at end of stream; -1 is not counted but is still passed back
        // to the caller.
        final int i = is.read();
        if (i >= 0)
            ++bytesRead;
        return i;
    }

    /**
     * Little-endian and unsigned, giving 0 to 65535.
     */
    private static int readUnsignedShort(final InputStream is)
            throws IOException
    {
        final int i = readByte(is);
        final int j = readByte(is);
        return (i & 0xFF) | ((j & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit value; bytes 01 00 00 80 give 0x80000001, which is negative.
     */
    private static int readInt(final InputStream is) throws IOException
    {
        final int i = readByte(is);
        final int j = readByte(is);
        final int k = readByte(is);
        final int l = readByte(is);
        return (i & 0xFF) | ((j & 0xFF) << 8) | ((k & 0xFF) << 16) | ((l & 0xFF) << 24);
    }

    /**
     * Calls read repeatedly, filling the buffer from index 0, until length bytes have arrived. The
     * amount it adds to bytesRead and returns is always the requested length.
     */
    private static int readFully(final InputStream is, final byte[] buffer, final int offset, final int length)
    {
        int payload = 0;
        int i = length;
        int n;
        try
        {
            while(i > 0)
            {
                n = is.read(buffer, payload, i);
                i -= n;
                payload += n;
            }
        }
        catch (Exception e)
        {

        }
        bytesRead += length;
        return length;
    }

    /**
     * Expects a 4-byte string count, then one 4-byte end offset per string, then the string bytes,
     * whose total size equals the last offset. Returns the data size plus 4 bytes per offset slot.
     * For example, 3 strings with offsets 0, 5, 9, 12 give a 12-byte stringData and a result of 12
     * + 16 = 28.
     */
    private static int loadStringTable(final InputStream is)
    {
        try
        {
            numStrings = readInt(is); // Read how many strings we are going to need to read.
            stringOffsets = new int[numStrings + 1];  // Make an array big enough to hold the offsets of all the strings
            // Starts at 1 because slot 0 must stay 0 as the start of the first string.
            for (int i = 1; i < numStrings + 1; i++)     // Read 4 bytes for each of the strings
               stringOffsets[i] = readInt(is);
            stringData = new byte[stringOffsets[numStrings]]; // Make an array big enough for all of the data
            readFully(is, stringData, 0, stringData.length);    // Read all of the data into an array
        }
        catch ( Exception e )
        {
        }
        return stringData.length + ((numStrings + 1 ) << 2 );
    }

    /**
     * Decodes one-, two- and three-byte sequences. The char buffer is sized to the byte count,
     * since every char uses at least one byte. The three-byte test must come first, because a
     * 1110xxxx lead byte also passes the two-byte 110 mask. A malformed or cut-off sequence makes
     * the whole string come back as "". For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(final byte[] raw, final int offset, final int size)
    {
        int i = 0;
        final char[] chars = new char[size];
        int idx = offset;  // index to current input character
        final int end = offset + size; // index to char BEYOND the end of data to decode
        while (idx < end)
        {
            if ((raw[idx] & 0x80) == 0)
            {
                // if bit 7 is clear then it's a single byte character
                chars[i] = (char) raw[idx];
                ++idx;
            }
            else if (((raw[idx] & 0xE0) == 0xE0) && (idx + 2 < end) && ((raw[idx + 1] & 0xC0) == 0x80) && ((raw[idx + 2] & 0xC0) == 0x80))
            {
                // if first byte is 111xxxxx and there are at least 2 more bytes and they are 10xxxxxx
                chars[i] = (char) (((raw[idx] & 0xF) << 12) | ((raw[idx + 1] & 0x3F) << 6) | (raw[idx + 2] & 0x3F));
                idx += 3;
            }
            else if (((raw[idx] & 0xC0) == 0xC0) && (idx + 1 < end) && ((raw[idx + 1] & 0xC0) == 0x80))
            {
                // if first byte is 11xxxxxx and there is at least one more byte and it is 10xxxxxx
                chars[i] = (char) (((raw[idx] & 0x1F) << 6) | (raw[idx + 1] & 0x3F));
                idx += 2;
            }
            else
            {
                return "";
            }
            // increment char counter
            ++i;
        }
        return new String(chars, 0, i);
    }
    /**
     * off is a string index, not a byte offset. An entry of length zero returns null, not "". Any
     * exception, such as an index out of range or an unsupported encoding, also returns null.
     */
    private static String getString(final int off)
    {
        try
        {
            final int length = stringOffsets[off + 1] - stringOffsets[off];
            if (length == 0)
            {
                return null;
            }
            if (!ENCODING.equals( "UTF-8"))
            {
                return new String( stringData, stringOffsets[off], length, ENCODING );
            }
            return decodeUtf8( stringData, stringOffsets[off], length );
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Drops every reference to the table. A later getString before a reload hits the catch and
     * returns null.
     */
    private static void clearStringTable()
    {
        if (stringCache != null)
        {
            for ( int i = 0; i < numStrings; i++)
            {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringData = null;
        numStrings = 0;
    }

    // Database
    private static void closeRecordStore( )
    {
        if ( recordStore == null )
            return;

        // A failed close is ignored, and the field is set to null either way, so the next open
        // starts fresh.
        try{   recordStore.closeRecordStore();}catch ( RecordStoreException ex ){}
        recordStore = null;
    }
    private static void openRecordStore(final String s ) throws RecordStoreException
    {
        // Passing true creates a missing store, so reading a name that has never been saved finds
        // an empty store rather than an error.
        recordStore = RecordStore.openRecordStore( s, true );
    }

    /**
     * Reads record ID 1, the first ID a new RMS store gives out. Returns null when the store is
     * empty or an RMS error occurs, and closes the store in every case.
     */
    private static byte[] readRecord(final String s )
    {
        byte[] b = null;

        try
        {
            openRecordStore( s );
            if ( recordStore.getNumRecords() > 0 )
                b = recordStore.getRecord( 1 );
        }
        catch ( RecordStoreException ex )
        {
            new StringBuffer().append( "ERROR! Failed reading from RMS: " ).append( ex );
            b = null;
        }
        closeRecordStore();
        return b;

    }

    /**
     * Stores bytes 0 to j-1 of data as record 1, replacing it if it exists and adding it
     * otherwise, so each store keeps a single record. RMS errors are dropped, and the store is
     * closed in every case.
     */
    private static void writeRecord(final String s, final byte[] data, final int i, final int j )
    {

        try
        {
            openRecordStore( s );
            if ( recordStore.getNumRecords() > 0 )
            {
                recordStore.setRecord( 1, data, 0, j );
            }
            else
            {
                recordStore.addRecord( data, 0, j );
            }
        }
        catch ( RecordStoreException ex )
        {
        }
        closeRecordStore();

    }

    public static void fillColorTable(final int color) {
        // Rewrites the table only when the colour changes or the table has not yet been built.
        if (color != currentColor || gradientTable == null) {
            currentColor = color;
            if (gradientTable == null) {
                gradientTable = new int[256];
            }
            for (int i = 256; i > 0; ) {
                gradientTable[--i] = color;
            }
        }
    }

    /**
     * Intersects the rectangle with the current clip and returns when nothing is left. For
     * example, clip 0,0,100,100 and a draw at -10,20 of size 50x200 leave a 40x80 area at 0,20. It
     * then narrows the clip to that area, draws, and restores the old clip.
     */
    public static void drawTiledRect(final Graphics g, final int drawX, final int drawY, final int width, final int height) {

        final int currClipX = g.getClipX();
        final int currClipY = g.getClipY();
        final int currClipW = g.getClipWidth();
        final int currClipH = g.getClipHeight();
        final int destX1 = (drawX > currClipX) ? drawX : currClipX;
        final int destY1 = (drawY > currClipY) ? drawY : currClipY;
        final int destX2 = (drawX + width < currClipX + currClipW) ? drawX + width : currClipX + currClipW;
        final int destY2 = (drawY + height < currClipY + currClipH) ? drawY + height : currClipY + currClipH;
        final int clipWidth = destX2 - destX1;
        final int clipHeight = destY2 - destY1;
        if (clipWidth <= 0 || clipHeight <= 0) return;
        setClip(g, destX1, destY1, clipWidth, clipHeight, true, limit);
        // An area under 256 pixels fits in the 256-entry table in one call. Larger areas step in
        // 16x16 blocks (also 256 pixels), and the narrowed clip cuts off blocks that run past the
        // right or bottom edge.
        if (clipWidth * clipHeight < 256) {
            drawTiles(g, gradientTable, 0, clipWidth, destX1, destY1,clipWidth, clipHeight, true, true, 0, -1, true);
        } else {
            // draw the buffer in 16x16 chunks
            final int endX = destX1 + clipWidth;
            final int endY = destY1 + clipHeight;
            for (int blitX = destX1; blitX < endX; blitX += 16) {
                for (int blitY = destY1; blitY < endY; blitY += 16) {
                    drawTiles(g, gradientTable, 0, 16, blitX, blitY, 16, 16, true, true, 0, -1, true);
                }
            }
        }
        // Reset the clip to previous values
        setClip(g, currClipX, currClipY, currClipW, currClipH, true, limit);
    }

    /**
     * Steps each colour channel in 16.16 fixed point, one line per pixel of the span. The per-line
     * step is the channel difference times 65536 divided by (span - 1), so the first line is c1
     * and the last is c2. For example, red going from 0 to 255 over a width of 6 steps by 3342336,
     * reaching 255 << 16 after 5 lines. Direction codes other than 0x04, 0x08, 0x10 and 0x20 draw
     * nothing.
     */
    public static void drawGradientRect(final int x, final int y, final int width, final int height, final int c1, final int c2, final int direction) {

        final int c1r = ((c1 >> 16) & 0xff);
        final int c1g = ((c1 >> 8) & 0xff);
        final int c1b = ((c1) & 0xff);
        final int c2r = ((c2 >> 16) & 0xff);
        final int c2g = ((c2 >> 8) & 0xff);
        final int c2b = ((c2) & 0xff);
        final int cdr = c2r - c1r;
        final int cdg = c2g - c1g;
        final int cdb = c2b - c1b;
        final int endX = x + width - 1;
        final int endY = y + height - 1;
        int pixr = c1r << 16;
        int pixg = c1g << 16;
        int pixb = c1b << 16;
        // Right to left: c1 is at the right edge and c2 ends at x.
        if (direction == 0x04) { // moving right to left
            int counter = Math.max(endX - x, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            for (int px = endX; px >= x; px--) {
                // Shifting right by 16 drops the fraction and keeps each channel's whole value;
                // full opacity is ORed on top.
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, px, y, px, endY);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        } else if (direction == 0x08) { // moving left to right
            int counter = Math.max(endX - x, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            for (int px = x; px <= endX; px++) {
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, px, y, px, endY);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        } else if (direction == 0x10) { // moving bottom to top
            int counter = Math.max(endY - y, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            // Bottom to top: c1 is on the bottom row.
            for (int py = endY; py >= y; py--) {
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, x, py, endX, py);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        } else if (direction == 0x20) { // moving top to bottom
            int counter = Math.max(endY - y, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            // Top to bottom: c1 is on the top row, and each row is a horizontal line from x to
            // endX.
            for (int py = y; py <= endY; py++) {
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, x, py, endX, py);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        }
    }
}
