/*
 * Runs one level of a tile-map action game plus a timed splash screen, through static state the
 * caller drives in order: resetArrays and initSine, then loadLevel (which calls loadMap), then
 * startLevel, then updateGame, drawGame, onKey and onPointerEvent. The hero orbits a pivot
 * (heroPrevX/heroPrevY), and key changes move that pivot, steering the hero over units packed as
 * col<<24|row<<16|type<<8|low in unitGrid; building health and gauge live in the parallel
 * unitState. updateGame returns nextState so the caller can switch screens. The instance side
 * decrypts a packed resource into a splash image and key strings, shows it for a fixed run, then
 * raises unlockLevel, which gates currentTimeMillis, getResource and currentDisplayable.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game logic is static and shared by every caller; only the splash, run loop, RC4 and SHA-1
 * members belong to an instance, and the constructor that takes a MIDlet stores it in the static
 * midlet field that currentDisplayable and finishRun use.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Per mode-2 level, the percent chance that destroying a building drops a bonus pickup.
     * startLevel clamps the difficulty index to the last entry, so every level from 8 on uses 10.
     */
    private static int[] bonusChanceByLevel = {30, 30, 25, 20, 15, 10, 10, 10, 10};
    /**
     * Number of enemy slots spawned at the start of a mode-2 level, read with the same clamped
     * index as bonusChanceByLevel; levels 0 and 1 start with none.
     */
    private static int[] enemyCountByLevel = {0, 0, 1, 2, 2, 3, 4, 4, 5};
    /**
     * How many orbiters, or else hero tiers, one enemy ring hit removes in mode 2. updateEnemies
     * never lets the tier fall below 1.
     */
    private static int[] ringHitLossByLevel = {3, 3, 3, 3, 4, 4, 5, 5, 6};
    /**
     * Mode-2 level length in seconds. startLevel multiplies the entry by 1000 into timeLeft and
     * clamps the index to 19, so difficulty 25 gets 40 seconds.
     */
    private static int[] levelTimeSeconds = {60, 60, 50, 60, 60, 50, 60, 60, 50, 55, 55, 45, 50, 50, 45, 45, 45, 40, 40, 40};
    /**
     * buildingDamage values that activate enemy slots 0 to 3 in modes 0 and 3.
     */
    private static final int[] enemyTierThresholds = {55, 125, 250, 350};
    /**
     * Twenty rank titles filled by initStrings, one per entry of scoreThresholds.
     */
    private static String[] rankNames;
    /**
     * When mode 2 times out, updateGame takes the highest index whose threshold the score strictly
     * exceeds: 4500 gives rank 2, and a score of exactly 0 stays at rank 0.
     */
    private static int[] scoreThresholds = {0, 2000, 4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000, 23000,
            26000, 28000, 30000, 32000, 34000, 38000, 44000, 50000};
    /**
     * Slide-in offset for the pause menu. While nextState is 5, updateGame counts it down by the
     * frame length to 0, and drawGame shifts the menu by -slideOffset * screenHeight >> 9.
     */
    private static int slideOffset;
    /**
     * Ensures GameLogic.levelNumber is incremented only once when a mode-0 level reaches state 1
     * or 2; this class sets it to true but never back to false.
     */
    public static boolean levelEndCounted;
    /**
     * Set by onKey when a key arrives while a message box is up; the next updateGame consumes it,
     * clears messageShown and runs any follow-up such as the mode-2 end tally.
     */
    private static boolean keyPending;
    /**
     * True while a text box is up. It suppresses new hints, makes onKey treat every key as a
     * dismissal and, in the mode-2 tally, limits updateGame to updateTimers.
     */
    private static boolean messageShown;
    /**
     * One flag per mode-3 tutorial step, allocated once on the first mode-3 start and cleared on
     * every later one; showDialog sets the flag for the step it shows.
     */
    private static boolean[] tutorialHintShown;
    /**
     * Cleared only by a mode-0 start, so the first updateGame after it shows the opening text box
     * chosen by openingHint.
     */
    private static boolean openingShown;
    /**
     * Result code read from GameLogic.getResult at a mode-0 start: 1 selects text 37, 2 selects
     * text 43, anything else text 160.
     */
    private static int openingHint;
    /**
     * When set, dismissing a message also calls restoreMenu to rebuild the soft-key slots the text
     * box replaced.
     */
    private static boolean redrawFlag;
    /**
     * Seven illustration sprites passed to tutorial dialogs, loaded and released by loadLevel only
     * in mode 3.
     */
    private static Sprite[] extraSprites;
    /**
     * Mode-3 count of buildings destroyed, which unlocks tutorial steps in difficulties 3 and 4.
     */
    private static int destroyedCount;
    /**
     * Mode-3 count of buildings captured; the first capture in difficulty 4 restarts tickCounter
     * so the closing hint waits three seconds.
     */
    private static int capturedCount;
    /**
     * One flag per mode-2 hint, set by showDialog whenever it runs outside mode 3, so each hint
     * appears once until something else clears it.
     */
    public static boolean[] quickHintShown = new boolean[4];
    /**
     * Load stages for nextLevel, indexed by difficulty after it is incremented; only indices 0 to
     * 4 exist.
     */
    private static final int[] levelOrder = {0, 1, 26, 2, 3};
    private static int seedBase = 0;

    public static final int typeId1 = 1;
    public static final int typeId2 = 2;
    public static final int typeId3 = 3;
    public static final int typeId4 = 4;
    public static final int typeId5 = 5;
    public static final int typeId6 = 6;
    public static final int typeId7 = 7;
    public static final int typeId8 = 8;
    public static final int typeId9 = 9;
    public static final int typeId10 = 10;
    public static final int typeId11 = 11;
    public static final int typeId12 = 12;
    public static final int typeId13 = 13;
    public static final int typeId14 = 14;
    public static final int typeId15 = 15;
    public static final int typeId16 = 16;
    public static final int typeId17 = 17;
    public static final int typeId18 = 18;
    public static final int typeId19 = 19;
    public static final int typeId20 = 20;
    public static final int typeId21 = 21;
    public static final int typeId22 = 22;
    public static final int typeId23 = 23;
    public static final int typeId24 = 24;
    public static final int typeId25 = 25;
    public static final int typeId26 = 26;
    public static final int typeId27 = 27;
    public static final int typeId28 = 28;
    public static final int typeId29 = 29;
    public static final int typeId30 = 30;
    public static final int typeId31 = 31;
    public static final int typeId32 = 32;
    public static final int typeId33 = 33;
    /**
     * Type id of the units spawned from spawn slots. They step one cell per second along cell
     * exits and become empty slots at a dead end; this and every higher id is a pickup that
     * updateCollisions collects on contact.
     */
    private static int tileTypeA = 34;
    /**
     * Type id of the units that roam a rectangular home area stored in unitState, stepping one
     * cell every four seconds.
     */
    private static int tileTypeB = 35;
    public static final int groupBFirst = typeId1;
    public static final int groupBLast = typeId10;
    public static final int groupDFirst = typeId11;
    public static final int groupDLast = typeId21;
    public static final int groupAFirst = typeId26;
    public static final int groupALast = typeId33;
    /**
     * Upper bound on distinct tile images: sizes tileHeightCells and the image-id list loadMap
     * reads, and matches the length of mapImageIds.
     */
    private static final int maxTileImages = 16;
    /**
     * The tile sheet is 144 pixels wide, six 24-pixel cells per row, so 35 rows give 210 cell
     * slots and an 840-pixel-tall image; tileStackSlot has one entry per row.
     */
    private static final int sheetRows = 35;
    private static final int sheetHeight = sheetRows * 24;

    /**
     * Sprite resource id per unit type, indexed by the type byte of a unitGrid entry; -1 marks
     * type 0, which has no sprite and is skipped by loadLevel and reloadSprites.
     */
    private static int[] unitSpriteIds = {-1, 131178, 262145, 131168, 196615, 262149, 131166, 196629, 196617, 262147,
            196623, 131170, 196609, 131198, 131203, 196631, 262151, 196621, 196627, 262154, 196613, 196633, 131182,
            393233, 131205, 196625, 131180, 131172, 131176, 131174, 131200, 196637, 196639, 196611, 131186, 131193};
    /**
     * Image resource id for each of the 16 tile images, indexed by the image ids listed in the
     * map's header record.
     */
    private static final int[] mapImageIds = {65540, 65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549,
            65550, 65551, 65552, 65553, 65554, 65555};
    /**
     * Footprint width and height in cells for each of the 36 types, at tileSizes[type * 2] and
     * tileSizes[type * 2 + 1]. Type 8 reads indices 16 and 17, giving 4 wide by 1 tall. A unit is
     * anchored at its bottom-left cell and extends right and up.
     */
    public static final int[] tileSizes = {0, 0, 1, 1, 1, 2, 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 4, 1, 2, 2, 2, 2, 1, 2, 3,
            1, 2, 2, 2, 1, 3, 1, 3, 1, 2, 2, 3, 3, 3, 2, 3, 3, 4, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 1, 1, 1, 2, 1, 2, 1, 3, 1,
            3, 1, 2, 2, 2, 2, 1, 1, 1, 1};
    /**
     * For each tile image, one byte per cell of that image (height times six), in sheet order.
     * loadMap adds the absolute value to the image's first sheet cell to get the cell shown once
     * the hero enters; a negative byte also sets the flag that grants power on entry.
     */
    private static final byte[][] cellReplacements = {
            {22, 1, 2, 3, 4, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 21, 21, 23},
            {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 16, 17},
            {16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 17},
            {16, 16, 17, 18, 19, 19, 20, 20, 19, 19, 21, 21, 22, 22, 23, 23, 16, 17, 18, 19, 20, 21, 22, 23},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 16, 17, 15, 16, 17},
            {-11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, 11},
            {-11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, 11},
            {-11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, 11},
            {-17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, 17},
            {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, -17, -17, 17, 17, 17, -17, -17, 17},
            {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, -17, -17, 17, 17, 17, -17, -17, 17},
            {-10, -10, -10, -10, -10, -11, -11, -11, -11, -11, 10, 11},
            {-10, -10, -11, -10, -10, -10, -10, -10, 10, 10, 10, 11},
            {14, 15, -14, -14, -17, -17, -14, -14, -14, -16, -16, -16, -16, -16, 14, 15, 16, 17},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    /**
     * Exit codes for each tile image. The first value is the cell offset where codes begin and the
     * rest fill consecutive cells; for image 5, {12, 1, 2} gives cell 12 code 1 and cell 13 code
     * 2. Empty arrays leave every cell of that image at code 0, which is impassable.
     */
    private static final int[][] tileExitCodes = {{5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 1, 2, 2, 2},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 1, 2, 2}, {1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 1, 2, 2},
            new int[0], new int[0], {12, 1, 2}, new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0]};
    /**
     * Kind of each unit type, indexing tileHealthMax and tileGaugeMax and compared against
     * tileGroups. Type 0 has kind 0 and the two moving pickup types have kind 1, and canTarget
     * always allows kinds below 2.
     */
    public static final int[] tileKind = {0, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 20, 21, 21, 22, 22, 22, 23, 23,
            23, 23, 16, 17, 18, 19, 3, 2, 3, 3, 4, 4, 5, 5, 1, 1};
    /**
     * One sprite per hero body segment; a hero of tier t draws segments 0 to t, so tier 7 uses all
     * eight.
     */
    private static final int[] heroSpriteIds = {131083, 131079, 131075, 131095, 131091, 65562, 65566, 131087};
    /**
     * Damage overlays, chosen in drawGame by how far a building's gauge has fallen.
     */
    private static final int[] damageSpriteIds = {327725, 327729, 327719};
    /**
     * Particle sprites; a dust entry whose type is 0 or negative draws dustSprites[-type].
     */
    private static final int[] dustSpriteIds = {393280, 393292, 393288, 393296, 393284, 393304, 393300, 393308};
    /**
     * Maps a cell's tile image id to the particle index emitted when the hero enters a flagged
     * cell of that image; updateCollisions passes it negated to addBonus.
     */
    private static final int[] bonusKindByTile = {0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 3, 4, 5, 6, 7, 0};
    /**
     * Three values per unit type. Only the first is read here, as the low byte given to a
     * building's unitGrid entry by loadMap; capture scales it by the remaining gauge. Type 1
     * starts at 60.
     */
    public static final int[][] unitParams = {{0, 0, 0}, {60, 3, 1}, {60, 4, 1}, {50, 3, 1}, {63, 6, 1}, {63, 6, 1},
            {65, 6, 1}, {62, 6, 1}, {70, 8, 1}, {70, 5, 1}, {65, 6, 1}, {35, 7, 2}, {45, 7, 2}, {35, 7, 2},
            {35, 7, 2}, {100, 0, 3}, {140, 0, 3}, {100, 0, 3}, {150, 0, 3}, {150, 0, 3}, {150, 0, 3}, {150, 0, 3},
            {100, 7, 1}, {100, 8, 1}, {120, 10, 2}, {130, 15, 2}, {8, 0, 0}, {5, 0, 0}, {15, 0, 0}, {10, 0, 0},
            {25, 0, 0}, {30, 0, 0}, {20, 0, 0}, {23, 0, 0}};
    /**
     * Unit kinds unlocked at each hero tier. canTarget scans groups 2 up to the current tier, so
     * kind 16, listed in group 3, needs tier 3 or more.
     */
    private static final int[][] tileGroups = {{1}, {1}, {2, 6}, {3, 16, 7, 12}, {20, 17, 9, 10}, {21, 5, 11, 15},
            {22, 14, 4, 18}, {23, 13, 19}};
    /**
     * Milliseconds between trail samples; also the divisor when drawEntities interpolates body
     * segments between samples.
     */
    private static final int trailInterval = 150;
    /**
     * Health ceiling per unit kind. loadMap starts a building at this value in the low byte of
     * unitState, and regeneration never lifts it past it; every value fits in 8 bits.
     */
    private static final int[] tileHealthMax = {0, 0, 25, 35, 90, 80, 25, 30, 40, 45, 50, 55, 35, 110, 100, 110, 50,
            80, 100, 120, 70, 80, 90, 115};
    /**
     * Gauge ceiling per unit kind, stored in bits 8 to 15 of unitState. It scales the damage
     * overlay, the gauge bar and a captured unit's recorded value.
     */
    private static int[] tileGaugeMax = {0, 0, 80, 80, 120, 160, 80, 85, 85, 85, 85, 85, 85, 120, 85, 85, 130, 140,
            140, 140, 120, 130, 120, 120};
    /**
     * Minimum heroPower for each tier. With 400 power the highest threshold reached is 360, so
     * tier 4. heroLevel caps both tier and power, and the large last entry means tier 7 never
     * advances while drawGame can still read index 8.
     */
    private static final int[] powerThresholds = {0, 0, 100, 220, 360, 520, 700, 900, 99999999};
    /**
     * Angular speed target per tier, with one entry beyond tier 7 because addBonus reads heroTier
     * + 1.
     */
    private static final int[] heroBaseSpeed = {35, 35, 40, 45, 50, 50, 55, 60, 70};
    /**
     * Health removed from a building per damage tick at each tier, scaled by how long the tick was
     * late.
     */
    private static final int[] heroDamage = {1, 1, 2, 2, 2, 2, 3, 4};
    /**
     * Gauge removed per pulse at each tier; updateCollisions multiplies it by 8 or 16 in mode 2
     * and some tutorial levels.
     */
    private static final int[] heroAttackPower = {1, 1, 2, 3, 4, 5, 6, 8};
    /**
     * Orbit radius in pixels per tier. With every entry equal, the pivot rescaling in
     * updateHeroTier leaves the pivot where it was.
     */
    private static final int[] heroRadius = {28, 28, 28, 28, 28, 28, 28, 28};
    /**
     * Reverse of each direction: 0 up and 1 down, 2 left and 3 right.
     */
    private static final int[] oppositeDir = {1, 0, 3, 2};
    /**
     * Directions a unit may leave a cell by, indexed by the cell's 4-bit exit code. Code 1 allows
     * left and right, code 2 up and down, code 7 all four.
     */
    private static final int[][] neighbourDirs = {new int[0], {2, 3}, {0, 1}, {0, 2}, {0, 3}, {2, 1}, {3, 1},
            {0, 1, 2, 3}, {0, 1, 3}, {0, 1, 2}, {1, 2, 3}, {0, 2, 3}};
    /**
     * Effects drawn on the head segment. drawEntities picks heroTier / 3 * 2, plus one when
     * turning in the negative direction and the index is below 4: tier 4 turning negatively uses
     * 3.
     */
    private static final int[] heroEffectSpriteIds = {589833, 589829, 589837, 589825, 327791};
    private static final int[] markerSpriteIds = {327781, 327786, 327776};
    private static final int[] hudSpriteIds = {262164, 262166};
    private static final int[] fireSpriteIds = {327735};
    /**
     * 256-step sine table with peak near 65536, filled by initSine. An angle of 64 steps is a
     * quarter turn, which cosValue adds.
     */
    private static int[] sineTable;
    /**
     * Created by initSine with a seed from currentTimeMillis, so the seed is 0 when initSine runs
     * before unlockLevel reaches 1.
     */
    private static Random random;
    /**
     * Screen state returned to the caller. 0 is play, 5 the pause menu opened by openMenu, 6 the
     * mode-2 end tally, 7 the mode-2 intro text; 1 to 4 are set here as level outcomes for the
     * caller to act on.
     */
    public static int nextState;
    /**
     * Mode chosen by startLevel or loadLevel. Modes 0 and 3 share the target and capture rules,
     * mode 2 scores with timer and combos, and mode 1 only draws units.
     */
    private static int gameMode;
    /**
     * Total milliseconds of play; it drives the HUD blink, the target marker bob and the body
     * wave.
     */
    private static int elapsedTicks = 0;
    /**
     * Milliseconds since the level started or since the last reset by a target clear or capture;
     * tutorial hints and the mode-0 target menu wait on it.
     */
    private static int tickCounter;
    /**
     * Mode-3 milliseconds spent holding the action key, reset when the second difficulty-1 hint
     * appears.
     */
    private static int keyHeldTime;
    /**
     * Mode-3 count of flagged cells the hero has entered.
     */
    private static int powerCellsEntered;
    /**
     * Sum of pulse damage dealt to buildings in this level. In modes 0 and 3 it activates enemy
     * slots, and every gain of more than 10 grants power.
     */
    private static int buildingDamage;
    /**
     * Value of buildingDamage when power was last granted for damage, so the next grant needs more
     * than 10 further points.
     */
    private static int damageMark;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * One byte per map cell, row-major, each an index into the tile sheet's cells.
     */
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Sheet of all tile images used by the map, stacked top to bottom; cell index n sits at x = n
     * * 24 % 144 and row n / 6.
     */
    private static Image tileSheet;
    /**
     * For each sheet row, the image id starting there, or 256 for the extra rows of a taller
     * image.
     */
    private static int[] tileStackSlot;
    private static int tileImageCount;
    /**
     * Image drawn bobbing above target units while the hero's tier is still too low to attack
     * them.
     */
    private static Image targetImage;
    /**
     * Height in 24-pixel cells of each tile image, indexed by image id.
     */
    private static int[] tileHeightCells;
    /**
     * Exit codes for the 200 sheet cells, eight 4-bit codes per int: cell 13 is in int 1 at shift
     * 20.
     */
    private static int[] cellNibbles;
    /**
     * Per sheet cell: the low byte is the cell that replaces it after the hero enters, bits 8 to
     * 11 hold the tile image id and bit 12 the power flag.
     */
    private static short[] mapCells;
    public static Sprite[] damageSprites;
    private static Sprite[] fireSprites;
    /**
     * Milliseconds until a building can take health damage again. It keeps counting below zero, so
     * a late tick is scaled up: at -40 the factor is min(140, 200) / 100.
     */
    private static int damageCooldown;
    /**
     * Like damageCooldown, but for the gauge pulse, and shared by all units in range.
     */
    private static int pulseCooldown;
    private static Sprite healthBarSprite;
    public static Sprite gaugeSprite;
    /**
     * Ten effects of four ints: pixel x, pixel y, remaining milliseconds and the flag addBonus
     * sets; addBonus writes them round-robin through effectIndex.
     */
    private static int[] effectData;
    private static int effectIndex;
    /**
     * Twenty particles of three ints: angle around the hero in 8.8 fixed point, remaining life in
     * milliseconds, and a sprite selector (0 or negative for dustSprites, positive for a unit
     * type).
     */
    private static int[] dustData;
    private static int dustIndex;
    /**
     * Milliseconds left in the level; modes 0 and 3 start with 54000, mode 2 with its table value,
     * and mode-2 kills and pickups add to it.
     */
    private static int timeLeft;
    /**
     * 100 unit slots packed as col << 24 | row << 16 | type << 8 | low byte. Type 255 marks an
     * empty slot; 65280 is exactly that with the other fields zero. The low byte is a direction
     * for moving units and a value for buildings.
     */
    private static int[] unitGrid;
    /**
     * Number of slots filled by loadMap; it indexes where the next loaded unit goes.
     */
    private static int unitCountTotal;
    /**
     * Number of buildings in the map; mode 2 ends once kills reach it.
     */
    private static int buildingCount;
    /**
     * One sprite per unit type, loaded by loadLevel or reloadSprites only for types in use.
     */
    private static Sprite[] spriteCache;
    private static Sprite[] dustSprites;
    /**
     * Kept aligned with unitGrid by sortUnits. For buildings: bits 0 to 7 health, 8 to 15 gauge,
     * 16 to 23 regeneration timer, bit 25 hit this pass, bit 26 not reached this pass. For
     * home-area units: area x << 24 | y << 16 | width << 8 | height.
     */
    private static int[] unitState;
    /**
     * True while the action key or the pointer is down. updateGame flips the pivot whenever this
     * disagrees with the turn direction.
     */
    private static boolean keyHeld;
    /**
     * Hero bounds used by updateHero's map-edge test and by centerView; updateHeroSize recomputes
     * them on tier changes.
     */
    private static int heroWidth;
    private static int heroHeight;
    private static Sprite[] heroSprites;
    private static Sprite[] heroEffectSprites;
    private static Sprite[] markerSprites;
    /**
     * Angle around the pivot where 65536 is a full turn, kept in (-32768, 32768]; shifting right
     * by 8 gives the sine table index.
     */
    private static int heroAngle = 0;
    /**
     * Hero position in pixels shifted left by 8 bits, as are the pivot and last-frame fields
     * below.
     */
    private static int heroX;
    private static int heroY;
    /**
     * Pivot the hero orbits; bounceHero moves it to the far side of the hero, and updateHero
     * pushes it back inside the map.
     */
    private static int heroPrevX;
    private static int heroPrevY;
    /**
     * Hero position at the previous frame, used to tell whether the hero is still moving outward
     * past a map edge.
     */
    private static int heroLastX;
    private static int heroLastY;
    /**
     * Angular speed; updateHero raises it by one every 50 milliseconds until it reaches the tier's
     * base plus speedBoost.
     */
    private static int heroSpeed;
    /**
     * +1 or -1; bounceHero(true) negates it.
     */
    private static int heroTurnDir;
    /**
     * Highest tier the hero may reach this level, from 0 to 7; it also caps heroPower at
     * powerThresholds[heroLevel].
     */
    private static int heroLevel;
    private static int heroTier;
    private static int heroPower;
    /**
     * Milliseconds until heroSpeed may rise again.
     */
    private static int speedTimer;
    /**
     * Pixel position of the burst sprite; startLevel parks it at -100 so nothing shows before the
     * first burst.
     */
    private static int flashX;
    private static int flashY;
    /**
     * Cell coordinates for the three marker sprites, as x, y pairs.
     */
    private static int[] markerPos;
    /**
     * Cell the hero was last seen in, so updateCollisions handles a cell only when the point
     * enters it.
     */
    private static int cellX;
    private static int cellY;
    /**
     * 25 x,y pairs, one every trailInterval ms. The length must stay even.
     */
    private static int[] trail = new int[50];
    /**
     * Slot that receives the next sample, always even; it also points at the oldest sample, where
     * drawGame starts.
     */
    private static int trailIndex;
    /**
     * Milliseconds until the next trail sample; drawEntities also uses it as the interpolation
     * weight between samples.
     */
    private static int trailTimer;
    /**
     * Index of the map loadMap reads from the level data stream.
     */
    private static int loadStage;
    /**
     * Menu button drawn at the bottom left in mode 0; its size is the touch area in
     * onPointerEvent.
     */
    private static Sprite menuPanel;
    /**
     * Spawn points as col << 24 | row << 16 | percent chance per second.
     */
    private static int[] spawnSlots;
    private static int spawnSlotCount;
    private static int spawnTimer;
    /**
     * Live units of tileTypeA; updateUnits stops spawning at 10.
     */
    private static int unitsOut;
    /**
     * Step timers for the two moving types: type A steps every 1000 milliseconds, type B every
     * 4000. drawGame and updateCollisions read them to place units partway between cells.
     */
    private static int tileTimerA;
    private static int tileTimerB;
    private static Sprite[] hudSprites;
    private static Sprite digitSprite;
    private static Sprite numberSprite;
    /**
     * One-frame requests from the debug keys: fireRequest destroys every unit the pass reaches,
     * bombRequest captures units of targetType. updateCollisions clears both.
     */
    private static boolean fireRequest;
    private static boolean bombRequest;
    /**
     * Ring of the last ten captured units in mode 0, each stored as its unitGrid entry with the
     * low byte scaled by the gauge left.
     */
    private static int[] recentHits;
    private static int recentIndex;
    /**
     * The only unit type that can be attacked or captured outside mode 2; 0 also hides the pointer
     * arrow outside mode 2.
     */
    private static int targetType;
    private static boolean targetCleared;
    /**
     * Screen-sized map image used as a wrap-around grid: map cell (cx, cy) is drawn at (cx %
     * bufferCols, cy % bufferRows), so scrolling redraws only new rows or columns.
     */
    public static Image mapBuffer;
    private static int bufferCols;
    private static int bufferRows;
    /**
     * Top-left map cell the buffer was last drawn for.
     */
    private static int bufferOriginX;
    private static int bufferOriginY;
    /**
     * Top-left of the view in map pixels, clamped by setView to the map.
     */
    public static int viewX;
    public static int viewY;
    private static int score;
    /**
     * Current level index: it selects the mode-2 tables, the tutorial script in mode 3 and the map
     * in advanceLevel and nextLevel.
     */
    public static int difficulty;
    /**
     * Buildings destroyed in the current mode-2 level.
     */
    private static int kills;
    /**
     * Milliseconds toward the next mode-2 power refill of 4.
     */
    private static int regenTimer;
    /**
     * Percent chance for a mode-2 kill to drop a pickup, set from bonusChanceByLevel.
     */
    private static int bonusSpawnChance;
    /**
     * Set by a key or pointer during the intro to end it.
     */
    private static boolean exitRequest;
    private static boolean introMessageShown;
    private static boolean introShown;
    /**
     * Centre of the expanding ring an enemy releases, in map pixels. ringRadius is -1 when no ring
     * is active.
     */
    private static int ringX;
    private static int ringY;
    private static int ringRadius;
    /**
     * Milliseconds since the ring appeared; updateEnemies derives the radius from it.
     */
    private static int ringTimer;
    private static int ringHitLoss;
    /**
     * Set once the current ring has hit, so a single ring costs at most one loss.
     */
    private static boolean ringHit;
    /**
     * Six floating time-bonus labels in mode 2, with value, position and age; popupCount counts
     * those in use.
     */
    private static int[] popupValues;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupTimer;
    private static int popupCount;
    /**
     * Up to 15 mode-2 pickups dropped by kills: kind 0 to 4, cell x and y, and age in
     * milliseconds.
     */
    private static byte[] bonusKind;
    private static byte[] bonusX;
    private static byte[] bonusY;
    private static int[] bonusTimer;
    private static int bonusCount;
    /**
     * Number of orbiters circling the hero in mode 2, from 0 to 3.
     */
    private static int bonusLevel;
    /**
     * Orbit index from 0 to 254, advanced by 2 every 50 milliseconds and shared by all orbiters.
     */
    private static int bonusPhase;
    private static int bonusTick;
    /**
     * Amount added to the tier's base speed while speedBoostTime runs.
     */
    private static int speedBoost;
    private static int speedBoostTime;
    /**
     * Milliseconds of the freeze pickup left. While positive, enemies flee and a ring hit costs
     * nothing.
     */
    private static int freezeTimer;
    private static int freezeMark;
    /**
     * Toggled every 100 milliseconds of freeze, making the hero blink.
     */
    private static int freezeFlag;
    /**
     * Milliseconds into the end tally; the time bonus is added after 2000.
     */
    private static int tallyTimer;
    /**
     * End-of-level time bonus, 50 points per whole second left.
     */
    private static int bonusBase;
    /**
     * Mode-2 score multiplier, starting at 1 and raised by each kill inside the combo window.
     */
    private static int comboCount;
    /**
     * Combo window: comboMax is 5000 - 300 * comboCount but never under 1000, so a combo of 4
     * allows 3800 milliseconds before the next kill.
     */
    private static int comboTimer;
    private static int comboMax;
    /**
     * Number of enemy slots in use.
     */
    private static int enemyCount;
    /**
     * Enemy state for six slots, in pixels shifted left by 8: position, spawn point, animation
     * frame, height above ground, charge timer and state.
     */
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyStartX;
    private static int[] enemyStartY;
    private static byte[] enemyFrame;
    private static int[] enemyHeight;
    private static int[] enemyTimer;
    /**
     * 0 moves toward the pivot, 1 leaves over a side edge, 2 charges a ring, 3 falls while frozen,
     * 4 is unused.
     */
    private static byte[] enemyState;
    private static Sprite[] enemyFrameSprites;
    private static Sprite[] bonusSprites;
    private static Sprite shadowSprite;
    private static Sprite marksSprite;
    private static Sprite comboBarSprite;
    /**
     * Four format strings for the mode-2 messages, read by initStrings.
     */
    private static String[] messages;
    /**
     * Intro text already wrapped to the screen width minus 12 pixels.
     */
    private static String[] introText;
    private static int introScroll;
    /**
     * Set when any enemy is within 84 pixels of the pivot on both axes; it triggers the fourth
     * mode-2 hint.
     */
    private static boolean enemyNearby;
    /**
     * Load stages for advanceLevel; past the last entry, advanceLevel cycles through indices 2 to
     * 4.
     */
    private static final int[] levelLoadStages = {28, 29, 17, 18, 16};
    /**
     * The last eight digit keys pressed, four bits each, compared by onKey against a fixed value.
     */
    private static int cheatCode;
    public static boolean cheatUnlocked;
    public static boolean cheatPending;
    private static boolean warnShown = false;

    /**
     * Twenty strings built by loadSplash from the first 80 bytes of the unpacked data and then
     * passed through decodeString by paint.
     */
    private static String[] keyStrings = new String[20];
    /**
     * Packed splash data, loaded by the static initializer and replaced by loadSplash with its
     * unpacked form.
     */
    private static byte[] packedData = new byte[3213];
    private int paintCount = 0;
    /**
     * Milliseconds per splash frame; runLimit is the splash length in the same units.
     */
    private int frameDelay;
    private long runLimit;
    /**
     * Counts frameDelay per frame shown, not real time, and is part of the checkKey comparisons.
     */
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * First byte that unpack requires in the packed data.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation with its two indices, carried between rc4Crypt calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, bits hashed so far and the partial block buffered by sha1Update.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1Length;
    private int sha1BufferLength;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    /**
     * Starts at 0 and is raised by the run loop when the splash ends; currentTimeMillis,
     * getResource, currentDisplayable and paint behave differently below 1.
     */
    private static int unlockLevel = 0;
    /**
     * Expected values that checkKey0 to checkKey2 compare with string hashes.
     */
    private static int keyCheck0 = -1634563036;
    private static long keyCheck1 = -1882539868;
    private static int keyCheck2 = -126577053;
    private static long keyCheck3 = 1760009450;
    private static int keyCheck4 = 815846602;
    private static long keyCheck5 = 333655046;
    private static int keyCheck6 = -1634563036;
    private static long keyCheck7 = -746064438;
    private static int keyCheck8 = 420516988;
    private static long keyCheck9 = 1333439271;
    private static int keyCheck10 = -1174916845;
    private static long keyCheck11 = -93731927;
    private static int keyCheck12 = 466668252;
    private static long keyCheck13 = -1671684058;
    private static int keyCheck14 = 2041162680;
    private static long keyCheck15 = 285017570;
    private static int keyCheck16 = -1757983097;
    private static long keyCheck17 = 19546;
    private static int keyCheck18 = 163930757;
    private static long keyCheck19 = 466668252;

    static {
        // Reads the packed data into the preallocated array when the class loads; an exception
        // leaves the array as it stands.
        try {
            InputStream stream = "".getClass().getResourceAsStream("/_bb");
            stream.read(packedData);
            stream.close();
        } catch (Exception ex) {
        }
    }

    public MainCanvas() {
    }

    /**
     * Nulls every level array before reallocating so the old ones can be collected first on a
     * small heap. It must run before loadLevel, since loadMap writes into unitGrid, spawnSlots,
     * tileSheet and the cell tables.
     */
    public static final void resetArrays() {
        spriteCache = null;
        tileSheet = null;
        tileHeightCells = null;
        unitGrid = null;
        recentHits = null;
        effectData = null;
        unitState = null;
        spawnSlots = null;
        cellNibbles = null;
        mapCells = null;
        dustData = null;
        markerPos = null;
        tileStackSlot = null;
        enemyX = null;
        enemyY = null;
        enemyStartX = null;
        enemyStartY = null;
        enemyFrame = null;
        enemyHeight = null;
        enemyTimer = null;
        enemyState = null;
        spriteCache = new Sprite[unitSpriteIds.length];
        tileSheet = Image.createImage(144, sheetHeight);
        tileHeightCells = new int[maxTileImages];
        unitGrid = new int[100];
        recentHits = new int[10];
        effectData = new int[40];
        unitState = new int[100];
        spawnSlots = new int[10];
        cellNibbles = new int[25];
        mapCells = new short[200];
        dustData = new int[60];
        markerPos = new int[6];
        tileStackSlot = new int[sheetRows];
        enemyX = new int[6];
        enemyY = new int[6];
        enemyStartX = new int[6];
        enemyStartY = new int[6];
        enemyFrame = new byte[6];
        enemyHeight = new int[6];
        enemyTimer = new int[6];
        enemyState = new byte[6];
        initStrings();
    }

    /**
     * Must follow loadLevel, which fills mapData and the hero start. redrawOnly only repaints the
     * map buffer; otherwise the hero, timers, effects and enemies are reset for mode gm.
     */
    public static final void startLevel(int gm, boolean redrawOnly) {
        int idx = 0;
        screenWidth = GameScreen.getScreenWidth();
        screenHeight = GameScreen.getScreenHeight();
        createBuffer(screenWidth, screenHeight);
        // Writes each cell back through setCell so cells inside the buffer window are painted onto
        // the fresh buffer.
        for (int y1 = 0; y1 < mapHeight; y1++) {
            for (int x1 = 0; x1 < mapWidth; x1++) {
                setCell(x1, y1, mapData[idx++]);
            }
        }
        if (redrawOnly) {
            return;
        }
        gameMode = gm;
        openingShown = true;
        tickCounter = 0;
        ringRadius = -1;
        // Orders units for drawing, passing unitState so each entry keeps its state.
        sortUnits(unitGrid, unitState);
        if (gm != 1) {
            heroTier = 1;
            heroAngle = 0;
            heroTurnDir = 1;
            heroPower = 0;
            // Places the pivot one radius left of the hero: at angle 0 the cosine is at its peak,
            // so updateHero's first position lands exactly on the loaded start.
            heroPrevX = heroX - (heroRadius[heroTier] << 8);
            heroPrevY = heroY;
            if (gameMode == 0 || gameMode == 3) {
                if (gameMode == 0) {
                    heroLevel = GameLogic.getRankIndex();
                } else if (difficulty == 0) {
                    // Tutorial difficulty 0 starts at full power and tier 7, so that tutorial runs
                    // at the highest tier.
                    heroLevel = 7;
                    heroPower = powerThresholds[heroLevel];
                    updateHeroTier();
                } else {
                    heroLevel = 2;
                }
                heroSpeed = heroBaseSpeed[heroTier];
            }
            if (GameLogic.unlockAll) {
                heroLevel = 7;
            }
            updateHeroSize();
            // Fills the trail with the start position so the body does not stretch from a stale
            // place on the first frames.
            for (int i = 0; i < trail.length;) {
                trail[i++] = heroX;
                trail[i++] = heroY;
            }
            centerView();
            if (gm == 0) {
                for (int i = 0; i < 10; i++) {
                    // 65280 is an empty-slot record, so old captures do not carry into the new
                    // level.
                    recentHits[i] = 65280;
                }
                recentIndex = 0;
            }
            timeLeft = 54000;
            for (int i = 0; i < effectData.length; i++) {
                effectData[i] = 0;
            }
            unitsOut = 0;
            flashX = -100;
            flashY = -100;
            for (int i = 0; i < markerPos.length; i++) {
                markerPos[i] = -10;
            }
            for (int i = 0; i < dustData.length; i++) {
                dustData[i] = 0;
            }
            for (int i = 0; i < enemyState.length; i++) {
                // State 4 marks each enemy slot unused until updateEnemies or spawnEnemy activates
                // it.
                enemyState[i] = 4;
            }
        }
        buildingDamage = 0;
        damageMark = 0;
        redrawFlag = true;
        if (gm == 3 || gm == 0) {
            enemyCount = 0;
        }
        if (gm == 2) {
            speedBoost = 0;
            speedBoostTime = 0;
            heroPower = 900;
            // Mode 2 gives full power and level 4 + difficulty, capped at 7. Difficulty 1 gives
            // level 5, and updateHeroTier then turns 900 power into tier 7 capped back to 5.
            if ((heroLevel = 4 + difficulty) > 7) {
                heroLevel = 7;
            }
            heroTier = heroLevel;
            heroSpeed = heroBaseSpeed[heroTier];
            updateHeroTier();
            if (difficulty == 0) {
                score = 0;
                introShown = false;
                introScroll = 0;
            }
            introMessageShown = false;
            kills = 0;
            ringRadius = -1;
            comboCount = 1;
            regenTimer = 0;
            exitRequest = false;
            bonusLevel = 0;
            bonusPhase = 0;
            bonusTick = 0;
            freezeTimer = 0;
            // Mode-2 time comes from the table with the index clamped to its last entry.
            timeLeft = 1000 * levelTimeSeconds[Math.min(difficulty, levelTimeSeconds.length - 1)];
            int level = difficulty;
            if (level >= bonusChanceByLevel.length) {
                level = bonusChanceByLevel.length - 1;
            }
            bonusSpawnChance = bonusChanceByLevel[level];
            enemyCount = enemyCountByLevel[level];
            ringHitLoss = ringHitLossByLevel[level];
            popupCount = 0;
            bonusCount = 0;
            // Spawns each enemy away from the hero and from earlier enemies.
            for (int i = 0; i < enemyCount; i++) {
                spawnEnemy(i);
            }
            return;
        }
        if (gm == 3) {
            if (tutorialHintShown == null) {
                tutorialHintShown = new boolean[10];
            }
            for (int i = 0; i < tutorialHintShown.length; i++) {
                tutorialHintShown[i] = false;
            }
            if (difficulty == 4) {
                // Tutorial difficulty 4 is the only start here that sets a target type.
                targetType = typeId27;
            }
            destroyedCount = 0;
            capturedCount = 0;
            keyHeldTime = 0;
            powerCellsEntered = 0;
            return;
        }
        if (gm == 0) {
            targetCleared = false;
            // The opening text box itself is shown by the next updateGame because openingShown is
            // cleared below.
            openingHint = GameLogic.getResult();
            openingShown = false;
        }
    }

    public static final void resetState() {
        nextState = 0;
        if (gameMode == 2 && !introShown) {
            nextState = 7;
            DCWind.smTextFinished = false;
        }
    }

    /**
     * Advances one frame of frameLen milliseconds and returns nextState. It handles a dismissed
     * message first, then the opening box and tutorial hints, then, only while nextState is 0,
     * moves the hero, units and timers; mode-2 timers, the menu slide and enemies run in every
     * state.
     */
    public static final int updateGame(int frameLen) {
        if (keyPending) {
            if (redrawFlag) {
                restoreMenu();
            }
            keyPending = false;
            messageShown = false;
            // When a mode-2 tally message is dismissed after a win, the first key adds any
            // remaining time bonus and shows the final score; the next key, finding no bonus left,
            // ends the level with state 4. A loss gives state 3.
            if (gameMode == 2 && nextState == 6) {
                if (timeLeft > 0 && kills >= buildingCount) {
                    if (bonusBase >= 50) {
                        score += bonusBase;
                        bonusBase = 0;
                        DCWind.setTextBox(-1, -1, null, -1, 1);
                        DCWind.setQuickGameMessage(
                                GameScreen.replacePlaceholders(messages[1], new String[]{"0", "" + score}), false);
                        Drawing.animTick = 512;
                        messageShown = true;
                    } else {
                        nextState = 4;
                        bonusLevel = 0;
                        bonusPhase = 0;
                        bonusTick = 0;
                        speedBoost = 0;
                        speedBoostTime = 0;
                        freezeTimer = 0;
                    }
                } else {
                    resetBonus();
                    nextState = 3;
                }
                return nextState;
            }
            // Dismissing the timeout warning in mode 0 ends the level with state 2.
            if (gameMode == 0 && timeLeft < 0) {
                nextState = 2;
            }
        }
        // openingShown is false only right after a mode 0 start, so this opening text box shows once.
        if (!openingShown) {
            if (openingHint == 1) {
                DCWind.setTextBox(37, -1, null, -1, 0);
            } else if (openingHint == 2) {
                DCWind.setTextBox(43, -1, null, -1, 0);
            } else {
                DCWind.setTextBox(160, -1, null, -1, 0);
            }
            messageShown = true;
            openingShown = true;
        }
        // While the tally message is up, only updateTimers runs, so it can add the time bonus
        // after its delay.
        if (messageShown && gameMode == 2 && nextState == 6) {
            updateTimers(frameLen);
            return nextState;
        }
        // tutorial hints
        if (gameMode == 3 && !messageShown) {
            // Each difficulty's hints form a chain: showDialog sets the step's flag and
            // messageShown, so the next step is checked only after the player dismisses the box.
            if (difficulty == 0) {
                if (!tutorialHintShown[0]) {
                    showDialog(0, 14, -1, null, -1);
                } else if (!tutorialHintShown[1] && tickCounter >= 8000) {
                    showDialog(1, 15, -1, null, -1);
                } else if (tutorialHintShown[1]) {
                    nextState = 4;
                }
            } else if (difficulty == 1) {
                if (!tutorialHintShown[0]) {
                    showDialog(0, 16, -1, extraSprites[0], -1);
                } else if (!tutorialHintShown[1] && tickCounter >= 4000) {
                    keyHeldTime = 0;
                    showDialog(1, 17, -1, extraSprites[1], -1);
                } else if (!tutorialHintShown[2] && keyHeldTime >= 4000) {
                    showDialog(2, 18, -1, extraSprites[2], -1);
                } else if (tutorialHintShown[2] && !tutorialHintShown[3]) {
                    showDialog(3, 19, -1, extraSprites[3], -1);
                } else if (!tutorialHintShown[4] && powerCellsEntered > 0) {
                    showDialog(4, 20, -1, null, -1);
                } else if (tutorialHintShown[4]) {
                    nextState = 4;
                }
            } else if (difficulty == 2) {
                if (!tutorialHintShown[0]) {
                    showDialog(0, 22, -1, extraSprites[3], -1);
                } else if (!tutorialHintShown[1] && powerCellsEntered >= 5) {
                    showDialog(1, 23, -1, extraSprites[4], -1);
                } else if (tutorialHintShown[1] && !tutorialHintShown[2]) {
                    showDialog(2, 24, -1, extraSprites[4], -1);
                } else if (tutorialHintShown[2]) {
                    nextState = 4;
                }
            } else if (difficulty == 3) {
                if (!tutorialHintShown[0]) {
                    showDialog(0, 25, -1, null, -1);
                } else if (!tutorialHintShown[1] && destroyedCount >= 2) {
                    showDialog(1, 26, -1, null, -1);
                } else if (tutorialHintShown[1]) {
                    nextState = 4;
                }
            } else if (difficulty == 4) {
                // Destroying a building at any point in this script ends it early with the hint 21
                // box.
                if (!tutorialHintShown[0] && destroyedCount > 0) {
                    showDialog(0, 21, -1, null, -1);
                } else if (tutorialHintShown[0]) {
                    difficulty = 3;
                    nextState = 4;
                } else if (!tutorialHintShown[1]) {
                    showDialog(1, 28, -1, null, -1);
                } else if (!tutorialHintShown[2] && heroTier >= 2) {
                    showDialog(2, 27, -1, extraSprites[5], -1);
                } else if (tutorialHintShown[2] && !tutorialHintShown[3]) {
                    showDialog(3, 29, -1, extraSprites[6], -1);
                } else if (tutorialHintShown[3] && !tutorialHintShown[4]) {
                    showDialog(4, 30, -1, extraSprites[6], -1);
                } else if (!tutorialHintShown[5] && capturedCount > 0) {
                    // The first capture is marked without a box, and tickCounter restarts so the
                    // closing hint waits three seconds.
                    tutorialHintShown[5] = true;
                    tickCounter = 0;
                } else if (tutorialHintShown[5] && !tutorialHintShown[6] && tickCounter >= 3000) {
                    // The closing text depends on whether any pulse damage was dealt.
                    int textId = 32;
                    if (buildingDamage > 0) {
                        textId = 31;
                    }
                    showDialog(6, textId, -1, null, -1);
                } else if (tutorialHintShown[6]) {
                    nextState = 3;
                }
            }
        }
        if (nextState == 0) {
            elapsedTicks += frameLen;
            tickCounter += frameLen;
            if (gameMode == 3 && keyHeld) {
                keyHeldTime += frameLen;
            }
            // Holding the key turns in the negative direction and releasing it turns in the
            // positive one; bounceHero(true) negates heroTurnDir, so the pivot flips once per
            // press or release.
            if (heroTurnDir >= 0 && keyHeld || heroTurnDir < 0 && !keyHeld) {
                bounceHero(true);
            }
            // Mode 0 opens the alert menu three seconds after the last unit of targetType is
            // captured.
            if (gameMode == 0 && targetCleared && tickCounter >= 3000) {
                openMenu(true);
                targetCleared = false;
            }
            // Uses the hero's pixel position before this frame's move; the tier is rechecked only
            // when the pass changed power.
            boolean heroMoved = updateCollisions(frameLen, heroX >> 8, heroY >> 8, heroTier);
            updateUnits(frameLen);
            if (heroMoved) {
                updateHeroTier();
            }
            updateHero(frameLen);
            // Every 150 milliseconds the current position is stored and the index wraps, which
            // relies on the even trail length.
            if ((trailTimer -= frameLen) < 0) {
                trail[trailIndex++] = heroX;
                trail[trailIndex++] = heroY;
                trailIndex %= trail.length;
                trailTimer = trailInterval;
            }
            centerView();
            // Power can fall below zero only from code outside this pass; it ends mode 0 with
            // state 2 and mode 2 with state 3.
            if (heroPower < 0) {
                if (gameMode == 0) {
                    nextState = 2;
                } else if (gameMode == 2) {
                    nextState = 3;
                }
            }
            // The warning flag resets while time remains, so the mode-0 timeout warning appears
            // once per run-out.
            if ((timeLeft -= frameLen) > 0) {
                warnShown = false;
            }
            if (timeLeft < 0) {
                if (gameMode == 0 && !warnShown) {
                    DCWind.setTextBox(66, -1, null, -1, 1);
                    messageShown = true;
                    warnShown = true;
                } else if (gameMode == 2) {
                    nextState = 6;
                    int rank = 0;
                    for (int i = 0; i < scoreThresholds.length; i++) {
                        if (score > scoreThresholds[i]) {
                            rank = i;
                        }
                    }
                    DCWind.setTextBox(-1, -1, null, -1, 1);
                    DCWind.setQuickGameMessage(GameScreen.replacePlaceholders(messages[0],
                            new String[]{"" + score, "" + rankNames[rank]}), false);
                    messageShown = true;
                    return nextState;
                }
            }
        }
        if (gameMode == 2) {
            updateTimers(frameLen);
        }
        if (nextState == 5) {
            DCWind.smMenu[17].poll(frameLen);
            // The menu slides in by the frame length each frame until the offset reaches 0.
            if ((slideOffset -= frameLen) < 0) {
                slideOffset = 0;
            }
        }
        updateEnemies(frameLen);
        // Counts the level once when mode 0 ends with state 1 or 2.
        if (gameMode == 0 && (nextState == 2 || nextState == 1) && !levelEndCounted) {
            levelEndCounted = true;
            GameLogic.levelNumber++;
        }
        return nextState;
    }

    /**
     * Centres the view on the hero horizontally. Vertically it uses (screenHeight + heroHeight /
     * 2) / 2, which with a 320-pixel screen and a 40-pixel hero puts the hero 170 pixels below the
     * top.
     */
    private static final void centerView() {
        setView((heroX >> 8) - (screenWidth >> 1), (heroY >> 8) - (screenHeight + (heroHeight >> 1) >> 1));
    }

    /**
     * Animates the hero, bounces it off map edges, ramps speed and advances the angle, then places
     * the hero on its orbit around the pivot.
     */
    private static final void updateHero(int frameLen) {
        int heroSpriteIdx = heroTier;
        for (int i = 0; i <= heroSpriteIdx; i++) {
            heroSprites[i].update(frameLen);
        }
        int heroMapX = (heroX >> 8) - heroSprites[heroSpriteIdx].getRefX();
        int heroMapY = (heroY >> 8) - heroSprites[heroSpriteIdx].getRefY();
        for (int i = 0; i < heroEffectSprites.length; i++) {
            heroEffectSprites[i].update(frameLen);
        }
        for (int i = 0; i < markerSprites.length; i++) {
            if (!markerSprites[i].isFinished()) {
                markerSprites[i].update(frameLen);
            }
        }
        // When the hero's box passes a map edge and is still moving outward, it bounces; the pivot
        // is also pushed inward by frameLen << 5, about 6 pixels for a 50-millisecond frame.
        if (heroMapX < 0) {
            if (heroX < heroLastX) {
                bounceHero(false);
            }
            heroPrevX += frameLen << 5;
        } else if (heroMapX + heroWidth > mapWidth * 24) {
            if (heroX > heroLastX) {
                bounceHero(false);
            }
            heroPrevX -= frameLen << 5;
        }
        if (heroMapY < 0) {
            if (heroY < heroLastY) {
                bounceHero(false);
            }
            heroPrevY += frameLen << 5;
        } else if (heroMapY + heroHeight > mapHeight * 24) {
            if (heroY > heroLastY) {
                bounceHero(false);
            }
            heroPrevY -= frameLen << 5;
        }
        heroLastX = heroX;
        heroLastY = heroY;
        speedTimer -= frameLen;
        // Speed climbs by 1 every 50 milliseconds until it reaches the tier's base plus
        // speedBoost.
        if (heroSpeed < heroBaseSpeed[heroTier] + speedBoost && speedTimer < 0) {
            heroSpeed++;
            speedTimer = 50;
        }
        // At speed 40 and 50 milliseconds the angle moves 1000 units, about 4 of the 256 sine
        // steps; the wrap keeps it within one turn either side of zero.
        if ((heroAngle += heroTurnDir * heroSpeed * frameLen >> 1) > 32768) {
            heroAngle -= 65536;
        } else if (heroAngle <= -32768) {
            heroAngle += 65536;
        }
        // heroRadius times a table value near 65536, shifted right by 8, gives the offset in the
        // same 8-bit fixed point as heroPrevX.
        heroX = heroPrevX + (heroRadius[heroTier] * cosValue(heroAngle >> 8) >> 8);
        heroY = heroPrevY + (heroRadius[heroTier] * sinValue(heroAngle >> 8) >> 8);
    }

    /**
     * Spawns type-A units, steps both moving types on their timers, and ages sprites, effects and
     * particles.
     */
    private static final void updateUnits(int frameLen) {
        spawnTimer -= frameLen;
        // Once a second, each spawn slot rolls its percent chance while fewer than ten type-A
        // units are out.
        if (unitsOut < 10 && spawnTimer < 0) {
            spawnTimer = 1000;
            for (int i = 0; i < spawnSlotCount && unitsOut < 10; i++) {
                int sd = spawnSlots[i];
                int nchance = sd & 0xff;
                if (randomInt(100) < nchance) {
                    int lowestInactiveIdx = 0;
                    // sortUnits moves empty slots ahead of buildings, so the search usually finds
                    // one near the front.
                    for (int j = 0; j < 100; j++) {
                        if ((unitGrid[j] >> 8 & 0xff) == 255) {
                            lowestInactiveIdx = j;
                            break;
                        }
                    }
                    int mapTilCol = sd >>> 24;
                    int mapTilRow = sd >> 16 & 0xff;
                    unitGrid[lowestInactiveIdx] = mapTilCol << 24 | mapTilRow << 16 | tileTypeA << 8
                            | pickDirection(mapTilCol, mapTilRow, -1);
                    unitsOut++;
                    sortUnits(unitGrid, unitState);
                }
            }
        }
        tileTimerA -= frameLen;
        tileTimerB -= frameLen;
        if (spriteCache[tileTypeB] != null) {
            spriteCache[tileTypeB].update(frameLen);
        }
        // Pass 0 handles type A on a 1000 ms step and pass 1 type B on a 4000 ms step. Each unit
        // moves one cell in its stored direction, then chooses its next direction.
        for (int limit = 0; limit < 2; limit++) {
            int specTimer = tileTimerA;
            int sTileType = tileTypeA;
            if (limit > 0) {
                specTimer = tileTimerB;
                sTileType = tileTypeB;
            }
            if (specTimer < 0) {
                if (limit == 0) {
                    tileTimerA = 1000;
                } else {
                    tileTimerB = 4000;
                }
                for (int j = 0; j < 100; j++) {
                    int result = unitGrid[j];
                    int type = result >> 8 & 0xff;
                    if (type == sTileType) {
                        int mapTilCol = result >>> 24;
                        int mapTilRow = result >> 16 & 0xff;
                        int state = result & 0xff;
                        switch (state) {
                            case 0:
                                mapTilRow--;
                                break;
                            case 1:
                                mapTilRow++;
                                break;
                            case 2:
                                mapTilCol--;
                                break;
                            case 3:
                                mapTilCol++;
                                break;
                            default:
                                break;
                        }
                        int newState;
                        if (limit == 0) {
                            // A type-A unit with no way on becomes an empty slot and frees a spawn
                            // place.
                            if ((newState = pickDirection(mapTilCol, mapTilRow, state)) < 0) {
                                type = 255;
                                unitsOut--;
                            }
                        } else {
                            newState = pickTurn(mapTilCol, mapTilRow, j);
                        }
                        unitGrid[j] = mapTilCol << 24 | mapTilRow << 16 | type << 8 | newState;
                    }
                }
                // Moving units change rows, so the drawing order is rebuilt after each step.
                sortUnits(unitGrid, unitState);
            }
        }
        for (int i = 0; i < damageSprites.length; i++) {
            damageSprites[i].update(frameLen);
        }
        if (!fireSprites[0].isFinished()) {
            fireSprites[0].update(frameLen);
        }
        if (gameMode == 0 || gameMode == 3) {
            // Effects count down only in modes 0 and 3, the modes in which addBonus creates them.
            for (int i = 0; i < effectData.length / 4; i++) {
                if (effectData[(i << 2) + 2] > 0) {
                    effectData[(i << 2) + 2] -= frameLen;
                }
            }
        }
        boolean dustVisible = false;
        // Each live particle's angle decreases by frameLen << 6 and wraps back near a full turn
        // when it goes negative.
        for (int i = 0; i < dustData.length / 3; i++) {
            if (dustData[i * 3 + 1] > 0) {
                dustVisible = true;
                dustData[i * 3 + 1] -= frameLen;
                dustData[i * 3] -= frameLen << 6;
                if (dustData[i * 3] < 0) {
                    dustData[i * 3] = 65280;
                }
            }
        }
        if (dustVisible) {
            for (int i = 0; i < dustSprites.length; i++) {
                dustSprites[i].update(frameLen);
            }
        }
    }

    /**
     * Picks a random direction out of cell (tx, ty) from its exit code, excluding the reverse of
     * lastDir and any neighbour with exit code 0 or off the map. Returns -1 off the map or with no
     * choice.
     */
    private static int pickDirection(int tx, int ty, int lastDir) {
        if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
            int directionsMask = 0;
            int cell = getCell(tx, ty);
            int cellExits = cellNibbles[cell >> 3] >> (cell % 8 << 2) & 0xf;
            int[] dirMap = neighbourDirs[cellExits];
            int count = 0;
            int revDir = -1;
            if (lastDir >= 0) {
                revDir = oppositeDir[lastDir];
            }
            for (int j = 0; j < dirMap.length; j++) {
                int dir = dirMap[j];
                if (dir != revDir) {
                    int checkCell = 0;
                    switch (dir) {
                        case 0:
                            checkCell = getCell(tx, ty - 1);
                            break;
                        case 1:
                            checkCell = getCell(tx, ty + 1);
                            break;
                        case 2:
                            checkCell = getCell(tx - 1, ty);
                            break;
                        case 3:
                            checkCell = getCell(tx + 1, ty);
                            break;
                        default:
                            break;
                    }
                    // A neighbour counts only when its own exit code is nonzero.
                    if (checkCell >= 0 && (cellNibbles[checkCell >> 3] >> (checkCell % 8 << 2) & 0xf) > 0) {
                        directionsMask |= 1 << dir;
                        count++;
                    }
                }
            }
            // Takes the pick-th set bit of the direction mask. With mask 1010 (directions 1 and 3)
            // and pick 1, the loop skips direction 0, takes 1, then takes 3.
            int res = -1;
            if (count > 0) {
                int pick = randomInt(count);
                int dir = 0;
                for (int j = 0; j <= pick; j++) {
                    for (; dir <= 3; dir++) {
                        if ((directionsMask & 1) != 0) {
                            res = dir;
                            directionsMask >>= 1;
                            dir++;
                            break;
                        }
                        directionsMask >>= 1;
                    }
                }
            }
            return res;
        }
        return -1;
    }

    /**
     * Chooses a random direction for a home-area unit at (tx, ty); the area is read from
     * unitState.
     */
    private static int pickTurn(int tx, int ty, int unitIdx) {
        int uData = unitState[unitIdx];
        int uX = uData >>> 24;
        int uY = uData >> 16 & 0xff;
        int uW = uData >> 8 & 0xff;
        int uH = uData & 0xff;
        int res = randomInt(4);
        switch (res) {
            case 0:
                ty--;
                break;
            case 1:
                ty++;
                break;
            case 2:
                tx--;
                break;
            case 3:
                tx++;
                break;
            default:
                break;
        }
        // stay inside the unit's home area
        if (tx < uX || tx >= uX + uW || ty < uY || ty >= uY + uH) {
            res = oppositeDir[res];
        }
        return res;
    }

    /**
     * Sets the view and keeps it inside the map. loadMap pads maps to at least one cell more than
     * the screen, so the right and bottom limits stay non-negative.
     */
    public static final void setView(int vx, int vy) {
        viewX = vx;
        viewY = vy;
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX + screenWidth > mapWidth * 24) {
            viewX = mapWidth * 24 - screenWidth;
        }
        if (viewY < 0) {
            viewY = 0;
        } else if (viewY + screenHeight > mapHeight * 24) {
            viewY = mapHeight * 24 - screenHeight;
        }
    }

    /**
     * Mode 2 allows any unit, and kinds 0 and 1 are always allowed. Otherwise the unit must be
     * targetType and its kind must be in a group from 2 up to newTier: type 27, kind 2, listed in
     * group 2, needs tier 2.
     */
    private static final boolean canTarget(int unitType, int newTier) {
        if (gameMode == 2) {
            return true;
        }
        if (tileKind[unitType] < 2) {
            return true;
        }
        for (int i = 2; i <= newTier; i++) {
            for (int j = 0; j < tileGroups[i].length; j++) {
                if (tileGroups[i][j] == tileKind[unitType] && targetType == unitType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves contact between the pixel point (hx, hy) and everything near it; updateTimers also
     * calls it for each orbiter with tier 3. Returns true when heroPower changed, so the caller
     * rechecks the tier.
     */
    private static final boolean updateCollisions(int frameLen, int hx, int hy, int newTier) {
        int tx = hx / 24;
        int ty = hy / 24;
        boolean upd = false;
        damageCooldown -= frameLen;
        pulseCooldown -= frameLen;
        if (gameMode == 0 || gameMode == 3) {
            // Marks every building as not reached; units met in this pass are rewritten below
            // without bit 26, so only unreached buildings regenerate.
            for (int i = 0; i < 100; i++) {
                int type = unitGrid[i] >> 8 & 0xff;
                if (type >= typeId1 && type < tileTypeA) {
                    unitState[i] |= 0x4000000;
                }
            }
        }
        // Entering a cell replaces it with its replacement cell; a flagged cell also grants 20
        // power, particles and mode-specific counters.
        if (cellX != tx || cellY != ty) {
            int cell;
            if ((cell = getCell(tx, ty)) >= 0) {
                short mapCell = mapCells[cell];
                int cty = mapCell >> 8 & 0xf;
                int rot = mapCell >> 12 & 1;
                int idx = mapCell & 0xff;
                if (rot == 1) {
                    heroPower += 20;
                    addBonus(tx, ty, -bonusKindByTile[cty]);
                    upd = true;
                    if (gameMode == 2) {
                        score += 10;
                    }
                    if (gameMode == 3) {
                        powerCellsEntered++;
                    }
                }
                setCell(tx, ty, (byte) idx);
            }
            cellX = tx;
            cellY = ty;
        }
        for (int i = 0; i < unitGrid.length; i++) {
            int result = unitGrid[i];
            int type = result >> 8 & 0xff;
            if (type == 255) {
                continue;
            }
            int uX = result >>> 24;
            int uY = result >> 16 & 0xff;
            int gX = tileSizes[type << 1];
            int gY = tileSizes[(type << 1) + 1];
            // A moving unit counts at its next cell once its step is over half done, matching
            // where drawGame shows it.
            if (type == tileTypeA && tileTimerA < 500 || type == tileTypeB && tileTimerB < 2000) {
                switch (result & 0xff) {
                    case 0:
                        uY--;
                        break;
                    case 1:
                        uY++;
                        break;
                    case 2:
                        uX--;
                        break;
                    case 3:
                        uX++;
                        break;
                    default:
                        break;
                }
            }
            // Skips units unless the point is within one cell of the footprint, which spans
            // columns uX to uX + gX - 1 and rows uY - gY + 1 to uY.
            if (!(fireRequest || bombRequest
                    || uY + 1 >= ty && uY - gY + 1 - 1 <= ty && uX - 1 <= tx && uX + gX - 1 + 1 >= tx)) {
                continue;
            }
            // Pickups are collected only when the point is inside their footprint.
            if (type >= tileTypeA) {
                if (uY >= ty && uY - gY + 1 <= ty && uX <= tx && uX + gX - 1 >= tx) {
                    heroPower += 20;
                    unitGrid[i] = 65280;
                    addBonus(tx, ty, type);
                    if (type == tileTypeA) {
                        unitsOut--;
                    }
                    upd = true;
                    if (gameMode == 2) {
                        score += 20;
                    }
                }
                continue;
            }
            int uData = unitState[i];
            int healthMax = uData & 0xff;
            int gaugeCur = uData >> 8 & 0xff;
            int flagsA = 0;
            if (!fireRequest && (uY < ty || uY - gY + 1 > ty || uX > tx || uX + gX - 1 < tx)) {
                // touching the edge only wears the building down
                if ((gameMode == 0 || gameMode == 3) && canTarget(type, newTier) && damageCooldown < 0) {
                    int scale = Math.min(100 - damageCooldown, 200);
                    healthMax -= heroDamage[heroTier] * scale / 100;
                    flagsA = 1;
                    damageCooldown = 100;
                }
            } else {
                if ((gameMode == 0 || gameMode == 3) && healthMax > 0 && canTarget(type, newTier)
                        && damageCooldown < 0) {
                    int scale = Math.min(100 - damageCooldown, 200);
                    healthMax -= heroDamage[heroTier] * scale / 100;
                    flagsA = 1;
                    damageCooldown = 100;
                }
                if (pulseCooldown < 0) {
                    int pDamage = 0;
                    // Pulse strength: mode 2 and mode-3 difficulties 0 and 3 use eight times the
                    // tier's attack power, sixteen times while boosted; modes 0 and 3 otherwise
                    // use it as is. At tier 4 that is 4, 32 or 64.
                    if (gameMode != 2 && (gameMode != 3 || difficulty != 0 && difficulty != 3)) {
                        if (gameMode == 0 || gameMode == 3) {
                            pDamage = heroAttackPower[heroTier];
                        }
                    } else if (speedBoost > 0) {
                        pDamage = heroAttackPower[heroTier] << 4;
                    } else {
                        pDamage = heroAttackPower[heroTier] << 3;
                    }
                    // A pulse also scales with how late it is, like the health damage above.
                    gaugeCur -= pDamage * Math.min(100 - pulseCooldown, 200) / 100;
                    buildingDamage += pDamage;
                    pulseCooldown = 100;
                    // More than 10 points of damage since the last grant give 30 power and a
                    // particle.
                    if (buildingDamage - damageMark > 10) {
                        damageMark = buildingDamage;
                        heroPower += 30;
                        upd = true;
                        addBonus(tx, ty, -randomInt(dustSpriteIds.length));
                    }
                    // Restarts a random marker at this cell when that marker has finished.
                    int rndA = randomInt(markerSprites.length);
                    if (markerSprites[rndA].isFinished()) {
                        markerPos[rndA << 1] = tx;
                        markerPos[(rndA << 1) + 1] = ty;
                        markerSprites[rndA].setFrame(0);
                    }
                }
                // A building with its gauge below zero, or any building under fireRequest, is
                // destroyed: particles in proportion to its footprint, 30 power, and its type
                // replaced by 255 while position and low byte stay.
                if (gaugeCur < 0 || fireRequest) {
                    int pieces = 2 * tileSizes[type << 1] * tileSizes[(type << 1) + 1];
                    for (int k = 0; k < pieces; k++) {
                        addBonus(tx, ty, -randomInt(dustSpriteIds.length));
                    }
                    heroPower += 30;
                    upd = true;
                    result = result ^ type << 8 | 0xff00;
                    unitGrid[i] = result;
                    gaugeCur = 0;
                    healthMax = 0;
                    // Burst at the footprint's centre.
                    flashX = uX * 24 + (gX * 24 >> 1);
                    flashY = (uY + 1) * 24 - (gY * 24 >> 1);
                    fireSprites[0].setFrame(0);
                    if (gameMode == 2) {
                        kills++;
                        // Mode-2 score: half the footprint area rounded up, times 10, times the
                        // combo. A 2-by-2 building at combo 3 gives 2 * 10 * 3 = 60.
                        int size = tileSizes[type << 1] * tileSizes[(type << 1) + 1] + 1 >> 1;
                        score += size * 10 * comboCount;
                        comboCount++;
                        if ((comboMax = 5000 - comboCount * 300) < 1000) {
                            comboMax = 1000;
                        }
                        comboTimer = comboMax;
                        int tmp_value;
                        // Time bonus: size minus half a second per level, but at least one second;
                        // size 2 at difficulty 3 gives 0.5, which becomes 1.
                        if ((tmp_value = (size * 1000 - difficulty * 500) / 1000) <= 0) {
                            tmp_value = 1;
                        }
                        timeLeft += tmp_value * 1000;
                        int tmp_x = heroX >> 8;
                        int tmp_y = heroY >> 8;
                        // With all six labels in use, the oldest is shifted out and the new one
                        // goes in the last slot.
                        if (popupCount >= 6) {
                            for (int k = 0; k < popupCount - 1; k++) {
                                popupValues[k] = popupValues[k + 1];
                                popupX[k] = popupX[k + 1];
                                popupY[k] = popupY[k + 1];
                                popupTimer[k] = popupTimer[k + 1];
                            }
                            popupValues[5] = tmp_value;
                            popupX[5] = tmp_x;
                            popupY[5] = tmp_y;
                            popupTimer[5] = 0;
                        } else {
                            popupValues[popupCount] = tmp_value;
                            popupX[popupCount] = tmp_x;
                            popupY[popupCount] = tmp_y;
                            popupTimer[popupCount] = 0;
                            popupCount++;
                        }
                        // Destroying the last building starts the tally with 50 points per whole
                        // second left.
                        if (kills >= buildingCount) {
                            nextState = 6;
                            bonusBase = timeLeft / 1000 * 50;
                            tallyTimer = 0;
                            DCWind.setTextBox(-1, -1, null, -1, 1);
                            DCWind.setQuickGameMessage(GameScreen.replacePlaceholders(messages[1],
                                    new String[]{"" + bonusBase / 50, "" + score}), true);
                            messageShown = true;
                        }
                        // A pickup may drop at the hero's cell, up to 15 at once.
                        if (randomInt(100) < bonusSpawnChance && bonusCount < 15) {
                            bonusKind[bonusCount] = (byte) randomInt(5);
                            bonusX[bonusCount] = (byte) ((heroX >> 8) / 24);
                            bonusY[bonusCount] = (byte) ((heroY >> 8) / 24);
                            bonusTimer[bonusCount] = 0;
                            bonusCount++;
                        }
                    }
                    if (gameMode == 3) {
                        destroyedCount++;
                    }
                }
            }
            // Capture: bombRequest on the target type, or in modes 0 and 3 a building with health
            // gone and gauge left. The record keeps the low byte scaled by the gauge fraction, so
            // 60 with 40 of 80 gauge left becomes 30.
            if (bombRequest && type == targetType
                    || (gameMode == 0 || gameMode == 3) && gaugeCur > 0 && healthMax <= 0) {
                int gaugeMax = tileGaugeMax[tileKind[type]];
                int original = result & 0xff;
                int scaled = original * gaugeCur / gaugeMax;
                int record = result ^ original | scaled;
                if (gameMode != 3) {
                    recentHits[recentIndex] = record;
                    recentIndex = (recentIndex + 1) % 10;
                }
                unitGrid[i] = 65280;
                addBonus(tx, ty, type);
                upd = true;
                if (gameMode == 3) {
                    capturedCount++;
                }
                targetCleared = true;
                // targetCleared holds only if no unit of targetType remains.
                for (int k = 0; k < unitGrid.length; k++) {
                    if ((unitGrid[k] >> 8 & 0xff) == targetType) {
                        targetCleared = false;
                        break;
                    }
                }
                if (targetCleared) {
                    tickCounter = 0;
                }
            }
            // Writes health, gauge and the hit flag back, which also clears the regeneration timer
            // and bit 26 for a building met this pass.
            unitState[i] = healthMax | gaugeCur << 8 | flagsA << 25;
        }
        if (heroPower > powerThresholds[heroLevel]) {
            heroPower = powerThresholds[heroLevel];
        }
        // buildings slowly regain health while the hero is away
        if (gameMode == 0 || gameMode == 3) {
            for (int i = 0; i < unitGrid.length; i++) {
                int type = unitGrid[i] >> 8 & 0xff;
                int uData;
                if (type >= typeId1 && type < tileTypeA && ((uData = unitState[i]) >> 26 & 1) == 1) {
                    int max = uData & 0xff;
                    int maxRecharge = tileHealthMax[tileKind[type]];
                    if (max > 0 && max < maxRecharge) {
                        int timer = uData >> 16 & 0xff;
                        int c = uData ^ timer << 16;
                        if ((timer += frameLen) > 200) {
                            timer -= 200;
                            int b = c ^ max;
                            if (++max > maxRecharge) {
                                max = maxRecharge;
                            }
                            c = b | max;
                        }
                        // The mask clears bit 25 so the shake from a hit lasts one pass.
                        unitState[i] = (c | timer << 16) & 0xfdffffff;
                    }
                }
            }
        }
        fireRequest = false;
        bombRequest = false;
        return upd;
    }

    /**
     * In modes 0 and 3 records an effect at the cell's centre; every mode adds a particle of the
     * given type. In modes 0 and 3 about every third effect is flagged and raises speed by one, up
     * to the next tier's base.
     */
    private static final void addBonus(int destX, int destY, int type) {
        if (gameMode == 0 || gameMode == 3) {
            int totalWaves = 1;
            int checkSum = 1;
            for (int i = 0; i < effectData.length / 4; i++) {
                if (effectData[(i << 2) + 2] > 0) {
                    totalWaves++;
                    if (effectData[(i << 2) + 3] == 1) {
                        checkSum++;
                    }
                }
            }
            int gX = 0;
            // With two unflagged effects active the count is 3 and the flagged count 1, so 3 / 3 =
            // 1 sets the flag.
            if (totalWaves / (checkSum * 3) > 0) {
                gX = 1;
                if (heroSpeed < heroBaseSpeed[heroTier + 1]) {
                    heroSpeed++;
                }
            }
            effectData[effectIndex << 2] = destX * 24 + 12;
            effectData[(effectIndex << 2) + 1] = destY * 24 + 12;
            effectData[(effectIndex << 2) + 2] = 5000;
            effectData[(effectIndex << 2) + 3] = gX;
            if (++effectIndex >= effectData.length / 4) {
                effectIndex = 0;
            }
        }
        // Particles start at a random angle and live 2571 milliseconds.
        dustData[dustIndex * 3] = randomInt(256) << 8;
        dustData[dustIndex * 3 + 1] = 2571;
        dustData[dustIndex * 3 + 2] = type;
        if (++dustIndex >= dustData.length / 3) {
            dustIndex = 0;
        }
    }

    /**
     * Recomputes the tier from heroPower, capped at heroLevel. Rising keeps the speed gained above
     * the old base; falling clamps speed to the new base. The pivot is rescaled to the new radius
     * before updateHeroSize runs.
     */
    private static final void updateHeroTier() {
        int oldTier = heroTier;
        for (int i = 0; i < powerThresholds.length && heroPower >= powerThresholds[i]; i++) {
            heroTier = i;
        }
        if (heroTier > heroLevel) {
            heroTier = heroLevel;
        }
        if (oldTier != heroTier) {
            if (oldTier < heroTier) {
                heroSpeed = heroBaseSpeed[heroTier] + (heroSpeed - heroBaseSpeed[oldTier]);
            } else if (heroSpeed > heroBaseSpeed[heroTier]) {
                heroSpeed = heroBaseSpeed[heroTier];
            }
            heroPrevX = heroX + (heroPrevX - heroX) * heroRadius[heroTier] / heroRadius[oldTier];
            heroPrevY = heroY + (heroPrevY - heroY) * heroRadius[heroTier] / heroRadius[oldTier];
            updateHeroSize();
        }
    }

    /**
     * Width comes from the current segment; height spans from the top of the current segment to
     * the bottom of segment 0.
     */
    private static final void updateHeroSize() {
        int spriteIdx = heroTier;
        heroWidth = heroSprites[spriteIdx].getWidth();
        int yOffset = -heroSprites[spriteIdx].getRefY();
        heroHeight = -heroSprites[0].getRefY() + heroSprites[0].getHeight() - yOffset;
    }

    /**
     * key is a raw key code or soft-key id and state selects press (0), release (1) or soft key
     * (3). While a message is up, any key dismisses it, and after the prompt from cheatUnlocked
     * the character keys '1', '2' and '3' raise the level, max it, or finish or destroy.
     */
    public static final void onKey(int key, int state) {
        int tmp_keyCode = GameScreen.mapGameAction(key);
        if (messageShown) {
            if (cheatPending) {
                if (key == 49) {
                    if (++heroLevel > 7) {
                        heroLevel = 7;
                    }
                    heroPower = powerThresholds[heroLevel];
                    updateHeroTier();
                } else if (key == 50) {
                    heroLevel = 7;
                    heroPower = powerThresholds[heroLevel];
                    updateHeroTier();
                } else if (key == 51) {
                    if (gameMode == 3) {
                        nextState = 4;
                        if (difficulty == 4) {
                            nextState = 3;
                        }
                    } else if (gameMode == 2) {
                        fireRequest = true;
                    } else if (gameMode == 0) {
                        bombRequest = true;
                    }
                }
                cheatPending = false;
            }
            keyHeld = false;
            keyPending = true;
            redrawFlag = true;
            return;
        }
        if (state == 0) {
            // In the pause menu, keys reach the menu only after its opening animation; action 53
            // quits with state 2.
            if (nextState == 5) {
                if (Drawing.animTick >= 512) {
                    DCWind.smMenu[17].onKey(key, state);
                    if (tmp_keyCode == 53) {
                        nextState = 2;
                        return;
                    }
                }
            } else if (nextState == 0) {
                if (cheatUnlocked && key == 48) {
                    DCWind.setTextBox(163, -1, null, -1, 0);
                    Drawing.animTick = 512;
                    messageShown = true;
                    cheatPending = true;
                }
                // Each press shifts the digit's low four bits into cheatCode, so it holds the last
                // eight digits; a match sets cheatUnlocked.
                if (!cheatUnlocked && (cheatCode = key - 48 & 0xf | cheatCode << 4) == -1805413591) {
                    cheatUnlocked = true;
                    DCWind.setTextBox(161, -1, null, -1, 0);
                    Drawing.animTick = 512;
                    messageShown = true;
                }
                // Action 53 is the steering key; holding it makes the pivot flip in updateGame.
                if (tmp_keyCode == 53) {
                    keyHeld = true;
                    return;
                }
            } else if (nextState == 7 && tmp_keyCode == 53) {
                exitRequest = true;
                DCWind.mDrawBorders = true;
                return;
            }
        } else if (state == 1) {
            if (tmp_keyCode == 53) {
                keyHeld = false;
                return;
            }
        } else if (state == 3) {
            if (nextState == 0) {
                if (key == 9) {
                    nextState = 1;
                    return;
                }
                if (key == 10) {
                    openMenu(false);
                    return;
                }
            } else if (nextState == 5) {
                if (key == 2) {
                    nextState = 2;
                }
                if (key == 7) {
                    nextState = 0;
                    restoreMenu();
                    return;
                }
            } else if (nextState == 7 && key == 14) {
                exitRequest = true;
                DCWind.mDrawBorders = true;
            }
        }
    }

    /**
     * action 0 is a press and 1 a release. In mode 0 a press inside the menu button opens the
     * menu; any press in play also counts as holding the steering key.
     */
    public static final void onPointerEvent(int x, int y, int action) {
        if (action == 0) {
            if (nextState == 0) {
                if (gameMode == 0) {
                    int menuButtonWidth = menuPanel.getWidth();
                    int menuButtonY = GameScreen.getScreenHeight() - menuPanel.getHeight();
                    if (x >= 0 && x <= menuButtonWidth && y >= menuButtonY
                            && y <= menuButtonY + menuPanel.getHeight()) {
                        openMenu(false);
                    }
                }
                keyHeld = true;
                return;
            }
            if (nextState == 7) {
                exitRequest = true;
                DCWind.mDrawBorders = true;
                return;
            }
        } else if (action == 1) {
            keyHeld = false;
        }
    }

    public static final void clearHeld() {
        keyHeld = false;
    }

    /**
     * Reflects the pivot through the hero and turns the angle by half a turn, so the hero keeps
     * its place and orbits the new pivot. With the pivot 28 pixels left at angle 0, the new pivot
     * is 28 pixels right and the angle -32768 puts the hero at the same point.
     */
    private static final void bounceHero(boolean softFlip) {
        heroPrevX = heroX + (heroX - heroPrevX);
        heroPrevY = heroY + (heroY - heroPrevY);
        if (softFlip) {
            heroTurnDir = -heroTurnDir;
        }
        if (heroAngle < 0) {
            heroAngle += 32768;
            return;
        }
        heroAngle -= 32768;
    }

    /**
     * Frees cached sprites, loads the map and every sprite the mode needs, and returns false as
     * soon as a loading-bar check reports a pause. Sets that belong to other modes are neither
     * freed nor loaded.
     */
    public static final boolean loadLevel(int mode) {
        gameMode = mode;
        for (int i = 0; i < spriteCache.length; i++) {
            if (spriteCache[i] != null) {
                spriteCache[i].release();
                spriteCache[i] = null;
            }
        }
        System.gc();
        if (!loadMap(GameScreen.openDataStream(65536), loadStage)) {
            return false;
        }
        int[] tmp_grid = unitGrid;
        boolean tmp_loaded;
        if (!DCWind.drawLoadingBarAndCheckPause(25)) {
            int i = 0;
            // Loads one sprite per unit type in the map, with a progress check halfway through the
            // slots.
            while (true) {
                if (i >= tmp_grid.length) {
                    if (DCWind.drawLoadingBarAndCheckPause(35)) {
                        tmp_loaded = false;
                        break;
                    }
                    // Type-A sprites are loaded even when none are on the map yet, because they
                    // spawn later.
                    if (spriteCache[tileTypeA] == null) {
                        short[] data = Sprite.loadData(unitSpriteIds[tileTypeA]);
                        spriteCache[tileTypeA] = new Sprite(data, true);
                    }
                    tmp_loaded = !DCWind.drawLoadingBarAndCheckPause(40);
                    break;
                }
                int btype = tmp_grid[i] >> 8 & 0xff;
                if (i == tmp_grid.length >> 1 && DCWind.drawLoadingBarAndCheckPause(30)) {
                    tmp_loaded = false;
                    break;
                }
                if (btype != 255 && spriteCache[btype] == null && unitSpriteIds[btype] != -1) {
                    short[] data = Sprite.loadData(unitSpriteIds[btype]);
                    spriteCache[btype] = new Sprite(data, true);
                }
                i++;
            }
        } else {
            tmp_loaded = false;
        }
        if (!tmp_loaded) {
            return false;
        }
        int i;
        // Every shared sprite set is released and nulled here, so each block that loads them below
        // runs on every call.
        if (heroSprites != null) {
            for (i = 0; i < heroSpriteIds.length; i++) {
                if (heroSprites[i] != null) {
                    heroSprites[i].release();
                }
                heroSprites[i] = null;
            }
        }
        heroSprites = null;
        if (heroEffectSprites != null) {
            for (i = 0; i < heroEffectSpriteIds.length; i++) {
                if (heroEffectSprites[i] != null) {
                    heroEffectSprites[i].release();
                }
                heroEffectSprites[i] = null;
            }
        }
        heroEffectSprites = null;
        if (markerSprites != null) {
            for (i = 0; i < markerSpriteIds.length; i++) {
                if (markerSprites[i] != null) {
                    markerSprites[i].release();
                }
                markerSprites[i] = null;
            }
        }
        markerSprites = null;
        if (damageSprites != null) {
            for (i = 0; i < damageSpriteIds.length; i++) {
                if (damageSprites[i] != null) {
                    damageSprites[i].release();
                }
                damageSprites[i] = null;
            }
        }
        damageSprites = null;
        if (fireSprites != null) {
            for (i = 0; i < fireSpriteIds.length; i++) {
                if (fireSprites[i] != null) {
                    fireSprites[i].release();
                }
                fireSprites[i] = null;
            }
        }
        fireSprites = null;
        if (dustSprites != null) {
            for (i = 0; i < dustSpriteIds.length; i++) {
                if (dustSprites[i] != null) {
                    dustSprites[i].release();
                }
                dustSprites[i] = null;
            }
        }
        dustSprites = null;
        if (digitSprite != null) {
            digitSprite.release();
        }
        digitSprite = null;
        if (gameMode == 0 || gameMode == 3) {
            if (menuPanel != null) {
                menuPanel.release();
            }
            menuPanel = null;
            targetImage = null;
            if (hudSprites != null) {
                for (i = 0; i < hudSpriteIds.length; i++) {
                    if (hudSprites[i] != null) {
                        hudSprites[i].release();
                    }
                    hudSprites[i] = null;
                }
            }
            hudSprites = null;
            if (healthBarSprite != null) {
                healthBarSprite.release();
            }
            healthBarSprite = null;
            if (gaugeSprite != null) {
                gaugeSprite.release();
            }
            gaugeSprite = null;
        }
        if (gameMode == 3) {
            if (extraSprites != null) {
                for (i = 0; i < 7; i++) {
                    if (extraSprites[i] != null) {
                        extraSprites[i].release();
                    }
                    extraSprites[i] = null;
                }
            }
            extraSprites = null;
        }
        if (enemyFrameSprites != null) {
            for (i = 0; i < 4; i++) {
                if (enemyFrameSprites[i] != null) {
                    enemyFrameSprites[i].release();
                }
                enemyFrameSprites[i] = null;
            }
        }
        enemyFrameSprites = null;
        if (shadowSprite != null) {
            shadowSprite.release();
        }
        shadowSprite = null;
        if (marksSprite != null) {
            marksSprite.release();
        }
        marksSprite = null;
        if (gameMode == 2) {
            if (bonusSprites != null) {
                for (i = 0; i < 5; i++) {
                    if (bonusSprites[i] != null) {
                        bonusSprites[i].release();
                    }
                    bonusSprites[i] = null;
                }
            }
            bonusSprites = null;
            if (numberSprite != null) {
                numberSprite.release();
            }
            numberSprite = null;
            if (comboBarSprite != null) {
                comboBarSprite.release();
            }
            comboBarSprite = null;
            popupValues = null;
            popupX = null;
            popupY = null;
            popupTimer = null;
            bonusKind = null;
            bonusX = null;
            bonusY = null;
            bonusTimer = null;
        }
        short[] data;
        if (DCWind.drawLoadingBarAndCheckPause(45)) {
            return false;
        }
        if (heroSprites == null) {
            heroSprites = new Sprite[heroSpriteIds.length];
            for (i = 0; i < heroSpriteIds.length; i++) {
                data = Sprite.loadData(heroSpriteIds[i]);
                heroSprites[i] = new Sprite(data, true);
            }
            heroEffectSprites = new Sprite[heroEffectSpriteIds.length];
            for (i = 0; i < heroEffectSpriteIds.length; i++) {
                data = Sprite.loadData(heroEffectSpriteIds[i]);
                heroEffectSprites[i] = new Sprite(data, true);
            }
            markerSprites = new Sprite[markerSpriteIds.length];
            for (i = 0; i < markerSpriteIds.length; i++) {
                data = Sprite.loadData(markerSpriteIds[i]);
                markerSprites[i] = new Sprite(data, false);
            }
            if (damageSprites == null) {
                damageSprites = new Sprite[damageSpriteIds.length];
                for (i = 0; i < damageSpriteIds.length; i++) {
                    data = Sprite.loadData(damageSpriteIds[i]);
                    damageSprites[i] = new Sprite(data, true);
                }
            }
            if (DCWind.drawLoadingBarAndCheckPause(55)) {
                return false;
            }
            fireSprites = new Sprite[fireSpriteIds.length];
            for (i = 0; i < fireSpriteIds.length; i++) {
                data = Sprite.loadData(fireSpriteIds[i]);
                fireSprites[i] = new Sprite(data, false);
            }
            dustSprites = new Sprite[dustSpriteIds.length];
            for (i = 0; i < dustSpriteIds.length; i++) {
                data = Sprite.loadData(dustSpriteIds[i]);
                dustSprites[i] = new Sprite(data, true);
            }
            data = Sprite.loadData(262174);
            digitSprite = new Sprite(data, true);
        }
        if (DCWind.drawLoadingBarAndCheckPause(60)) {
            return false;
        }
        if ((gameMode == 0 || gameMode == 3) && healthBarSprite == null) {
            data = Sprite.loadData(131142);
            menuPanel = new Sprite(data, false);
            targetImage = Sprite.loadImage(131184, 0, 1);
            hudSprites = new Sprite[hudSpriteIds.length];
            for (i = 0; i < hudSpriteIds.length; i++) {
                data = Sprite.loadData(hudSpriteIds[i]);
                hudSprites[i] = new Sprite(data, true);
            }
            data = Sprite.loadData(327742);
            healthBarSprite = new Sprite(data, false);
            data = Sprite.loadData(393259);
            gaugeSprite = new Sprite(data, false);
        }
        if (DCWind.drawLoadingBarAndCheckPause(75)) {
            return false;
        }
        if (gameMode == 3 && extraSprites == null) {
            extraSprites = new Sprite[7];
            data = Sprite.loadData(458801);
            extraSprites[0] = new Sprite(data, true);
            data = Sprite.loadData(458802);
            extraSprites[1] = new Sprite(data, true);
            data = Sprite.loadData(524289);
            extraSprites[2] = new Sprite(data, true);
            data = Sprite.loadData(458796);
            extraSprites[3] = new Sprite(data, true);
            data = Sprite.loadData(458799);
            extraSprites[4] = new Sprite(data, true);
            data = Sprite.loadData(458785);
            extraSprites[5] = new Sprite(data, true);
            data = Sprite.loadData(524305);
            extraSprites[6] = new Sprite(data, true);
        }
        if (DCWind.drawLoadingBarAndCheckPause(85)) {
            return false;
        }
        if (enemyFrameSprites == null) {
            enemyFrameSprites = new Sprite[4];
            data = Sprite.loadData(393220);
            enemyFrameSprites[0] = new Sprite(data, true);
            data = Sprite.loadData(393223);
            enemyFrameSprites[1] = new Sprite(data, true);
            data = Sprite.loadData(393229);
            enemyFrameSprites[2] = new Sprite(data, true);
            data = Sprite.loadData(393226);
            enemyFrameSprites[3] = new Sprite(data, true);
            data = Sprite.loadData(393255);
            shadowSprite = new Sprite(data, true);
            data = Sprite.loadData(393257);
            marksSprite = new Sprite(data, true);
        }
        if (DCWind.drawLoadingBarAndCheckPause(90)) {
            return false;
        }
        if (gameMode == 2 && bonusSprites == null) {
            bonusSprites = new Sprite[5];
            data = Sprite.loadData(393243);
            bonusSprites[0] = new Sprite(data, true);
            data = Sprite.loadData(393249);
            bonusSprites[1] = new Sprite(data, true);
            data = Sprite.loadData(393235);
            bonusSprites[2] = new Sprite(data, true);
            data = Sprite.loadData(393246);
            bonusSprites[3] = new Sprite(data, true);
            data = Sprite.loadData(393252);
            bonusSprites[4] = new Sprite(data, true);
            data = Sprite.loadData(589841);
            numberSprite = new Sprite(data, true);
            GameLogic.loadSprites();
            data = Sprite.loadData(262168);
            comboBarSprite = new Sprite(data, false);
            popupValues = new int[6];
            popupX = new int[6];
            popupY = new int[6];
            popupTimer = new int[6];
            bonusKind = new byte[15];
            bonusX = new byte[15];
            bonusY = new byte[15];
            bonusTimer = new int[15];
        }
        if (DCWind.drawLoadingBarAndCheckPause(95)) {
            return false;
        }
        return !DCWind.drawLoadingBarAndCheckPause(100);
    }

    /**
     * Releases and reloads the damage overlays and gauge sprite and fills spriteCache for every
     * type that has a sprite id, checking for a pause between steps.
     */
    public static final boolean reloadSprites() {
        int i;
        if (damageSprites != null) {
            for (i = 0; i < damageSpriteIds.length; i++) {
                if (damageSprites[i] != null) {
                    damageSprites[i].release();
                }
                damageSprites[i] = null;
            }
        }
        damageSprites = null;
        if (gaugeSprite != null) {
            gaugeSprite.release();
        }
        gaugeSprite = null;
        if (DCWind.drawLoadingBarAndCheckPause(20)) {
            return false;
        }
        if (DCWind.drawLoadingBarAndCheckPause(40)) {
            return false;
        }
        if (DCWind.drawLoadingBarAndCheckPause(50)) {
            return false;
        }
        for (i = 1; i < spriteCache.length; i++) {
            if (spriteCache[i] == null && unitSpriteIds[i] != -1) {
                short[] data = Sprite.loadData(unitSpriteIds[i]);
                spriteCache[i] = new Sprite(data, true);
            }
        }
        if (DCWind.drawLoadingBarAndCheckPause(60)) {
            return false;
        }
        if (damageSprites == null) {
            damageSprites = new Sprite[damageSpriteIds.length];
            for (i = 0; i < damageSpriteIds.length; i++) {
                short[] data = Sprite.loadData(damageSpriteIds[i]);
                damageSprites[i] = new Sprite(data, true);
            }
        }
        if (DCWind.drawLoadingBarAndCheckPause(70)) {
            return false;
        }
        if (gaugeSprite == null) {
            short[] data = Sprite.loadData(393259);
            gaugeSprite = new Sprite(data, false);
        }
        if (DCWind.drawLoadingBarAndCheckPause(80)) {
            return false;
        }
        return true;
    }

    /**
     * Loads the localized rank titles, message formats and the intro text wrapped to the screen
     * width.
     */
    public static void initStrings() {
        rankNames = new String[]{GameScreen.getString(131), GameScreen.getString(132), GameScreen.getString(133),
                GameScreen.getString(134), GameScreen.getString(135), GameScreen.getString(136),
                GameScreen.getString(137), GameScreen.getString(138), GameScreen.getString(139),
                GameScreen.getString(140), GameScreen.getString(141), GameScreen.getString(142),
                GameScreen.getString(143), GameScreen.getString(144), GameScreen.getString(145),
                GameScreen.getString(146), GameScreen.getString(147), GameScreen.getString(148),
                GameScreen.getString(149), GameScreen.getString(150)};
        messages = new String[4];
        messages[0] = GameScreen.getString(155);
        messages[1] = GameScreen.getString(156);
        messages[2] = GameScreen.getString(157);
        messages[3] = GameScreen.getString(158);
        introText = Drawing.wrapText(GameScreen.getString(130), Drawing.textFont,
                GameScreen.getScreenWidth() - 12);
    }

    /**
     * Reorders the unit arrays, keeping h aligned with grid when given. First a bubble sort moves
     * empty slots and pickups ahead of buildings and orders buildings by ascending row; drawGame
     * relies on this back-to-front order.
     */
    public static final void sortUnits(int[] grid, int[] h) {
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < grid.length - 1; i++) {
                int type;
                int nextType;
                if ((type = grid[i] >> 8 & 0xff) != 255 && type < tileTypeA
                        && ((nextType = grid[i + 1] >> 8 & 0xff) == 255 || nextType >= tileTypeA
                        || (grid[i] >> 16 & 0xff) > (grid[i + 1] >> 16 & 0xff))) {
                    sorted = false;
                    int ind = grid[i];
                    grid[i] = grid[i + 1];
                    grid[i + 1] = ind;
                    if (h != null) {
                        ind = h[i];
                        h[i] = h[i + 1];
                        h[i + 1] = ind;
                    }
                }
            }
        }
        // limit becomes the first building; everything after it is a building.
        int limit = grid.length;
        for (int i = 0; i < grid.length; i++) {
            if ((grid[i] >> 8 & 0xff) < tileTypeA) {
                limit = i;
                break;
            }
        }
        // bring overlapping buildings into drawing order
        int i = limit;
        while (i < grid.length - 1) {
            int mapTilCol = grid[i] >>> 24;
            int mapTilRow = grid[i] >> 16 & 0xff;
            int mapTxL = mapTilCol + 100;
            int mapTyL = mapTilRow - 100;
            for (int j = i + 1; j < grid.length; j++) {
                int cell = grid[j] >> 8 & 0xff;
                int mapTxR = grid[j] >>> 24;
                int mapTyR = grid[j] >> 16 & 0xff;
                int mapBxR = mapTxR + (tileSizes[cell << 1] - 1);
                int mapByR = mapTyR - (tileSizes[(cell << 1) + 1] - 1);
                // Moves forward the first later building whose right column reaches this one's
                // column and whose top row is at or above this one's row; the ±100 bounds leave
                // the other two sides open. The same slot is then checked again.
                if (mapTxL >= mapTxR && mapTilCol <= mapBxR && mapTilRow >= mapByR && mapTyL <= mapTyR) {
                    int ind = grid[i];
                    grid[i] = grid[j];
                    grid[j] = ind;
                    if (h != null) {
                        ind = h[i];
                        h[i] = h[j];
                        h[j] = ind;
                    }
                    break;
                }
                if (j == grid.length - 1) {
                    i++;
                }
            }
        }
    }

    /**
     * Returns the live array, so callers see later captures.
     */
    public static final int[] getRecentHits() {
        return recentHits;
    }

    public static final void setLoadStage(int index) {
        loadStage = index;
    }

    /**
     * Moves to the next level. Past the fifth entry the map index cycles through entries 2 to 4:
     * difficulty 5 uses entry 2, 6 uses 3, 7 uses 4, 8 uses 2 again.
     */
    public static final void advanceLevel() {
        int mapIdx = ++difficulty;
        if (difficulty >= levelLoadStages.length) {
            mapIdx = (difficulty - 2) % (levelLoadStages.length - 2) + 2;
        }
        loadStage = levelLoadStages[mapIdx];
    }

    /**
     * Uses levelOrder instead of levelLoadStages and does not wrap, so difficulty must stay below
     * 5.
     */
    public static final void nextLevel() {
        difficulty++;
        loadStage = levelOrder[difficulty];
    }

    /**
     * Draws the intro in state 7; otherwise, back to front: map, pickups, shadows, trail, units
     * with the hero inserted at its depth, the rest of the hero, ring, labels, enemies, HUD,
     * target arrow and menu.
     */
    public static final void drawGame(Graphics g) {
        if (nextState == 7) {
            GameLogic.drawFigureScene(g, 1);
            introScroll = DCWind.writeTextWithEffect(g, introText, introScroll);
            return;
        }
        drawMap(g);
        if (gameMode == 2) {
            for (int i = 0; i < bonusCount; i++) {
                // Pickups show from one to ten seconds after dropping and blink every 200
                // milliseconds after eight.
                if (bonusTimer[i] > 1000 && bonusTimer[i] < 10000) {
                    int tmp_x = bonusX[i] * 24 - viewX;
                    int tmp_y = bonusY[i] * 24 - viewY;
                    if (bonusTimer[i] < 8000 || bonusTimer[i] / 200 % 2 == 0) {
                        bonusSprites[bonusKind[i]].draw(g, tmp_x, tmp_y);
                    }
                }
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyState[i] == 0 || enemyState[i] == 3) {
                int tmp_eX = (enemyX[i] >> 8) - viewX;
                int tmp_eY = (enemyY[i] >> 8) - viewY;
                shadowSprite.draw(g, tmp_eX, tmp_eY);
            }
        }
        // The trail is drawn from the oldest sample to the newest, shading from (191, 189, 114) to
        // (255, 255, 255) across its 24 segments.
        int trailIdx = trailIndex;
        int px = (trail[trailIdx++] >> 8) - viewX;
        int py = (trail[trailIdx++] >> 8) - viewY;
        trailIdx %= trail.length;
        int segments = (trail.length >> 1) - 1;
        for (int i = 0; i < (trail.length >> 1) - 1; i++) {
            int npx = px;
            int npy = py;
            px = (trail[trailIdx++] >> 8) - viewX;
            py = (trail[trailIdx++] >> 8) - viewY;
            trailIdx %= trail.length;
            g.setColor(191 + (i << 6) / (segments - 1), 189 + i * 66 / (segments - 1),
                    114 + i * 141 / (segments - 1));
            g.drawLine(npx, npy, px, py);
        }
        int heroScreenY = (heroY >> 8) - viewY;
        boolean tmp_drawn = false;
        for (int i = 0; i < unitGrid.length; i++) {
            int tmp_r = unitGrid[i];
            int tmp_it = tmp_r >> 8 & 0xff;
            if (tmp_it == 255 || tmp_it < typeId1) {
                continue;
            }
            int tmp_x = (tmp_r >>> 24) * 24 - viewX;
            // Screen y of the bottom edge of the unit's anchor row.
            int tmp_y = (tmp_r >> 16 & 0xff) * 24 + 24 - viewY;
            if (tmp_it == tileTypeA || tmp_it == tileTypeB) {
                int tmp_max = 1000;
                int tmp_timer = tileTimerA;
                if (tmp_it == tileTypeB) {
                    tmp_max = 4000;
                    tmp_timer = tileTimerB;
                }
                // Moving units are drawn partway to their next cell: with tileTimerA at 250, type
                // A has moved 24 * 750 / 1000 = 18 pixels.
                int tmp_moveX = 24 * (tmp_max - tmp_timer) / tmp_max;
                int tmp_moveY = 24 * (tmp_max - tmp_timer) / tmp_max;
                switch (tmp_r & 0xff) {
                    case 0:
                        tmp_y -= tmp_moveY;
                        break;
                    case 1:
                        tmp_y += tmp_moveY;
                        break;
                    case 2:
                        tmp_x -= tmp_moveX;
                        break;
                    case 3:
                        tmp_x += tmp_moveX;
                        break;
                    default:
                        break;
                }
            }
            if (tmp_it >= tileTypeA) {
                tmp_x += 12;
                tmp_y -= 12;
            } else {
                // The first pass of the hero is drawn before the first building whose top edge
                // lies below the hero, so nearer buildings cover it.
                int tmp_bott = tmp_y - tileSizes[(tmp_it << 1) + 1] * 24;
                if (!tmp_drawn && heroScreenY < tmp_bott) {
                    drawEntities(g, true);
                    tmp_drawn = true;
                }
            }
            Sprite tmp_s = spriteCache[tmp_it];
            int tmp_depY = 0;
            int tmp_data = unitState[i];
            if ((gameMode == 0 || gameMode == 3) && tmp_it < tileTypeA) {
                int tmp_valIt = tmp_data & 0xff;
                int tmp_flags = tmp_data >> 25 & 1;
                // A building with no health sinks 12 pixels; one hit this pass shakes by up to 5.
                if (tmp_valIt == 0) {
                    tmp_depY = -12;
                } else if (tmp_flags == 1) {
                    tmp_depY = -randomInt(6);
                }
            }
            int tmp_w = tmp_s.getWidth();
            int tmp_h = tmp_s.getHeight();
            int tmp_px = tmp_x - tmp_s.getRefX();
            int tmp_py = tmp_y + tmp_depY - tmp_s.getRefY();
            // Skips units whose sprite box is fully off screen.
            if (tmp_px + tmp_w - 1 < 0 || tmp_px >= screenWidth || tmp_py + tmp_h - 1 < 0 || tmp_py >= screenHeight) {
                continue;
            }
            if (tmp_it == tileTypeA || tmp_it == tileTypeB) {
                tmp_s.setFrame(tmp_r & 0xff);
            }
            tmp_s.draw(g, tmp_x, tmp_y + tmp_depY);
            if (gameMode == 1 || tmp_it >= tileTypeA) {
                continue;
            }
            // The overlay shows once the gauge is at most 60 percent. With a ceiling of 80 and
            // gauge 40, 5 * 40 / 80 - 2 gives frame 0; larger losses reach frame 2 at most.
            int tmp_frames = damageSprites.length + 2;
            int tmp_val = tmp_data >> 8 & 0xff;
            int tmp_gaugeMax = tileGaugeMax[tileKind[tmp_it]];
            int tmp_gaugeFrm;
            if ((tmp_gaugeFrm = tmp_frames * (tmp_gaugeMax - tmp_val) / tmp_gaugeMax - 2) >= damageSprites.length) {
                tmp_gaugeFrm = damageSprites.length - 1;
            }
            if (tmp_gaugeFrm >= 0) {
                int tmp_cols = tileSizes[tmp_it << 1];
                int tmp_rows = tileSizes[(tmp_it << 1) + 1];
                for (int j = 0; j < tmp_rows; j++) {
                    for (int k = 0; k < tmp_cols; k++) {
                        damageSprites[tmp_gaugeFrm].draw(g, tmp_x + k * 24, tmp_y - j * 24 + tmp_depY);
                    }
                }
            }
            if (gameMode == 0 || gameMode == 3) {
                int tmp_barY = tmp_py + tmp_depY;
                int tmp_barX = tmp_x + (tmp_w >> 1);
                if (canTarget(tmp_it, heroTier)) {
                    int tmp_health = tmp_data & 0xff;
                    int tmp_healthMax = tileHealthMax[tileKind[tmp_it]];
                    int tmp_gauge = tmp_data >> 8 & 0xff;
                    int tmp_gMax = tileGaugeMax[tileKind[tmp_it]];
                    // Health frames run from 1 (full) to 9, gauge frames from 0 (full) to 9.
                    healthBarSprite.setFrame(8 * (tmp_healthMax - tmp_health) / tmp_healthMax + 1);
                    healthBarSprite.draw(g, tmp_barX, tmp_barY);
                    gaugeSprite.setFrame(9 * (tmp_gMax - tmp_gauge) / tmp_gMax);
                    gaugeSprite.draw(g, tmp_barX, tmp_barY);
                }
            }
        }
        if (!tmp_drawn) {
            drawEntities(g, true);
        }
        drawEntities(g, false);
        int[] ringColors = {4373969, 7657704, 12843007, 16054503};
        if (ringRadius >= 0) {
            // Four circles 8 pixels apart; ringRadius is used as the base box size, centred on the
            // ring point.
            int tmp_k = ringRadius / 2;
            int tmp_step = 8;
            for (int i = 0; i < 4; i++) {
                g.setColor(ringColors[i]);
                g.drawArc(ringX - viewX - i * tmp_step - tmp_k, ringY - viewY - i * tmp_step - tmp_k,
                        ringRadius + (i * tmp_step << 1), ringRadius + (i * tmp_step << 1), 0, 360);
            }
        }
        if (gameMode == 2) {
            for (int i = 0; i < popupCount; i++) {
                int tmp_x = popupX[i] - viewX;
                // Labels rise one pixel per 100 milliseconds; drawDigits aligns on the last digit,
                // so the x is advanced 8 pixels per extra digit.
                int tmp_y = popupY[i] - viewY - popupTimer[i] / 100;
                numberSprite.setFrame(11);
                numberSprite.draw(g, tmp_x, tmp_y);
                int tmp_dx = tmp_x + numberSprite.getWidth();
                numberSprite.setFrame(10);
                numberSprite.draw(g, tmp_dx, tmp_y);
                tmp_dx += 8;
                int tmp_r = popupValues[i];
                while (tmp_r >= 10) {
                    tmp_r /= 10;
                    tmp_dx += 8;
                }
                drawDigits(g, popupValues[i], tmp_dx, tmp_y, numberSprite);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyState[i] != 4) {
                int tmp_x = (enemyX[i] >> 8) - viewX;
                int tmp_y = (enemyY[i] >> 8) - viewY;
                if (enemyState[i] != 1 && enemyState[i] != 3) {
                    // Enemies not leaving or falling show a mark that rises with the charge timer.
                    marksSprite.draw(g, tmp_x, tmp_y - (enemyHeight[i] >> 8) + (enemyTimer[i] >> 8));
                }
                enemyFrameSprites[enemyFrame[i]].draw(g, tmp_x, tmp_y - (enemyHeight[i] >> 8));
            }
        }
        if (nextState != 6) {
            if (gameMode != 3) {
                // Seconds round up. Under ten seconds the clock blinks; 75500 milliseconds shows
                // as 01:16.
                int tmp_seconds = (timeLeft + 999) / 1000;
                if (tmp_seconds > 10 || timeLeft % 200 <= 100) {
                    int tmp_min = tmp_seconds / 60;
                    int tmp_sec = tmp_seconds % 60;
                    int tmp_x = digitSprite.getWidth();
                    int tmp_y = tmp_x;
                    digitSprite.setFrame(13);
                    digitSprite.draw(g, tmp_x, tmp_y);
                    int tmp_dx = tmp_x + digitSprite.getWidth();
                    digitSprite.setFrame(tmp_min / 10 % 10);
                    digitSprite.draw(g, tmp_dx, tmp_y);
                    tmp_dx += 8;
                    digitSprite.setFrame(tmp_min % 10);
                    digitSprite.draw(g, tmp_dx, tmp_y);
                    tmp_dx += 8;
                    digitSprite.setFrame(12);
                    digitSprite.draw(g, tmp_dx, tmp_y);
                    tmp_dx += 8;
                    digitSprite.setFrame(tmp_sec / 10 % 10);
                    digitSprite.draw(g, tmp_dx, tmp_y);
                    tmp_dx += 8;
                    digitSprite.setFrame(tmp_sec % 10);
                    digitSprite.draw(g, tmp_dx, tmp_y);
                }
            }
            if (gameMode == 2) {
                int tmp_w = digitSprite.getWidth();
                drawDigits(g, score, screenWidth - tmp_w - 8, tmp_w, digitSprite);
                if (comboCount >= 2) {
                    int[] tmp_colors = {14800161, 5693729, 2220466, 14754133, 14770209};
                    int tmp_color = tmp_colors[randomInt(tmp_colors.length)];
                    int tmp_barW = comboBarSprite.getWidth();
                    int tmp_barH = comboBarSprite.getHeight();
                    int tmp_x = screenWidth >> 1;
                    // The combo bar sits at the bottom centre, and its fill shows the part of the
                    // combo window left.
                    int tmp_y = screenHeight + (comboBarSprite.getRefY() << 1) - tmp_barH;
                    comboBarSprite.draw(g, tmp_x, tmp_y);
                    int tmp_left = tmp_x - comboBarSprite.getRefX();
                    int tmp_top = tmp_y - comboBarSprite.getRefY();
                    g.setColor(tmp_color);
                    g.fillRect(tmp_left + 3, tmp_top + 3, (tmp_barW - 6) * comboTimer / comboMax, tmp_barH - 6);
                    int tmp_lx = tmp_left + (tmp_barW + 4);
                    digitSprite.setFrame(14);
                    digitSprite.draw(g, tmp_lx, tmp_top);
                    int tmp_nx = tmp_lx + digitSprite.getWidth();
                    int tmp_tM = comboCount;
                    while (tmp_tM >= 10) {
                        tmp_tM /= 10;
                        tmp_nx += 8;
                    }
                    drawDigits(g, comboCount, tmp_nx, tmp_top, digitSprite);
                }
            } else {
                int tmp_H = hudSprites[0].getWidth();
                int tmp_x = screenWidth - tmp_H - (tmp_H >> 3);
                int tmp_y = tmp_H >> 2;
                hudSprites[0].draw(g, tmp_x, tmp_y);
                // Only (heroLevel + 1) eighths of the gauge image show, from the bottom, through
                // the clip.
                int tmp_fill = hudSprites[1].getHeight() / 8 * (heroLevel + 1);
                g.setClip(0, tmp_y - hudSprites[1].getRefY() + hudSprites[1].getHeight() - tmp_fill, screenWidth,
                        tmp_fill);
                hudSprites[1].draw(g, tmp_x, tmp_y);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Stacked bars show the tiers reached, with the top one partial in proportion to
                // progress toward the next threshold. At the level cap the bars blink, visible 300
                // of every 400 milliseconds.
                if (heroTier < heroLevel || elapsedTicks % 400 < 300) {
                    int[] tmp_colors = {-16759206, -13656386};
                    int tmp_barW = 4;
                    int tmp_bx = tmp_x - hudSprites[1].getRefX() + (hudSprites[1].getWidth() - 4 >> 1);
                    int tmp_by = tmp_y - hudSprites[1].getRefY() + hudSprites[1].getHeight();
                    int tmp_k = powerThresholds[heroTier];
                    int tmp_mY = powerThresholds[heroTier + 1];
                    for (int j = 0; j <= heroTier + 1; j++) {
                        if (j == heroTier + 1) {
                            if (heroPower - tmp_k == 0) {
                                break;
                            }
                            tmp_barW = (heroPower - tmp_k) * tmp_barW / (tmp_mY - tmp_k);
                        }
                        for (int k = 0; k <= 1; k++) {
                            tmp_by -= 2 + (k << 1);
                            g.setColor(tmp_colors[k]);
                            int tmp_extra = k << 1;
                            if (j == heroTier + 1 && tmp_extra > 0) {
                                tmp_extra--;
                            }
                            g.fillRect(tmp_bx - k, tmp_by, tmp_barW + tmp_extra, 1 + k * 3);
                        }
                        tmp_barW += 6;
                        tmp_bx -= 3;
                    }
                }
                if (nextState == 0 && gameMode == 0 && !messageShown) {
                    menuPanel.draw(g, 0, screenHeight);
                }
            }
            // arrow towards the nearest target
            if (gameMode == 2 || targetType != 0) {
                int tmp_best = 999999;
                int tmp_ind = -1;
                int hx = heroX >> 8;
                int hy = heroY >> 8;
                // Finds the unit closest to the hero by approxDist: any building in mode 2,
                // otherwise only units of targetType.
                for (int j = 0; j < unitGrid.length; j++) {
                    int tmp_kind;
                    int tmp_dist;
                    if ((tmp_kind = unitGrid[j] >> 8 & 0xff) != 255 && tmp_kind < tileTypeA
                            && (gameMode == 2 || tmp_kind == targetType)
                            && (tmp_dist = approxDist((unitGrid[j] >>> 24) * 24 - hx,
                            (unitGrid[j] >> 16 & 0xff) * 24 - hy)) < tmp_best) {
                        tmp_ind = j;
                        tmp_best = tmp_dist;
                    }
                }
                int tmp_x = hx + 2;
                int tmp_y = hy + 2;
                if (tmp_ind != -1) {
                    int tmp_kind = unitGrid[tmp_ind] >> 8 & 0xff;
                    int tmp_w = tileSizes[tmp_kind << 1] * 24;
                    int tmp_h = tileSizes[(tmp_kind << 1) + 1] * 24;
                    tmp_x = (unitGrid[tmp_ind] >>> 24) * 24 + (tmp_w >> 1);
                    tmp_y = (unitGrid[tmp_ind] >> 16 & 0xff) * 24 + (tmp_h >> 1);
                }
                boolean tmp_o = false;
                int tmp_dx = tmp_x - hx;
                int tmp_dy = tmp_y - hy;
                int tmp_posX = tmp_x - viewX;
                int tmp_posY = tmp_y - viewY;
                int tmp_hx = (heroX >> 8) - viewX;
                int tmp_hy = (heroY >> 8) - viewY;
                // When the target is off screen, the line from hero to target is cut at the screen
                // edge on its longer axis and the arrow is drawn there.
                if (Math.abs(tmp_dx) >= Math.abs(tmp_dy)) {
                    if (tmp_dx != 0) {
                        if (tmp_posX < 0) {
                            tmp_posY = tmp_hy - tmp_hx * (tmp_posY - tmp_hy) / (tmp_posX - tmp_hx);
                            tmp_posX = 0;
                            tmp_o = true;
                        }
                        if (tmp_posX > screenWidth) {
                            tmp_posY = tmp_hy + (screenWidth - tmp_hx) * (tmp_posY - tmp_hy) / (tmp_posX - tmp_hx);
                            tmp_posX = screenWidth;
                            tmp_o = true;
                        }
                    }
                } else if (tmp_dy != 0) {
                    if (tmp_posY < 0) {
                        tmp_posX = tmp_hx - tmp_hy * (tmp_posX - tmp_hx) / (tmp_posY - tmp_hy);
                        tmp_posY = 0;
                        tmp_o = true;
                    }
                    if (tmp_posY > screenHeight) {
                        tmp_posX = tmp_hx + (screenHeight - tmp_hy) * (tmp_posX - tmp_hx) / (tmp_posY - tmp_hy);
                        tmp_posY = screenHeight;
                        tmp_o = true;
                    }
                }
                int tmp_px = Math.max(0, Math.min(tmp_posX, screenWidth));
                int tmp_py = Math.max(0, Math.min(tmp_posY, screenHeight));
                if (tmp_o) {
                    // The arrowhead points along the line: its tip is at the edge, its wings 36
                    // pixels back and 18 to each side, and the notch 24 pixels back.
                    int tmp_len = approxDist(tmp_dx, tmp_dy);
                    int tmp_nx = tmp_dy;
                    int tmp_ny = -tmp_dx;
                    int tmp_px0 = tmp_px - tmp_dx * 36 / tmp_len - tmp_nx * 18 / tmp_len;
                    int tmp_py0 = tmp_py - tmp_dy * 36 / tmp_len - tmp_ny * 18 / tmp_len;
                    int tmp_px1 = tmp_px - tmp_dx * 24 / tmp_len;
                    int tmp_py1 = tmp_py - tmp_dy * 24 / tmp_len;
                    int tmp_px2 = tmp_px - tmp_dx * 36 / tmp_len + tmp_nx * 18 / tmp_len;
                    int tmp_py2 = tmp_py - tmp_dy * 36 / tmp_len + tmp_ny * 18 / tmp_len;
                    DirectGraphics tmp_dg = DirectUtils.getDirectGraphics(g);
                    tmp_dg.fillTriangle(tmp_px, tmp_py, tmp_px0, tmp_py0, tmp_px1, tmp_py1, -2560);
                    tmp_dg.fillTriangle(tmp_px, tmp_py, tmp_px2, tmp_py2, tmp_px1, tmp_py1, -2560);
                    g.setColor(-16777216 + 6161926);
                    g.drawLine(tmp_px, tmp_py, tmp_px0, tmp_py0);
                    g.drawLine(tmp_px1, tmp_py1, tmp_px0, tmp_py0);
                    g.drawLine(tmp_px1, tmp_py1, tmp_px2, tmp_py2);
                    g.drawLine(tmp_px, tmp_py, tmp_px2, tmp_py2);
                }
                // While the hero's tier is too low, every target unit gets a bobbing marker above
                // it.
                if (gameMode != 2 && !canTarget(targetType, heroTier)) {
                    for (int j = 0; j < unitGrid.length; j++) {
                        int tmp_kind;
                        if ((tmp_kind = unitGrid[j] >> 8 & 0xff) == targetType) {
                            int tmp_w = tileSizes[tmp_kind << 1] * 24;
                            int tmp_h = tileSizes[(tmp_kind << 1) + 1] * 24;
                            int tmp_mx = (unitGrid[j] >>> 24) * 24 + (tmp_w >> 1);
                            int tmp_my = (unitGrid[j] >> 16 & 0xff) * 24 - (elapsedTicks >> 6) % (tmp_h >> 1);
                            g.drawImage(targetImage, tmp_mx - viewX, tmp_my - viewY, 33);
                        }
                    }
                }
            }
        }
        if (nextState == 5) {
            // The menu enters from below as slideOffset falls to zero.
            DCWind.smMenu[17].draw(g, 0, -slideOffset * screenHeight >> 9);
        }
    }

    /**
     * Draws the hero in two passes. The first (first true) draws the burst, orbiters, head
     * segments 0 to 2 and the head effect; the second draws particles, segments 3 and up, and
     * markers, so the tail lies over buildings.
     */
    private static final void drawEntities(Graphics g, boolean first) {
        int heroSpriteIdx = heroTier;
        if (first && !fireSprites[0].isFinished()) {
            fireSprites[0].draw(g, flashX - viewX, flashY - viewY);
        }
        if (!first) {
            for (int i = 0; i < dustData.length / 3; i++) {
                int tmp_k;
                if ((tmp_k = dustData[i * 3 + 1]) > 0) {
                    int tmp_angle = dustData[i * 3];
                    // Particle distance rises from 0 at the end of life to the segment width at
                    // 1500 milliseconds left, and is about 0.29 of it at spawn.
                    int tmp_dist = (Math.abs(Math.abs(tmp_k - 1500) - 1500) << 1)
                            * heroSprites[heroSpriteIdx].getWidth() / 3000;
                    int sirr = dustData[i * 3 + 2];
                    int tmp_x = heroX + (tmp_dist * cosValue(tmp_angle >> 8) >> 8);
                    int tmp_y = heroY + (tmp_dist * sinValue(tmp_angle >> 8) >> 8);
                    tmp_x = (tmp_x >> 8) - viewX;
                    tmp_y = (tmp_y >> 8) - viewY;
                    if (sirr <= 0) {
                        dustSprites[Math.abs(sirr)].draw(g, tmp_x, tmp_y);
                    } else {
                        spriteCache[sirr].draw(g, tmp_x, tmp_y);
                    }
                }
            }
        }
        int px = (heroX >> 8) - viewX;
        int py = (heroY >> 8) - viewY;
        // Segment 0 sits on the hero; each later segment sits between two older trail samples,
        // blended by trailTimer.
        int t = trailIndex - 2;
        int tmp_trC = trailTimer;
        if (t < 0) {
            t = trail.length - 2;
        }
        int tx = trail[t];
        int ty = trail[t + 1];
        t -= 2;
        // Orbiters circle about 42 pixels out, spaced by 128 or 85 table steps, each drawn with a
        // head and two trailing segments 10 steps behind.
        if (first && gameMode == 2 && bonusLevel > 0) {
            int tmp_k = 0;
            for (int i = 0; i < bonusLevel; i++) {
                if (bonusLevel == 2) {
                    tmp_k += 128;
                }
                if (bonusLevel == 3) {
                    tmp_k += 85;
                }
                int sin = (bonusPhase + tmp_k) % 255;
                int nx = px + (cosValue(sin) * 30 * 24 / 17 >> 16);
                int ny = py + (sinValue(sin) * 30 * 24 / 17 >> 16);
                heroSprites[0].draw(g, nx, ny);
                heroSprites[1].draw(g, nx, ny);
                for (int j = 0; j < 2; j++) {
                    sin = (sin - 10) % 255;
                    nx = px + (cosValue(sin) * 30 * 24 / 17 >> 16);
                    ny = py + (sinValue(sin) * 30 * 24 / 17 >> 16);
                    heroSprites[j + 2].draw(g, nx, ny);
                }
            }
        }
        // body segments follow the recorded trail
        for (int i = 0; i <= heroSpriteIdx; i++) {
            // While frozen, segments show only on every other 100-millisecond tick.
            if ((first || i > 2) && (freezeTimer <= 0 || freezeFlag == 1)) {
                heroSprites[i].draw(g, px, py);
            }
            if (first && i == 0) {
                int tmp_k;
                if ((tmp_k = heroTier / 3 << 1) < 4 && heroTurnDir < 0) {
                    tmp_k++;
                }
                heroEffectSprites[tmp_k].draw(g, px, py);
            }
            if (first && i == 2) {
                break;
            }
            if (t < 0) {
                t = trail.length - 2;
            }
            int ppx = tx;
            int ppy = ty;
            tx = trail[t];
            ty = trail[t + 1];
            t -= 2;
            int tmp_waveX = 0;
            int tmp_waveY = 0;
            int tmp_height;
            // Above tier 3, body segments sway sideways, more for segments further back and for
            // higher tiers.
            if ((tmp_height = heroTier - 3) > 0) {
                tmp_waveX = (sinValue((elapsedTicks >> 2) + (i << 4)) * i >> 15) * tmp_height >> 2;
                tmp_waveY = (sinValue((elapsedTicks >> 2) + (i << 3)) * i >> 16) * tmp_height >> 2;
            }
            px = (ppx + (tx - ppx) * tmp_trC / trailInterval >> 8) - viewX - tmp_waveX;
            py = (ppy + (ty - ppy) * tmp_trC / trailInterval >> 8) - viewY - tmp_waveY;
        }
        if (!first) {
            for (int i = 0; i < markerSprites.length; i++) {
                if (!markerSprites[i].isFinished()) {
                    int origX = markerPos[i << 1] * 24 + 12 - viewX;
                    int origY = markerPos[(i << 1) + 1] * 24 + 12 - viewY;
                    markerSprites[i].draw(g, origX, origY);
                }
            }
        }
    }

    /**
     * Draws num with its last digit at dx and each higher digit 8 pixels further left, recursing
     * on num / 10 first.
     */
    private static void drawDigits(Graphics g, int num, int dx, int dy, Sprite sprite) {
        int left = num / 10;
        int right = num % 10;
        if (left > 0) {
            drawDigits(g, left, dx - 8, dy, sprite);
        }
        sprite.setFrame(right);
        sprite.draw(g, dx, dy);
    }

    /**
     * Draws the digits of num's magnitude leftwards from dx, then, with showPlus, a sign glyph
     * left of them: frame 10 for non-negative, 11 for negative. drawSide 4 first moves dx right by
     * 8 per extra digit; 123 from 0 puts 3 at 16, 1 at 0 and the sign at -8.
     */
    public static void drawNumberField(Graphics g, int num, boolean showPlus, int dx, int dy, int drawSide,
            Sprite sprite) {
        int i = 1;
        if (num < 0) {
            num = -num;
            i = 0;
        }
        if (drawSide == 4) {
            int tmp_num = num;
            while (tmp_num >= 10) {
                tmp_num /= 10;
                dx += 8;
            }
        }
        do {
            sprite.setFrame(num % 10);
            num /= 10;
            sprite.draw(g, dx, dy);
            dx -= 8;
        } while (num > 0);
        if (showPlus) {
            if (i != 0) {
                sprite.setFrame(10);
            } else {
                sprite.setFrame(11);
            }
            sprite.draw(g, dx, dy);
        }
    }

    /**
     * Rebuilds the soft-key slots for the current mode and state.
     */
    public static final void restoreMenu() {
        GameScreen.clearSlots();
        if (gameMode == 0) {
            if (nextState == 5) {
                GameScreen.updateSlot(2, 0);
                GameScreen.updateSlot(7, 0);
                return;
            }
            GameScreen.updateSlot(9, 0);
            GameScreen.updateSlot(10, 0);
            return;
        }
        if (gameMode == 2) {
            if (nextState == 7) {
                GameScreen.updateSlot(14, 0);
                return;
            }
            GameScreen.updateSlot(9, 0);
            return;
        }
        if (gameMode == 3) {
            GameScreen.updateSlot(9, 0);
        }
    }

    public static final Sprite[] getSpriteCache() {
        return spriteCache;
    }

    public static final byte[] getMapData() {
        return mapData;
    }

    /**
     * Returns the cell's sheet index as 0 to 255, or -1 outside the map.
     */
    public static final int getCell(int cx, int cy) {
        if (cx >= 0 && cx < mapWidth && cy >= 0 && cy < mapHeight) {
            return mapData[cy * mapWidth + cx] & 0xff;
        }
        return -1;
    }

    public static final int getMapWidth() {
        return mapWidth;
    }

    public static final int getMapHeight() {
        return mapHeight;
    }

    /**
     * Reads map index from dis: after skipping one byte and index * 4 bytes, it reads an offset
     * and skips that many bytes to the map's size and cells, then the object records. Then it
     * builds the tile sheet, exit codes and replacement table.
     */
    public static final boolean loadMap(DataInputStream dis, int index) {
        try {
            byte[] tmp_lB = new byte[maxTileImages];
            mapData = null;
            System.gc();
            dis.read();
            dis.skip(index << 2);
            dis.skip(dis.readInt());
            mapWidth = dis.read();
            mapHeight = dis.read();
            int tmp_minW = GameScreen.getScreenWidth() / 24 + 1;
            int tmp_minH = GameScreen.getScreenHeight() / 24 + 1;
            int tmp_oW = mapWidth;
            int tmp_oH = mapHeight;
            int tmp_x = 0;
            int tmp_y = 0;
            boolean tmp_enlarged = false;
            // small maps are centred inside a screen-sized area
            if (mapWidth < tmp_minW) {
                // A screen 240 pixels wide needs 11 columns; a 7-column map is placed 2 columns
                // in.
                tmp_x = tmp_minW - mapWidth >> 1;
                mapWidth = tmp_minW;
                tmp_enlarged = true;
            }
            if (mapHeight < tmp_minH) {
                tmp_y = tmp_minH - mapHeight >> 1;
                mapHeight = tmp_minH;
                tmp_enlarged = true;
            }
            mapData = new byte[mapWidth * mapHeight];
            if (tmp_enlarged) {
                for (int i = 0; i < mapData.length; i++) {
                    // Padding cells get sheet cell 1.
                    mapData[i] = 1;
                }
                for (int r = 0; r < tmp_oH; r++) {
                    for (int c = 0; c < tmp_oW; c++) {
                        mapData[(r + tmp_y) * mapWidth + (c + tmp_x)] = dis.readByte();
                    }
                }
            } else {
                dis.read(mapData, 0, mapData.length);
            }
            short val = dis.readShort();
            unitCountTotal = 0;
            buildingCount = 0;
            for (int i = 0; i < 100; i++) {
                unitGrid[i] = 65280;
            }
            spawnSlotCount = 0;
            if (DCWind.drawLoadingBarAndCheckPause(5)) {
                return false;
            }
            for (int i = 0; i < val; i++) {
                int tmp_kind;
                // Record kinds: 0 lists the tile images and the hero start, tileTypeA a spawn
                // point, tileTypeB a home area with a count, and any other kind one building at a
                // cell.
                if ((tmp_kind = dis.read()) == 0) {
                    tileImageCount = dis.read();
                    for (int j = 0; j < tileImageCount; j++) {
                        tmp_lB[j] = (byte) dis.read();
                    }
                    // Hero start is the cell's top-left corner in 8-bit fixed point.
                    heroX = (dis.readUnsignedByte() + tmp_x) * 24 << 8;
                    heroY = (dis.readUnsignedByte() + tmp_y) * 24 << 8;
                } else if (tmp_kind == tileTypeA) {
                    spawnSlots[spawnSlotCount] = dis.readUnsignedByte() + tmp_x << 24
                            | dis.readUnsignedByte() + tmp_y << 16 | dis.readUnsignedByte();
                    spawnSlotCount++;
                } else if (tmp_kind == tileTypeB) {
                    int tmp_areaX = dis.readUnsignedByte() + tmp_x;
                    int tmp_areaY = dis.readUnsignedByte() + tmp_y;
                    int tmp_areaW = dis.readUnsignedByte();
                    int tmp_areaH = dis.readUnsignedByte();
                    int tmp_count = dis.readUnsignedByte();
                    // Each home-area unit starts at a random cell of the area and keeps the area
                    // in its unitState slot.
                    for (int j = 0; j < tmp_count; j++) {
                        int tmp_col = tmp_areaX + randomInt(tmp_areaW);
                        int tmp_row = tmp_areaY + randomInt(tmp_areaH);
                        unitState[unitCountTotal] = tmp_areaX << 24 | tmp_areaY << 16 | tmp_areaW << 8 | tmp_areaH;
                        unitGrid[unitCountTotal] = tmp_col << 24 | tmp_row << 16 | tmp_kind << 8
                                | pickTurn(tmp_col, tmp_row, unitCountTotal);
                        unitCountTotal++;
                    }
                } else {
                    unitGrid[unitCountTotal] = dis.readUnsignedByte() + tmp_x << 24
                            | dis.readUnsignedByte() + tmp_y << 16 | tmp_kind << 8 | unitParams[tmp_kind][0];
                    unitState[unitCountTotal] = tileGaugeMax[tileKind[tmp_kind]] << 8
                            | tileHealthMax[tileKind[tmp_kind]];
                    unitCountTotal++;
                    buildingCount++;
                }
            }
            dis.close();
            if (DCWind.drawLoadingBarAndCheckPause(10)) {
                return false;
            }
            Graphics tmp_g = tileSheet.getGraphics();
            // Stacks each listed image down the sheet; continuation rows of a taller image are
            // marked 256 in tileStackSlot.
            int tmp_count = 0;
            for (int i = 0; i < tileImageCount; i++) {
                byte tmp_id = tmp_lB[i];
                tileStackSlot[tmp_count] = tmp_id;
                Image tmp_im = GameScreen.getImage(mapImageIds[tmp_id]);
                tileHeightCells[tmp_id] = tmp_im.getHeight() / 24;
                tmp_g.drawImage(tmp_im, 0, tmp_count * 24, 20);
                for (int j = 1; j < tileHeightCells[tmp_id]; j++) {
                    tileStackSlot[tmp_count + j] = 256;
                }
                tmp_count += tileHeightCells[tmp_id];
            }
            for (int i = 0; i < cellNibbles.length; i++) {
                cellNibbles[i] = 0;
            }
            int tmp_cell = 0;
            if (DCWind.drawLoadingBarAndCheckPause(15)) {
                return false;
            }
            for (int i = 0; i < tileImageCount; i++) {
                byte tmp_id = tmp_lB[i];
                int tmp_height = tileHeightCells[tmp_id];
                int[] tmp_elem1 = tileExitCodes[tmp_id];
                int tmp_idx_n = -1;
                if (tmp_elem1.length > 0) {
                    tmp_idx_n = tmp_elem1[0];
                }
                byte[] tmp_add = cellReplacements[tmp_id];
                int tmp_base = tmp_cell;
                int tmp_cK = 1;
                for (int tmp_cnt = 0; tmp_cnt < tmp_height * 6; tmp_cnt++) {
                    int tmp_r = 0;
                    // tileExitCodes's first value is the cell offset where exit codes start; the
                    // following values fill successive cells.
                    if (tmp_idx_n >= 0 && tmp_cnt >= tmp_idx_n && tmp_cK < tmp_elem1.length) {
                        tmp_r = tmp_elem1[tmp_cK];
                        tmp_cK++;
                    }
                    // Cell n's code goes to int n >> 3 at bit (n % 8) * 4.
                    cellNibbles[tmp_cell >> 3] |= tmp_r << (tmp_cell % 8 << 2);
                    byte tmp_next = tmp_add[tmp_cnt];
                    int tmp_pick = 0;
                    if (tmp_next < 0) {
                        tmp_pick = 1;
                    }
                    // The replacement cell is relative to the image's first cell. A negative entry
                    // in cellReplacements sets the bit-12 bonus flag.
                    mapCells[tmp_cell] = (short) (tmp_base + Math.abs(tmp_next) | tmp_id << 8 | tmp_pick << 12);
                    tmp_cell++;
                }
            }
            return !DCWind.drawLoadingBarAndCheckPause(20);
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * Sizes the buffer once to one cell more than fits the screen, plus one more for a partial
     * cell: 240 pixels gives 11 columns, 176 gives 9.
     */
    public static final void createBuffer(int screenW, int screenH) {
        if (mapBuffer == null) {
            bufferCols = screenW / 24 + 1;
            if (screenW % 24 != 0) {
                bufferCols++;
            }
            bufferRows = screenH / 24 + 1;
            if (screenH % 24 != 0) {
                bufferRows++;
            }
            mapBuffer = Image.createImage(bufferCols * 24, bufferRows * 24);
        }
    }

    /**
     * Writes the cell and, if it lies in the buffer window, redraws that buffer cell through a
     * 24-pixel clip.
     */
    public static final void setCell(int cx, int cy, byte type) {
        mapData[cx + cy * mapWidth] = type;
        if (cx >= bufferOriginX && cx < bufferOriginX + bufferCols && cy >= bufferOriginY
                && cy < bufferOriginY + bufferRows) {
            int tmp_xx = cx % bufferCols * 24;
            int tmp_yy = cy % bufferRows * 24;
            Graphics g = mapBuffer.getGraphics();
            g.setClip(tmp_xx, tmp_yy, 24, 24);
            // Sheet cell n is at x = n * 24 % 144 and y = n * 24 / 144 * 24; offsetting the whole
            // sheet puts that cell under the clip.
            int tmp_id = (type & 0xff) * 24;
            int tmp_dx = tmp_xx - tmp_id % tileSheet.getWidth();
            int tmp_dy = tmp_yy - tmp_id / tileSheet.getWidth() * 24;
            g.drawImage(tileSheet, tmp_dx, tmp_dy, 20);
        }
    }

    /**
     * Clamps the view, updates the buffer for the new top-left cell and blits it. Moves of at most
     * one cell redraw only the new column or row; larger jumps redraw all in four runs.
     */
    public static final void drawMap(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int tmp_x = viewX;
        int tmp_y = viewY;
        if (tmp_x < 0) {
            tmp_x = 0;
        } else {
            int tmp_bl = mapWidth * 24 - screenWidth;
            if (tmp_x > tmp_bl) {
                tmp_x = tmp_bl;
            }
        }
        if (tmp_y < 0) {
            tmp_y = 0;
        } else {
            int tmp_bl = mapHeight * 24 - screenHeight;
            if (tmp_y > tmp_bl) {
                tmp_y = tmp_bl;
            }
        }
        int cx = tmp_x / 24;
        int cy = tmp_y / 24;
        int tmp_px = tmp_x - cx * 24;
        int tmp_py = tmp_y - cy * 24;
        int tmp_stepX = cx - bufferOriginX;
        int tmp_stepY = cy - bufferOriginY;
        if (bufferOriginX != -1 && tmp_stepX <= 1 && tmp_stepX >= -1 && tmp_stepY <= 1 && tmp_stepY >= -1) {
            // scrolled by at most one tile: redraw only the new row or column
            if (tmp_stepX != 0 || tmp_stepY != 0) {
                Graphics tmp_g = mapBuffer.getGraphics();
                int tmp_newRow = -1;
                int tmp_newCol = -1;
                if (cx < bufferOriginX) {
                    tmp_newCol = 0;
                } else if (cx > bufferOriginX) {
                    tmp_newCol = bufferCols - 1;
                }
                if (cy < bufferOriginY) {
                    tmp_newRow = 0;
                } else if (cy > bufferOriginY) {
                    tmp_newRow = bufferRows - 1;
                }
                if (tmp_newCol != -1) {
                    int tmp_col = (cx + tmp_newCol) % mapWidth;
                    // Buffer slots are map coordinates modulo the buffer size, matching setCell.
                    int tmp_dx = (tmp_x - tmp_px + tmp_newCol * 24) % mapBuffer.getWidth();
                    int tmp_dy = (tmp_y - tmp_py) % mapBuffer.getHeight();
                    int tmp_idx = tmp_col + cy * mapWidth;
                    int tmp_rows = bufferRows;
                    if (cy + tmp_rows > mapHeight) {
                        tmp_rows = mapHeight - cy;
                    }
                    for (int j = 0; j < bufferRows; j++) {
                        tmp_g.setClip(tmp_dx, tmp_dy, 24, 24);
                        int tmp_id = (mapData[tmp_idx] & 0xff) * 24;
                        int tmp_sheetRow = tmp_id / tileSheet.getWidth();
                        tmp_g.drawImage(tileSheet, tmp_dx - tmp_id + tmp_sheetRow * tileSheet.getWidth(),
                                tmp_dy - tmp_sheetRow * 24, 20);
                        tmp_idx += mapWidth;
                        tmp_dy += 24;
                        if (tmp_dy >= mapBuffer.getHeight()) {
                            tmp_dy = 0;
                        }
                        // Rows past the map's bottom wrap to the map's first row.
                        if (j == tmp_rows - 1) {
                            tmp_idx %= mapWidth;
                        }
                    }
                }
                if (tmp_newRow != -1) {
                    int tmp_row = (cy + tmp_newRow) % mapHeight;
                    int tmp_dx = (tmp_x - tmp_px) % mapBuffer.getWidth();
                    int tmp_dy = (tmp_y - tmp_py + tmp_newRow * 24) % mapBuffer.getHeight();
                    int tmp_idx = cx + tmp_row * mapWidth;
                    int tmp_cols = bufferCols;
                    if (cx + tmp_cols > mapWidth) {
                        tmp_cols = mapWidth - cx;
                    }
                    for (int j = 0; j < bufferCols; j++) {
                        int tmp_id = (mapData[tmp_idx] & 0xff) * 24;
                        tmp_g.setClip(tmp_dx, tmp_dy, 24, 24);
                        int tmp_sheetRow = tmp_id / tileSheet.getWidth();
                        tmp_g.drawImage(tileSheet, tmp_dx - tmp_id + tmp_sheetRow * tileSheet.getWidth(),
                                tmp_dy - tmp_sheetRow * 24, 20);
                        tmp_idx++;
                        tmp_dx += 24;
                        if (tmp_dx >= mapBuffer.getWidth()) {
                            tmp_dx = 0;
                        }
                        if (j == tmp_cols - 1) {
                            tmp_idx -= mapWidth;
                        }
                    }
                }
            }
        } else {
            Graphics tmp_g = mapBuffer.getGraphics();
            int tmp_dx = (tmp_x - tmp_px) % mapBuffer.getWidth();
            int tmp_dy = (tmp_y - tmp_py) % mapBuffer.getHeight();
            int tmp_firstCol = cx % bufferCols;
            int tmp_firstRow = cy % bufferRows;
            int tmp_sX = bufferCols - tmp_firstCol;
            int tmp_sY = bufferRows - tmp_firstRow;
            // The four runs fill the buffer quadrants split at the wrap point: from the origin
            // slot to the ends, then the wrapped row band, column band and corner.
            drawTileRun(tmp_g, tmp_dx, tmp_dy, cx, cy, tmp_sX, tmp_sY);
            drawTileRun(tmp_g, tmp_dx, tmp_dy - tmp_firstRow * 24, cx, cy + tmp_sY, tmp_sX, tmp_firstRow);
            drawTileRun(tmp_g, tmp_dx - tmp_firstCol * 24, tmp_dy, cx + tmp_sX, cy, tmp_firstCol, tmp_sY);
            drawTileRun(tmp_g, tmp_dx - tmp_firstCol * 24, tmp_dy - tmp_firstRow * 24, cx + tmp_sX, cy + tmp_sY,
                    tmp_firstCol, tmp_firstRow);
        }
        bufferOriginX = cx;
        bufferOriginY = cy;
        // The view's top-left sits at (bx + px, by + py) in the buffer; drawing it four times,
        // offset by its width and height, covers the part past the wrap.
        int tmp_bx = (tmp_x - tmp_px) % mapBuffer.getWidth();
        int tmp_by = (tmp_y - tmp_py) % mapBuffer.getHeight();
        int tmp_dx = 0 - tmp_px - tmp_bx;
        int tmp_dy = 0 - tmp_py - tmp_by;
        g.drawImage(mapBuffer, tmp_dx, tmp_dy, 20);
        g.drawImage(mapBuffer, tmp_dx, tmp_dy + mapBuffer.getHeight(), 20);
        tmp_dx += mapBuffer.getWidth();
        g.drawImage(mapBuffer, tmp_dx, tmp_dy, 20);
        g.drawImage(mapBuffer, tmp_dx, tmp_dy + mapBuffer.getHeight(), 20);
    }

    /**
     * Draws sW by sH cells from map cell (cX, cY) into buffer position (dX, dY), dropping one
     * column or row that would pass the map edge.
     */
    private static final void drawTileRun(Graphics g, int dX, int dY, int cX, int cY, int sW, int sH) {
        if (cX + sW > mapWidth) {
            sW--;
        }
        if (cY + sH > mapHeight) {
            sH--;
        }
        int rowStart = cX + cY * mapWidth;
        for (int j = 0; j < sH; j++) {
            int x = dX;
            int idx = rowStart;
            for (int k = 0; k < sW; k++) {
                int tmp_idI = (mapData[idx] & 0xff) * 24;
                int tmp_iy = tmp_idI / tileSheet.getWidth();
                g.setClip(x, dY, 24, 24);
                g.drawImage(tileSheet, x - (tmp_idI - tmp_iy * tileSheet.getWidth()), dY - tmp_iy * 24, 20);
                x += 24;
                idx++;
            }
            dY += 24;
            rowStart += mapWidth;
        }
    }

    /**
     * Setting the flag makes each hint appear once: tutorialHintShown in mode 3, quickHintShown otherwise.
     */
    private static void showDialog(int index, int textID, int face, Sprite s, int color) {
        DCWind.setTextBox(textID, -1, s, -1, 0);
        if (gameMode == 3) {
            tutorialHintShown[index] = true;
        } else {
            quickHintShown[index] = true;
        }
        messageShown = true;
    }

    /**
     * Builds menu 17 with one text (string 65 when alert is true, 67 otherwise), opens it,
     * switches to state 5 and updates the soft keys.
     */
    private static final void openMenu(boolean alert) {
        String tmp_strH;
        if (alert) {
            tmp_strH = GameScreen.getString(65);
        } else {
            tmp_strH = GameScreen.getString(67);
        }
        if (DCWind.smMenu[17] == null) {
            DCWind.smMenu[17] = new Drawing();
        }
        DCWind.smMenu[17].setLayout(2, 1, 1);
        DCWind.smMenu[17].scrollable = true;
        DCWind.smMenu[17].addTextItem(0, 1, tmp_strH, -1);
        DCWind.smMenu[17].layout(GameScreen.getScreenWidth() * 11 / 12, GameScreen.getScreenHeight() * 3 / 5);
        DCWind.smMenu[17].open();
        nextState = 5;
        restoreMenu();
    }

    public static void setTargetType(int i) {
        targetType = i;
    }

    /**
     * Builds the sine table with a rotation recurrence: 804 / 32768 is close to 2π / 256, so 128
     * steps trace half a wave with peak near 65536, and the second half is negated. It also
     * creates the random generator, so it must run before any sinValue, cosValue or randomInt.
     */
    public static void initSine() {
        int amp = 0;
        int vel = 32768;
        sineTable = new int[256];
        for (int i = 0; i < 128; i++) {
            sineTable[i] = amp << 1;
            vel -= amp * 804 >> 15;
            amp += vel * 804 >> 15;
        }
        for (int i = 128; i < 256; i++) {
            sineTable[i] = -sineTable[i - 128];
        }
        random = new Random(currentTimeMillis());
    }

    /**
     * Approximates length as the larger component plus 53/128 of the smaller: (30, 40) gives 40 +
     * 12 = 52 against a true 50.
     */
    public static final int approxDist(int dX, int dY) {
        int ax = Math.abs(dX);
        int ay = Math.abs(dY);
        int l = Math.min(ax, ay);
        return Math.max(ax, ay) + ((l << 5) + (l << 4) + (l << 2) + l >> 7);
    }

    /**
     * Masking to 8 bits lets negative and large angles wrap.
     */
    public static final int sinValue(int angle) {
        return sineTable[angle & 0xff];
    }

    public static final int cosValue(int angle) {
        return sineTable[angle + 64 & 0xff];
    }

    /**
     * Returns a value from 0 to max - 1; max must be positive.
     */
    public static final int randomInt(int max) {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Rerolls a random map position until it is at least 288 pixels from the hero and, in 8-bit
     * fixed point, at least 120 pixels from every lower slot. The enemy starts 50 pixels up in
     * state 0.
     */
    private static void spawnEnemy(int index) {
        boolean rpt = true;
        while (rpt) {
            rpt = false;
            enemyStartX[index] = enemyX[index] = randomInt(mapWidth * 24) << 8;
            enemyStartY[index] = enemyY[index] = randomInt(mapHeight * 24) << 8;
            if (approxDist((enemyX[index] >> 8) - (heroX >> 8), (enemyY[index] >> 8) - (heroY >> 8)) < 288) {
                rpt = true;
            }
            for (int i = 0; i < index; i++) {
                if (approxDist(enemyX[index] - enemyX[i], enemyY[index] - enemyY[i]) < 30720) {
                    rpt = true;
                }
            }
        }
        enemyHeight[index] = 12800;
        enemyTimer[index] = 0;
        enemyState[index] = 0;
    }

    /**
     * Mode-2 timers. In play it shows hints and the level intro, runs orbiter collisions, expires
     * boost, freeze and combo, refills power, ages labels and collects pickups; in states 7 and 6
     * it runs the intro and the tally.
     */
    private static void updateTimers(int frameLen) {
        if (nextState == 0) {
            if (!messageShown) {
                if (!quickHintShown[0] && tickCounter >= 1000) {
                    showDialog(0, 151, -1, null, -1);
                } else if (!quickHintShown[1] && comboCount >= 2) {
                    showDialog(1, 152, -1, null, -1);
                } else if (!quickHintShown[2] && bonusCount > 0) {
                    showDialog(2, 153, -1, null, -1);
                } else if (!quickHintShown[3] && enemyNearby) {
                    showDialog(3, 154, -1, null, -1);
                }
            }
            if (!introMessageShown) {
                DCWind.setTextBox(-1, -1, null, -1, 1);
                String calc;
                // Levels 0 and 1 show their number; later ones show two numbers, (d - 2) / 3 + 1
                // and (d - 2) % 3 + 1, so level 6 shows 2 and 2.
                if (difficulty < 2) {
                    calc = GameScreen.replacePlaceholders(messages[3], new String[]{"" + (difficulty + 1)});
                } else {
                    calc = GameScreen.replacePlaceholders(messages[2],
                            new String[]{"" + ((difficulty - 2) / 3 + 1), "" + ((difficulty - 2) % 3 + 1)});
                }
                DCWind.setQuickGameMessage(calc, false);
                messageShown = true;
                introMessageShown = true;
            }
            // Every 50 milliseconds each orbiter tests its position through updateCollisions at
            // tier 3.
            if ((bonusTick += frameLen) > 50) {
                bonusTick -= 50;
                if ((bonusPhase += 2) >= 255) {
                    bonusPhase = 0;
                }
                boolean upd = false;
                if (bonusLevel > 0) {
                    int tmp_vW = 0;
                    for (int i = 0; i < bonusLevel; i++) {
                        if (bonusLevel == 2) {
                            tmp_vW += 128;
                        }
                        if (bonusLevel == 3) {
                            tmp_vW += 85;
                        }
                        int sin = (bonusPhase + tmp_vW) % 255;
                        if (updateCollisions(frameLen, (heroX >> 8) + (cosValue(sin) * 30 * 24 / 17 >> 16),
                                (heroY >> 8) + (sinValue(sin) * 30 * 24 / 17 >> 16), 3)) {
                            upd = true;
                        }
                    }
                }
                if (upd) {
                    updateHeroTier();
                }
            }
            if (speedBoost > 0) {
                if (speedBoostTime > 0) {
                    speedBoostTime -= frameLen;
                } else {
                    speedBoost = 0;
                    if (heroSpeed > heroBaseSpeed[heroTier]) {
                        heroSpeed = heroBaseSpeed[heroTier];
                    }
                }
            }
            if (freezeTimer > 0) {
                freezeTimer -= frameLen;
                if (freezeMark - freezeTimer > 100) {
                    freezeMark = freezeTimer;
                    freezeFlag = (freezeFlag + 1) % 2;
                }
            }
            // Missing the combo window resets the multiplier to 1.
            if ((comboTimer -= frameLen) < 0) {
                comboCount = 1;
                comboTimer = 0;
            }
            // Power refills by 4 every 200 milliseconds.
            if ((regenTimer += frameLen) > 200) {
                regenTimer -= 200;
                heroPower += 4;
                updateHeroTier();
            }
            int i = 0;
            // Ages labels and removes at most one expired label per frame.
            while (i < popupCount) {
                popupTimer[i] += frameLen;
                if (popupTimer[i] <= 1000) {
                    i++;
                    continue;
                }
                for (int j = i; j < popupCount - 1; j++) {
                    popupValues[j] = popupValues[j + 1];
                    popupX[j] = popupX[j + 1];
                    popupY[j] = popupY[j + 1];
                    popupTimer[j] = popupTimer[j + 1];
                }
                popupCount--;
                break;
            }
            for (i = 0; i < bonusSprites.length; i++) {
                bonusSprites[i].update(frameLen);
            }
            for (i = 0; i < bonusCount; i++) {
                bonusTimer[i] += frameLen;
                if (bonusTimer[i] > 1000 && bonusTimer[i] < 10000) {
                    int tmp_x = bonusX[i] * 24 - (heroX >> 8);
                    int tmp_y = bonusY[i] * 24 - (heroY >> 8);
                    // A pickup counts once it is a second old and the hero is within 8 pixels on
                    // both axes: kind 0 adds ten seconds, 1 an orbiter, 2 a ten-second speed
                    // boost, 3 a ten-second freeze, 4 full power.
                    if (Math.abs(tmp_x) < 8 && Math.abs(tmp_y) < 8) {
                        if (bonusKind[i] == 0) {
                            timeLeft += 10000;
                        } else if (bonusKind[i] == 1) {
                            if (bonusLevel < 3) {
                                bonusLevel++;
                            }
                        } else if (bonusKind[i] == 2) {
                            speedBoost = 45;
                            speedBoostTime = 10000;
                        } else if (bonusKind[i] == 3) {
                            freezeTimer = 10000;
                            freezeMark = 10000;
                        } else if (bonusKind[i] == 4) {
                            heroPower = powerThresholds[heroLevel];
                            updateHeroTier();
                        }
                        for (int j = i; j < bonusCount - 1; j++) {
                            bonusKind[j] = bonusKind[j + 1];
                            bonusX[j] = bonusX[j + 1];
                            bonusY[j] = bonusY[j + 1];
                            bonusTimer[j] = bonusTimer[j + 1];
                        }
                        bonusCount--;
                    }
                }
            }
            return;
        }
        if (nextState == 7) {
            // The intro ends when a key sets exitRequest or the text reports it has finished.
            introScroll += frameLen;
            GameLogic.update(frameLen);
            if (exitRequest || DCWind.smTextFinished) {
                introShown = true;
                nextState = 0;
                restoreMenu();
                return;
            }
        } else if (nextState == 6) {
            if (bonusBase >= 50) {
                // The tally waits two seconds, then adds the time bonus and shows the total.
                if ((tallyTimer += frameLen) > 2000) {
                    score += bonusBase;
                    bonusBase = 0;
                    DCWind.setQuickGameMessage(GameScreen.replacePlaceholders(messages[1],
                            new String[]{"" + bonusBase / 50, "" + score}), true);
                    messageShown = true;
                    return;
                }
            } else {
                DCWind.setQuickGameMessage(
                        GameScreen.replacePlaceholders(messages[1], new String[]{"0", "" + score}), false);
                messageShown = true;
            }
        }
    }

    /**
     * Activates enemies in modes 0 and 3, grows and applies the ring, then runs each enemy's state
     * and moves it.
     */
    private static void updateEnemies(int frameLen) {
        if (gameMode == 3 || gameMode == 0) {
            for (int i = 0; i < enemyTierThresholds.length; i++) {
                // In modes 0 and 3 each slot activates once, when buildingDamage first passes its
                // threshold.
                if (buildingDamage > enemyTierThresholds[i] && enemyState[i] == 4) {
                    // Activating slot i also covers every lower slot, and in these modes a ring
                    // costs one level.
                    enemyCount = i + 1;
                    ringHitLoss = 1;
                    spawnEnemy(i);
                }
            }
        }
        if (ringRadius >= 0) {
            // The radius grows 24 pixels per 128 milliseconds; after just over half a second it
            // passes 96 and the ring ends.
            if ((ringRadius = (ringTimer += frameLen) * 24 >> 7) > 96) {
                ringRadius = -1;
            }
            // Hits are measured from the orbit centre, not the hero sprite. Each ring hits at most
            // once. Orbiters absorb it first; otherwise the tier drops by ringHitLoss, but never
            // below 1.
            if (!ringHit && approxDist(ringX - (heroPrevX >> 8), ringY - (heroPrevY >> 8)) <= ringRadius) {
                ringHit = true;
                if (freezeTimer <= 0) {
                    if (bonusLevel > 0) {
                        if ((bonusLevel -= ringHitLoss) < 0) {
                            bonusLevel = 0;
                        }
                    } else {
                        int newTier;
                        if ((newTier = heroTier - ringHitLoss) < 1) {
                            newTier = 1;
                        }
                        heroPower = powerThresholds[newTier];
                        updateHeroTier();
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            enemyFrameSprites[i].update(frameLen);
        }
        enemyNearby = false;
        for (int i = 0; i < enemyCount; i++) {
            if (enemyState[i] == 4) {
                continue;
            }
            int enemyFX = 0;
            int enemyFY = 0;
            // Distances are measured from the pivot.
            int deltaX = (enemyX[i] >> 8) - (heroPrevX >> 8);
            int deltaY = (enemyY[i] >> 8) - (heroPrevY >> 8);
            if (Math.abs(deltaX) < 84 && Math.abs(deltaY) < 84) {
                enemyNearby = true;
            }
            // During freeze, an enemy within 28 pixels starts falling.
            if (enemyState[i] != 3 && freezeTimer > 0 && Math.abs(deltaX) < 28 && Math.abs(deltaY) < 28) {
                enemyState[i] = 3;
            }
            if (enemyState[i] == 0) {
                int fleeX = 0;
                int fleeY = 0;
                // Unfrozen and within 14 pixels, an enemy stops to charge a ring.
                if (freezeTimer <= 0 && Math.abs(deltaX) < 14 && Math.abs(deltaY) < 14) {
                    enemyState[i] = 2;
                }
                // An enemy far beyond one screen steers by its offset from its spawn point, which
                // draws it back there.
                if (Math.abs(deltaX) + Math.abs(deltaY) > GameScreen.getScreenWidth() + GameScreen.getScreenHeight()) {
                    deltaX = enemyX[i] - enemyStartX[i];
                    deltaY = enemyY[i] - enemyStartY[i];
                }
                // Nearby state-0 enemies push each other by 100 / distance per axis; integer
                // division drops pushes beyond 100 pixels.
                for (int j = 0; j < enemyX.length; j++) {
                    if (i != j && enemyState[j] == 0) {
                        int tmp_px = (enemyX[i] >> 8) - (enemyX[j] >> 8);
                        int tmp_py = (enemyY[i] >> 8) - (enemyY[j] >> 8);
                        if (Math.abs(tmp_px) + Math.abs(tmp_py) < 141) {
                            if (tmp_px != 0) {
                                fleeX += 100 / tmp_px;
                            } else {
                                fleeX = 100;
                            }
                            if (tmp_py != 0) {
                                fleeY += 100 / tmp_py;
                            } else {
                                fleeY = 100;
                            }
                        }
                    }
                }
                if (freezeTimer > 0) {
                    enemyFX = -deltaX - fleeX * 6;
                    enemyFY = -deltaY - fleeY * 6;
                } else {
                    enemyFX = deltaX - fleeX * 6;
                    enemyFY = deltaY - fleeY * 6;
                }
            } else if (enemyState[i] == 2) {
                // The charge rises 60 units per millisecond; 35 pixels (8960 units) takes about
                // 150 milliseconds, after which the ring starts and the enemy leaves.
                enemyTimer[i] += frameLen * 24 * 250 / 100;
                if (enemyTimer[i] >> 8 >= 35) {
                    ringRadius = 0;
                    ringX = enemyX[i] >> 8;
                    ringY = enemyY[i] >> 8;
                    ringTimer = 0;
                    ringHit = false;
                    enemyState[i] = 1;
                }
            } else if (enemyState[i] == 1) {
                // A leaving enemy heads for the nearer side edge and returns to state 0 once more
                // than 100 pixels past it.
                if (enemyX[i] >> 8 < mapWidth * 24 / 2) {
                    enemyFX = 100;
                } else {
                    enemyFX = -100;
                }
                if (enemyX[i] >> 8 < -100 || enemyX[i] >> 8 > mapWidth * 24 + 100) {
                    enemyState[i] = 0;
                    enemyTimer[i] = 0;
                }
            } else if (enemyState[i] == 3) {
                // Height drops 3 units per millisecond, so a 50-pixel fall lasts about 4.3
                // seconds; below 25 pixels the frames cycle twice as fast.
                enemyHeight[i] -= frameLen * 3;
                if (enemyHeight[i] >> 8 < 25) {
                    enemyFrame[i] = (byte) (timeLeft / 100 % 4);
                } else {
                    enemyFrame[i] = (byte) (timeLeft / 200 % 4);
                }
                // On landing it triggers markers and a burst at its cell, then moves 240 pixels
                // outside the nearer side edge, back at full height.
                if (enemyHeight[i] >> 8 <= 0) {
                    for (int j = 0; j < 3; j++) {
                        markerPos[j << 1] = (enemyX[i] >> 8) / 24;
                        markerPos[(j << 1) + 1] = (enemyY[i] >> 8) / 24;
                        markerSprites[j].setFrame(0);
                    }
                    flashX = (enemyX[i] >> 8) / 24 * 24;
                    flashY = ((enemyY[i] >> 8) / 24 + 1) * 24;
                    fireSprites[0].setFrame(0);
                    if ((enemyX[i] >> 8) / 24 > mapWidth / 2) {
                        enemyX[i] = mapWidth * 24 + 240 << 8;
                    } else {
                        enemyX[i] = -61440;
                    }
                    enemyHeight[i] = 12800;
                    enemyState[i] = 0;
                }
            }
            if (enemyState[i] == 2 || enemyState[i] == 3) {
                continue;
            }
            // An axis is used when its push exceeds half the other's, so roughly equal pushes move
            // diagonally.
            boolean useX = Math.abs(enemyFX) > Math.abs(enemyFY) / 2;
            boolean useY = Math.abs(enemyFY) > Math.abs(enemyFX) / 2;
            if (!useX && !useY) {
                useY = true;
                useX = true;
            }
            // Speed is frameLen * 6 in 8-bit fixed point, about 1.2 pixels per 50-millisecond
            // frame.
            int tmp_m = frameLen * 24 * 25 / 100;
            if (useX) {
                if (enemyFX < 0) {
                    enemyX[i] += tmp_m;
                } else {
                    enemyX[i] -= tmp_m;
                }
            }
            if (useY) {
                if (enemyFY < 0) {
                    enemyY[i] += tmp_m;
                } else {
                    enemyY[i] -= tmp_m;
                }
            }
            // The frame follows the quadrant of the push; a zero component keeps the last frame.
            if (enemyFX < 0 && enemyFY > 0) {
                enemyFrame[i] = 0;
            } else if (enemyFX > 0 && enemyFY > 0) {
                enemyFrame[i] = 1;
            } else if (enemyFX < 0 && enemyFY < 0) {
                enemyFrame[i] = 3;
            } else if (enemyFX > 0 && enemyFY < 0) {
                enemyFrame[i] = 2;
            }
        }
    }

    public static int getScore() {
        return score;
    }

    public static void resetBonus() {
        bonusLevel = 0;
        bonusPhase = 0;
        bonusTick = 0;
        speedBoost = 0;
        speedBoostTime = 0;
        freezeTimer = 0;
    }

    /**
     * RC4 key schedule. Adding the signed state byte and then masking with 0xff gives the same
     * index as unsigned arithmetic.
     */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes text's platform-encoded bytes from last to first: start at 147, then multiply by 147
     * and XOR each byte.
     */
    private static final int stringHash(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    /**
     * Gives real time only once unlockLevel reaches 1; before that it returns 0.
     */
    public static long currentTimeMillis() {
        if (unlockLevel >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null before unlockLevel reaches 1. Without a class, the lookup goes through the
     * String class with a leading slash added so the name is resolved from the root.
     */
    public static InputStream getResource(Class cls, String name) {
        if (unlockLevel >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Maps each character at position i to (c - 1) XOR i.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * RC4 output step, continuing from the stored indices so successive calls form one stream;
     * each output byte is the input XOR the next keystream byte.
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            out[outOffset + k] = (byte) (in[inOffset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Sets the SHA-1 initial chaining values (the second write to sha1H4 is the one kept) and
     * fresh block and schedule buffers.
     */
    private final void sha1Reset() {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        sha1Length = 0L;
        sha1BufferLength = 0;
        sha1H4 = -1009589776;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Writes value big-endian into four bytes.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression of the 64 bytes at offset: expand to 80 words, run four 20-round
     * stages, add into the chaining values and count 512 bits.
     */
    private void sha1Block(byte[] block, int offset) {
        int[] w = sha1Words;
        int n = 0;
        while (n < 16) {
            w[n] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8
                    | block[offset + 3] & 0xff;
            n++;
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = x << 1 | x >>> 31;
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        int i;
        for (i = 0; i < 20; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 40; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 60; i++) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i < 80; i++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        sha1Length += 512L;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit count (a second block when fewer than 8 bytes
     * remain), then writes the 20-byte digest big-endian. Nulling the buffer means a second call
     * only re-emits the digest.
     */
    private final void sha1Finish(byte[] out, int offset) {
        byte[] buffer = sha1Buffer;
        if (buffer != null) {
            int pos = sha1BufferLength;
            long bits = sha1Length + (pos << 3);
            buffer[pos++] = (byte) -128;
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = 0;
                }
                sha1Block(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = 0;
            }
            putInt(buffer, 56, (int) (bits >> 32));
            putInt(buffer, 60, (int) bits);
            sha1Block(buffer, 0);
            sha1Buffer = null;
            sha1Words = null;
        }
        putInt(out, offset, sha1H0);
        putInt(out, offset + 4, sha1H1);
        putInt(out, offset + 8, sha1H2);
        putInt(out, offset + 12, sha1H3);
        putInt(out, offset + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Completes any partial block first, hashes whole blocks straight from in, and buffers the
     * rest; sha1Reset must have run first.
     */
    private final void sha1Update(byte[] in, int offset, int length) {
        if (sha1BufferLength > 0) {
            int free = 64 - sha1BufferLength;
            if (length >= free) {
                System.arraycopy(in, offset, sha1Buffer, sha1BufferLength, free);
                sha1Block(sha1Buffer, 0);
                sha1BufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            sha1Block(in, offset);
            offset += 64;
        }
        System.arraycopy(in, offset, sha1Buffer, sha1BufferLength, length);
        sha1BufferLength += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : unlockLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementLicense() {
        unlockLevel++;
    }

    /**
     * Reads a big-endian int.
     */
    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8
                | buffer[offset + 3] & 0xff;
    }

    /**
     * Layout: byte 0 must equal formatVersion; bytes 1 to 7 plus key are hashed into the RC4 key;
     * the rest is decrypted. The plaintext is a 4-byte size, a 4-byte marker that must be -1, the
     * payload, and a 20-byte SHA-1 over the first 8 bytes and everything before it. Inputs under
     * 36 bytes or any mismatch throw IllegalArgumentException.
     */
    private byte[] unpack(byte[] key, byte[] packed) {
        int length = packed.length;
        if (length >= 36 && packed[0] == formatVersion) {
            sha1Reset();
            sha1Update(packed, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Init(sha1Digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(packed, 8, plain, 0, length - 8);
            sha1Reset();
            sha1Update(packed, 0, 8);
            sha1Update(plain, 0, length - 28);
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from the bytes of two decoded strings and unpacks the loaded data; any
     * exception gives null.
     */
    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("6:822ef@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("76768d5@").getBytes(), 0, key, 8, 8);
            return unpack(key, packedData);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Splits the unpacked data: the first 80 bytes become 20 decimal strings in keyStrings and the
     * rest is the splash image. Any failure, including null data, ends the MIDlet.
     */
    private void loadSplash() {
        try {
            packedData = decryptData();
            int offset = 0;
            for (int i = 0; i < keyStrings.length; i++) {
                keyStrings[i] = "" + ((packedData[offset] & 0xff) << 24 | (packedData[offset + 1] & 0xff) << 16
                        | (packedData[offset + 2] & 0xff) << 8 | packedData[offset + 3] & 0xff);
                offset += 4;
            }
            splashImage = Image.createImage(packedData, 80, packedData.length - 80);
            packedData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            packedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text with a one-pixel black outline by drawing four offset black copies under a white
     * one.
     */
    private static final void DrawEffect(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(16777215);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void finishRun() throws Exception {
        ((DCWind) midlet).onRunLimit();
        ((DCWind) midlet).afterRunLimit();
    }

    private void tickFrame() {
    }

    /**
     * Loads the splash before showing the canvas; at 64 milliseconds per frame and a 2048 limit,
     * the splash lasts 32 frames.
     */
    public MainCanvas(MIDlet a) {
        frameDelay = 64;
        runLimit = 2048L;
        elapsedTime = 0L;
        midlet = a;
        loadSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts frames only while the canvas is shown, adding frameDelay each time whatever time
     * passed. When the count reaches runLimit it raises unlockLevel and hands over through
     * finishRun, ignoring its exceptions.
     */
    public void run() {
        while (elapsedTime < runLimit) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                tickFrame();
                repaint();
                serviceRepaints();
                int sleepTime = (int) (System.currentTimeMillis() - start);
                if (sleepTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - sleepTime);
                    } catch (Exception e) {
                    }
                }
                elapsedTime += (long) frameDelay;
            }
        }
        incrementLicense();
        try {
            finishRun();
        } catch (Exception e) {
        }
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * Before unlock, each of the first 20 paints decodes one key string and the splash is drawn
     * centred on black; after unlock nothing is painted here.
     */
    public void paint(Graphics g) {
        if (unlockLevel < 1) {
            if (paintCount < 20) {
                keyStrings[paintCount] = decodeString(keyStrings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * True when the stored value differs from the hash of key string 18 minus elapsedTime, so the
     * result depends on paint having decoded the string and on how far the run loop counted.
     */
    public static boolean checkKey0() {
        return keyCheck18 != stringHash(keyStrings[18]) - elapsedTime;
    }

    public static boolean checkKey1() {
        return keyCheck5 != stringHash(keyStrings[5]) - elapsedTime;
    }

    public static boolean checkKey2() {
        return keyCheck6 != stringHash(keyStrings[6]) - elapsedTime;
    }
}
