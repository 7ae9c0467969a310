/*
 * Runs a tile-placement building game as one static state machine. handlePress and onKeyEvent only
 * record a pending key in pressPending and pressedKey. update consumes that key once the score
 * animation is idle, moves the cursor, places or removes towers and switches screens through
 * changeState, and paint draws whatever screenState selects. Towers are packed ints (x, y, piece
 * id, level) kept in towers and mirrored into placedTowers for drawing, while tileGrid adds up
 * each tower's effect on nearby cells so computeScore can turn the board into a score. Crossing
 * levelThresholds queues unlock and upgrade steps shown on the WAIT screen. applyPendingState
 * allocates the arrays that resetState, loadState, saveState and setupLevel fill or read, so it
 * must run before them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is exactly one game state and all methods read and write the
 * same fields.
 */
public final class GameLogic
{
	/**
	 * Current screen id. Besides the STATE_ constants, changeState is also given the unnamed ids
	 * 2, 3 and 14. 2 ends a round, 3 follows WAIT when an upgrade threshold was crossed, and 14
	 * lists the pieces still waiting in pathBuffer before PLACE.
	 */
	public static int screenState;
	/**
	 * Screen picked by setupLevel; applyScreenChange enters it through changeState, so the choice
	 * and its side effects happen in two calls.
	 */
	private static int queuedState;

	public static final int STATE_CATEGORY = 5;
	public static final int STATE_MENU = 4;
	private static final int STATE_PIECE = 6;
	private static final int STATE_PLACE = 7;
	private static final int STATE_BUILD = 12;
	private static final int STATE_REMOVE = 13;
	private static final int STATE_SCORE = 9;
	private static final int STATE_COUNTDOWN = 10;
	public static final int STATE_WAIT = 11;
	public static final int STATE_PAUSE = 1;
	public static final int STATE_VIEW = 8;

	/**
	 * Capacity of towers and placedTowers, and the number of tower ints saveState writes and
	 * loadState reads.
	 */
	private static final int MAX_TOWERS = 300;
	/**
	 * Cell count of tileGrid, tempGrid and cellStates; 1156 is 34 * 34, the row stride the BUILD
	 * screen uses when it writes cellStates.
	 */
	private static final int GRID_TILES = 1156;

	/**
	 * Map ids passed to MainCanvas.loadMap, indexed by selectedLevel. initMap derives that index
	 * from getRankIndex() - 2, which ranges 0..5 here because getRankIndex returns 2..7 for
	 * non-negative scores.
	 */
	private static int[] levelOrder =
	{
		19, 20, 21, 22, 23, 24
	};
	/**
	 * Start cell (x, y) per selectedLevel. setupLevel puts the cursor here unless it is called
	 * while the REMOVE screen is open.
	 */
	private static int[][] startCells =
	{
		{
			17, 16
		},
		{
			17, 16
		},
		{
			17, 16
		},
		{
			17, 16
		},
		{
			17, 16
		},
		{
			17, 16
		}
	};
	/**
	 * Pairs of score threshold and step action. Action 1 caps the count at that score and sets
	 * upgradeReached, 2 unlocks the next unlockOrder piece, 3 sets solved and 0 does nothing. The
	 * scores must stay ascending for levelForScore. The action-1 and action-3 scores repeat the
	 * scoreBands boundaries that split the HUD bar.
	 */
	private static int[][] levelThresholds =
	{
		{
			0, 0
		},
		{
			5, 2
		},
		{
			40, 1
		},
		{
			50, 2
		},
		{
			75, 2
		},
		{
			120, 2
		},
		{
			200, 2
		},
		{
			250, 2
		},
		{
			300, 1
		},
		{
			350, 2
		},
		{
			450, 2
		},
		{
			550, 2
		},
		{
			650, 2
		},
		{
			750, 2
		},
		{
			900, 2
		},
		{
			1100, 1
		},
		{
			1400, 2
		},
		{
			1800, 2
		},
		{
			2300, 2
		},
		{
			2700, 2
		},
		{
			3200, 2
		},
		{
			3600, 1
		},
		{
			3800, 2
		},
		{
			4300, 2
		},
		{
			4900, 2
		},
		{
			5500, 2
		},
		{
			6000, 2
		},
		{
			6500, 1
		},
		{
			7000, 2
		},
		{
			7600, 2
		},
		{
			8400, 2
		},
		{
			9200, 2
		},
		{
			10000, 2
		},
		{
			11000, 2
		},
		{
			12000, 2
		},
		{
			13500, 2
		},
		{
			15000, 2
		},
		{
			17000, 3
		},
		{
			47000, 0
		},
		{
			57000, 0
		},
		{
			67000, 0
		}
	};
	public static boolean introWatched;
	/**
	 * One flag per requestHint slot (20 slots, matching the 20 bytes saveState writes), so each
	 * hint is shown once per save.
	 */
	private static boolean[] hintShown;
	/**
	 * Value returned by getResult. setupLevel resets it to -1, entering PIECE before hint 3 was
	 * shown sets 1, and ending a round while levelNumber is 1 sets 2.
	 */
	private static int resultCode;
	/**
	 * Screen to restore after a pause, or -1. It is set by the pause soft key and reset by
	 * setupLevel; applyScreenChange restores it without calling changeState.
	 */
	private static int pauseReturnState;
	/**
	 * Set when a round ends (changeState(2)). The next setupLevel then recounts pathLength from
	 * pathBuffer and decides autoAdvance.
	 */
	private static boolean resetNeeded;
	/**
	 * Set by goToDefault on auto-advance levels. update turns it into COUNTDOWN or SCORE once the
	 * value count has stopped and no first-page WAIT step is showing.
	 */
	private static boolean bonusPending;
	/**
	 * True after a round on a level that is a positive multiple of 4, unless finishedAll. It makes
	 * the HUD show the completed star frame and sends goToDefault to VIEW instead of MENU.
	 */
	private static boolean autoAdvance;
	/**
	 * Sub-stage of COUNTDOWN. Stage 2 waits for a confirm after a text box, and stage 3 runs the
	 * scrolling title until the next confirm opens SCORE.
	 */
	private static int dialogStage;
	/**
	 * Chooses SCORE over COUNTDOWN when results are due. It is set on entering SCORE and cleared
	 * on entering MENU or COUNTDOWN.
	 */
	private static boolean fastMode;
	/**
	 * When set before setupLevel, the board rebuild is skipped and resumeState is queued instead;
	 * setupLevel clears the flag.
	 */
	public static boolean resumeFlag;

	public static int resumeState;

	/**
	 * In PLACE and REMOVE: set once the overlapped towers have all been listed, so the next PLACE
	 * confirm replaces them instead of opening REMOVE again.
	 */
	private static boolean flashing;
	/**
	 * Set in update when a new score reaches an unannounced threshold level. paint hides the piece
	 * band and icon row while it is set, and the next update clears it at the top of input
	 * handling.
	 */
	private static boolean busy;
	/**
	 * Short guard after COUNTDOWN opens without a dialog: for 1000 of update's time units a
	 * confirm only cancels the guard instead of advancing.
	 */
	private static boolean countdownActive;
	private static int countdownTimer;

	/**
	 * True while the displayed value is counting toward valueTo. Input stays pending and overlays
	 * stay hidden until it drops.
	 */
	private static boolean animating;
	/**
	 * A text box is up. showMessage is dismissed by the next key press; showPrompt also by a soft
	 * key. Both suppress soft-key refresh in changeState until dismissed.
	 */
	public static boolean showMessage;
	public static boolean showPrompt;
	/**
	 * Makes the next changeState skip updateSoftKeys once; setupLevel sets it when it queues the
	 * first-visit VIEW.
	 */
	private static boolean skipNext;
	/**
	 * Set by setupLevel from level 80 on. It picks the bonus text in COUNTDOWN and the final rank
	 * message when SCORE returns to MENU.
	 */
	private static boolean bonusFlag;
	/**
	 * Set once the final result has been shown; it stops the levelNumber >= 80 path, autoAdvance
	 * and the HUD stage star.
	 */
	private static boolean finishedAll;
	/**
	 * Set by a threshold step with action 3. From then on computeScore returns 17000, getRankIndex
	 * returns 7, the HUD is not drawn and the value count stops.
	 */
	private static boolean solved;
	/**
	 * Round counter read by the HUD (stage levelNumber / 4 + 1, star frame levelNumber % 4), the
	 * rank computation and the level-80 check.
	 */
	public static int levelNumber;
	private static int scoreTimer;

	private static String[] rankTitles;

	private static int screenWidth;
	private static int screenHeight;
	private static int mapWidth;
	private static int mapHeight;

	/**
	 * Single-slot input buffer: the press handlers store one key here and update consumes it; a
	 * second press before that is dropped.
	 */
	private static boolean pressPending;

	/**
	 * Hold-to-scroll state. After a key has been held for 80, scrollSettled is set and update
	 * moves the view 2 pixels per 20 in the last direction pressed.
	 */
	private static boolean scrolling;
	private static int scrollTimer;
	/**
	 * Per-press results in update: moveRequested is a confirm, moveBlocked a back (key 35 or 11).
	 * Both are cleared after each press.
	 */
	private static boolean moveRequested;
	private static boolean moveBlocked;
	private static int pressedKey;
	private static boolean keyHeld;
	/**
	 * Direction of the last cursor step (-1, 0 or 1 per axis), reused by the hold-to-scroll
	 * movement.
	 */
	private static int scrollDx;
	private static int scrollDy;
	/**
	 * Pixel offset of the view within the cursor cell. Hold-scrolling wraps it at +-24 into a
	 * whole cursor step.
	 */
	private static int offsetX;
	private static int offsetY;
	private static boolean scrollSettled;
	/**
	 * Draw list handed to MainCanvas.sortUnits and to drawTowers and drawTargets. Free slots hold
	 * 255 << 8, which is piece id 255.
	 */
	private static int[] placedTowers;
	/**
	 * Terrain byte per map cell from MainCanvas.getMapData, row-major with stride mapWidth; only
	 * tileAt reads it.
	 */
	private static byte[] terrainTypes;
	/**
	 * Per-cell effect sums built by applyTowerEffect. Bits 0-10 hold the damage sum and bits 11-21
	 * the range sum (each capped at 2047), bit 24 marks cells next to an effect tower, and bit 25
	 * marks cells covered by kind 16..19.
	 */
	private static int[] tileGrid;
	/**
	 * Scratch copy of tileGrid that refreshPreview scores without touching the committed grid.
	 */
	private static int[] tempGrid;
	private static int selectedLevel;
	/**
	 * Highest selectedLevel reached and saved; initMap never picks a lower level than this.
	 */
	private static int maxLevel;
	/**
	 * Per-cell terrain override set in BUILD, packed as buildableTiles index | x << 3 | y << 10.
	 * Entries packing to x 0 and y 0 are not reapplied by setupLevel.
	 */
	private static short[] cellStates;

	/**
	 * Terrain bytes a footprint may cover (checkPlacement), and the cycle order for the BUILD
	 * screen's terrain change. cellStates stores an index into this table.
	 */
	private static final int[] buildableTiles =
	{
		0, 55, 66, 63, 67, 70
	};

	/**
	 * Cursor cell; pixelX and pixelY are always the cell times 24, the cell size in pixels.
	 */
	private static int cursorX;
	private static int cursorY;
	private static int pixelX;
	private static int pixelY;
	/**
	 * Pixel position before the last cursor step, the start of the 100-unit view slide in update.
	 */
	private static int prevPixelX;
	private static int prevPixelY;
	/**
	 * Free-running clock for pulses, arrow bobbing and name scrolling; the SCORE screen zeroes it
	 * when a long rank name starts scrolling.
	 */
	private static int animClock;
	/**
	 * Time since the last key press. drawScrollText pans on it, so every press restarts the pan of
	 * a long text.
	 */
	private static int elapsed;
	public static int cursorAnimTime;
	/**
	 * Left offset of the COUNTDOWN title text; drawTitleBar draws it at screenWidth -
	 * scrollOffset.
	 */
	private static int scrollOffset;
	public static int timeCounter;
	/**
	 * Set by drawTitleBar once the title text has left the screen by 20 pixels, which also
	 * restarts timeCounter.
	 */
	public static boolean labelOverflow;
	/**
	 * A 100-unit view slide between prevPixel and pixel is running; moveTimer counts it down.
	 */
	private static boolean pixelAnim;
	private static int moveTimer;
	/**
	 * Sideways nudge of the piece sprite after a left or right step on PIECE or 14. shakeTimer
	 * counts down from 200 and shakeDir true means left.
	 */
	private static boolean shakeActive;
	private static int shakeTimer;
	private static boolean shakeDir;
	/**
	 * Decreases while WAIT shows; the current rank bar of the upgrade pyramid blinks on it.
	 */
	private static int blinkTimer;
	/**
	 * Fade progress 0..200 for the menu icon row; fadeIn picks the direction and fading whether it
	 * runs.
	 */
	private static int fadeTimer;
	/**
	 * Grows while phase is 3; the piece bar opens on PIECE and closes on CATEGORY as it rises to
	 * 200.
	 */
	private static int slideBarTimer;
	private static boolean fadeIn;
	private static boolean fading;
	/**
	 * Icon row being drawn: 1 is the two-entry MENU row, 2 the four category icons, and 3 the
	 * category icons with the piece bar open. update only moves it at the end of a fade-out.
	 */
	private static int phase;
	/**
	 * Burst particles as 40 pairs: even slots hold a position in 1/256 pixel and odd slots a
	 * velocity.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static Sprite particleSprite;
	private static boolean particlesActive;
	/**
	 * Index into towers of the tower under the cursor, or -1; drawTargets draws its value badge on
	 * BUILD.
	 */
	private static int hoverIndex;

	/**
	 * Per-level score multipliers for the result rank. The rank counts how many levelNumber
	 * multiples valueCurrent reaches, mapped to 19 down to 0.
	 */
	private static final int[] scoreSteps =
	{
		10, 20, 30, 40, 50, 60, 80, 100, 120, 140, 160, 180, 200, 210, 220, 230, 240, 250, 255, 260
	};

	/**
	 * Spans groupBFirst..groupALast. unlockedTiles, pieceMaps and towerNames are all indexed
	 * by piece id - groupBFirst.
	 */
	private static final int PIECE_RANGE = MainCanvas.groupALast - MainCanvas.groupBFirst + 1;
	/**
	 * Sizes of the id groups D, A and B, used for the distinct-piece arrays computeScore fills.
	 */
	private static final int GROUP_D_RANGE = MainCanvas.groupDLast - MainCanvas.groupDFirst + 1;
	private static final int GROUP_A_RANGE = MainCanvas.groupALast - MainCanvas.groupAFirst + 1;
	private static final int GROUP_B_RANGE = MainCanvas.groupBLast - MainCanvas.groupBFirst + 1;

	/**
	 * Piece id highlighted on PIECE, reselected every frame in update from menuSel within the list
	 * for menuIndex.
	 */
	private static int selectedTower;
	private static int menuSel;
	/**
	 * Unlock flag per piece id - groupBFirst. The first unlockedCount entries of unlockOrder are
	 * set again in several places so saved counts restore the flags.
	 */
	private static boolean[] unlockedTiles;

	/**
	 * Order in which pieces unlock: entry 0 is free after resetState and each action-2 threshold
	 * step takes the next one. Its 33 entries match PIECE_RANGE rows.
	 */
	private static final int[] unlockOrder =
	{
		MainCanvas.typeId27, MainCanvas.typeId1, MainCanvas.typeId26, MainCanvas.typeId22, MainCanvas.typeId2, MainCanvas.typeId29, MainCanvas.typeId7,
		MainCanvas.typeId11, MainCanvas.typeId4, MainCanvas.typeId23, MainCanvas.typeId12, MainCanvas.typeId28, MainCanvas.typeId5, MainCanvas.typeId13,
		MainCanvas.typeId32, MainCanvas.typeId6, MainCanvas.typeId14, MainCanvas.typeId10, MainCanvas.typeId15, MainCanvas.typeId33, MainCanvas.typeId24,
		MainCanvas.typeId17, MainCanvas.typeId9, MainCanvas.typeId30, MainCanvas.typeId8, MainCanvas.typeId16, MainCanvas.typeId25, MainCanvas.typeId18,
		MainCanvas.typeId31, MainCanvas.typeId19, MainCanvas.typeId20, MainCanvas.typeId21, MainCanvas.typeId3
	};

	/**
	 * One title-bar sprite per rank band; drawTitleBar picks numberSprites[hueIdx] with hueIdx
	 * 0..6.
	 */
	private static final int[] rankSpriteIds =
	{
		262210, 524297, 524303, 524301, 458794, 458808, 524299
	};

	/**
	 * Highlight flags for the category icons (A first, B second, D third, C fourth), set when a
	 * queued unlock falls in that kind range. Ending a round clears them; they are saved.
	 */
	private static boolean newInGroupA;
	private static boolean newInGroupB;
	private static boolean newInGroupC;
	private static boolean newInGroupD;
	/**
	 * Number of unlockOrder entries already unlocked, also the index of the next one to unlock.
	 */
	private static int unlockedCount;
	/**
	 * Scratch for computeScore: which ids of groups D, B and A appear at least once on the board.
	 */
	private static boolean[] rowUsed;
	private static boolean[] colUsed;
	private static boolean[] diagUsed;

	/**
	 * One row per piece id - groupBFirst, 33 rows like unlockOrder. A PIECE confirm returns a
	 * random entry of the row through getChosenMap.
	 */
	private static final int[][] pieceMaps =
	{
		{ 6, 5, 4 }, { 4, 5, 6 }, { 5, 4, 6 }, { 8, 9, 10, 11 }, { 10, 9, 8 }, { 11, 12, 14 }, { 13, 7, 8, 10 },
		{ 32, 31, 31 }, { 15, 25, 27, 12 }, { 12, 14, 11 }, { 6, 8, 7 }, { 9, 10, 8 }, { 11, 12 }, { 14, 11 },
		{ 27, 15, 25 }, { 15, 25, 27 }, { 25, 15, 27 }, { 32, 31, 31 }, { 32, 31, 31 }, { 31, 32, 31 },
		{ 32, 31, 31 }, { 7, 13 }, { 9, 8 }, { 15, 25, 27 }, { 32, 31, 31 }, { 13, 4, 5, 6 }, { 4, 5, 6 },
		{ 7, 8, 9, 10 }, { 7, 8, 9, 10 }, { 15, 25, 27 }, { 15, 27, 25 }, { 14, 12, 11 }, { 11, 12, 14 }
	};

	/**
	 * Live towers occupy indices 0..towerCount-1. Other slots hold 255 << 8 after resetState or -1
	 * after removeTower. The extra slot past MAX_TOWERS lets refreshPreview append a temporary
	 * tower when the list is full.
	 */
	private static int[] towers;
	/**
	 * Packed value of the last placed tower. drawTowers animates it while the value counts, and
	 * changeState picks hints from its piece id.
	 */
	private static int focusKey;
	/**
	 * Per towers index: 1 when a group-A tower scored with coverage, 0 otherwise; drawTargets
	 * blinks an alert on the 0s. computeScore rewrites it on every call.
	 */
	private static byte[] towerFlags;
	private static int towerCount;
	/**
	 * Towers overlapped by the piece being placed, or the one tower picked on BUILD; REMOVE steps
	 * through them with hitIndex.
	 */
	private static int[] hitList;
	private static int hitCount;
	private static int hitIndex;
	/**
	 * Screen that REMOVE returns to, recorded only when REMOVE is entered from another screen.
	 */
	private static int returnState;
	private static boolean upgradeReached;
	/**
	 * Score animation state. valueCurrent is the committed score and valueTarget the PLACE
	 * preview. displayValue counts from valueFrom to valueTo as animStep runs 0..700, and
	 * lastDisplay is the previous displayed value handed to checkThresholds.
	 */
	private static int valueCurrent;
	private static int valueTarget;
	private static int valueFrom;
	private static int valueTo;
	private static boolean valueDone;
	private static int displayValue;
	private static int lastDisplay;
	private static int animStep;

	/**
	 * HUD bar segment bounds, also used for the rank index. getRankIndex returns the first index
	 * whose bound exceeds the score, for example 2 for a score of 0 and 4 for 300.
	 */
	private static int[] scoreBands =
	{
		0, 0, 40, 300, 1100, 3600, 6500, 17000, 99999999
	};

	private static String[] rankNames;
	private static String[] towerNames;

	/**
	 * Indexed by the piece id directly, not offset by groupBFirst, and handed to the unlock
	 * dialog.
	 */
	private static int[] unlockTextIds =
	{
		-1, 204, 205, -1, 209, 208, 206, 207, 210, 212, 211, 217, 219, 218, 220, 222, 221, 226, 227,
		223, 224, 225, 213, 214, 215, 216, 228, -1, 230, 229, 232, 231, 233, 234
	};

	/**
	 * Pieces listed on PIECE for each category: menuIndex 0 uses A, 1 B, 2 D and 3 C.
	 */
	private static int[] listIdsA =
	{
		MainCanvas.typeId27, MainCanvas.typeId26, MainCanvas.typeId29, MainCanvas.typeId28, MainCanvas.typeId32, MainCanvas.typeId33, MainCanvas.typeId30,
		MainCanvas.typeId31
	};
	private static int[] listIdsB =
	{
		MainCanvas.typeId1, MainCanvas.typeId2, MainCanvas.typeId7, MainCanvas.typeId4, MainCanvas.typeId5, MainCanvas.typeId6, MainCanvas.typeId10,
		MainCanvas.typeId9, MainCanvas.typeId8
	};
	private static int[] listIdsC =
	{
		MainCanvas.typeId22, MainCanvas.typeId23, MainCanvas.typeId24, MainCanvas.typeId25
	};
	private static int[] listIdsD =
	{
		MainCanvas.typeId11, MainCanvas.typeId12, MainCanvas.typeId13, MainCanvas.typeId14, MainCanvas.typeId15, MainCanvas.typeId17, MainCanvas.typeId16,
		MainCanvas.typeId18, MainCanvas.typeId19, MainCanvas.typeId20, MainCanvas.typeId21
	};

	private static int menuIndex;

	/**
	 * Pieces waiting to be placed, supplied by setPathBuffer and modified in place by advancePath.
	 * Each entry is piece id << 8 | level, and an entry whose piece id byte is 255 ends the list.
	 */
	private static int[] pathBuffer;
	/**
	 * pathLength counts the valid pathBuffer entries and pathPos is the one shown on screen 14 and
	 * placed on PLACE.
	 */
	private static int pathLength;
	private static int pathPos;
	/**
	 * Map picked when a piece is confirmed on PIECE, read back through getChosenMap.
	 */
	private static int chosenMap;
	private static int actionKind;

	/**
	 * levelThresholds index at which drawHud puts the cursor in WAIT; 65535 means none, so no
	 * index matches.
	 */
	private static int cursorTick;

	/**
	 * Piece id announced by the current unlock step; the second WAIT page shows its sprite and
	 * unlock text.
	 */
	private static int pendingTowerId;

	/**
	 * Actions of the threshold steps queued by checkThresholds, highest threshold first.
	 */
	private static int[] stepActions;

	/**
	 * Steps still to show in WAIT, including the current one.
	 */
	private static int stepsLeft;

	/**
	 * Highest levelForScore result already announced. checkThresholds only queues levels above it,
	 * and drawHud only marks thresholds at or above it.
	 */
	private static int unlockedLevel;
	/**
	 * Page of the current WAIT step: 1 is the announcement and 2 the follow-up (piece icon or rank
	 * pyramid). Action 3 starts on 2.
	 */
	private static int phaseFlag;

	private static String[] helpTexts;
	private static String[] menuTexts;
	private static Image mainIcon;
	private static Image sideArrowIcon;
	private static Sprite[] numberSprites;
	private static Sprite scoreSameSprite;
	private static Sprite scoreUpSprite;
	private static Sprite scoreDownSprite;
	private static Sprite costIconSprite;
	private static Sprite barTrackSprite;
	private static Sprite barTickSprite;
	private static Sprite barMarkSprite;
	private static Sprite upgradeIcon;
	private static Sprite unlockIcon;
	public static Sprite cursorSprite;
	private static Sprite starSprite;
	private static Sprite towerSlot1Sprite;
	private static Sprite towerSlot2Sprite;
	private static Sprite towerSlotSel1Sprite;
	private static Sprite towerSlotSel0Sprite;
	private static Sprite towerSlotLock4Sprite;
	private static Sprite towerSlotLock3Sprite;
	private static Sprite towerSlotHi4Sprite;
	private static Sprite towerSlotLock2Sprite;
	private static Sprite towerSlotBtn3Sprite;
	private static Sprite towerSlotHi3Sprite;
	private static Sprite towerSlotLock1Sprite;
	private static Sprite towerSlotBtn2Sprite;
	private static Sprite towerSlotHi2Sprite;
	private static Sprite towerSlotLock0Sprite;
	private static Sprite towerSlotBtn1Sprite;
	private static Sprite towerSlotHi1Sprite;
	private static Sprite digitFont;
	private static Sprite lockSprite;
	private static Sprite alertSprite;
	private static Sprite titleSprite;
	private static Sprite titleBgSprite;
	private static Sprite titleBarSprite;
	private static int menuAnim;
	private static Sprite figureWorseSprite;
	private static Sprite figureBetterSprite;
	private static Sprite figureSameSprite;
	private static Sprite rightFigureSprite;
	private static Sprite menuLeftSprite;
	private static Sprite menuRightSprite;

	private static int scoreRank;
	private static int scoreRankPrev;
	private static boolean nameScrolled;
	public static boolean unlockAll;
	private static int cheatBonus;
	public static boolean cheatActive;

	/**
	 * Starts a new game: empties the tower list, locks every piece but the first of unlockOrder,
	 * forgets hints and terrain overrides and sets the worst rank 19. It writes into the arrays
	 * from applyPendingState, so it must run after it.
	 */
	public final static void resetState()
	{
		for (int i = 0; i < MAX_TOWERS; i++)
		{
			towers[i] = 255 << 8;
		}

		for (int i = 0; i < PIECE_RANGE; i++)
		{
			unlockedTiles[i] = false;
		}

		for (int i = 0; i < hintShown.length; i++)
		{
			hintShown[i] = false;
		}

		unlockedTiles[unlockOrder[0] - MainCanvas.groupBFirst] = true;

		towerCount = 0;
		valueCurrent = 0;
		valueTarget = 0;
		displayValue = 0;
		valueTo = 0;
		valueFrom = 0;
		levelNumber = 0;
		unlockedCount = 1;
		unlockedLevel = 1;
		maxLevel = 0;
		selectedLevel = 0;
		scoreRank = 19;
		cheatBonus = 0;
		newInGroupA = false;
		newInGroupC = false;
		newInGroupB = false;
		newInGroupD = false;
		solved = false;
		finishedAll = false;
		resumeFlag = false;
		resetNeeded = false;
		introWatched = false;
		// Clears every terrain override, so setupLevel reapplies none on the next level.
		for (int i = 0; i < GRID_TILES; i++)
		{
			cellStates[i] = 0;
		}
	}

	/**
	 * Releases every sprite this class owns and drops every array, then allocates fresh ones and
	 * reloads texts and sprites; it always returns true. Counters such as towerCount are left as
	 * they were while towers and cellStates come back zeroed, so loadState or resetState has to
	 * refill them.
	 */
	public final static boolean applyPendingState()
	{
		towers = null;
		towerFlags = null;
		placedTowers = null;
		hitList = null;
		hintShown = null;
		stepActions = null;
		tileGrid = null;
		tempGrid = null;
		cellStates = null;
		unlockedTiles = null;
		rowUsed = null;
		colUsed = null;
		diagUsed = null;

		if (scoreSameSprite != null)
		{
			scoreSameSprite.release();
		}
		scoreSameSprite = null;

		if (costIconSprite != null)
		{
			costIconSprite.release();
		}
		costIconSprite = null;

		if (scoreUpSprite != null)
		{
			scoreUpSprite.release();
		}
		scoreUpSprite = null;

		if (scoreDownSprite != null)
		{
			scoreDownSprite.release();
		}
		scoreDownSprite = null;

		if (barTrackSprite != null)
		{
			barTrackSprite.release();
		}
		barTrackSprite = null;

		if (barTickSprite != null)
		{
			barTickSprite.release();
		}
		barTickSprite = null;

		if (barMarkSprite != null)
		{
			barMarkSprite.release();
		}
		barMarkSprite = null;

		if (cursorSprite != null)
		{
			cursorSprite.release();
		}
		cursorSprite = null;

		if (starSprite != null)
		{
			starSprite.release();
		}
		starSprite = null;

		if (towerSlot1Sprite != null)
		{
			towerSlot1Sprite.release();
		}
		towerSlot1Sprite = null;

		if (towerSlot2Sprite != null)
		{
			towerSlot2Sprite.release();
		}
		towerSlot2Sprite = null;

		if (towerSlotSel1Sprite != null)
		{
			towerSlotSel1Sprite.release();
		}
		towerSlotSel1Sprite = null;

		if (towerSlotSel0Sprite != null)
		{
			towerSlotSel0Sprite.release();
		}
		towerSlotSel0Sprite = null;

		if (towerSlotLock4Sprite != null)
		{
			towerSlotLock4Sprite.release();
		}
		towerSlotLock4Sprite = null;

		if (towerSlotLock3Sprite != null)
		{
			towerSlotLock3Sprite.release();
		}
		towerSlotLock3Sprite = null;

		if (towerSlotHi4Sprite != null)
		{
			towerSlotHi4Sprite.release();
		}
		towerSlotHi4Sprite = null;

		if (towerSlotLock2Sprite != null)
		{
			towerSlotLock2Sprite.release();
		}
		towerSlotLock2Sprite = null;

		if (towerSlotBtn3Sprite != null)
		{
			towerSlotBtn3Sprite.release();
		}
		towerSlotBtn3Sprite = null;

		if (towerSlotHi3Sprite != null)
		{
			towerSlotHi3Sprite.release();
		}
		towerSlotHi3Sprite = null;

		if (towerSlotLock1Sprite != null)
		{
			towerSlotLock1Sprite.release();
		}
		towerSlotLock1Sprite = null;

		if (towerSlotBtn2Sprite != null)
		{
			towerSlotBtn2Sprite.release();
		}
		towerSlotBtn2Sprite = null;

		if (towerSlotHi2Sprite != null)
		{
			towerSlotHi2Sprite.release();
		}
		towerSlotHi2Sprite = null;

		if (towerSlotLock0Sprite != null)
		{
			towerSlotLock0Sprite.release();
		}
		towerSlotLock0Sprite = null;

		if (towerSlotBtn1Sprite != null)
		{
			towerSlotBtn1Sprite.release();
		}
		towerSlotBtn1Sprite = null;

		if (towerSlotHi1Sprite != null)
		{
			towerSlotHi1Sprite.release();
		}
		towerSlotHi1Sprite = null;

		if (upgradeIcon != null)
		{
			upgradeIcon.release();
		}
		upgradeIcon = null;

		if (unlockIcon != null)
		{
			unlockIcon.release();
		}
		unlockIcon = null;

		if (lockSprite != null)
		{
			lockSprite.release();
		}
		lockSprite = null;

		if (digitFont != null)
		{
			digitFont.release();
		}
		digitFont = null;

		if (alertSprite != null)
		{
			alertSprite.release();
		}
		alertSprite = null;
		particleX = null;
		particleY = null;

		if (particleSprite != null)
		{
			particleSprite.release();
		}
		particleSprite = null;

		// One slot beyond MAX_TOWERS, so a preview tower can be appended by refreshPreview even at
		// capacity.
		towers = new int[MAX_TOWERS + 1];
		towerFlags = new byte[MAX_TOWERS + 1];
		placedTowers = new int[MAX_TOWERS];
		// Room for 9 overlapped towers in hitList.
		hitList = new int[9];
		hintShown = new boolean[20];
		// checkThresholds writes at most toLevel - unlockedLevel entries, which is at most 39 - 1 =
		// 38, within 40.
		stepActions = new int[40];
		tileGrid = new int[GRID_TILES];
		tempGrid = new int[GRID_TILES];
		cellStates = new short[GRID_TILES];

		// The distinct-piece arrays are sized by the id groups, since computeScore indexes them by
		// piece id minus the group's first id.
		unlockedTiles = new boolean[PIECE_RANGE];
		rowUsed = new boolean[GROUP_D_RANGE];
		colUsed = new boolean[GROUP_B_RANGE];
		diagUsed = new boolean[GROUP_A_RANGE];

		maxLevel = 0;
		unlockedLevel = 1;

		loadTexts();

		scoreSameSprite = new Sprite(Sprite.loadData(131144), false);
		costIconSprite = new Sprite(Sprite.loadData(589846), false);
		scoreUpSprite = new Sprite(Sprite.loadData(131146), false);
		scoreDownSprite = new Sprite(Sprite.loadData(131148), false);
		barTrackSprite = new Sprite(Sprite.loadData(262168), false);
		barTickSprite = new Sprite(Sprite.loadData(262170), false);
		barMarkSprite = new Sprite(Sprite.loadData(262219), false);
		cursorSprite = new Sprite(Sprite.loadData(262191), true);
		starSprite = new Sprite(Sprite.loadData(589848), true);
		towerSlot1Sprite = new Sprite(Sprite.loadData(327733), false);
		towerSlot2Sprite = new Sprite(Sprite.loadData(327716), false);
		towerSlotSel1Sprite = new Sprite(Sprite.loadData(327713), false);
		towerSlotSel0Sprite = new Sprite(Sprite.loadData(327723), false);
		towerSlotLock4Sprite = new Sprite(Sprite.loadData(327772), false);
		towerSlotLock3Sprite = new Sprite(Sprite.loadData(327766), false);
		towerSlotHi4Sprite = new Sprite(Sprite.loadData(393279), true);
		towerSlotLock2Sprite = new Sprite(Sprite.loadData(327757), false);
		towerSlotBtn3Sprite = new Sprite(Sprite.loadData(327764), false);
		towerSlotHi3Sprite = new Sprite(Sprite.loadData(393277), true);
		towerSlotLock1Sprite = new Sprite(Sprite.loadData(327774), false);
		towerSlotBtn2Sprite = new Sprite(Sprite.loadData(327768), false);
		towerSlotHi2Sprite = new Sprite(Sprite.loadData(393278), true);
		towerSlotLock0Sprite = new Sprite(Sprite.loadData(327755), false);
		towerSlotBtn1Sprite = new Sprite(Sprite.loadData(327759), false);
		towerSlotHi1Sprite = new Sprite(Sprite.loadData(393276), true);
		upgradeIcon = new Sprite(Sprite.loadData(589844), false);
		unlockIcon = new Sprite(Sprite.loadData(589842), false);
		lockSprite = new Sprite(Sprite.loadData(131137), false);
		digitFont = new Sprite(Sprite.loadData(262174), true);
		alertSprite = new Sprite(Sprite.loadData(196619), false);
		resetNeeded = false;
		upgradeReached = false;

		// Reloads the title and rank sprites; the menu figure sprites are only built if not
		// present yet.
		loadSprites();

		// 80 ints each: 40 position and velocity pairs.
		particleX = new int[80];
		particleY = new int[80];

		particleSprite = new Sprite(Sprite.loadData(458775), false);

		newInGroupA = false;
		newInGroupC = false;
		newInGroupD = false;
		newInGroupB = false;

		return true;
	}

	/**
	 * Array lengths matter. rankNames and rankTitles are indexed by scoreRank (0..19), towerNames
	 * by piece id - groupBFirst, helpTexts by menuIndex on MENU (0..1) and menuTexts by
	 * menuIndex on CATEGORY and PIECE (0..3).
	 */
	public static void loadTexts()
	{
		rankNames = new String[]
		{
			GameScreen.getString(74),
			GameScreen.getString(75),
			GameScreen.getString(76),
			GameScreen.getString(77),
			GameScreen.getString(78),
			GameScreen.getString(79),
			GameScreen.getString(80),
			GameScreen.getString(81),
			GameScreen.getString(82),
			GameScreen.getString(83),
			GameScreen.getString(84),
			GameScreen.getString(85),
			GameScreen.getString(86),
			GameScreen.getString(87),
			GameScreen.getString(88),
			GameScreen.getString(89),
			GameScreen.getString(90),
			GameScreen.getString(91),
			GameScreen.getString(92),
			GameScreen.getString(93)
		};

		towerNames = new String[]
		{
			GameScreen.getString(172),
			GameScreen.getString(173),
			"",
			GameScreen.getString(174),
			GameScreen.getString(175),
			GameScreen.getString(177),
			GameScreen.getString(176),
			GameScreen.getString(178),
			GameScreen.getString(179),
			GameScreen.getString(180),
			GameScreen.getString(181),
			GameScreen.getString(182),
			GameScreen.getString(183),
			GameScreen.getString(184),
			GameScreen.getString(185),
			GameScreen.getString(186),
			GameScreen.getString(187),
			GameScreen.getString(188),
			GameScreen.getString(189),
			GameScreen.getString(190),
			GameScreen.getString(191),
			GameScreen.getString(192),
			GameScreen.getString(193),
			GameScreen.getString(194),
			GameScreen.getString(195),
			GameScreen.getString(196),
			GameScreen.getString(197),
			GameScreen.getString(198),
			GameScreen.getString(199),
			GameScreen.getString(200),
			GameScreen.getString(201),
			GameScreen.getString(202),
			GameScreen.getString(203)
		};

		rankTitles = new String[]
		{
			GameScreen.getString(95),
			GameScreen.getString(96),
			GameScreen.getString(97),
			GameScreen.getString(98),
			GameScreen.getString(99),
			GameScreen.getString(100),
			GameScreen.getString(101),
			GameScreen.getString(102),
			GameScreen.getString(103),
			GameScreen.getString(104),
			GameScreen.getString(105),
			GameScreen.getString(106),
			GameScreen.getString(107),
			GameScreen.getString(108),
			GameScreen.getString(109),
			GameScreen.getString(110),
			GameScreen.getString(111),
			GameScreen.getString(112),
			GameScreen.getString(113),
			GameScreen.getString(114)
		};

		helpTexts = new String[]
		{
			GameScreen.getString(115),
			GameScreen.getString(116),
			GameScreen.getString(117)
		};

		menuTexts = new String[]
		{
			GameScreen.getString(124),
			GameScreen.getString(125),
			GameScreen.getString(126),
			GameScreen.getString(127)
		};
	}

	/**
	 * Recreates the title and rank sprites on every call. The menu sprites are built only while
	 * figureWorseSprite is null, so an existing set is kept.
	 */
	public final static void loadSprites()
	{
		if (titleSprite != null)
		{
			titleSprite.release();
		}
		titleSprite = null;

		if (titleBarSprite != null)
		{
			titleBarSprite.release();
		}
		titleBarSprite = null;

		if (titleBgSprite != null)
		{
			titleBgSprite.release();
		}
		titleBgSprite = null;

		// Releases one sprite per rankSpriteIds entry, matching the array size loadSprites builds
		// below.
		if (numberSprites != null)
		{
			for (int i = 0; i < rankSpriteIds.length; i++)
			{
				if (numberSprites[i] != null)
				{
					numberSprites[i].release();
				}
				numberSprites[i] = null;
			}
			numberSprites = null;
		}

		if (figureWorseSprite == null)
		{
			if (figureWorseSprite != null)
			{
				figureWorseSprite.release();
			}
			figureWorseSprite = null;

			if (figureBetterSprite != null)
			{
				figureBetterSprite.release();
			}
			figureBetterSprite = null;

			if (figureSameSprite != null)
			{
				figureSameSprite.release();
			}
			figureSameSprite = null;

			if (rightFigureSprite != null)
			{
				rightFigureSprite.release();
			}
			rightFigureSprite = null;

			if (menuLeftSprite != null)
			{
				menuLeftSprite.release();
			}
			menuLeftSprite = null;

			if (menuRightSprite != null)
			{
				menuRightSprite.release();
			}
			menuRightSprite = null;
		}

		// titleSprite was nulled just above, so this block reloads the title sprites on every
		// call.
		if (titleSprite == null)
		{
			titleSprite = new Sprite(Sprite.loadData(262196), true);
			titleBarSprite = new Sprite(Sprite.loadData(262214), true);
			titleBgSprite = new Sprite(Sprite.loadData(262212), true);

			numberSprites = new Sprite[rankSpriteIds.length];

			for (int i = 0; i < rankSpriteIds.length; i++)
			{
				numberSprites[i] = new Sprite(Sprite.loadData(rankSpriteIds[i]), true);
			}
		}

		if (figureWorseSprite == null)
		{
			figureWorseSprite = new Sprite(Sprite.loadData(327699), true);
			figureBetterSprite = new Sprite(Sprite.loadData(262222), true);
			figureSameSprite = new Sprite(Sprite.loadData(393316), true);
			rightFigureSprite = new Sprite(Sprite.loadData(327696), true);
			menuLeftSprite = new Sprite(Sprite.loadData(589855), true);
			menuRightSprite = new Sprite(Sprite.loadData(589854), true);
		}
	}

	/**
	 * Prepares the loaded map for a round. Unless REMOVE is open, it puts the cursor on the
	 * level's start cell, centers the view on it and caches map size and terrain. On a fresh entry
	 * it decides the next screen, rebuilds the draw list and effect grid from towers and rescores.
	 * On resume it only queues resumeState. Either way it reapplies the terrain overrides.
	 */
	public final static void setupLevel(boolean forceReset)
	{
		if (screenState != STATE_REMOVE)
		{
			cursorX = startCells[selectedLevel][0];
			cursorY = startCells[selectedLevel][1];
			// Cells are 24 pixels; start cell (17, 16) gives pixel (408, 384).
			pixelX = cursorX * 24;
			pixelY = cursorY * 24;
		}

		screenWidth = GameScreen.getScreenWidth();
		screenHeight = GameScreen.getScreenHeight();

		MainCanvas.startLevel(1, false);
		// Places the view's top-left corner so the cursor cell sits at the screen center, shifted
		// by the sub-cell offset.
		MainCanvas.setView(pixelX - (screenWidth >> 1) + offsetX, pixelY - (screenHeight >> 1) + offsetY);

		animClock = 0;
		mapWidth = MainCanvas.getMapWidth();
		mapHeight = MainCanvas.getMapHeight();
		pauseReturnState = -1;
		terrainTypes = MainCanvas.getMapData();

		if (!resumeFlag)
		{
			if (resetNeeded)
			{
				pathLength = 0;

				if (pathBuffer != null)
				{
					// Counts entries up to the first one whose piece id byte is 255. For example
					// {0x0A05, 0x0C03, 0xFF00} gives pathLength 2.
					for (int i = 0; i < pathBuffer.length; i++)
					{
						if (((pathBuffer[i] >> 8) & 255) == 255)
						{
							break;
						}
						pathLength++;
					}
				}

				resetNeeded = false;

				// After a round, levels 4, 8, 12 and so on auto-advance to the result screens.
				if (levelNumber % 4 == 0 && levelNumber > 0)
				{
					autoAdvance = true;
				}
				else
				{
					autoAdvance = false;
				}
			}
			else if (screenState != 3 && !resumeFlag)
			{
				autoAdvance = false;
			}

			if (finishedAll)
			{
				autoAdvance = false;
			}

			upgradeReached = false;

			// Default next screen is MENU with the two-icon row. The checks below override it in
			// priority order: first visit, pieces still to place, queued threshold steps, then
			// auto-advance.
			queuedState = STATE_MENU;
			phase = 1;
			skipNext = false;

			if (!hintShown[0])
			{
				// The first visit opens VIEW; skipNext keeps that change from redrawing the soft
				// keys, since hint 0 is shown right after.
				queuedState = STATE_VIEW;
				skipNext = true;
			}
			else if (pathLength > 0)
			{
				queuedState = 14;
			}
			else if (stepsLeft > 0)
			{
				// Resumes a WAIT sequence left unfinished; startAction reads stepActions at the
				// current stepsLeft.
				startAction();
				queuedState = STATE_WAIT;
			}
			else if (autoAdvance)
			{
				if (!fastMode)
				{
					queuedState = STATE_COUNTDOWN;
				}
				else
				{
					queuedState = STATE_SCORE;
				}
			}

			// From level 80 on, the result screens come next regardless of the choice above, and
			// bonusFlag marks the final run.
			if (levelNumber >= 80 && !finishedAll)
			{
				if (!fastMode)
				{
					queuedState = STATE_COUNTDOWN;
				}
				else
				{
					queuedState = STATE_SCORE;
				}

				bonusFlag = true;
			}

			// placedTowers is the draw list handed to MainCanvas. It is rebuilt from towers so both
			// hold the same packed values.
			for (int i = 0; i < MAX_TOWERS; i++)
			{
				placedTowers[i] = 255 << 8;
				towerFlags[i] = 0;
			}

			for (int i = 0; i < towerCount; i++)
			{
				addPlacedTower(towers[i]);
			}

			// tileGrid is rebuilt from all towers before scoring, since computeScore only reads
			// it.
			rebuildGrid(tileGrid);

			// With no towers the score is 0 without running computeScore, except in debug mode
			// where cheatBonus still counts.
			if (towerCount <= 0 && !MainCanvas.cheatUnlocked)
			{
				valueCurrent = 0;
			}
			else
			{
				valueTarget = valueCurrent = computeScore(tileGrid);
				displayValue = valueCurrent;
			}

			menuIndex = 0;
			cursorTick = 65535;
			focusKey = 0;
			bonusPending = false;
			hitCount = 0;
			flashing = false;
			hoverIndex = -1;
			resultCode = -1;

			// Restores the unlock flags from unlockedCount, which loadState restores but the flag
			// array is not saved.
			for (int i = 0; i < unlockedCount; i++)
			{
				unlockedTiles[unlockOrder[i] - MainCanvas.groupBFirst] = true;
			}
		}
		else
		{
			resumeFlag = false;
			queuedState = resumeState;
		}

		// each cell state packs the edge tile index (3 bits) and the cell x and y (6 bits each)
		for (int i = 0; i < GRID_TILES; i++)
		{
			// Decodes an override. For example 3 | 5 << 3 | 7 << 10 puts buildableTiles[3] on cell
			// (5, 7).
			int state = cellStates[i];
			int typeIndex = state & 7;
			int cellX = (state >> 3) & 63;
			int cellY = (state >> 10) & 63;

			if (cellX != 0 || cellY != 0)
			{
				MainCanvas.setCell(cellX, cellY, (byte)buildableTiles[typeIndex]);
			}
		}
	}

	/**
	 * Shows textId the first time hint slot index is requested and marks the slot in hintShown.
	 * hintShown is saved, so each hint appears once per save. index must be below 20.
	 */
	private static void requestHint(int index, int textId, int iconIndex, Sprite icon, int priority)
	{
		if (!hintShown[index])
		{
			DCWind.setTextBox(textId, -1, null, -1, 1);
			hintShown[index] = true;
			showMessage = true;
			hintShown[index] = true;
			showPrompt = true;
		}
	}

	/**
	 * Called after setupLevel. It enters the queued screen through changeState and offers hint 0.
	 * If a pause left pauseReturnState set, the remembered screen is restored directly,
	 * without changeState's side effects.
	 */
	public final static void applyScreenChange()
	{
		if (pauseReturnState == -1)
		{
			changeState(queuedState);
			requestHint(0, 33, -1, null, -1);

			return;
		}

		screenState = pauseReturnState;
	}

	/**
	 * Picks and loads the map for the current rank. selectedLevel is getRankIndex() - 2, raised to
	 * maxLevel if lower, and maxLevel follows it up. For example a score of 500 gives rank index
	 * 4, level 2 and map levelOrder[2] = 21. It returns false if the map or its sprites fail to
	 * load, and then the two HUD arrow images are not loaded.
	 */
	public final static boolean initMap()
	{
		selectedLevel = getRankIndex() - 2;

		if (selectedLevel < maxLevel)
		{
			selectedLevel = maxLevel;
		}

		if (selectedLevel > maxLevel)
		{
			maxLevel = selectedLevel;
		}

		int levelId = levelOrder[selectedLevel];

		if (!MainCanvas.loadMap(GameScreen.openDataStream(65536), levelId))
		{
			return false;
		}

		if (!MainCanvas.reloadSprites())
		{
			return false;
		}

		mainIcon = Sprite.loadImage(131126, 0, 1);
		sideArrowIcon = Sprite.loadImage(131139, 0, 1);

		return true;
	}

	/**
	 * Puts a tower into the first free draw-list slot (piece id byte 255) and re-sorts the list. A
	 * free slot must exist: with all MAX_TOWERS slots used, the write goes past the end of the
	 * array.
	 */
	private static void addPlacedTower(int tower)
	{
		int slot = 0;

		while (slot < placedTowers.length)
		{
			int value = placedTowers[slot];
			int kind = (value >> 8) & 255;

			if (kind == 255)
			{
				break;
			}
			slot++;
		}

		placedTowers[slot] = tower;
		MainCanvas.sortUnits(placedTowers, null);
	}

	/**
	 * Scores the board from the effect grid. Each group-A tower earns level * (max damage + 100 +
	 * max range) / 100 over its footprint. That is halved without coverage (bit 25, unless its
	 * kind is 2), halved again if any footprint cell carries bit 24, then scaled by the best
	 * terrain bonus. The sum is then raised by the number of distinct piece ids used per group,
	 * and a typeId25 tower adds one more eighteenth. The same call rewrites towerFlags for every
	 * tower.
	 */
	private static int computeScore(int[] grid)
	{
		int score = 0;
		int result;

		if (!solved)
		{
			int hasGoal = 0;

			for (int i = 0; i < GROUP_D_RANGE; i++)
			{
				rowUsed[i] = false;
			}

			for (int i = 0; i < GROUP_B_RANGE; i++)
			{
				colUsed[i] = false;
			}

			for (int i = 0; i < GROUP_A_RANGE; i++)
			{
				diagUsed[i] = false;
			}

			for (int i = 0; i < towerCount; i++)
			{
				towerFlags[i] = 0;

				int tower = towers[i];
				int tileId = (tower >> 8) & 255;

				if (tileId == MainCanvas.typeId25)
				{
					hasGoal = 1;
				}

				int kind = MainCanvas.tileKind[tileId];

				// These kind ranges must agree with the id groups used as offsets. A kind in
				// 20..23 is assumed to have an id within groupDFirst..groupDLast, 2..5 within
				// group A and 6..15 within group B.
				if (kind >= 20 && kind <= 23)
				{
					rowUsed[tileId - MainCanvas.groupDFirst] = true;
				}

				if (kind >= 2 && kind <= 5)
				{
					diagUsed[tileId - MainCanvas.groupAFirst] = true;
				}

				if (kind >= 6 && kind <= 15)
				{
					colUsed[tileId - MainCanvas.groupBFirst] = true;
				}

				if (tileId >= MainCanvas.groupAFirst && tileId <= MainCanvas.groupALast)
				{
					towerFlags[i] = 0;

					// Named the other way round: tileY holds the x byte and tileX the y byte, so
					// col runs along x and row up from the origin's y.
					int tileY = tower >>> 24;
					int tileX = (tower >> 16) & 255;
					int level = tower & 255;
					int width = MainCanvas.tileSizes[tileId << 1];
					int height = MainCanvas.tileSizes[(tileId << 1) + 1];
					int maxDamage = 0;
					int maxRange = 0;
					int hasDiag = 0;
					int hasFlag = 0;
					int bestDist = 0;

					for (int row = tileX; row > tileX - height; row--)
					{
						for (int col = tileY; col < tileY + width; col++)
						{
							int index = col + row * mapWidth;
							int cellValue = grid[index];
							int damage = cellValue & 2047;
							int range = (cellValue >> 11) & 2047;
							int hasA = ((cellValue >> 25) & 1) == 1 ? 1 : 0;
							int hasB = ((cellValue >> 24) & 1) == 1 ? 1 : 0;
							int minDist = 255;

							// Looks for terrain 24..53 in the 4x4 window at offsets -2..+1 around
							// the cell, keeping the Chebyshev distance of the nearest.
							for (int nr = row - 2; nr < row + 2; nr++)
							{
								for (int nc = col - 2; nc < col + 2; nc++)
								{
									if ((nc != col || nr != row))
									{
										int neighbour = tileAt(nc, nr);

										if (neighbour >= 24 && neighbour <= 53)
										{
											minDist = Math.min(minDist, Math.max(Math.abs(col - nc), Math.abs(row - nr)));
										}
									}
								}
							}

							// Bonus in 1/128 units: nearest terrain at distance 1 multiplies by
							// 1.5, at distance 2 by about 1.3, farther or none by 1.
							int bonus = minDist == 1 ? 192 : (minDist == 2 ? 166 : 128);

							if (bonus > bestDist)
							{
								bestDist = bonus;
							}

							if (damage > maxDamage)
							{
								maxDamage = damage;
							}

							if (range > maxRange)
							{
								maxRange = range;
							}

							if (hasB != 0)
							{
								hasDiag = 1;
							}

							if (hasA != 0)
							{
								hasFlag = 1;
							}
						}
					}

					// Example: level 50, maxDamage 60, maxRange 40 gives 50 * 200 / 100 = 100.
					// Flagged and with no bit 24 it stays 100, and bonus 192 adds 100 * 192 >> 7 =
					// 150 to score.
					int value = level * (maxDamage + 100 + maxRange) / 100;
					boolean flagged = hasFlag != 0 || kind == 2;

					if (!flagged)
					{
						towerFlags[i] = 0;
						value >>= 1;
					}
					else
					{
						towerFlags[i] = 1;
					}

					if (hasDiag != 0)
					{
						// Bit 24 is set by applyTowerEffect on and around towers of kind 6..23, so
						// a tower touching one of those loses half its value.
						value >>= 1;
					}

					score += value * bestDist >> 7;
				}
			}

			int rowsUsed = 0;
			int colsUsed = 0;
			int diagsUsed = 0;

			for (int i = 0; i < GROUP_D_RANGE; i++)
			{
				if (rowUsed[i])
				{
					rowsUsed++;
				}
			}

			for (int i = 0; i < GROUP_A_RANGE; i++)
			{
				if (diagUsed[i])
				{
					diagsUsed++;
				}
			}

			for (int i = 0; i < GROUP_B_RANGE; i++)
			{
				if (colUsed[i])
				{
					colsUsed++;
				}
			}

			// Example: score 150, rowsUsed 1, colsUsed 2, diagsUsed 1, no goal. bonusPart is 12 *
			// 150 / 11 - 150 = 13, and result is 21 * 150 / 18 + 13 = 175 + 13 = 188.
			int bonusPart = (rowsUsed + 11) * score / 11 - score;

			result = (colsUsed + 18 + diagsUsed + (hasGoal == 1 ? 1 : 0)) * score / 18 + bonusPart;

			// cheatBonus counts only in debug mode, where saveState never writes.
			if (MainCanvas.cheatUnlocked)
			{
				result += cheatBonus;
			}
		}
		else
		{
			// Once solved the score stays at 17000, the action-3 threshold, so the value never
			// drops back below it.
			result = 17000;
		}

		return result;
	}

	/**
	 * Adds one tower's effect to grid. Kinds outside 6..23 and shape 3 add nothing. Within
	 * unitParams radius of each footprint cell, damage grows for kind 6..15, range for 20..23, and
	 * bit 25 is set for 16..19. A cell in reach of several footprint cells gets the amount once
	 * per such cell. Then bit 24 is set on the footprint and a one-cell ring around it.
	 */
	private static void applyTowerEffect(int tower, int[] grid)
	{
		int tileId = (tower >> 8) & 255;
		int kind = MainCanvas.tileKind[tileId];

		if (kind < 6 || kind > 23)
		{
			return;
		}

		int power = tower & 255;
		// originY holds the x byte and originX the y byte; the footprint extends right in x and up
		// (toward lower y) from the origin.
		int originY = tower >>> 24;
		int originX = (tower >> 16) & 255;
		int width = MainCanvas.tileSizes[tileId << 1];
		int height = MainCanvas.tileSizes[(tileId << 1) + 1];
		int radius = MainCanvas.unitParams[tileId][1];
		int shape = MainCanvas.unitParams[tileId][2];

		if (shape == 3)
		{
			return;
		}

		int startX = originX - radius - 1 - height;
		int endX = originX + radius + 1;
		int startY = originY - radius - 1;
		int endY = originY + radius + 1 + width;

		// Clipped to the map. The loops below stop before the end values.
		if (startY < 0)
		{
			startY = 0;
		}

		if (startX < 0)
		{
			startX = 0;
		}

		if (endY > mapWidth - 1)
		{
			endY = mapWidth - 1;
		}

		if (endX > mapHeight - 1)
		{
			endX = mapHeight - 1;
		}

		for (int row = startX; row < endX; row++)
		{
			for (int col = startY; col < endY; col++)
			{
				for (int dy = 0; dy < height; dy++)
				{
					for (int dx = 0; dx < width; dx++)
					{
						int offX = col - originY - dx;
						int offY = row - originX + dy;

						// Circular reach measured from footprint cell (dx, dy) in whole cells.
						if (offX * offX + offY * offY <= radius * radius)
						{
							int idx = col + row * mapWidth;
							int cell = grid[idx];
							int falloff = MainCanvas.approxDist(offX, offY) - 1;
							int amount = power;

							if (shape == 1)
							{
								// Shape 1 falls off linearly. For example power 60 and radius 3 at
								// an approxDist of 3 gives falloff 2 and 60 - 60 * 2 / 3 = 20.
								amount = power - power * falloff / radius;
							}

							if (kind >= 6 && kind <= 15)
							{
								int damage = cell & 2047;
								int keep = cell ^ damage;
								int newDamage = damage + amount;

								// Saturates at 2047 so the 11-bit field never spills into the
								// range bits.
								if (newDamage >= 2047)
								{
									newDamage = 2047;
								}

								cell = keep | newDamage;
							}
							else if (kind >= 20 && kind <= 23)
							{
								int range = (cell >> 11) & 2047;
								int keep = cell ^ range << 11;
								int newRange = range + amount;

								if (newRange >= 2047)
								{
									newRange = 2047;
								}

								cell = keep | newRange << 11;
							}
							else if (kind >= 16 && kind <= 19)
							{
								cell |= 1 << 25;
							}

							grid[idx] = cell;
						}
					}
				}
			}
		}

		// Ring from one cell left of and below the footprint to one cell right of and above it,
		// clipped to the map.
		int markStartY = originY - 1;
		int markStartX = originX - 1 - (height - 1);
		int markEndY = originY + (width - 1) + 2;
		int markEndX = originX + 2;

		if (markStartY < 0)
		{
			markStartY = 0;
		}

		if (markStartX < 0)
		{
			markStartX = 0;
		}

		if (markEndY > mapWidth - 1)
		{
			markEndY = mapWidth - 1;
		}

		if (markEndX > mapHeight - 1)
		{
			markEndX = mapHeight - 1;
		}

		for (int row = markStartX; row < markEndX; row++)
		{
			for (int col = markStartY; col < markEndY; col++)
			{
				grid[col + row * mapWidth] |= 1 << 24;
			}
		}
	}

	/**
	 * Clears only the first mapWidth * mapHeight cells and replays every tower in list order, so
	 * grid always equals the sum of all current towers' effects.
	 */
	private static void rebuildGrid(int[] grid)
	{
		for (int i = 0; i < mapWidth * mapHeight; i++)
		{
			grid[i] = 0;
		}

		for (int i = 0; i < towerCount; i++)
		{
			applyTowerEffect(towers[i], grid);
		}
	}

	/**
	 * Appends a tower at the cursor using the current pathBuffer entry's piece id and level. For
	 * example cursor (17, 16) with entry 0x0A32 packs 0x11100A32. The caller adds it to
	 * placedTowers.
	 */
	private static int createTower()
	{
		towerCount++;

		// packed as x (8 bits), y (8 bits), piece id (8 bits), level (8 bits)
		int packed = 0 + (cursorX << 24) + (cursorY << 16) + (pathBuffer[pathPos] & 65535);
		towers[towerCount - 1] = packed;

		return packed;
	}

	/**
	 * Swap-remove: the last tower moves into index, so list order changes, and the emptied slot
	 * gets -1. The matching draw-list entry, compared by full packed value, is freed and the list
	 * re-sorted. index must be valid; -1 from indexOfTower would fail the array access.
	 */
	private static int removeTower(int index)
	{
		int removed = towers[index];

		towers[index] = towers[towerCount - 1];
		towers[towerCount - 1] = -1;
		towerCount--;

		for (int i = 0; i < placedTowers.length; i++)
		{
			if (placedTowers[i] == removed)
			{
				placedTowers[i] = 255 << 8;
				MainCanvas.sortUnits(placedTowers, null);
				break;
			}
		}

		return removed;
	}

	/**
	 * Linear search by packed value. Two towers with identical packing are not told apart, and the
	 * first one wins.
	 */
	private static int indexOfTower(int tower)
	{
		for (int i = 0; i < towerCount; i++)
		{
			if (towers[i] == tower)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns 2 when any footprint cell is off the map or its terrain is not in buildableTiles. Returns
	 * 3 when the footprint overlaps existing towers, which are collected in hitList with hitIndex
	 * reset. Returns 1 when the spot is free. The terrain test runs first, so a blocked spot never
	 * reports overlaps.
	 */
	private static final int checkPlacement()
	{
		int packed = pathBuffer[pathPos];
		int tileId = (packed >> 8) & 255;
		int width = MainCanvas.tileSizes[tileId << 1];
		int height = MainCanvas.tileSizes[(tileId << 1) + 1];

		// Footprint runs right from the cursor in x and up in y. tileAt clamps to the map, so the
		// explicit bounds test below catches footprints that leave it.
		for (int dy = 0; dy < height; dy++)
		{
			for (int dx = 0; dx < width; dx++)
			{
				int tile = tileAt(cursorX + dx, cursorY - dy);
				boolean ok = false;

				for (int k = 0; k < buildableTiles.length; k++)
				{
					if (tile == buildableTiles[k])
					{
						ok = true;
					}
				}

				if (!ok || cursorX + dx >= mapWidth || cursorY - dy < 0)
				{
					return 2;
				}
			}
		}

		hitCount = 0;
		hitIndex = 0;

		for (int i = 0; i < towerCount; i++)
		{
			int tower = towers[i];
			int tileX = tower >>> 24;
			int tileY = (tower >> 16) & 255;
			int tileKindId = (tower >> 8) & 255;
			int tw = MainCanvas.tileSizes[tileKindId << 1];
			int th = MainCanvas.tileSizes[(tileKindId << 1) + 1];

			// Overlap of footprints x in [cursorX, cursorX + width) and y in (cursorY - height,
			// cursorY] against each tower's own footprint.
			if (cursorX + width > tileX && cursorX < tileX + tw && cursorY - height < tileY && cursorY > tileY - th)
			{
				hitList[hitCount] = tower;
				hitCount++;
			}
		}

		if (hitCount > 0)
		{
			return 3;
		}

		return 1;
	}

	/**
	 * Index of the first tower whose footprint contains cell (x, y), or -1. Footprints span origin
	 * x to x + w and origin y - h to y, with w and h one less than the size.
	 */
	private static int towerAt(int x, int y)
	{
		for (int i = 0; i < towerCount; i++)
		{
			int tower = towers[i];
			int tileX = tower >>> 24;
			int tileId = (tower >> 8) & 255;
			int w = MainCanvas.tileSizes[tileId << 1] - 1;

			if (x >= tileX && x <= tileX + w)
			{
				int originY = (tower >> 16) & 255;
				int h = MainCanvas.tileSizes[(tileId << 1) + 1] - 1;

				if (y <= originY && y >= originY - h)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Terrain at a cell, with out-of-map coordinates clamped to the nearest edge cell, so
	 * neighbour scans near the border never leave the array.
	 */
	private static final int tileAt(int x, int y)
	{
		if (x < 0)
		{
			x = 0;
		}

		if (y < 0)
		{
			y = 0;
		}

		if (x >= mapWidth)
		{
			x = mapWidth - 1;
		}

		if (y >= mapHeight)
		{
			y = mapHeight - 1;
		}

		return terrainTypes[x + y * mapWidth];
	}

	/**
	 * Removes the piece at pathPos by moving the last one into its place and selects the first
	 * entry again. It returns 3 when none remain and 1 otherwise. For example length 3 and pos 1
	 * copies entry 2 into entry 1, leaving length 2 and pos 0.
	 */
	private static int advancePath()
	{
		pathLength--;

		if (pathLength == 0)
		{
			pathPos = 0;

			return 3;
		}

		pathBuffer[pathPos] = pathBuffer[pathLength];
		pathPos = 0;

		return 1;
	}

	/**
	 * Pointer handling for action 0 only: hit tests that mirror paint's layout and turn taps into
	 * the same pressedKey values as keys. On the icon rows a tap on an unselected icon only
	 * selects it, and a tap on the selected icon confirms with key 0.
	 */
	public final static void handlePress(int x, int y, int action)
	{
		if (action == 0)
		{
			if (screenState == STATE_MENU)
			{
				int iconW = towerSlotSel0Sprite.getWidth();
				// Same centering as paint's phase 1 row: two icons with a quarter-icon gap at 7/10
				// of the screen height.
				int startX = ((screenWidth - (iconW * 2 + 1 * (iconW >> 2))) >> 1) + (iconW >> 1) - towerSlotSel0Sprite.getRefX();
				int startY = (screenHeight * 7) / 10 - towerSlotSel0Sprite.getRefY();

				if (x >= startX && x <= startX + iconW && y >= startY && y <= startY + towerSlotSel0Sprite.getHeight())
				{
					if (!pressPending && menuIndex == 0)
					{
						pressPending = true;
						pressedKey = 0;
					}
					else if (menuIndex != 0)
					{
						menuIndex = 0;
					}
				}

				int nextW = towerSlot2Sprite.getWidth();
				int nextX = startX + (nextW + (nextW >> 2));

				if (x >= nextX && x <= nextX + nextW && y >= startY && y <= startY + towerSlot2Sprite.getHeight())
				{
					if (!pressPending && menuIndex == 1)
					{
						pressPending = true;
						pressedKey = 0;

						return;
					}

					if (menuIndex != 1)
					{
						menuIndex = 1;
					}
				}

				return;
			}

			if (screenState == STATE_CATEGORY)
			{
				int iconW = towerSlotBtn1Sprite.getWidth();
				// Four category icons centered the same way; paint uses this width and gap for
				// phases 2 and 3.
				int startX = ((screenWidth - (iconW * 4 + 3 * (iconW >> 2))) >> 1) + (iconW >> 1) - towerSlotBtn1Sprite.getRefX();
				int startY = (screenHeight * 7) / 10 - towerSlotBtn1Sprite.getRefY();

				if (x >= startX && x <= startX + iconW && y >= startY && y <= startY + towerSlotBtn1Sprite.getHeight())
				{
					if (!pressPending && menuIndex == 0)
					{
						pressPending = true;
						pressedKey = 0;
					}
					else if (menuIndex != 0)
					{
						menuIndex = 0;
					}
				}

				int nextW = towerSlotBtn2Sprite.getWidth();
				int nextX = startX + (nextW + (nextW >> 2));

				if (x >= nextX && x <= nextX + nextW && y >= startY && y <= startY + towerSlotBtn2Sprite.getHeight())
				{
					if (!pressPending && menuIndex == 1)
					{
						pressPending = true;
						pressedKey = 0;
					}
					else if (menuIndex != 1)
					{
						menuIndex = 1;
					}
				}

				int thirdW = towerSlotBtn3Sprite.getWidth();
				int thirdX = nextX + (thirdW + (thirdW >> 2));

				if (x >= thirdX && x <= thirdX + thirdW && y >= startY && y <= startY + towerSlotBtn3Sprite.getHeight())
				{
					if (!pressPending && menuIndex == 2)
					{
						pressPending = true;
						pressedKey = 0;
					}
					else if (menuIndex != 2)
					{
						menuIndex = 2;
					}
				}

				int fourthW = towerSlotLock3Sprite.getWidth();
				int fourthX = thirdX + (fourthW + (fourthW >> 2));

				if (x >= fourthX && x <= fourthX + fourthW && y >= startY && y <= startY + towerSlotLock3Sprite.getHeight())
				{
					if (!pressPending && menuIndex == 3)
					{
						pressPending = true;
						pressedKey = 0;

						return;
					}

					if (menuIndex != 3)
					{
						menuIndex = 3;
					}
				}

				return;
			}

			if (screenState == STATE_PIECE || screenState == 14)
			{
				int iconW = sideArrowIcon.getWidth();
				int startX = screenWidth >> 4;
				int startY = ((screenHeight / 8 + (screenHeight >> 4) + (screenHeight * 7 / 10 - screenHeight / 8)) >> 1) - sideArrowIcon.getHeight();

				if (x >= startX && x <= startX + iconW && y >= startY && y <= startY + (sideArrowIcon.getHeight() << 1))
				{
					// Left and right arrows become keys 52 and 54, which update treats as left and
					// right; the 60-pixel box at 40% and 30% of the screen confirms.
					pressedKey = 52;
					pressPending = true;
				}

				int nextX = startX + (screenWidth - 2 * (screenWidth >> 4) - iconW);

				if (x >= nextX && x <= nextX + iconW && y >= startY && y <= startY + (sideArrowIcon.getHeight() << 1))
				{
					pressedKey = 54;
					pressPending = true;
				}

				int boxX = (screenWidth << 2) / 10;
				int boxY = (screenHeight * 3) / 10;

				if (x >= boxX && x <= boxX + 60 && y >= boxY && y <= boxY + 60)
				{
					pressPending = true;
					pressedKey = 0;
				}

				return;
			}

			if (screenState == STATE_PLACE || screenState == STATE_VIEW || screenState == STATE_BUILD)
			{
				int sizea = sideArrowIcon.getWidth();
				// Edge arrows on the map screens map to 52, 54, 50 and 56, which update treats as
				// left, right, up and down.
				int startY = screenHeight - sideArrowIcon.getHeight() >> 1;

				if (x >= 6 && x <= sizea + 6 && y >= startY && y <= startY + sideArrowIcon.getHeight())
				{
					pressedKey = 52;
					pressPending = true;
				}

				int rightX = 6 + (screenWidth - 12 - sizea);

				if (x >= rightX && x <= rightX + sizea && y >= startY && y <= startY + sideArrowIcon.getHeight())
				{
					pressedKey = 54;
					pressPending = true;
				}

				int iconW = mainIcon.getWidth();
				int centerX = screenWidth - mainIcon.getWidth() >> 1;

				if (x >= centerX && x <= centerX + iconW && y >= 1 && y <= 1 + sideArrowIcon.getHeight())
				{
					pressedKey = 50;
					pressPending = true;
				}

				int bottomY = screenHeight - 2 - mainIcon.getHeight();

				if (x >= centerX && x <= centerX + iconW && y >= bottomY && y <= bottomY + sideArrowIcon.getHeight())
				{
					pressedKey = 56;
					pressPending = true;
				}

				if (screenState == STATE_PLACE)
				{
					// On PLACE the inner area between the arrows confirms the placement.
					int boxX = 16 + sideArrowIcon.getWidth();
					int boxY = 11 + mainIcon.getHeight();
					int areaW = screenWidth - (boxX << 1);
					int areaH = screenHeight - (boxY << 1);

					if (x >= boxX && x <= boxX + areaW && y >= boxY && y <= boxY + areaH)
					{
						pressPending = true;
						pressedKey = 0;
					}
				}
			}
		}
	}

	/**
	 * type 0 is a key press, 1 a release, and 3 a soft-key id as registered by updateSoftKeys. A key
	 * that dismisses a message is consumed, except in WAIT and COUNTDOWN, where it also counts as
	 * input.
	 */
	public final static void onKeyEvent(int keyCode, int type)
	{
		if (type == 0)
		{
			elapsed = 0;
			keyHeld = true;

			// The debug prompt takes the very next key as its choice; update reads it from
			// pressedKey while cheatActive is set.
			if (showPrompt && cheatActive)
			{
				showPrompt = false;
				updateSoftKeys();
				pressPending = true;
				pressedKey = keyCode;

				return;
			}

			if (showMessage)
			{
				showMessage = false;
				showPrompt = false;
				updateSoftKeys();

				// In WAIT and COUNTDOWN the dismissing key also advances the sequence, so one
				// press both closes the box and moves on.
				if (screenState == STATE_WAIT || screenState == STATE_COUNTDOWN)
				{
					pressPending = true;
					pressedKey = keyCode;

					return;
				}
			}
			else
			{
				// Starts the hold timer; a key pressed while another is pending is dropped.
				scrolling = true;
				scrollTimer = 0;
				scrollSettled = false;

				if (!pressPending)
				{
					pressPending = true;
					pressedKey = keyCode;

					return;
				}
			}
		}
		else if (type == 1)
		{
			scrolling = false;
			scrollSettled = false;

			// Releasing any key except the one mapping to game action 53 refreshes the PLACE
			// preview for the new cursor cell.
			if (GameScreen.mapGameAction(keyCode) != 53)
			{
				refreshPreview();

				return;
			}
		}
		else if (type == 3)
		{
			if (showPrompt)
			{
				showPrompt = false;
				showMessage = false;
				updateSoftKeys();

				if (screenState == STATE_WAIT || screenState == STATE_COUNTDOWN)
				{
					pressPending = true;
					pressedKey = keyCode;

					return;
				}
			}
			else if (showMessage)
			{
				showMessage = false;
				showPrompt = false;
				updateSoftKeys();

				if (screenState == STATE_WAIT || screenState == STATE_COUNTDOWN)
				{
					pressPending = true;
					pressedKey = keyCode;

					return;
				}
			}
			else
			{
				// Soft keys 1, 0, 11, DEMOLISH, PLACE and LANDSCAPE are queued like key presses;
				// update treats all but 11 as confirm, and 11 as back.
				if (keyCode == 1 || keyCode == DCWind.SK_ID_LANDSCAPE)
				{
					pressPending = true;
					pressedKey = keyCode;
				}

				if (keyCode == 0)
				{
					pressPending = true;
					pressedKey = keyCode;
				}

				if (keyCode == 11)
				{
					pressPending = true;
					pressedKey = keyCode;
				}

				if (keyCode == DCWind.SK_ID_DEMOLISH || keyCode == DCWind.SK_ID_PLACE)
				{
					pressPending = true;
					pressedKey = keyCode;

					return;
				}

				// Pause remembers the current screen in pauseReturnState, and applyScreenChange
				// restores it.
				if (keyCode == 9)
				{
					pauseReturnState = screenState;
					changeState(STATE_PAUSE);

					return;
				}

				if (keyCode == DCWind.SK_ID_MANAGE)
				{
					changeState(STATE_MENU);

					return;
				}

				if (keyCode == DCWind.SK_ID_DESTROY)
				{
					// Discards the current piece: screen 14 shows the next one if any remain,
					// otherwise the menu opens.
					if (advancePath() != 3)
					{
						changeState(14);

						return;
					}

					changeState(STATE_MENU);
				}
				else
				{
					if (keyCode == DCWind.SK_ID_MANAGE)
					{
						changeState(STATE_MENU);

						return;
					}

					// Back navigation: CATEGORY goes to MENU, PIECE to CATEGORY, BUILD to MENU, and
					// anything else to VIEW.
					if (keyCode == 5)
					{
						if (screenState == STATE_CATEGORY)
						{
							changeState(STATE_MENU);

							return;
						}

						if (screenState == STATE_PIECE)
						{
							changeState(STATE_CATEGORY);

							return;
						}

						if (screenState == STATE_BUILD)
						{
							changeState(STATE_MENU);

							return;
						}

						changeState(STATE_VIEW);
					}
				}
			}
		}
	}

	/**
	 * Drops pending input and hold-scroll; changeState ends with it so a key from the old screen
	 * never acts on the new one.
	 */
	public final static void clearTimers()
	{
		scrolling = false;
		scrollSettled = false;
		pressPending = false;
	}

	/**
	 * Switches screens and runs the exit and entry side effects. Checks on screenState see the old
	 * screen because it is only assigned near the end. Several paths save progress through
	 * saveState, and requestHint calls here show each hint once.
	 */
	private static void changeState(int newState)
	{
		if (screenState == STATE_WAIT)
		{
			// Leaving WAIT saves the unlocks and level just announced.
			saveState();
		}

		if (screenState == STATE_SCORE)
		{
			autoAdvance = false;
		}

		// State 2 ends the round. It clears the highlights, saves progress and stops MainCanvas.
		// resetNeeded makes the next setupLevel recount pathLength from pathBuffer.
		if (newState == 2)
		{
			newInGroupC = false;
			newInGroupB = false;
			newInGroupD = false;
			newInGroupA = false;
			saveState();
			resetNeeded = true;
			MainCanvas.levelEndCounted = false;

			if (levelNumber == 1)
			{
				resultCode = 2;
			}
		}

		if (newState == STATE_PAUSE)
		{
			saveState();
		}

		if (newState == STATE_WAIT)
		{
			cursorAnimTime = 0;
		}

		if (newState == STATE_COUNTDOWN)
		{
			// Sets up the COUNTDOWN dialog. The first rounds (levelNumber up to 4) and the bonus
			// run show a text and wait at stage 2; otherwise the title runs at stage 3 behind a
			// 1000 countdown guard.
			fastMode = false;
			scrollOffset = -screenWidth >> 1;
			timeCounter = 0;
			menuAnim = 0;

			if (levelNumber <= 4)
			{
				dialogStage = 2;
				DCWind.setTextBox(164, -1, null, -1, 1);
				showMessage = true;
			}
			else if (bonusFlag && !finishedAll)
			{
				dialogStage = 2;
				DCWind.setTextBox(169, -1, null, -1, 1);
				showMessage = true;
			}
			else
			{
				dialogStage = 3;
				countdownTimer = 1000;
				countdownActive = true;
				showPrompt = false;
			}

			// This is the rank for the level. It is the first scoreSteps entry whose levelNumber
			// multiple exceeds valueCurrent, reversed so 0 is best and 19 worst, matching the 20
			// rankNames and rankTitles. Example: levelNumber 4 and valueCurrent 250 stop at step
			// 6 (4*80 = 320), giving rank 13. With levelNumber 0 every threshold is 0, so the rank
			// is 0.
			scoreRankPrev = scoreRank;
			scoreRank = 0;

			while (scoreRank < scoreSteps.length - 1)
			{
				int threshold = levelNumber * scoreSteps[scoreRank];

				if (valueCurrent < threshold)
				{
					break;
				}

				scoreRank++;
			}

			scoreRank = scoreSteps.length - 1 - scoreRank;
		}

		if (screenState == STATE_COUNTDOWN || screenState == STATE_SCORE)
		{
			if (newState == STATE_MENU)
			{
				// Returning from the results: rank 0 ends the game with text 170. In the bonus run
				// any rank ends it, showing text 171 with the rank name or text 170 for rank 0.
				// The first block sets finishedAll, so the second cannot repeat the message.
				requestHint(10, 45, -1, null, -1);

				if (scoreRank == 0 && !finishedAll)
				{
					DCWind.setTextBox(170, -1, null, -1, 1);
					showMessage = true;
					bonusFlag = false;
					finishedAll = true;
					showPrompt = true;
					saveState();
				}

				if (bonusFlag && !finishedAll)
				{
					if (scoreRank == 0)
					{
						DCWind.setTextBox(170, -1, null, -1, 1);
					}
					else
					{
						DCWind.setTextBox(-1, -1, null, -1, 1);
						DCWind.setQuickGameMessage(GameScreen.replacePlaceholders(GameScreen.getString(171), new String[]
						{
							rankNames[scoreRank]
						}), false);
					}

					showMessage = true;
					bonusFlag = false;
					finishedAll = true;
					showPrompt = true;
				}
			}
		}

		if (newState == STATE_REMOVE && screenState != STATE_REMOVE)
		{
			returnState = screenState;
		}

		if (newState == STATE_SCORE)
		{
			fastMode = true;
			scoreTimer = 0;
			bonusPending = false;
			nameScrolled = false;
		}

		if (newState == STATE_MENU)
		{
			fastMode = false;
			saveState();

			// MENU has only two entries, so a category index of 2 or 3 is clamped.
			if (menuIndex > 1)
			{
				menuIndex = 1;
			}

			if (!hintShown[18] && hintShown[1])
			{
				for (int i = 0; i < MAX_TOWERS; i++)
				{
					int tile = towers[i];
					int tileId = (tile >> 8) & 255;

					if (tileId == MainCanvas.typeId1)
					{
						requestHint(18, 48, -1, null, -1);

						break;
					}
				}
			}

			requestHint(1, 34, -1, null, -1);

			if (screenState == STATE_CATEGORY)
			{
				// From CATEGORY the four-icon row fades out first, and update then switches phase
				// to 1 and fades back in.
				fadeIn = false;
				fadeTimer = 0;
			}
			else
			{
				phase = 1;
				fadeIn = true;
			}

			fading = true;
			// Clears the preview, so the HUD arrow shows no change on the menu.
			valueTarget = valueCurrent;
		}

		if (newState == STATE_CATEGORY)
		{
			requestHint(2, 35, -1, null, -1);

			if (unlockedCount >= 2)
			{
				requestHint(8, 42, -1, null, -1);
			}

			fadeTimer = 0;

			// From PIECE the icon row stays and the open piece bar closes as slideBarTimer grows;
			// from MENU the row fades out and update moves phase 1 to 2.
			if (screenState == STATE_PIECE)
			{
				fadeIn = false;
				fading = false;
				slideBarTimer = 0;
			}
			else
			{
				fadeIn = false;
				fading = true;
			}

			if (screenState == STATE_MENU)
			{
				slideBarTimer = 0;
			}
		}

		if (newState == STATE_BUILD)
		{
			requestHint(19, 73, -1, null, -1);
		}

		if (newState == STATE_PIECE)
		{
			if (!hintShown[3])
			{
				resultCode = 1;
			}

			requestHint(3, 36, -1, null, -1);

			// PIECE opens the piece bar: phase 3, fade-in, and slideBarTimer restarting at 0.
			fadeIn = true;
			phase = 3;
			fadeTimer = 0;
			fading = true;
			slideBarTimer = 0;
		}

		if (newState == 14)
		{
			requestHint(4, 38, -1, null, -1);
		}

		if (newState == STATE_PLACE)
		{
			requestHint(5, 39, -1, null, -1);
		}

		if (newState == 14 || newState == STATE_MENU)
		{
			// Hints keyed to the last placed piece; focusKey is 0 before any placement, which is
			// piece id 0.
			int towerId = (focusKey >> 8) & 255;
			int kind = MainCanvas.tileKind[towerId];

			if (towerId == MainCanvas.typeId26)
			{
				requestHint(14, 46, -1, null, -1);
			}

			if (towerId == MainCanvas.typeId1)
			{
				requestHint(9, 44, -1, null, -1);
			}

			if (kind >= 20 && kind <= 23)
			{
				requestHint(17, 47, -1, null, -1);
			}
		}

		screenState = newState;

		// Soft keys are left alone while a text box shows; onKeyEvent refreshes them when it is
		// dismissed.
		if (!showMessage)
		{
			if (skipNext)
			{
				skipNext = false;
			}
			else
			{
				updateSoftKeys();
			}
		}

		DCWind.updateMusic();
		clearTimers();
	}

	public final static void updateMenuAnim(int delta)
	{
		scoreTimer += delta;

		figureWorseSprite.update(delta);
		figureBetterSprite.update(delta);
		figureSameSprite.update(delta);
		rightFigureSprite.update(delta);
		menuLeftSprite.update(delta);
		menuRightSprite.update(delta);
	}

	/**
	 * The title text moves screenWidth / 3 pixels per 1000 time units. For example timeCounter
	 * 1500 on a 240-pixel screen gives scrollOffset 120.
	 */
	public final static void updateCountdown(int delta)
	{
		timeCounter += delta;
		scrollOffset = timeCounter * GameScreen.getScreenWidth() / 3 / 1000;

		menuAnim += delta;

		titleSprite.update(delta);
		titleBarSprite.update(delta);
	}

	/**
	 * Index of the first levelThresholds entry above score, searched from entry 1 and capped at
	 * 39. For example 0 gives 1, 45 gives 3 (45 < 50), and 60000 gives 39. The result is the count
	 * of thresholds passed, which checkThresholds compares with unlockedLevel.
	 */
	private static int levelForScore(int score)
	{
		int result = 0;

		for (int i = 1; i < levelThresholds.length - 1; i++)
		{
			result = i;

			if (score < levelThresholds[i][0])
			{
				break;
			}
		}

		return result;
	}

	/**
	 * Announces the next queued step. After the first step (stepActions[0]), the rest are read by
	 * the decreasing stepsLeft, so stepsLeft 3 runs indices 0, 2, 1. Action 2 takes the next
	 * unlockOrder entry and advances unlockedCount.
	 */
	private static void startAction()
	{
		actionKind = stepActions[stepsLeft];
		// The HUD cursor moves down to the next lower threshold for this step.
		cursorTick--;

		if (actionKind == 2)
		{
			pendingTowerId = unlockOrder[unlockedCount];
			unlockedCount++;
			DCWind.setTextBox(166, -1, null, -1, 1);
			showPrompt = true;
		}

		if (actionKind == 3)
		{
			DCWind.setTextBox(245, -1, null, -1, 1);
			showPrompt = true;
		}

		phaseFlag = 1;

		if (actionKind == 3)
		{
			phaseFlag = 2;
		}

		updateSoftKeys();
	}

	/**
	 * Checks whether moving the value from `from` to `to` crosses thresholds not yet announced. If
	 * it does, it queues one step per threshold in stepActions, highest first, announces the first
	 * step and switches to WAIT. It returns `to`, or the lowest crossed action-1 threshold so the
	 * animated value stops there.
	 */
	private static int checkThresholds(int from, int to)
	{
		int newLevel = to;
		int fromLevel;
		int toLevel;

		fromLevel = levelForScore(from);
		toLevel = levelForScore(to);

		if (toLevel > fromLevel)
		{
			// Counted from unlockedLevel, not fromLevel, so thresholds already announced are never
			// queued again. Example: unlockedLevel 1 and a value moving 30 to 60 give levels 2 and
			// 4, so three steps. Step 0 unlocks at 50, step 1 upgrades at 40 (the return becomes
			// 40) and step 2 unlocks at 5.
			stepsLeft = toLevel - unlockedLevel;

			if (stepsLeft > 0)
			{
				// Walks unlockOrder from the next unlock only to set the category highlights;
				// unlockedCount itself advances as each step is announced.
				int unlockIdx = unlockedCount;

				for (int step = 0; step < stepsLeft; step++)
				{
					stepActions[step] = levelThresholds[toLevel - step - 1][1];

					if (stepActions[step] == 2)
					{
						int tileId = unlockOrder[unlockIdx];

						unlockIdx++;

						int kind = MainCanvas.tileKind[tileId];

						if (kind >= 2 && kind <= 5)
						{
							newInGroupA = true;
						}

						if (kind >= 16 && kind <= 19)
						{
							newInGroupC = true;
						}

						if (kind >= 20 && kind <= 23)
						{
							newInGroupD = true;
						}

						if (kind >= 6 && kind <= 15)
						{
							newInGroupB = true;
						}
					}
					else if (stepActions[step] == 1)
					{
						newLevel = levelThresholds[toLevel - step - 1][0];
						upgradeReached = true;
					}
					else if (stepActions[step] == 3)
					{
						solved = true;
					}
				}

				actionKind = stepActions[0];
				// Highest crossed threshold index; startAction decrements it for each later step.
				cursorTick = toLevel - 1;

				if (actionKind == 2)
				{
					pendingTowerId = unlockOrder[unlockedCount];
					moveRequested = false;
					DCWind.setTextBox(166, -1, unlockIcon, -1, 1);
					showPrompt = true;
					unlockedCount++;
				}

				if (actionKind == 1)
				{
					moveRequested = false;
					DCWind.setTextBox(168, -1, upgradeIcon, -1, 1);
					showPrompt = true;
				}

				if (actionKind == 3)
				{
					moveRequested = false;
					DCWind.setTextBox(245, -1, null, -1, 1);
					showPrompt = true;
				}

				showMessage = true;
				changeState(STATE_WAIT);
				unlockedLevel = toLevel;
				phaseFlag = 1;

				if (actionKind == 3)
				{
					phaseFlag = 2;
				}
			}
		}

		return newLevel;
	}

	/**
	 * One frame of logic, driven by the elapsed time delta: timers and animations, the value count
	 * with threshold checks, the pending key, then view sliding and per-screen upkeep. It returns
	 * the resulting screen id.
	 */
	public final static int update(int delta)
	{
		animClock += delta;
		elapsed += delta;

		if (countdownActive)
		{
			countdownTimer -= delta;

			if (countdownTimer < 0)
			{
				countdownActive = false;
			}
		}

		if (particlesActive)
		{
			for (int i = 0; i < 40; i++)
			{
				int slot = i << 1;

				// Velocity times delta is scaled down by 2^16 and back up by 2^4, in the same
				// 1/256-pixel units as the position.
				particleX[slot] += ((particleX[slot + 1] * delta) >> 16) << 4;
				particleY[slot] += ((particleY[slot + 1] * delta) >> 16) << 4;
			}

			particleSprite.update(delta);

			if (particleSprite.isFinished())
			{
				particlesActive = false;
			}
		}

		for (int i = 0; i < MainCanvas.damageSprites.length; i++)
		{
			MainCanvas.damageSprites[i].update(delta);
		}

		if (phase == 3)
		{
			slideBarTimer += delta;
		}

		if (fading)
		{
			// A fade-in counts to 200 and stops. A fade-out counts to 200 and then starts a
			// fade-in with the icon row for the new screen. For example MENU to CATEGORY fades
			// phase 1 out and phase 2 in.
			if (fadeIn)
			{
				if (fadeTimer < 200)
				{
					fadeTimer += delta;
				}
				else
				{
					fadeTimer = 200;
					fading = false;
				}
			}
			else if (fadeTimer < 200)
			{
				fadeTimer += delta;
			}
			else
			{
				fadeTimer = 0;
				fadeIn = true;

				if (phase == 1 && screenState == STATE_CATEGORY)
				{
					phase = 2;
				}
				else if (phase == 2 && screenState == STATE_PIECE)
				{
					phase = 3;
				}
				else if (phase == 2 && screenState == STATE_MENU)
				{
					phase = 1;
				}
				else if (phase == 3 && screenState == STATE_CATEGORY)
				{
					phase = 2;
				}
				else if (phase == 3 && screenState == STATE_MENU)
				{
					phase = 1;
				}
			}
		}

		if (scrolling)
		{
			scrollTimer += delta;

			// First 80 units of a hold only settle the timer. After that each whole 20 units moves
			// the view 2 pixels in the last step direction, and 100 units give 5 steps or 10
			// pixels.
			if (scrollTimer > 80 && !scrollSettled)
			{
				scrollSettled = true;
				scrollTimer = 0;
			}
			else if (scrollSettled)
			{
				int steps = scrollTimer / 20;

				if (steps > 0)
				{
					scrollTimer -= steps * 20;

					offsetX += (scrollDx << 1) * steps;
					offsetY += (scrollDy << 1) * steps;

					// Crossing 24 pixels turns into a cursor step, wrapping around the map edge
					// like single steps do.
					if (offsetX > 24)
					{
						offsetX -= 24;
						cursorX++;

						if (cursorX > mapWidth - 1)
						{
							cursorX -= mapWidth;
						}
					}

					if (offsetX < -24)
					{
						offsetX += 24;
						cursorX--;

						if (cursorX < 0)
						{
							cursorX += mapWidth;
						}
					}

					if (offsetY > 24)
					{
						offsetY -= 24;
						cursorY++;

						if (cursorY > mapHeight - 1)
						{
							cursorY -= mapHeight;
						}
					}

					if (offsetY < -24)
					{
						offsetY += 24;
						cursorY--;

						if (cursorY < 0)
						{
							cursorY += mapHeight;
						}
					}

					pixelX = cursorX * 24;
					pixelY = cursorY * 24;

					if (screenState == STATE_VIEW || screenState == STATE_BUILD)
					{
						updateMarker();
					}
				}
			}
		}

		// Set here and corrected by the count branch below; in WAIT it ends false so input can
		// answer the step dialog.
		animating = true;

		// Counts the displayed value from valueFrom to valueTo over 700. Each step passes through
		// checkThresholds, so crossing a threshold can stop the count and open WAIT. In WAIT the count
		// pauses and the HUD cursor animates for up to 2000. Example: counting 100 to 240 shows
		// 170 at animStep 350.
		if (displayValue <= valueTo && !valueDone && !solved)
		{
			if (displayValue == valueTo)
			{
				valueDone = true;
			}

			if (screenState != STATE_WAIT)
			{
				animating = true;
				animStep += delta;

				if (animStep > 700)
				{
					animStep = 700;
				}

				displayValue = valueFrom + ((valueTo - valueFrom) * animStep) / 700;
				// A crossed action-1 threshold caps the returned value, so the count holds at that
				// score while WAIT shows the upgrade.
				displayValue = checkThresholds(lastDisplay, displayValue);
				lastDisplay = displayValue;
			}
			else
			{
				animating = false;

				if (cursorAnimTime < 2000)
				{
					cursorAnimTime += delta;
					cursorSprite.update(delta);
				}
			}
		}
		else
		{
			// Outside an animation the displayed value follows valueCurrent, and thresholds from 0
			// up to it are still checked, except in WAIT, where that would clear the queued steps.
			animating = false;

			if (screenState != STATE_WAIT)
			{
				// Keeps the thresholds consistent with the committed score, for example after
				// loadState; checkThresholds does nothing if no new level is reached.
				checkThresholds(0, valueCurrent);
			}

			displayValue = valueCurrent;
			valueTo = valueCurrent;
		}

		busy = false;

		// Auto-advance results wait until the count ends and no step announcement is on its first
		// page.
		if (bonusPending && !animating && phaseFlag != 1)
		{
			bonusPending = false;

			if (!fastMode)
			{
				changeState(STATE_COUNTDOWN);
			}
			else
			{
				changeState(STATE_SCORE);
			}
		}

		if (newInGroupA)
		{
			towerSlotHi1Sprite.update(delta);
		}

		if (newInGroupC)
		{
			towerSlotHi4Sprite.update(delta);
		}

		if (newInGroupD)
		{
			towerSlotHi3Sprite.update(delta);
		}

		if (newInGroupB)
		{
			towerSlotHi2Sprite.update(delta);
		}

		// A key press is handled only when no count is running; otherwise it stays pending for a
		// later frame.
		if (pressPending && !animating)
		{
			int keyAction = GameScreen.mapGameAction(pressedKey);

			moveRequested = false;
			moveBlocked = false;

			// The cheatActive prompt takes exactly one key. 49 sets unlockAll; 50 and 51 add
			// 100 or 1000 to cheatBonus and re-animate the score. The prompt is opened only in
			// debug mode, with key 48.
			if (cheatActive)
			{
				if (pressedKey == 49)
				{
					unlockAll = true;
				}
				else if (pressedKey == 50 || pressedKey == 51)
				{
					if (pressedKey == 50)
					{
						cheatBonus += 100;
					}
					else
					{
						cheatBonus += 1000;
					}

					int previous = valueCurrent;

					valueCurrent = computeScore(tileGrid);

					// busy is set when the new score reaches an unannounced level, so paint keeps
					// overlays hidden until the steps start.
					if (levelForScore(valueCurrent) > unlockedLevel)
					{
						busy = true;
					}
					else
					{
						busy = false;
					}

					valueFrom = previous;
					valueTo = valueCurrent;
					valueDone = false;
					displayValue = valueFrom;
					lastDisplay = valueFrom;
					animStep = 0;
				}

				cheatActive = false;
			}
			else
			{
				if (MainCanvas.cheatUnlocked && pressedKey == 48)
				{
					// Opens the debug prompt; the next key is read by the cheatActive branch
					// above.
					DCWind.setTextBox(162, -1, null, -1, 0);
					Drawing.animTick = 512;
					showPrompt = true;
					cheatActive = true;
				}

				// Confirm keys. A held key mapping to action 53 also confirms, but only once per
				// press because keyHeld is cleared here.
				if (pressedKey == 1 || pressedKey == 0 || pressedKey == DCWind.SK_ID_DEMOLISH || pressedKey == DCWind.SK_ID_PLACE || pressedKey == DCWind.SK_ID_LANDSCAPE)
				{
					moveRequested = true;
				}

				if (keyHeld)
				{
					keyHeld = false;

					if (keyAction == 53)
					{
						moveRequested = true;
					}
				}

				// Keys 35 and 11 act as back; everything else is navigation for the current
				// screen.
				if (pressedKey != 35 && pressedKey != 11)
				{
					if (screenState == STATE_PIECE)
					{
						if (pressedKey == 52 || keyAction == 52)
						{
							shakeActive = true;
							shakeDir = true;
							shakeTimer = 200;
							// menuSel is wrapped to the list later in update, where selectedTower
							// is also picked.
							menuSel--;
						}

						if (pressedKey == 54 || keyAction == 54)
						{
							shakeActive = true;
							shakeDir = false;
							shakeTimer = 200;
							menuSel++;
						}
					}
					else if (screenState == 14)
					{
						// Cycling only makes sense with at least two pieces waiting; pathPos wraps
						// at both ends.
						if (pathLength > 1)
						{
							if (pressedKey == 52 || keyAction == 52)
							{
								shakeActive = true;
								shakeDir = true;
								shakeTimer = 200;
								pathPos--;
							}

							if (pressedKey == 54 || keyAction == 54)
							{
								shakeActive = true;
								shakeDir = false;
								shakeTimer = 200;
								pathPos++;
							}

							if (pathPos < 0)
							{
								pathPos = pathLength - 1;
							}

							if (pathPos >= pathLength)
							{
								pathPos = 0;
							}
						}
					}
					else if (screenState != STATE_PLACE && screenState != STATE_VIEW && screenState != STATE_BUILD)
					{
						if (screenState == STATE_MENU)
						{
							if (pressedKey == 52 || keyAction == 52)
							{
								menuIndex--;
							}

							if (pressedKey == 54 || keyAction == 54)
							{
								menuIndex++;
							}

							if (menuIndex < 0)
							{
								menuIndex = 1;
							}

							// Wraps the MENU choice in 0..1; the CATEGORY choice below wraps in
							// 0..3.
							menuIndex = menuIndex % 2;
						}
						else if (screenState == STATE_CATEGORY)
						{
							if (pressedKey == 52 || keyAction == 52)
							{
								menuIndex--;
							}

							if (pressedKey == 54 || keyAction == 54)
							{
								menuIndex++;
							}

							if (menuIndex < 0)
							{
								menuIndex = 3;
							}

							menuIndex = menuIndex % 4;
						}
					}
					else
					{
						scrollDx = 0;
						scrollDy = 0;

						if (pressedKey == 50 || keyAction == 50)
						{
							cursorY--;
							pixelAnim = true;
							scrollDy = -1;
						}

						if (pressedKey == 56 || keyAction == 56)
						{
							cursorY++;
							pixelAnim = true;
							scrollDy = 1;
						}

						if (pressedKey == 52 || keyAction == 52)
						{
							cursorX--;
							pixelAnim = true;
							scrollDx = -1;
						}

						if (pressedKey == 54 || keyAction == 54)
						{
							cursorX++;
							pixelAnim = true;
							scrollDx = 1;
						}

						// Java's % keeps the sign, so negatives are fixed up afterwards. For
						// example cursorX -1 on a 34-wide map gives -1 % 34 = -1, then 33.
						cursorX = cursorX % mapWidth;
						cursorY = cursorY % mapHeight;

						if (cursorX < 0)
						{
							cursorX += mapWidth;
						}

						if (cursorY < 0)
						{
							cursorY += mapHeight;
						}

						// Starts a 100-unit view slide from the old pixel position; refreshPreview
						// rescores the preview for the new cell.
						moveTimer = 100;
						prevPixelX = pixelX;
						prevPixelY = pixelY;
						pixelX = cursorX * 24;
						pixelY = cursorY * 24;
						refreshPreview();
					}
				}
				else
				{
					moveBlocked = true;
				}

				// BUILD keeps hoverIndex on the tower under the cursor after every key.
				if (screenState == STATE_BUILD)
				{
					updateMarker();
				}
			}

			pressPending = false;

			// A confirm while the countdown guard is active only cancels the guard (the else
			// branch below).
			if (moveRequested && !countdownActive)
			{
				if (screenState == STATE_WAIT)
				{
					moveRequested = false;
					moveBlocked = false;

					// In WAIT an unlock step takes two confirms (the announcement, then the piece
					// icon), an upgrade step takes two, and others take one. After the last step the
					// next screen is state 3 if an upgrade threshold was crossed, else the path
					// screen, else goToDefault.
					if (phaseFlag == 1 && actionKind == 2)
					{
						Sprite[] sprites = MainCanvas.getSpriteCache();
						phaseFlag = 2;
						moveRequested = false;
						DCWind.setTextBox(-1, -1, sprites[pendingTowerId], unlockTextIds[pendingTowerId], 1);
						showPrompt = true;
					}
					else if (phaseFlag == 1 && actionKind == 1)
					{
						phaseFlag = 2;
					}
					else
					{
						stepsLeft--;

						if (stepsLeft > 0)
						{
							startAction();
						}
						else
						{
							if (upgradeReached)
							{
								changeState(3);
							}
							else if (pathLength > 0)
							{
								changeState(14);
							}
							else
							{
								goToDefault();
							}

							if (unlockedCount == 2)
							{
								requestHint(7, 41, -1, null, -1);
							}
							else
							{
								updateSoftKeys();
							}

							showPrompt = false;
						}
					}

					// Reapplies the unlock flags for every unlocked piece, since the steps above
					// may have raised unlockedCount.
					for (int i = 0; i < unlockedCount; i++)
					{
						unlockedTiles[unlockOrder[i] - MainCanvas.groupBFirst] = true;
					}
				}
				else if (screenState == 14)
				{
					changeState(STATE_PLACE);
				}
				else if (screenState == STATE_COUNTDOWN)
				{
					// Stage 1 moves to 2, 2 moves to 3, and a confirm at stage 3 opens SCORE.
					if (dialogStage == 1)
					{
						dialogStage = 2;
					}
					else if (dialogStage == 2)
					{
						dialogStage = 3;
					}
					else
					{
						changeState(STATE_SCORE);
					}
				}
				else if (screenState == STATE_MENU)
				{
					if (menuIndex == 0)
					{
						changeState(STATE_CATEGORY);
					}

					if (menuIndex == 1)
					{
						updateMarker();
						changeState(STATE_BUILD);
					}
				}
				else if (screenState == STATE_CATEGORY)
				{
					menuSel = 0;
					changeState(STATE_PIECE);
				}
				else if (screenState == STATE_PIECE)
				{
					// Only an unlocked piece, or any piece while unlockAll is set, starts a
					// round. chosenMap is a random entry from the piece's pieceMaps row.
					int slot = selectedTower - MainCanvas.groupBFirst;

					if (unlockedTiles[slot] || unlockAll)
					{
						int length = pieceMaps[slot].length;

						chosenMap = pieceMaps[slot][MainCanvas.randomInt(length)];

						changeState(2);
					}
				}
				else if (screenState == STATE_VIEW)
				{
					changeState(STATE_MENU);
				}
				else if (screenState == STATE_BUILD)
				{
					int hit;

					// A tower under the cursor is listed on REMOVE; REMOVE then deletes it because
					// returnState will be BUILD.
					if ((hit = towerAt(cursorX, cursorY)) != -1)
					{
						hitIndex = 0;
						hitCount = 1;
						hitList[hitIndex] = towers[hit];
						flashing = false;
						changeState(STATE_REMOVE);
					}
					else
					{
						// An empty cell in BUILD cycles its terrain through buildableTiles in table
						// order, wrapping after the last entry.
						int cellTile = MainCanvas.getCell(cursorX, cursorY);

						for (int index = 0; index < buildableTiles.length; index++)
						{
							if (cellTile == buildableTiles[index])
							{
								// Example: terrain 66 is index 2, so the cell becomes index 3,
								// terrain 63, stored as 3 | x << 3 | y << 10. The last entry wraps
								// to index 0.
								int nextIdx = (index + 1) % buildableTiles.length;

								MainCanvas.setCell(cursorX, cursorY, (byte)buildableTiles[nextIdx]);
								cellStates[cursorX + cursorY * 34] = (short)(nextIdx | (cursorX << 3) | (cursorY << 10));
							}
						}
					}
				}
				else if (screenState == STATE_SCORE)
				{
					changeState(STATE_MENU);
				}
				else if (screenState == STATE_PLACE || screenState == STATE_REMOVE)
				{
					// REMOVE shows one overlapped tower per confirm. After the last one, if the
					// screen was entered from BUILD, the tower in hitList[0] is removed and the
					// board rescored. Otherwise flashing is set, so the next PLACE confirm
					// replaces the overlapped towers instead of listing them again.
					if (screenState == STATE_REMOVE)
					{
						hitIndex++;

						if (hitIndex >= hitCount)
						{
							if (returnState == STATE_BUILD)
							{
								removeTower(indexOfTower(hitList[0]));
								rebuildGrid(tileGrid);
								displayValue = valueCurrent = computeScore(tileGrid);
								valueTo = valueCurrent;
								valueTarget = valueCurrent;
								valueDone = false;
								changeState(returnState);
							}
							else
							{
								flashing = true;
								changeState(returnState);
							}
						}
						else
						{
							flashing = false;
						}
					}

					if (screenState == STATE_PLACE)
					{
						int result;

						if ((result = checkPlacement()) == 3 && !flashing)
						{
							changeState(STATE_REMOVE);
						}
						else
						{
							int nextStep = 0;
							int outcome;

							// A blocked spot (2) places nothing. An overlapped spot reaches here
							// only with flashing set, so its overlapped towers are removed first
							// and the grid rebuilt without them.
							if (result == 2)
							{
								outcome = 0;
							}
							else
							{
								if (result == 3)
								{
									for (int i = 0; i < hitCount; i++)
									{
										removeTower(indexOfTower(hitList[i]));
									}

									rebuildGrid(tileGrid);

									int newTower = createTower();
									focusKey = newTower;
									addPlacedTower(newTower);

									nextStep = advancePath();
								}

								if (result == 1)
								{
									int newTower = createTower();
									focusKey = newTower;
									addPlacedTower(newTower);

									nextStep = advancePath();
								}

								outcome = nextStep;
							}

							if (outcome == 1 || outcome == 3)
							{
								if (unlockedCount == 2)
								{
									if (towerCount >= 2)
									{
										requestHint(6, 40, -1, null, -1);
									}
								}

								// Saved with the new tower already in towers, before the score
								// animation starts.
								saveState();

								int oldValue = valueCurrent;

								// The grid is already current for the other towers, so only the
								// new tower's effect is added before rescoring.
								applyTowerEffect(focusKey, tileGrid);

								valueCurrent = computeScore(tileGrid);

								if (levelForScore(valueCurrent) > unlockedLevel)
								{
									busy = true;
								}
								else
								{
									busy = false;
								}

								// Counts the HUD value from the old to the new score over 700
								// units.
								valueFrom = oldValue;
								valueTo = valueCurrent;
								valueDone = false;
								displayValue = valueFrom;
								lastDisplay = valueFrom;
								animStep = 0;

								if (flashing)
								{
									valueTarget = valueCurrent;
									flashing = false;
								}

								int burstX = cursorX * 24 + 12;
								int burstY = cursorY * 24 + 12;

								// Bursts 40 particles from the cell center, evenly spaced in angle
								// with a random speed.
								for (int index = 0; index < 40; index++)
								{
									int slot = index << 1;
									int angle = index * 256 / 40;
									int speed = 128 + MainCanvas.randomInt(256);
									int velX = (MainCanvas.sinValue(angle) * speed) >> 8;
									int velY = (MainCanvas.cosValue(angle) * speed) >> 8;

									particleX[slot] = burstX << 8;
									particleY[slot] = burstY << 8;
									particleX[slot + 1] = velX;
									particleY[slot + 1] = velY;
								}

								particleSprite.setFrame(0);
								particlesActive = true;

								// Next piece on screen 14 if any remain, otherwise the menu or
								// VIEW for auto-advance.
								if (pathLength > 0)
								{
									changeState(14);
								}
								else
								{
									goToDefault();
								}
							}
						}
					}
				}

				moveRequested = false;
				moveBlocked = false;
			}
			else if (countdownActive)
			{
				countdownActive = false;
			}

			// Back in PLACE skips the current piece. In REMOVE it cancels to the previous screen.
			if (moveBlocked)
			{
				if (screenState == STATE_PLACE)
				{
					int step = advancePath();

					if (step == 3)
					{
						changeState(STATE_MENU);
					}

					if (step == 1)
					{
						changeState(14);
					}
				}
				else if (screenState == STATE_REMOVE)
				{
					flashing = false;
					changeState(returnState);
				}
			}

			moveRequested = false;
			moveBlocked = false;
		}

		if (screenState == STATE_PLACE || screenState == STATE_VIEW || screenState == STATE_BUILD)
		{
			if (pixelAnim)
			{
				moveTimer -= delta;

				if (moveTimer < 0)
				{
					pixelAnim = false;
				}
				else
				{
					// Fixed-point progress of the 100-unit slide. For example moveTimer 40 gives
					// 39321 (60%), so a slide from x 408 to 432 is drawn at 408 + 14 = 422.
					int progress = (65536 * (100 - moveTimer)) / 100;
					int drawX = prevPixelX + (((pixelX - prevPixelX) * progress) >> 16);
					int drawY = prevPixelY + (((pixelY - prevPixelY) * progress) >> 16);

					MainCanvas.setView(drawX - (screenWidth >> 1) + offsetX, drawY - (screenHeight >> 1) + offsetY);
				}
			}
			else
			{
				MainCanvas.setView(pixelX - (screenWidth >> 1) + offsetX, pixelY - (screenHeight >> 1) + offsetY);
			}
		}

		if (screenState == 14)
		{
			if (shakeActive)
			{
				shakeTimer -= delta;

				if (shakeTimer < 0)
				{
					shakeActive = false;
				}
			}
		}

		if (screenState == STATE_PIECE)
		{
			if (shakeActive)
			{
				shakeTimer -= delta;

				if (shakeTimer < 0)
				{
					shakeActive = false;
				}
			}

			int lastIndex;

			// Last valid menuSel for the chosen category; the list order follows the icon order A,
			// B, D, C.
			switch (menuIndex)
			{
				case 0:
					lastIndex = listIdsA.length - 1;

					break;
				case 1:
					lastIndex = listIdsB.length - 1;

					break;
				case 2:
					lastIndex = listIdsD.length - 1;

					break;
				case 3:
					lastIndex = listIdsC.length - 1;

					break;
				default:
					lastIndex = 0;

					break;
			}

			if (menuSel < 0)
			{
				menuSel = lastIndex;
			}

			if (menuSel > lastIndex)
			{
				menuSel = 0;
			}

			// Runs every frame, so selectedTower always matches menuSel, including right after
			// CATEGORY resets menuSel to 0.
			switch (menuIndex)
			{
				case 0:
					selectedTower = listIdsA[menuSel];

					break;
				case 1:
					selectedTower = listIdsB[menuSel];

					break;
				case 2:
					selectedTower = listIdsD[menuSel];

					break;
				case 3:
					selectedTower = listIdsC[menuSel];

					break;
				default:
					break;
			}
		}

		if (screenState == STATE_SCORE)
		{
			updateMenuAnim(delta);
		}

		if (screenState == STATE_COUNTDOWN && dialogStage == 3)
		{
			updateCountdown(delta);
		}

		if (screenState == STATE_WAIT)
		{
			blinkTimer -= delta;
		}

		return screenState;
	}

	/**
	 * Auto-advance levels show VIEW and queue the result screens through bonusPending. Other
	 * levels go back to the menu.
	 */
	private final static void goToDefault()
	{
		if (autoAdvance)
		{
			changeState(STATE_VIEW);
			bonusPending = true;
			fastMode = false;
		}
		else
		{
			bonusPending = false;
			changeState(STATE_MENU);
		}
	}

	/**
	 * Preview for PLACE. When the spot is free, it temporarily appends the tower, applies it to a
	 * copy of tileGrid, scores the copy into valueTarget and removes the tower again; being last,
	 * the swap-remove just drops it. That computeScore call also rewrites towerFlags from the
	 * preview grid. Otherwise valueTarget equals valueCurrent and the HUD shows no change.
	 */
	private final static void refreshPreview()
	{
		if (screenState == STATE_PLACE)
		{
			if (checkPlacement() == 1)
			{
				int newTower = createTower();

				for (int i = 0; i < mapWidth * mapHeight; i++)
				{
					tempGrid[i] = tileGrid[i];
				}

				applyTowerEffect(newTower, tempGrid);
				valueTarget = computeScore(tempGrid);
				removeTower(towerCount - 1);

				return;
			}

			computeScore(tileGrid);

			valueTarget = valueCurrent;
		}
	}

	/**
	 * Keeps hoverIndex on the tower under the cursor for the BUILD value badge.
	 */
	private final static void updateMarker()
	{
		hoverIndex = towerAt(cursorX, cursorY);
	}

	/**
	 * Outline around the cursor, with brightness pulsing on animClock. In PLACE it covers the
	 * footprint of the piece being placed, drawn upward from the cursor cell. In VIEW and BUILD
	 * it outlines the tower under the cursor, or a single red cell when there is none.
	 */
	private final static void drawCursor(Graphics graphics)
	{
		int pulse = 204 + (51 * MainCanvas.sinValue(animClock >> 2) >> 16);

		int cursorW = 24;
		int cursorH = 24;
		int drawX = pixelX - MainCanvas.viewX;
		int drawY = pixelY - MainCanvas.viewY;
		int baseX = drawX;
		int baseY = drawY;

		if (screenState != STATE_VIEW && screenState != STATE_BUILD)
		{
			if (screenState == STATE_PLACE)
			{
				// Free spot pulses grey and blocked spot pulses red; an overlapping spot keeps the
				// colour set earlier on the Graphics.
				switch (checkPlacement())
				{
					case 1:
						graphics.setColor((pulse << 16) + (pulse << 8) + pulse);

						break;
					case 2:
						graphics.setColor(pulse << 16);

						break;
					default:
						break;
				}

				int tower = pathBuffer[pathPos];
				int tileId = (tower >> 8) & 255;
				int tileW = MainCanvas.tileSizes[tileId << 1] - 1;
				int tileH = MainCanvas.tileSizes[(tileId << 1) + 1] - 1;

				// Footprint outline: one extra 24-pixel cell per extra tile, extended upward from
				// the cursor cell.
				cursorW = 24 + tileW * 24;
				cursorH = 24 + tileH * 24;
				drawY -= tileH * 24;
			}
		}
		else
		{
			int hit;

			if ((hit = towerAt(cursorX, cursorY)) == -1)
			{
				graphics.setColor(pulse << 16);
			}
			else
			{
				int tower = towers[hit];
				int tileId = (tower >> 8) & 255;
				int originX = tower >>> 24;
				int originY = (tower >> 16) & 255;
				int tileW = MainCanvas.tileSizes[tileId << 1] - 1;
				int tileH = MainCanvas.tileSizes[(tileId << 1) + 1] - 1;

				drawX = originX * 24 - MainCanvas.viewX;
				drawY = (originY - tileH) * 24 - MainCanvas.viewY;
				cursorW = 24 + tileW * 24;
				cursorH = 24 + tileH * 24;

				if (screenState == STATE_BUILD)
				{
					graphics.setColor((pulse << 16) + (pulse << 8) + pulse);
				}

				if (screenState == STATE_VIEW)
				{
					graphics.setColor((pulse << 8 >> 1) + pulse);
				}
			}
		}

		graphics.drawRect(drawX, drawY, cursorW, cursorH);

		if (screenState == STATE_PLACE)
		{
			int tower = pathBuffer[pathPos];
			int tileId = (tower >> 8) & 255;
			Sprite sprite = MainCanvas.getSpriteCache()[tileId];

			// Draws the piece itself inside the cursor cell, inset 6 pixels.
			sprite.draw(graphics, baseX + 6, baseY + 24 - 6);
		}
	}

	/**
	 * Draws the top HUD unless solved: the score bar for the current scoreBands segment with marks
	 * for thresholds not yet announced, the WAIT cursor, the stage star and counter, the committed
	 * score and an arrow comparing the preview with it.
	 */
	private static void drawHud(Graphics graphics)
	{
		if (!solved)
		{
			int barW = barTrackSprite.getWidth();
			int barH = barTrackSprite.getHeight();
			int costW = digitFont.getWidth();
			int centerX = screenWidth >> 1;
			int hudY = barH - barTrackSprite.getRefY() + 2;

			barTrackSprite.draw(graphics, centerX, 0);

			int shown = displayValue;
			int segLo = 0;
			int segHi = 0;
			int seg = 1;

			// Finds the segment containing the shown value. For example 200 gives segLo 40 and
			// segHi 300, filling 160 / 260 of the bar. A value of 0 uses the 0..40 segment, which
			// also avoids dividing by the empty first segment.
			while (seg < scoreBands.length - 1)
			{
				segLo = scoreBands[seg - 1];

				if ((segHi = scoreBands[seg]) < shown)
				{
					seg++;
				}
				else if (shown == 0)
				{
					segHi = scoreBands[seg + 1];

					break;
				}
				else
				{
					break;
				}
			}

			int fillW = ((shown - segLo) * (barW - 6)) / (segHi - segLo);
			int trackX = centerX - barTrackSprite.getRefX() + 3;
			int trackY = 0 - barTrackSprite.getRefY() + 3;
			int markerX = 0;

			for (int index = 0; index < levelThresholds.length; index++)
			{
				int threshold;

				if ((threshold = levelThresholds[index][0]) > segLo && threshold <= segHi)
				{
					int kind = levelThresholds[index][1];
					int tickX = (barW * (threshold - segLo)) / (segHi - segLo);

					// Only thresholds not yet announced are marked: action 1 and 3 with the big
					// mark, action 2 with a tick.
					if (index >= unlockedLevel)
					{
						if (kind == 1 || kind == 3)
						{
							barMarkSprite.draw(graphics, trackX + tickX - 3, 0);
						}
						else if (kind == 2)
						{
							barTickSprite.draw(graphics, trackX + tickX, 0);
						}
					}

					if (index == cursorTick)
					{
						markerX = trackX + tickX;
					}
				}
			}

			// Three fills make the 7-pixel-tall bar: a top edge line, a 5-pixel body and a bottom
			// edge line.
			graphics.setColor(13344543);
			graphics.fillRect(trackX, trackY, fillW, 1);

			graphics.setColor(16772658);
			graphics.fillRect(trackX, trackY + 1, fillW, 5);

			graphics.setColor(11888668);
			graphics.fillRect(trackX, trackY + 5 + 1, fillW, 1);

			if (screenState == STATE_WAIT && cursorAnimTime < 2000)
			{
				cursorSprite.draw(graphics, markerX, 0);
			}

			if (!finishedAll)
			{
				// Stage number and star frame from levelNumber. On auto-advance the full star
				// (frame 4) is shown for the stage just completed.
				int stage = levelNumber / 4 + 1;
				int stageIdx = levelNumber % 4;

				if (autoAdvance)
				{
					stageIdx = 4;
					stage--;
				}

				starSprite.setFrame(stageIdx);
				starSprite.draw(graphics, centerX, 0);

				int offset = 0;

				if (stage < 10)
				{
					offset = -4;
				}

				int digitX = centerX - starSprite.getRefX() + (starSprite.getWidth() - 8 >> 1) + offset;

				digitFont.setFrame(15);
				digitFont.draw(graphics, digitX, hudY);

				// Current stage next to 20 around digit frame 15.
				MainCanvas.drawNumberField(graphics, stage, false, digitX - 8, hudY, 8, digitFont);
				MainCanvas.drawNumberField(graphics, 20, false, digitX + 8, hudY, 4, digitFont);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			MainCanvas.drawNumberField(graphics, valueCurrent, false, centerX - barTrackSprite.getRefX(), hudY, 4, digitFont);

			// Positive when the PLACE preview would raise the score, negative when it would lower
			// it.
			int delta = valueTarget - valueCurrent;

			if (delta > 0)
			{
				scoreUpSprite.draw(graphics, centerX, 0);
			}
			else if (delta < 0)
			{
				scoreDownSprite.draw(graphics, centerX, 0);
			}
			else
			{
				scoreSameSprite.draw(graphics, centerX, 0);
			}

			if (MainCanvas.cheatUnlocked && delta != 0)
			{
				MainCanvas.drawNumberField(graphics, delta, true, centerX - barTrackSprite.getRefX() + barW - costW, hudY, 8, digitFont);
			}
		}
	}

	/**
	 * Draws the white piece bar between top and bottom with the sprite centered and nudged by the
	 * shake, plus two bobbing arrows. Each arrow is one half of sideArrowIcon clipped on its side.
	 * It returns the sprite's y.
	 */
	private static int drawSlideBar(Graphics graphics, int top, int bottom, Sprite sprite, boolean unusedFlag)
	{
		int shift = 0;

		if (shakeActive)
		{
			// Shake slides the sprite back to center: 20 pixels at shakeTimer 200, 10 at 100 and 0
			// at the end, to the left when shakeDir is set.
			shift = 20 - (65536 * (200 - shakeTimer) / 200 * 20 >> 16);

			if (shakeDir)
			{
				shift = -shift;
			}
		}

		int spriteW = sprite.getWidth();
		int spriteH = sprite.getHeight();
		int spriteD = sprite.getRefX();

		if (sprite == lockSprite)
		{
			shift += spriteD;
		}

		int textY = (top + bottom >> 1) + (spriteH >> 1);
		int stripH = (bottom - top) / 25;

		graphics.setColor(16777215);
		graphics.fillRect(0, top, screenWidth, bottom - top);

		graphics.setColor(9997945);
		graphics.fillRect(0, top, screenWidth, stripH);
		graphics.fillRect(0, bottom - stripH, screenWidth, stripH);

		graphics.setColor(5915952);
		graphics.fillRect(0, top - 1, screenWidth, 1);
		graphics.fillRect(0, bottom, screenWidth, 1);

		sprite.draw(graphics, (screenWidth >> 1) + shift - (spriteW >> 1) - spriteD, textY);

		int width = sideArrowIcon.getWidth();
		int height = sideArrowIcon.getHeight();
		int abs = Math.abs(MainCanvas.sinValue(animClock >> 2) >> 15);
		int arrowX = (screenWidth >> 4) + abs;
		int arrowY = top + bottom >> 1;

		graphics.setClip(arrowX, arrowY, width >> 1, height);
		graphics.drawImage(sideArrowIcon, arrowX, arrowY, 20);

		graphics.setClip(screenWidth - arrowX - (width >> 1), arrowY, width >> 1, height);
		graphics.drawImage(sideArrowIcon, screenWidth - arrowX - width, arrowY, 20);

		graphics.setClip(0, 0, screenWidth, screenHeight);

		return textY;
	}

	/**
	 * Gauge and percentage for a tower's level against its unitParams maximum. For example level
	 * 30 of 60 shows gauge frame 4 over the frame 9 background and "50%".
	 */
	private final static void drawValueBadge(Graphics graphics, int x, int y, int packed)
	{
		int power = packed & 255;
		int tileId = (packed >> 8) & 255;
		int fillW = 8 - (power << 3) / MainCanvas.unitParams[tileId][0];
		int percent = (power * 100) / MainCanvas.unitParams[tileId][0];

		MainCanvas.gaugeSprite.setFrame(9);
		MainCanvas.gaugeSprite.draw(graphics, x, y);
		MainCanvas.gaugeSprite.setFrame(fillW);
		MainCanvas.gaugeSprite.draw(graphics, x, y);

		int iconW = MainCanvas.gaugeSprite.getWidth();

		Drawing.drawText(graphics, new StringBuffer().append(percent).append("%").toString(), x + (iconW << 1) / 3, y - (Drawing.font.getHeight() >> 1), Graphics.LEFT | Graphics.TOP, 0, 16777215);
	}

	/**
	 * Centers text at y. Text wider than the screen pans in a cycle of four equal parts on elapsed
	 * / 64: hold at the start, scroll, hold at the end, scroll back. The pan length is three times
	 * the overhang, at least the width of "AAA". For example 300-pixel text on 240 pixels has an
	 * overhang of 30 and pans 90.
	 */
	private static void drawScrollText(Graphics graphics, String text, int y, boolean unusedFlag)
	{
		graphics.setFont(Drawing.font);

		int textW = Drawing.font.stringWidth(text);
		int sampleW = Drawing.font.stringWidth("AAA");
		int startX = screenWidth - textW >> 1;
		int overflow = 0;

		if (startX < 0)
		{
			overflow = startX * -3;
			startX = 0;

			if (overflow < sampleW)
			{
				overflow = sampleW;
			}
		}

		int offset = 0;

		if (overflow > 0)
		{
			int pos = (elapsed >> 6) % (overflow << 2);

			if (pos < overflow)
			{
				offset = 0;
			}
			else if (pos >= overflow && pos < overflow << 1)
			{
				offset = pos - overflow;
			}
			else if (pos >= overflow << 1 && pos < overflow * 3)
			{
				offset = overflow;
			}
			else
			{
				offset = overflow - (pos - overflow * 3);
			}
		}

		graphics.setClip(startX - 1, 0, screenWidth, screenHeight);
		Drawing.drawText(graphics, text, startX - offset, y, Graphics.LEFT | Graphics.TOP, 0, 16777215);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the screen chosen by screenState. The map screens draw map, towers, alerts and HUD,
	 * then their overlay. SCORE, COUNTDOWN and WAIT draw their own scenes. MENU, CATEGORY and
	 * PIECE draw the map with the sliding icon row, the help text and the piece bar.
	 */
	public final static void paint(Graphics graphics)
	{
		Sprite[] sprites = MainCanvas.getSpriteCache();
		int listY = (screenHeight * 7) / 10;
		int baseY = listY;
		int slide = 0;

		if (fading)
		{
			if (fadeIn)
			{
				// The menu icon row slides up into place as fadeTimer rises during a fade-in and
				// slides down during a fade-out. It does not slide while a prompt shows or on PIECE.
				slide = ((screenHeight - listY) * (200 - fadeTimer)) / 200;

				if (slide < 0)
				{
					slide = 0;
				}
			}
			else
			{
				slide = ((screenHeight - listY) * fadeTimer) / 200;
			}

			if (showPrompt || screenState == STATE_PIECE || (screenState == STATE_CATEGORY && phase == 3))
			{
				slide = 0;
			}

			listY += slide;
		}

		int listTop = baseY;
		int topGap = screenHeight / 8;
		int bandTop = topGap + (screenHeight >> 4);
		int bandBottom = listTop - topGap;
		int fontH = Drawing.font.getHeight();

		// Screen 14 shows the waiting piece with its counter; REMOVE shows the overlapped tower
		// with text 129 as its name.
		if (screenState == 14 || screenState == STATE_REMOVE)
		{
			int packed;

			if (screenState == 14)
			{
				packed = pathBuffer[pathPos];
			}
			else
			{
				packed = hitList[hitIndex];
			}

			int tileId = (packed >> 8) & 255;
			int power = packed & 255;
			int tileKindId = MainCanvas.tileKind[tileId];
			int tileMax = MainCanvas.unitParams[tileId][0];

			MainCanvas.drawMap(graphics);
			drawTowers(placedTowers, graphics);
			drawTargets(placedTowers, graphics);
			drawHud(graphics);

			if (!busy && !animating)
			{
				Sprite sprite = sprites[tileId];
				int shiftX = 0;

				if (shakeActive)
				{
					shiftX = 20 - ((65536 * (200 - shakeTimer) / 200 * 20) >> 16);

					if (shakeDir)
					{
						shiftX = -shiftX;
					}
				}

				int spriteW = sprite.getWidth();
				int spriteH = sprite.getHeight();
				int spriteD = sprite.getRefX();
				int spriteY = (bandTop + bandBottom >> 1) + (spriteH >> 1);
				int textBottom = spriteY + fontH * 2;

				bandBottom = textBottom + 3;

				int bandH = bandBottom - bandTop;
				int tick = bandH / 25;

				graphics.setColor(16777215);
				graphics.fillRect(0, bandTop, screenWidth, bandH);

				graphics.setColor(9997945);
				graphics.fillRect(0, bandTop, screenWidth, tick);
				graphics.fillRect(0, bandBottom - tick, screenWidth, tick);

				graphics.setColor(5915952);
				graphics.fillRect(0, bandTop - 1, screenWidth, 1);
				graphics.fillRect(0, bandBottom, screenWidth, 1);

				sprite.draw(graphics, (screenWidth >> 1) + shiftX - (spriteW >> 1) - spriteD, spriteY);

				String counter = new StringBuffer().append(pathPos + 1).append("/").append(pathLength).toString();
				String name;

				if (screenState == STATE_REMOVE)
				{
					name = GameScreen.getString(129);
				}
				else
				{
					name = towerNames[tileId - MainCanvas.groupBFirst];
				}

				int labelY = bandBottom - fontH * 3 / 2;

				if (screenState == 14)
				{
					graphics.setFont(Drawing.font);
					Drawing.drawText(graphics, counter, screenWidth >> 5, labelY - (fontH >> 1), Graphics.LEFT | Graphics.TOP, 0, 16777215);
				}

				drawScrollText(graphics, name, bandTop + (fontH >> 1), true);

				String levelText = new StringBuffer().append(power).append("/").append(tileMax).toString();

				int costW = costIconSprite.getWidth();
				int costD = costIconSprite.getRefX();
				int levelW = (costW << 1) + Drawing.font.stringWidth(levelText);
				int textX = screenWidth - levelW >> 1;
				int textRowY = bandBottom - fontH * 3 / 2;
				int numX = textX + costW + costD / 2;
				int numY = textRowY - (fontH >> 1);

				// Kinds 2..5 show level over maximum with the cost icon; other kinds show the
				// percentage gauge.
				if (tileKindId >= 2 && tileKindId <= 5)
				{
					Drawing.drawText(graphics, levelText, numX, numY, Graphics.LEFT | Graphics.TOP, 0, 16777215);
					costIconSprite.draw(graphics, textX, textRowY);
				}
				else
				{
					int pctW = Drawing.font.stringWidth("100%") + MainCanvas.gaugeSprite.getWidth();

					drawValueBadge(graphics, screenWidth - pctW >> 1, textRowY, packed);
				}

				if (screenState == 14 && pathLength > 1)
				{
					int width = sideArrowIcon.getWidth();
					int height1 = sideArrowIcon.getHeight();
					int abs = Math.abs(MainCanvas.sinValue(animClock >> 2) >> 15);
					int arrowX = (screenWidth >> 4) + abs;
					int arrowY = bandTop + bandBottom - height1 >> 1;

					graphics.setClip(arrowX, arrowY, width >> 1, height1);
					graphics.drawImage(sideArrowIcon, arrowX, arrowY, 20);

					graphics.setClip(screenWidth - arrowX - (width >> 1), arrowY, width >> 1, height1);
					graphics.drawImage(sideArrowIcon, screenWidth - arrowX - width, arrowY, 20);

					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}

		if (screenState != STATE_MENU && screenState != STATE_CATEGORY && screenState != STATE_PIECE)
		{
			if (screenState == STATE_PLACE)
			{
				MainCanvas.drawMap(graphics);
				drawTowers(placedTowers, graphics);
				drawTargets(placedTowers, graphics);
				drawCursor(graphics);
				drawHud(graphics);

				return;
			}

			if (screenState == STATE_VIEW || screenState == STATE_BUILD)
			{
				MainCanvas.drawMap(graphics);
				drawTowers(placedTowers, graphics);
				drawTargets(placedTowers, graphics);
				drawCursor(graphics);
				drawHud(graphics);

				int abs = Math.abs(MainCanvas.sinValue(animClock >> 2) >> 15);
				int width = mainIcon.getWidth();
				int height1 = mainIcon.getHeight();
				int width1 = sideArrowIcon.getWidth();
				int height2 = sideArrowIcon.getHeight();
				int leftX = abs + 6;
				int topY = screenHeight - height2 >> 1;
				int centerX = screenWidth - width >> 1;
				int topEdgeY = abs + 1;

				graphics.setClip(leftX, topY, width1 >> 1, height2);
				graphics.drawImage(sideArrowIcon, leftX, topY, 20);

				graphics.setClip(screenWidth - leftX - (width1 >> 1), topY, width1 >> 1, height2);
				graphics.drawImage(sideArrowIcon, screenWidth - leftX - width1, topY, 20);

				graphics.setClip(centerX, topEdgeY, width, height1 >> 1);
				graphics.drawImage(mainIcon, centerX, topEdgeY, 20);

				graphics.setClip(centerX, screenHeight - topEdgeY - (height1 >> 1), width, height1 >> 1);
				graphics.drawImage(mainIcon, centerX, screenHeight - topEdgeY - height1, 20);

				graphics.setClip(0, 0, screenWidth, screenHeight);

				return;
			}

			if (screenState == STATE_SCORE)
			{
				int currentRank = scoreRank;
				int previousRank = scoreRankPrev;
				// 0 when the rank improved (lower number), 1 when it got worse, 2 when unchanged;
				// drawFigureScene picks the figure from it.
				int dir = 2;

				if (currentRank < previousRank)
				{
					dir = 0;
				}
				else if (currentRank > previousRank)
				{
					dir = 1;
				}

				drawFigureScene(graphics, dir);

				Drawing.drawPanel(graphics, 10, 10, screenWidth - 20, fontH * 3 + 20, false);

				int textLimit = screenWidth - 36;

				graphics.setFont(Drawing.font);
				graphics.setClip(0, 20, screenWidth, fontH * 3);

				int scrollBase = (previousRank - 1) * fontH;
				int scrollAmt = 0;
				int lowPx;
				int lowRow;

				if ((lowPx = (lowRow = previousRank - 1) * fontH + 1) > lowRow * fontH)
				{
					scrollAmt = scoreTimer;
					lowPx = scrollBase;

					// The list holds still for the first 1000, then moves one row per 1000 toward
					// the new rank and stops there. For example rank 13 to 10 caps scrollAmt at
					// 3999, three rows of travel.
					if (scrollAmt > 1000)
					{
						if (currentRank < previousRank)
						{
							if (scrollAmt >= (previousRank + 1 - currentRank) * 1000)
							{
								scrollAmt = (previousRank + 1 - currentRank) * 1000 - 1;
							}

							lowPx -= (scrollAmt - 1000) * fontH / 1000;
						}
						else if (currentRank > previousRank)
						{
							if (scrollAmt >= (currentRank + 1 - previousRank) * 1000)
							{
								scrollAmt = (currentRank + 1 - previousRank) * 1000 - 1;
							}

							lowPx += (scrollAmt - 1000) * fontH / 1000;
						}
						else if (scrollAmt >= 2000)
						{
							scrollAmt = 1999;
						}
					}
				}

				for (int index = lowPx / fontH - 1; index < lowPx / fontH + 4; index++)
				{
					if (index < 0 || index >= rankNames.length)
					{
						continue;
					}

					int rowRank = previousRank;

					if (currentRank < previousRank)
					{
						rowRank = previousRank - scrollAmt / 1000;
					}
					else if (currentRank > previousRank)
					{
						rowRank = previousRank + scrollAmt / 1000;
					}

					int rowY = 20 + index * fontH - lowPx + 2;
					int rowW = Drawing.font.stringWidth(rankNames[index]);
					int scrollX = 0;

					// A rank name too long for the panel pans back and forth once the list has
					// stopped on it; animClock restarts the first time.
					if (rowW > textLimit && rowRank == currentRank && index == currentRank && scrollAmt - (previousRank - currentRank) * 1000 > 900)
					{
						if (!nameScrolled)
						{
							nameScrolled = true;
							animClock = 0;
						}

						int travel = rowW - textLimit + 15;

						scrollX = (animClock >> 6) % (travel << 1);

						if (scrollX >= travel)
						{
							scrollX = (travel << 1) - scrollX;
						}
					}

					if (scrollAmt > 1000)
					{
						if (rowRank < currentRank && currentRank < previousRank)
						{
							rowRank = currentRank;
						}
						else if (rowRank > currentRank && currentRank > previousRank)
						{
							rowRank = currentRank;
						}

						// The landing row's highlight colour shifts within each 1000 of scrolling.
						if (index == rowRank)
						{
							int frac = scrollAmt % 1000;

							graphics.setColor(255 - frac * 23 / 1000, 255 - frac * 35 / 1000, 255 - frac * 215 / 1000);
							graphics.fillRect(16, rowY, screenWidth - 20 - 13, fontH);
						}
					}
					else if (index == previousRank)
					{
						graphics.setColor(15260712);
						graphics.fillRect(scrollX + 13, rowY, screenWidth - 20 - 6, fontH);
					}

					graphics.setClip(18, 20, textLimit, fontH * 3);

					graphics.setColor(3483403);
					graphics.drawString(rankNames[index], 18 - scrollX, rowY, Graphics.LEFT | Graphics.TOP);

					graphics.setClip(0, 0, screenWidth, screenHeight);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);

				// Header: text 128 with the completed stage count out of 20.
				Drawing.drawText(graphics, new StringBuffer().append(GameScreen.getString(128)).append(" ").append(levelNumber / 4).append("/").append(20).toString(), screenWidth >> 1, 10 - (fontH >> 1), Graphics.TOP | Graphics.HCENTER, 0, 16777215);

				return;
			}

			if (screenState == STATE_COUNTDOWN)
			{
				drawTitleBar(graphics, rankTitles[scoreRank], false);

				return;
			}

			if (screenState == STATE_WAIT)
			{
				MainCanvas.drawMap(graphics);
				drawTowers(placedTowers, graphics);
				drawTargets(placedTowers, graphics);
				drawHud(graphics);

				if (phaseFlag == 1)
				{
					if (actionKind == 2)
					{
						return;
					}
				}
				else if (phaseFlag == 2 && actionKind == 1)
				{
					// Upgrade follow-up page: a pyramid of eight bars from rank 7 at the top (130
					// pixels wide) down to rank 0 (18 wide). Ranks above the current one are dark,
					// the current one blinks every 200 of blinkTimer, and lower ones are white.
					int dots = getRankIndex();

					graphics.setColor(65793);
					graphics.fillRect((screenWidth - 128 >> 1) - 1, 69, 130, 1);

					for (int index = 0; index <= 7; index++)
					{
						int rank = 7 - index;
						int fillC;
						int edgeC;
						int lineC;

						if (rank > dots)
						{
							fillC = 3679010;
							edgeC = 3679010;
							lineC = 5131854;
						}
						else if (rank == dots)
						{
							if (((blinkTimer / 100) & 2) == 0)
							{
								fillC = 16771858;
								edgeC = 13344543;
								lineC = 11888668;
							}
							else
							{
								fillC = 3679010;
								edgeC = 3679010;
								lineC = 5131854;
							}
						}
						else
						{
							fillC = 16777215;
							edgeC = 11053985;
							lineC = 5131854;
						}

						int pillWidth = 18 + (7 - index << 4);
						int pillY = 70 + index * 13;
						int pillX = screenWidth - pillWidth >> 1;

						graphics.setColor(fillC);
						graphics.fillRect(pillX, pillY, pillWidth, 8);

						graphics.setColor(edgeC);
						graphics.fillRect(pillX, pillY + 8, pillWidth, 4);

						graphics.setColor(lineC);
						graphics.fillRect(pillX + 7, pillY + 8 + 4, pillWidth - 14, 1);

						graphics.setColor(65793);
						graphics.fillRect(pillX - 1, pillY, 1, 12);

						graphics.fillRect(pillX + pillWidth, pillY, 1, 12);

						graphics.fillRect(pillX, pillY + 8 + 4, 7, 1);

						graphics.fillRect(pillX + pillWidth - 7, pillY + 8 + 4, 7, 1);
					}
				}
			}
		}
		else
		{
			MainCanvas.drawMap(graphics);
			drawTowers(placedTowers, graphics);
			drawTargets(placedTowers, graphics);
			drawHud(graphics);

			// Icon row, help text and piece bar are hidden while the score counts or busy is set.
			if (!busy && !animating)
			{
				int iconW = towerSlotSel1Sprite.getWidth();
				int iconH = towerSlotSel1Sprite.getHeight();
				int iconE = towerSlotSel1Sprite.getRefY();
				int width = sideArrowIcon.getWidth();
				int height1 = sideArrowIcon.getHeight();
				int rowY = listY;
				int textY = listY + iconH - iconE + fontH / 3;
				int arrowY = rowY - (height1 >> 1);
				int arrowX = (iconW >> 2) + Math.abs(MainCanvas.sinValue(animClock >> 2) >> 14);
				int gap = iconW >> 2;
				int spanW;

				if (phase == 1)
				{
					spanW = iconW * 2 + gap * 1;
				}
				else
				{
					spanW = iconW * 4 + gap * 3;
				}

				int firstX = (screenWidth - spanW >> 1) + (iconW >> 1);

				// While a prompt shows during a fade, the icon row is not drawn.
				if (!showPrompt || !fading)
				{
					if (phase == 1)
					{
						if (menuIndex == 0)
						{
							towerSlotSel0Sprite.draw(graphics, firstX, rowY);
						}
						else
						{
							towerSlotSel1Sprite.draw(graphics, firstX, rowY);
						}

						int secondX = firstX + (iconW + gap);

						if (menuIndex == 1)
						{
							towerSlot2Sprite.draw(graphics, secondX, rowY);
						}
						else
						{
							towerSlot1Sprite.draw(graphics, secondX, rowY);
						}
					}
					else if (phase == 2 || phase == 3)
					{
						// Category icons: the selected one uses its pressed sprite, unselected
						// ones the plain sprite, and a group with new pieces gets its highlight
						// overlay either way.
						if (menuIndex == 0)
						{
							towerSlotBtn1Sprite.draw(graphics, firstX, rowY);

							if (newInGroupA)
							{
								towerSlotHi1Sprite.draw(graphics, firstX, rowY);
							}
						}
						else if (newInGroupA)
						{
							towerSlotHi1Sprite.draw(graphics, firstX, rowY);
						}
						else
						{
							towerSlotLock0Sprite.draw(graphics, firstX, rowY);
						}

						int secondX = firstX + (iconW + gap);

						if (menuIndex == 1)
						{
							towerSlotBtn2Sprite.draw(graphics, secondX, rowY);

							if (newInGroupB)
							{
								towerSlotHi2Sprite.draw(graphics, secondX, rowY);
							}
						}
						else if (newInGroupB)
						{
							towerSlotHi2Sprite.draw(graphics, secondX, rowY);
						}
						else
						{
							towerSlotLock1Sprite.draw(graphics, secondX, rowY);
						}

						int thirdX = secondX + (iconW + gap);

						if (menuIndex == 2)
						{
							towerSlotBtn3Sprite.draw(graphics, thirdX, rowY);

							if (newInGroupD)
							{
								towerSlotHi3Sprite.draw(graphics, thirdX, rowY);
							}
						}
						else if (newInGroupD)
						{
							towerSlotHi3Sprite.draw(graphics, thirdX, rowY);
						}
						else
						{
							towerSlotLock2Sprite.draw(graphics, thirdX, rowY);
						}

						int fourthX = thirdX + (iconW + gap);

						if (menuIndex == 3)
						{
							towerSlotLock3Sprite.draw(graphics, fourthX, rowY);

							if (newInGroupC)
							{
								towerSlotHi4Sprite.draw(graphics, fourthX, rowY);
							}
						}
						else if (newInGroupC)
						{
							towerSlotHi4Sprite.draw(graphics, fourthX, rowY);
						}
						else
						{
							towerSlotLock4Sprite.draw(graphics, fourthX, rowY);
						}
					}
				}

				if (screenState == STATE_MENU)
				{
					drawScrollText(graphics, helpTexts[menuIndex], textY + slide, true);
				}
				else
				{
					drawScrollText(graphics, menuTexts[menuIndex], textY + slide, true);
				}

				if (screenState == STATE_MENU || screenState == STATE_CATEGORY)
				{
					// Coming back from PIECE, the piece bar closes as slideBarTimer grows and
					// stops drawing at 200.
					if (phase == 3 && screenState == STATE_CATEGORY)
					{
						boolean unlocked = unlockedTiles[selectedTower - MainCanvas.groupBFirst];
						Sprite shown;

						// Locked pieces show the lock sprite unless unlockAll is set.
						if (!unlockAll && !unlocked)
						{
							shown = lockSprite;
						}
						else
						{
							shown = sprites[selectedTower];
						}

						int midY = bandTop + bandBottom >> 1;
						int clipH = ((bandBottom - midY) * (200 - slideBarTimer)) / 200;

						if (slideBarTimer < 200)
						{
							graphics.setClip(0, midY - clipH, screenWidth, (clipH << 1) + 1);
							drawSlideBar(graphics, bandTop, bandBottom, shown, true);
							graphics.setClip(0, 0, screenWidth, screenHeight);
						}
					}

					graphics.setClip(arrowX, arrowY, width >> 1, height1);
					graphics.drawImage(sideArrowIcon, arrowX, arrowY, 20);

					graphics.setClip(screenWidth - arrowX - (width >> 1), arrowY, width >> 1, height1);
					graphics.drawImage(sideArrowIcon, screenWidth - arrowX - width, arrowY, 20);

					graphics.setClip(0, 0, screenWidth, screenHeight);
				}

				if (screenState == STATE_PIECE)
				{
					if (phase == 3)
					{
						Sprite shown;

						if (!unlockAll && !unlockedTiles[selectedTower - MainCanvas.groupBFirst])
						{
							shown = lockSprite;
						}
						else
						{
							shown = sprites[selectedTower];
						}

						int midY = bandTop + bandBottom >> 1;
						int halfH = bandBottom - midY;
						int clipH;

						// On PIECE the bar opens from the middle until it reaches full height.
						if ((clipH = (halfH * slideBarTimer) / 200) > halfH)
						{
							clipH = halfH;
						}

						graphics.setClip(0, midY - clipH, screenWidth, (clipH << 1) + 1);
						drawSlideBar(graphics, bandTop, bandBottom, shown, true);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}

					drawScrollText(graphics, towerNames[selectedTower - MainCanvas.groupBFirst], bandTop + fontH / 2, true);
				}

				return;
			}
		}
	}

	/**
	 * Draws the COUNTDOWN scene: gradient backdrop, rank-band sprite, title sprites and a bottom
	 * bar with text scrolling in from the right at scrollOffset. The rank bands for the sprite are
	 * 15..19, 11..14, 8..10, 5..7, 1..4 and 0; plain uses sprite 0.
	 */
	public static void drawTitleBar(Graphics graphics, String text, boolean plain)
	{
		int hueIdx = 0;

		if (!plain)
		{
			if (scoreRank <= 19 && scoreRank >= 15)
			{
				hueIdx = 1;
			}
			else if (scoreRank <= 14 && scoreRank >= 11)
			{
				hueIdx = 2;
			}
			else if (scoreRank >= 8)
			{
				hueIdx = 3;
			}
			else if (scoreRank >= 5)
			{
				hueIdx = 4;
			}
			else if (scoreRank >= 1)
			{
				hueIdx = 5;
			}
			else if (scoreRank == 0)
			{
				hueIdx = 6;
			}
		}

		graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		int textW = Drawing.font.stringWidth(text);
		int lineH;
		int twoH = (lineH = Drawing.font.getHeight()) << 1;
		int barY = GameScreen.getScreenHeight() - (lineH << 1) - twoH;
		int stripH = GameScreen.getScreenHeight() / 13;
		int bodyH = barY - stripH;

		Drawing.fillGradient(graphics, 0, 0, GameScreen.getScreenWidth(), bodyH, 789533, 3099493, 4);
		graphics.setFont(Drawing.font);

		titleBgSprite.draw(graphics, GameScreen.getScreenWidth() / 16, GameScreen.getScreenWidth() / 16);
		graphics.setColor(7234898);
		graphics.fillRect(0, bodyH, GameScreen.getScreenWidth(), stripH);

		graphics.setColor(0);
		graphics.fillRect(0, bodyH - 1, GameScreen.getScreenWidth(), 1);

		graphics.setColor(2301978);
		graphics.fillRect(0, barY, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() - barY);

		numberSprites[hueIdx].draw(graphics, 0 + GameScreen.getScreenWidth() - numberSprites[hueIdx].getWidth() * 6 / 5 + numberSprites[hueIdx].getRefX(), 30 + numberSprites[hueIdx].getRefY());

		titleSprite.draw(graphics, stripH + titleSprite.getRefX(), bodyH - 1);

		graphics.setColor(526864);
		graphics.fillRect(0, barY, GameScreen.getScreenWidth(), twoH);

		graphics.setColor(12458496);
		graphics.fillRect(0, barY, GameScreen.getScreenWidth(), 2);
		titleBarSprite.draw(graphics, 0, barY);

		graphics.setColor(16777215);
		graphics.drawString(text, GameScreen.getScreenWidth() - scrollOffset, barY + twoH / 2 - lineH / 2, Graphics.LEFT | Graphics.TOP);
		labelOverflow = false;

		// Once the text is 20 pixels past the left edge, timeCounter restarts the scroll and
		// labelOverflow reports it.
		if (textW - scrollOffset + GameScreen.getScreenWidth() < -20)
		{
			timeCounter = 0;
			labelOverflow = true;
		}
	}

	/**
	 * Result scene: dark sky over the top 65%, a gradient to 85% and ground below. phaseIdx picks
	 * the left figure (0 better, 1 worse, otherwise same); the right figure is always drawn.
	 */
	public static void drawFigureScene(Graphics graphics, int phaseIdx)
	{
		graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		graphics.setColor(985091);
		graphics.fillRect(0, 0, GameScreen.getScreenWidth(), (GameScreen.getScreenHeight() * 65) / 100);

		Drawing.fillGradient(graphics, 0, (GameScreen.getScreenHeight() * 65) / 100, GameScreen.getScreenWidth(), ((GameScreen.getScreenHeight() << 1) / 10) + 1, 985091, 9273423, 4);

		graphics.setColor(9273423);
		graphics.fillRect(0, (GameScreen.getScreenHeight() * 85) / 100, GameScreen.getScreenWidth(), ((GameScreen.getScreenHeight() << 1) / 10) + 1);

		menuLeftSprite.draw(graphics, 0, GameScreen.getScreenHeight() >> 1);
		menuRightSprite.draw(graphics, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() >> 1);

		if (phaseIdx == 0)
		{
			figureBetterSprite.draw(graphics, (GameScreen.getScreenWidth() * 3) / 10, (GameScreen.getScreenHeight() * 65) / 100);
		}
		else if (phaseIdx == 1)
		{
			figureWorseSprite.draw(graphics, (GameScreen.getScreenWidth() * 3) / 10, (GameScreen.getScreenHeight() * 65) / 100);
		}
		else
		{
			figureSameSprite.draw(graphics, (GameScreen.getScreenWidth() * 3) / 10, (GameScreen.getScreenHeight() * 65) / 100);
		}

		rightFigureSprite.draw(graphics, (GameScreen.getScreenWidth() * 7) / 10, (GameScreen.getScreenHeight() * 65) / 100);
	}

	/**
	 * Draws the particles first so towers cover them, then each used draw-list slot that is on
	 * screen. The focused tower drops into place during the count, and damage frames cover every
	 * footprint cell of towers below full level.
	 */
	private static void drawTowers(int[] tiles, Graphics graphics)
	{
		Sprite[] sprites = MainCanvas.getSpriteCache();

		if (particlesActive)
		{
			for (int index = 0; index < 40; index++)
			{
				int slot = index << 1;
				int px = (particleX[slot] >> 8) - MainCanvas.viewX;
				int py = (particleY[slot] >> 8) - MainCanvas.viewY;

				particleSprite.draw(graphics, px, py);
			}
		}

		for (int index = 0; index < tiles.length; index++)
		{
			int tile = tiles[index];
			int tileId = (tile >> 8) & 255;

			if (tileId == 255)
			{
				continue;
			}

			int tileLevel = tile & 255;
			int tileX = tile >>> 24;
			int tileY = (tile >> 16) & 255;
			int drawX = tileX * 24 - MainCanvas.viewX;
			int drawY = tileY * 24 + 24 - MainCanvas.viewY;

			if (tile == focusKey && animating)
			{
				// Focused tower starts 8 pixels up and right at animStep 0 and lands at 700.
				drawY -= 8 - 8 * animStep / 700;
				drawX += 8 - 8 * animStep / 700;
			}

			Sprite sprite;

			int spriteW = (sprite = sprites[tileId]).getWidth();
			int spriteH = sprite.getHeight();
			int left = drawX - sprite.getRefX();
			int top = drawY - sprite.getRefY();

			if ((left + spriteW - 1) < 0 || left >= screenWidth || (top + spriteH - 1) < 0 || top >= screenHeight)
			{
				continue;
			}

			sprite.draw(graphics, drawX, drawY);

			int frames = MainCanvas.damageSprites.length + 2;
			int fullLevel = MainCanvas.unitParams[tileId][0];
			int frameIdx;

			// Damage frame from the missing share of the unit maximum, minus 2 so lightly damaged
			// towers show none. For example 4 damage sprites, maximum 100 and level 40 give 6 * 60
			// / 100 - 2 = frame 1.
			if ((frameIdx = (frames * (fullLevel - tileLevel) / fullLevel) - 2) >= MainCanvas.damageSprites.length)
			{
				frameIdx = MainCanvas.damageSprites.length - 1;
			}

			if (frameIdx < 0)
			{
				continue;
			}

			int tw = MainCanvas.tileSizes[tileId << 1];
			int th = MainCanvas.tileSizes[(tileId << 1) + 1];

			for (int col = 0; col < tw; col++)
			{
				for (int row = 0; row < th; row++)
				{
					MainCanvas.damageSprites[frameIdx].draw(graphics, drawX + col * 24, drawY - row * 24);
				}
			}
		}
	}

	/**
	 * Blinks an alert on on-screen group-A towers whose towerFlags entry is 0, visible during the
	 * second half of every 200 of animClock. On BUILD it draws the value badge beside the hovered
	 * tower.
	 */
	private static void drawTargets(int[] tiles, Graphics graphics)
	{
		int pulseT = animClock % 200;
		int hoverTower = -1;

		if (hoverIndex != -1)
		{
			hoverTower = towers[hoverIndex];
		}

		Sprite[] sprites = MainCanvas.getSpriteCache();

		for (int index = 0; index < tiles.length; index++)
		{
			int tile = tiles[index];
			int tileId = (tile >> 8) & 255;

			if (tileId == 255)
			{
				continue;
			}

			int drawX = (tile >>> 24) * 24 - MainCanvas.viewX;
			int drawY = ((tile >> 16) & 255) * 24 + 24 - MainCanvas.viewY;
			Sprite sprite;
			int spriteH = (sprite = sprites[tileId]).getHeight();
			int left = drawX - sprite.getRefX();
			int top = drawY - sprite.getRefY();
			int right = left + MainCanvas.tileSizes[tileId << 1] * 24 + 12;
			int bottom = top + spriteH - 1;

			if (pulseT > 100 && right >= 0 && left < screenWidth && bottom >= 0 && top < screenHeight && tileId >= MainCanvas.groupAFirst && tileId <= MainCanvas.groupALast)
			{
				int found = 0;

				// Finds the tower's index by packed value; with no match it stops at MAX_TOWERS,
				// the spare slot of towerFlags.
				while (found < MAX_TOWERS && towers[found] != tile)
				{
					found++;
				}

				if (towerFlags[found] == 0 && !solved)
				{
					alertSprite.draw(graphics, drawX, drawY);
				}
			}

			if (tile == hoverTower && screenState == STATE_BUILD)
			{
				drawValueBadge(graphics, right, bottom, tile);
			}
		}
	}

	/**
	 * Stores the caller's array itself; advancePath later rewrites its entries in place.
	 */
	public final static void setPathBuffer(int[] buffer)
	{
		pathBuffer = buffer;
	}

	public final static int getChosenMap()
	{
		return chosenMap;
	}

	public final static int getSelectedTower()
	{
		return selectedTower;
	}

	/**
	 * Registers the soft keys for the current screen after clearing all slots; the ids are the
	 * ones onKeyEvent handles as type 3.
	 */
	private static void updateSoftKeys()
	{
		GameScreen.clearSlots();

		if (screenState == STATE_COUNTDOWN || screenState == STATE_SCORE)
		{
			GameScreen.updateSlot(1, 0);

			return;
		}

		if (screenState == 14 || screenState == STATE_PLACE)
		{
			GameScreen.updateSlot(DCWind.SK_ID_PLACE, 0);
			GameScreen.updateSlot(DCWind.SK_ID_DESTROY, 0);

			return;
		}

		if (screenState == STATE_REMOVE)
		{
			GameScreen.updateSlot(1, 0);
			GameScreen.updateSlot(11, 0);

			return;
		}

		if (screenState == STATE_MENU)
		{
			GameScreen.updateSlot(0, 0);
			GameScreen.updateSlot(9, 0);

			return;
		}

		if (screenState == STATE_PIECE || screenState == STATE_CATEGORY)
		{
			GameScreen.updateSlot(0, 0);
			GameScreen.updateSlot(5, 0);

			return;
		}

		if (screenState == STATE_VIEW)
		{
			GameScreen.updateSlot(DCWind.SK_ID_MANAGE, 0);

			return;
		}

		if (screenState == STATE_BUILD)
		{
			GameScreen.updateSlot(DCWind.SK_ID_LANDSCAPE, 0);
			GameScreen.updateSlot(5, 0);

			return;
		}

		if (screenState == STATE_WAIT)
		{
			GameScreen.updateSlot(1, 0);
		}
	}

	/**
	 * Writes progress to record store "RS42653" unless debug mode is on. The layout is 300 tower
	 * ints, 20 hint bytes and 1156 cell shorts, then towerCount, scoreRank and levelNumber, seven
	 * flag bytes, and unlockedCount, unlockedLevel and maxLevel: 3563 bytes. loadState must read
	 * the same order.
	 */
	public final static void saveState()
	{
		if (MainCanvas.cheatUnlocked)
		{
			return;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream stream1 = new DataOutputStream(stream);

		try
		{
			for (int index = 0; index < MAX_TOWERS; index++)
			{
				stream1.writeInt(towers[index]);
			}

			for (int index = 0; index < 20; index++)
			{
				stream1.writeByte(hintShown[index] ? 1 : 0);
			}

			for (int index = 0; index < GRID_TILES; index++)
			{
				stream1.writeShort(cellStates[index]);
			}

			stream1.writeInt(towerCount);
			stream1.writeInt(scoreRank);
			stream1.writeInt(levelNumber);
			stream1.writeByte(introWatched ? 1 : 0);
			stream1.writeByte(newInGroupA ? 1 : 0);
			stream1.writeByte(newInGroupB ? 1 : 0);
			stream1.writeByte(newInGroupC ? 1 : 0);
			stream1.writeByte(newInGroupD ? 1 : 0);
			stream1.writeByte(finishedAll ? 1 : 0);
			stream1.writeByte(solved ? 1 : 0);
			stream1.writeInt(unlockedCount);
			stream1.writeInt(unlockedLevel);

			int maxTry;

			// maxLevel is raised to the current rank level before it is written, so a later
			// initMap never picks a lower map.
			if ((maxTry = getRankIndex() - 2) > maxLevel)
			{
				maxLevel = maxTry;
			}

			stream1.writeInt(maxLevel);
		}
		catch (Exception exception)
		{
		}

		GameScreen.writeRecordStore("RS42653", stream.toByteArray());
	}

	/**
	 * Reads the record written by saveState in the same field order. Without a record nothing
	 * changes. If the record is short, the fields read so far keep their new values and the rest
	 * keep their old ones.
	 */
	public final static void loadState()
	{
		byte[] data;

		if ((data = GameScreen.readRecordStore("RS42653")) != null)
		{
			try
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				DataInputStream stream1 = new DataInputStream(stream);

				for (int index = 0; index < MAX_TOWERS; index++)
				{
					towers[index] = stream1.readInt();
				}

				for (int index = 0; index < 20; index++)
				{
					hintShown[index] = stream1.readByte() == 1;
				}

				for (int index = 0; index < GRID_TILES; index++)
				{
					cellStates[index] = stream1.readShort();
				}

				towerCount = stream1.readInt();
				scoreRank = stream1.readInt();
				levelNumber = stream1.readInt();
				introWatched = stream1.readByte() == 1;
				newInGroupA = stream1.readByte() == 1;
				newInGroupB = stream1.readByte() == 1;
				newInGroupC = stream1.readByte() == 1;
				newInGroupD = stream1.readByte() == 1;
				finishedAll = stream1.readByte() == 1;
				solved = stream1.readByte() == 1;
				unlockedCount = stream1.readInt();
				unlockedLevel = stream1.readInt();
				maxLevel = stream1.readInt();
			}
			catch (Exception exception)
			{
			}
		}
	}

	public final static int getResult()
	{
		return resultCode;
	}

	/**
	 * Rank index 2..7 from the larger of committed and displayed value, so a count in progress
	 * already counts. For example 0 gives 2, 300 gives 4, and 17000 or solved gives 7.
	 */
	public final static int getRankIndex()
	{
		if (solved)
		{
			return 7;
		}

		int peak = valueCurrent;

		if (displayValue > peak)
		{
			peak = displayValue;
		}

		for (int index = 0; index < scoreBands.length - 1; index++)
		{
			if (peak < scoreBands[index])
			{
				return index;
			}
		}

		return 7;
	}

	/**
	 * Draws 4-pixel-wide vertical strips, each split into six colour bands from (176, 212, 217)
	 * growing by about (13, 7, 6) per band. Band heights grow in parts 1..6 of 21, the last band
	 * reaches bottom, and the top edge of each strip is offset by a sine of its x position. For
	 * example a 210-pixel band gives heights 10, 20, 30, 40 and 50, then the remainder.
	 */
	public final static void drawBackdrop(Graphics graphics, int fromColor, int toColor, int top, int bottom, int step)
	{
		graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		int bandH = bottom - top;
		int sum = 0;

		for (int v = 1; v < 7; v++)
		{
			sum += v;
		}

		int stepR = (79 << 16) / 6;
		int stepG = (43 << 16) / 6;
		int stepB = (38 << 16) / 6;
		int colR = 176 << 16;
		int colG = 212 << 16;
		int colB = 217 << 16;
		int totalW = GameScreen.getScreenWidth();

		for (int col = 0; col < totalW; col += 4)
		{
			int r = colR;
			int gg = colG;
			int bb = colB;
			int bandY = top - (MainCanvas.sinValue((col << 7) / totalW) << 2 >> 16);

			for (int band = 0; band < 6; band++)
			{
				graphics.setColor(r >> 16, gg >> 16, bb >> 16);

				int nextY = bandY + (band + 1) * bandH / sum;

				if (band == 5)
				{
					nextY = bottom;
				}

				graphics.fillRect(col, bandY, 4, nextY - bandY);
				bandY = nextY;

				r += stepR;
				gg += stepG;
				bb += stepB;
			}
		}
	}

}
