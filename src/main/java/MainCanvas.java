/*
 * Builds the canvas's menus and several gameplay helpers. The main, options, level-select and
 * cheat menus are each built as a string array and passed to the shared Menu, which is rebuilt
 * with fewer visible rows until it is at most 120 pixels tall. Static option ids record which row
 * holds each action, so input code must read them only after the matching init call. The helpers
 * snapshot player and tile state, plan camera scrolls in thousandths of a pixel, reorder active
 * sprites, and take free sprites from a fixed pool.
 */
import javax.microedition.lcdui.Canvas;

public final class MainCanvas
  extends Canvas
  implements Runnable, GameListener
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
}
