/*
 * Runs the top-level state machine of a Java ME game: loading, splash and title screens, menus, a
 * village mode, a tornado mode, a quick game, a tutorial, a highscore screen and a multi-phase
 * intro, with all state in static fields. The framework callbacks drive it: key, pointer and app
 * events go to the handler of the current state or menu, logicUpdate advances it and doDraw paints
 * it. changeGameState and changeMenuState only queue a switch, and the next logicUpdate applies it
 * through applyPendingState and applyPendingMenu. A switch requested with loadState first passes
 * through state 0, so resources load while a progress bar is drawn, and a pause during loading
 * aborts the load so it starts over on a later update. Music volume and the tutorial-seen flag
 * persist as two ints in the record "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance methods are the callbacks DChocMIDlet invokes; they and the static helpers share
 * the static fields below, so a change made on one path is seen by all the others.
 */
public class DCWind extends DChocMIDlet {

	// --------- STATE CONSTANTS ---------

	public static boolean villpause = false;

	/** Index of the splash logo currently shown */
	private static int splashIndex            = 0;
	/**
	 * Three logos shown in turn by the splash state, indexed by splashIndex; loadLogos fills them
	 * and the title state clears them all once.
	 */
	private static Image[] logoImages         = new Image[ 3 ];

	public static int backpause               = 0;

	public static final boolean SHOW_HEAP     = false;

	/** Menu game state. */
	public static final int GS_MENU           = 1;
	
	/**
	 * Cycles through logoImages; in this state and the title state loadProgress[0] is reused as a
	 * done marker, below 50 meaning not yet done.
	 */
	public static final int GS_DCHOC_SPLASH           = 2;
	
	/**
	 * Shows splashImages[1] for about 3000 ms, then hands over to the main menu.
	 */
	public static final int GS_TITLE_SCREEN           = 3;

	/** Village game mode state.*/
	public static final int GS_VILLAGE_MODE   = 4;
	/** Tornado mode game state.   */
	public static final int GS_TORNADO_MODE   = 5;

	/** Tutorial game state. */
	public static final int GS_TUTORIAL	      = 12;

	/**
	 * Queued game state, applied and reset to -1 by applyPendingState; besides the named constants
	 * the code uses 0 (loading), 7 (highscore screen), 10 (intro text screen), 11 (quick game) and
	 * 13 (resource reload).
	 */
	private static int pendingGameState;
	/** Game state. */
	public static int smGameState;
	/** Last game mode */
	public static int smLastGameMode;
	/** Frame time counter. */
	private static int frameTimeAccum;

	/**
	 * Duration in ms of each scroll step of the ending text phase; step i moves from scroll point
	 * i to point i + 1, so with seven steps the path read into scrollPoints needs at least eight
	 * points. The steps add up to 20300 ms.
	 */
	private static final int[] textStepDurations =
		{ 3300, 2200, 2800, 2200, 1800, 2200, 5800 };

	/**
	 * Scroll path read from the ending animation data, stored as x, y pairs: point i is at [2i]
	 * and [2i + 1].
	 */
	private static int[] scrollPoints;
	/**
	 * Index into textStepDurations of the step being played.
	 */
	private static int scrollStep;
	/**
	 * Milliseconds spent in the current scroll step.
	 */
	private static int scrollTimer;

	// Menu ids
	/** Menu: main menu;*/
	public static final int MENU_MAIN         = 2;
	/** Menu: exit confirmation. */
	public static final int MENU_EXIT         = 3;
	/** Menu: pause menu in village mode.*/
	public static final int MENU_PAUSE_VILLAGE            = 4;
	/** Menu: instructions menu.*/
	public static final int MENU_INSTRUCTIONS             = 9;
	/** Menu: text box screen menu.*/
	public static final int MENU_TEXT_BOX_SCREEN   = 10;

	/** Menu: select mode menu.*/
	public static final int MENU_SELECT_MODE        = 11;
    /**
     * Confirmation that resets and saves game progress, opened from the mode selection menu.
     */
    public static final int MENU_RESET_CONFIRMATION        = 12;
    public static final int MENU_HELP1     = 13;
	public static final int MENU_HELP2     = 14;
	public static final int MENU_HELP3     = 15;
	public static final int MENU_ABOUT     = 16;
	public static final int MENU_VILLAGE_CONFIRMATION     = 17;
	public static final int MENU_VILLAGE_ITEM_CONFIRMATION    = 18;
	/**pause menu during tornado mode*/
	public static final int MENU_PAUSE_TORNADO = 19;
	/**confirmation for ending a quick game */
	public static final int MENU_END_QUICK_GAME_CONFIRMATION = 27;
	/**confirmation for ending the current game */
	public static final int MENU_END_SM_TORNADO_MACHINE_CONFIRMATION = 28;
	/**
	 * logicUpdate does nothing until at least this many ms have accumulated.
	 */
	public static final int MIN_UPDATE_TIME   = 30;
	/**
	 * Upper bound on the dt handed to game logic, so a long stall advances the game by at most 125
	 * ms in one step.
	 */
	public static final int MAX_UPDATE_TIME   = 125;

	/**
	 * Menus indexed by menu id, 29 slots allocated by loadResources; ids without a built menu stay
	 * null.
	 */
	public static Drawing[] smMenu;
	/**
	 * Menu opened when a menu reports action 5 (back); unset entries hold 0, which
	 * applyPendingMenu ignores.
	 */
	public static int[] smPreviousMenu;
	/**
	 * Menu id queued by changeMenuState; EVENT_NONE when nothing is waiting.
	 */
	private static int pendingMenu;
	public static int smCurrentMenu;
	/**
	 * Marks that no menu change is pending.
	 */
	public static final int EVENT_NONE         = -1;

	/**
	 * Time driving the text reveal of the intro phases; writeTextWithEffect returns a new value
	 * for it on each draw.
	 */
	private static int textTimer;
	/**
	 * Time spent in intro phase 0, used for the sky pan and the 6000 ms minimum.
	 */
	private static int introTimer;
	/**
	 * Current phase 0 to 5 of intro state 10, advanced in logicUpdate and read by doDraw.
	 */
	private static int introPhase;

	/**
	 * Fifteen random sparkle positions across the screen width and the top half of its height,
	 * drawn once into the prerendered intro background.
	 */
	private static int[] sparkleX;
	private static int[] sparkleY;

	/**
	 * Lines wrapped to the screen width minus 12 by the intro load; introLines goes with phase 0,
	 * outroLines with phase 1, creditLines with phase 3, endingLines with phase 4 and helpLines
	 * with phase 5.
	 */
	private static String[] introLines;
	private static String[] outroLines;
	/**
	 * Title bar text shown in intro phase 2.
	 */
	private static String subtitle;
	private static String[] creditLines;
	private static String[] endingLines;
	private static String[] helpLines;
	/**
	 * Set by key code 14 in the intro state; each phase change clears it again.
	 */
	private static boolean skipRequested;

	/**
	 * Animations of the intro state, loaded when it is entered with loading and dropped by
	 * enterNextScreen once the intro has been watched.
	 */
	private static Sprite introAnim;
	private static Sprite outroAnim;
	private static Sprite creditsAnim;
	private static Sprite endingAnim;

	/**
	 * Set by writeTextWithEffect one extra line time after the last line is shown, and cleared at
	 * the start of each of its calls, so logic reads what the latest draw left.
	 */
	public static boolean smTextFinished;

	/**
	 * Index 0 is reused as the third logo, index 1 is the title screen image; both are dropped
	 * before resources are loaded again.
	 */
	private static Image[] splashImages;
	/**
	 * Set by app event 0 and cleared by event 1; while set, input is ignored, logic stops and
	 * loads abort at their next progress step.
	 */
	private static boolean paused;
	
	/**
	 * Loaded by initMenus together with the other two machine sprites.
	 */
	public static Sprite smMenuMachineTop;

	public static Sprite smMenuMachineLeft;

	public static Sprite smMenuMachineRight;
	
	public static FontStyle sm_fontHeavy;

	public static FontStyle sm_fontLight;

	public static FontStyle sm_fontTitle;
	/**
	 * Ensures the title state frees the logos and saves settings only once.
	 */
	private static boolean logosCleared=false;
	
	/**
	 * Created by initMenus, the reload state or the first recorded quick game score, whichever
	 * runs first.
	 */
	private static HighscoreScreen highscoreScreen;
	/**
	 * Milliseconds spent in the splash or title state; a key press sets it to 3000.
	 */
	private static int stateTimer;
	/**
	 * Selection of menu 0 last seen by logicUpdate; a differing selection sets selectionChanged,
	 * which makes the next update clear label 0.
	 */
	private static int savedSelection;
	private static boolean selectionChanged;

	// ---------  FIELDS ---------
	// Last track number played, -1 if stopped.
	private static int lastMusic = -1;

	/**
	 * One-shot switch: playMusic skips starting a track while it is false and then sets it back to
	 * true.
	 */
	public static boolean smAllowToPlayMusic = true;
	// Loading progress, index 0 holds the loading bar percentage
	private static int[] loadProgress = new int[ 5 ];

	/**
	 * A modal text box built by setTextBox is on screen; input goes to it and most game logic is
	 * held.
	 */
	private static boolean textBoxActive;
	/**
	 * A text box was open when the app paused and is to be shown again when the game is resumed.
	 */
	private static boolean pendingResume;
	/**
	 * Set when a pause menu's resume action is chosen; applyPendingState reads and clears it when
	 * entering a game or the intro state.
	 */
	private static boolean resuming;
	/**
	 * Lets the quick game keep updating behind a text box; setTextBox clears it and
	 * setQuickGameMessage sets it.
	 */
	private static boolean keepQuickGameUpdating;
	/**
	 * Keeps the splash state from setting its done marker more than once.
	 */
	private static boolean splashDone;

	/**
	 * Persisted as the second int of the settings record; while false the main menu's first item
	 * opens the tutorial question menu 26.
	 */
	private static boolean tutorialSeen;

	/**
	 * Input is dropped while this is above 0; menu changes and pauses set it to 2 and each
	 * logicUpdate that gets past its pending state lowers it by one, so input returns on the
	 * second such update.
	 */
	private static int menuLockCount;

	/**
	 * These ids serve both as label slot ids in initStrings and as menu actions: SK_ID_DESTROY
	 * starts the story path, SK_ID_DEMOLISH opens the highscore screen and SK_ID_GET_IT applies
	 * the volume option.
	 */
	public static final int SK_ID_MANAGE      = 100;
	public static final int SK_ID_PLACE       = 101;
	public static final int SK_ID_DESTROY     = 102;
	public static final int SK_ID_DEMOLISH     = 103;
	public static final int SK_ID_LANDSCAPE     = 104;
	/**
	 * Has the same value as SK_ID_LANDSCAPE, so both name slot and action 104.
	 */
	public static final int SK_ID_START     = 104;
	public static final int SK_ID_CONNECT     = 105;
	public static final int SK_ID_GET_IT      = 106;
	/**
	 * Set when a text box is closed by key and when the quick game state is queued.
	 */
	public static boolean mDrawBorders = true;

	private static boolean debugFlag = false;
	
	public static int mCurrentTextboxIndex;
	public static int mTextID1;
	public static int mTextID2;
	public static Sprite mGraphicsItem;
	public static int mTextID3;
	public static int mAlignment;
	public static String mText = null;

	public static boolean Exit_Loading = false;
	/**
	 * Time since the current logo appeared; together with stateTimer it must pass 3000 ms before
	 * the splash moves on.
	 */
	private static int splashTimer = 0;

	public static void updateChips(final int chips) {
		// Whole units of 25 chips: 1000 chips insert 40, 24 insert 0. highscoreScreen must already
		// exist.
		DCWind.highscoreScreen.insertScore(-1, new int[]{chips / 25}, null);
	}

	/**
	 *
	 */
	public void keyEventOccurred(final int keyCode, final int event) {
		// State 0 is the loading screen, which takes no keys.
		if (DCWind.smGameState == 0 ) {
			return;
		}
		// Ignore inputs while paused
		if (DCWind.menuLockCount > 0 || DCWind.paused) {
			return;
		}
		// The key is mapped once here; only the text box check below uses the game action.
		final int gameAction = GameScreen.mapGameAction(keyCode);
		if (DCWind.textBoxActive) {
			// The box reacts only after its opening animation has run, once Drawing.animTick,
			// reset to 0 by setTextBox and applyPendingMenu, reaches 256.
			if (Drawing.animTick >= 256) {
				DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].onKey(keyCode, event);
				// The box closes on event 0 with game action KEY_NUM5 or on event 3 with key code 1, and
				// on any event 0 while GameLogic.cheatActive or MainCanvas.cheatPending is set.
				if ((event == 0 && gameAction == Canvas.KEY_NUM5)
						|| (event == 3 && keyCode == 1)) {
					mDrawBorders = true;
					DCWind.textBoxActive = false;
					DCWind.pendingResume = false;
				}
				if ((event == 0) && ((GameLogic.cheatActive || MainCanvas.cheatPending))) {
					DCWind.textBoxActive = false;
					DCWind.pendingResume = false;
				}

				// Runs for every key that reaches the box, whether it closes or not, so held keys
				// and GameLogic timers start afresh.
				GameLogic.clearTimers();
				MainCanvas.clearHeld();
			}
			// A key that closed the box falls through to the current state below; while the box
			// stays open, or is still animating, the key is dropped.
			if (DCWind.textBoxActive) {
				return;
			}
		}
		switch (DCWind.smGameState) {
			case GS_MENU:
				// Menu 0 is watched for selection changes; logicUpdate acts on selectionChanged.
				DCWind.smMenu[DCWind.smCurrentMenu].onKey(keyCode, event);
				if (DCWind.smCurrentMenu == 0) {
					if (DCWind.savedSelection != DCWind.smMenu[DCWind.smCurrentMenu].getSelection()) {
						DCWind.selectionChanged = true;
					}
				}
				break;

			case GS_DCHOC_SPLASH:
			case GS_TITLE_SCREEN:
				// Any key skips the current splash screen
				if (event == 0 || event == 3) {
					// In the title state this meets the stateTimer >= 3000 test on the next
					// update; in the splash state splashTimer must also pass 3000 before a logo
					// changes.
					DCWind.stateTimer = 3000;
				}
				break;
			case GS_VILLAGE_MODE:
				GameLogic.onKeyEvent(keyCode, event);
				break;
			case GS_TORNADO_MODE:
			// Quick game.
			case 11:
			case GS_TUTORIAL:
				MainCanvas.onKey(keyCode, event);
				break;

			case 7: // highscore screen
				DCWind.highscoreScreen.handleKey(keyCode, event);
				break;

			case 10: // intro text screen
				// Only key code 14 skips the current intro phase.
				if(keyCode == 14) {
					DCWind.skipRequested = true;
				}
				break;
			default:
				break;
		}

	}

	public void pointerEventOccurred(final int x, final int y, final int eventType) {
		// Ignore inputs while paused
		if (DCWind.menuLockCount > 0 || DCWind.paused) {
			return;
		}
		// Inside text box pointer input is only accepted if animation has finished
		if (DCWind.textBoxActive) {
			// Same animation gate as for keys, but pointer events stop here whenever a text box is
			// active, even after reaching it.
			if (Drawing.animTick >= 256) {
				DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].onPointer(x, y, eventType);
			}
			return;
		}

		// There is no check for state 0 here, so it falls to the default case.
		switch (DCWind.smGameState) {
			case GS_MENU:
				DCWind.smMenu[DCWind.smCurrentMenu].onPointer(x, y, eventType);
				if (DCWind.smCurrentMenu == 0) {
					if (DCWind.savedSelection != DCWind.smMenu[DCWind.smCurrentMenu].getSelection()) {
						DCWind.selectionChanged = true;
					}
				}
				break;

			case GS_TUTORIAL:
			case 11:
			case GS_TORNADO_MODE:
				MainCanvas.onPointerEvent(x, y, eventType);
				break;

			case GS_VILLAGE_MODE:
				GameLogic.handlePress(x, y, eventType);
				break;

			case 7: // highscore screen
				DCWind.highscoreScreen.onPointerDragged(x, y, eventType);
				break;

			default:
				break;
		}
	}

	/**
	 *
	 */
	public void appEventOccurred(final int event) {
		// Event 2 is start-up, event 0 a pause and event 1 a resume.
		if (event == 2) {
			// On init load settings and change to the first menu.
			final byte[] b = GameScreen.readRecordStore("s");
			// Volume defaults to 3 before reading: with no record it stays 3, and a record holding
			// only the volume still sets it while tutorialSeen stays false, since the exception
			// ends the reads.
			GameScreen.setMusicVolume(3);
			if (b != null) {
				try {
					final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
					GameScreen.setMusicVolume(dis.readInt());
					DCWind.tutorialSeen= (dis.readInt() == 1);
				}
				catch (final Exception e) {
				}
			}
			// Goes through loading state 0, so loadResources runs first, and queues menu 1, the
			// sound question.
			changeGameState(GS_MENU, true);
			changeMenuState(1, true);
		}
		else if (event == 0) {
			// Input stays locked for two updates after the pause; lastMusic -1 makes the next
			// playMusic start its track again even if it is the same one.
			DCWind.menuLockCount = 2;
			DCWind.lastMusic = -1;
			DCWind.paused = true;
			// An open or already waiting text box is closed and flagged, so applyPendingState can
			// show it again when the game is resumed.
			if (!DCWind.textBoxActive && !DCWind.pendingResume) {
				DCWind.pendingResume = false;
			}
			else {
				DCWind.textBoxActive = false;
				DCWind.pendingResume = true;
			}
			// The pause menu is raised for every state except loading, splash, title, highscore
			// and reload, and for menus other than 0 and 1.
			if (DCWind.smGameState != 7 && DCWind.smGameState != GS_DCHOC_SPLASH
					&& DCWind.smGameState != GS_TITLE_SCREEN && DCWind.smGameState != 0
					&& DCWind.smGameState != 13
					&& (DCWind.smGameState != GS_MENU
						|| (DCWind.smCurrentMenu != 0 && DCWind.smCurrentMenu != 1))) {
				// The music flag suppresses the next track start, and changeGameState only queues
				// GS_MENU, so smGameState below still names the state that was running.
				DCWind.smAllowToPlayMusic = false;
				changeGameState(GS_MENU, false);
				if (DCWind.smGameState == GS_VILLAGE_MODE) {
					DCWind.smLastGameMode = GS_VILLAGE_MODE;
					changeMenuState(MENU_PAUSE_VILLAGE, true);
					// GameLogic keeps its screen state for the resume.
					GameLogic.resumeFlag = true;
					GameLogic.resumeState = GameLogic.screenState;
				}
				else if (DCWind.smGameState == GS_TORNADO_MODE) {
					DCWind.smLastGameMode = GS_TORNADO_MODE;
					changeMenuState(MENU_PAUSE_TORNADO, true);
					// levelEndCounted makes the GameLogic.levelNumber increment happen at most once.
					if (!MainCanvas.levelEndCounted) {
						MainCanvas.levelEndCounted = true;
						GameLogic.levelNumber++;
					}
				}
				else if (DCWind.smGameState == 10) {
					DCWind.smLastGameMode = 10;
					changeMenuState(MENU_PAUSE_VILLAGE, true);
				}
				else if (DCWind.smGameState == 11) {
					DCWind.smLastGameMode = 11;
					changeMenuState(MENU_PAUSE_TORNADO, true);
				}
				else if (DCWind.smGameState == GS_TUTORIAL) {
					DCWind.smLastGameMode = GS_TUTORIAL;
					changeMenuState(MENU_PAUSE_TORNADO, true);
				}
				else if (DCWind.smGameState == GS_MENU) {
					// Already in a menu: reopen it with a reset.
					changeMenuState(DCWind.smCurrentMenu, true);
				}
				else {
					changeMenuState(MENU_MAIN, true);
				}
			}
		}
		else if (event == 1) {
			// Resume only lifts the pause; the pause menu stays until the player leaves it.
			DCWind.paused = false;
		}
	}

	/**
	 *
	 */
	public String[][] getHighscoreTables() {
		// One table, headed by string 6.
		return new String[][] {//
		{GameScreen.getString(6)},// 
				};

	}

	/**
	 *
	 */
	public String getFormattedScore(final int tableIndex, final int column, final int value) {
		// Plain decimal text; table and column do not change the format.
		return new StringBuffer().append("").append(value).toString();
	}

	/**
	 *
	 *
	 */
	public static final void playMusic(final int track) {
		// Asking for the track already playing does nothing, and -1 stops the music.
		if (DCWind.smAllowToPlayMusic && track != DCWind.lastMusic) {
			if (track == -1) {
				GameScreen.stopCurrentMusic();
			}
			else {
				GameScreen.playMusic(track, -1);
			}
			DCWind.lastMusic = track;
		}
		// Reset even when the track was skipped, so a suppression lasts exactly one call.
		DCWind.smAllowToPlayMusic = true;
	}

	/**
	 *
	 */
	public static void updateMusic() {
		if (DCWind.smGameState == GS_MENU) {
			// In menu state only MENU_MAIN and MENU_SELECT_MODE get past this test, since every
			// other menu id matches the first clause; all others stop the music.
			if ((DCWind.smCurrentMenu != DCWind.MENU_MAIN && DCWind.smCurrentMenu != DCWind.MENU_SELECT_MODE)
					|| DCWind.smCurrentMenu == 6 || DCWind.smCurrentMenu == DCWind.MENU_PAUSE_VILLAGE
					|| DCWind.smCurrentMenu == DCWind.MENU_PAUSE_TORNADO) {
				DCWind.playMusic(-1);
				return;
			}
			if (DCWind.smCurrentMenu != 1 && DCWind.smCurrentMenu != 0) {
				DCWind.playMusic(65556);
			}
		}
		else if (DCWind.smGameState == GS_VILLAGE_MODE) {
			// Village screen state 10 has its own track.
			if (GameLogic.screenState == 10) {
				DCWind.playMusic(65559);
			} else {
				DCWind.playMusic(65557);
			}
		}
		else if (DCWind.smGameState == GS_TORNADO_MODE || DCWind.smGameState == 11
				|| DCWind.smGameState == GS_TUTORIAL) {
			DCWind.playMusic(65558);
		}
		else if (DCWind.smGameState == 10) {
			DCWind.playMusic(65556);
		}
	}

	/**
	 * Music callbacks with no effect here; updateMusicCountdown answers true for any t.
	 */
	public static boolean updateMusicCountdown(final int t) {
		return true;
	}

	public static void musicStarted(final int track) {
	}

	public static void updateMusicLoop(final int loop) {
	}

	/**
	 *
	 */
	public void logicUpdate(final int timeElapsed) {
		// Drawing.frozen stops all logic, including pending state changes.
		if (Drawing.frozen) {
			return;
		}

		// While paused only state 14 keeps being processed
		if (DCWind.paused && DCWind.smGameState != 14) {
			return;
		}
		// Frame time is accumulated ...
		if ((DCWind.frameTimeAccum += timeElapsed) < MIN_UPDATE_TIME) {
			// Time keeps accumulating over the skipped calls.
			return;
		}
		// Process game states
		final int t = DCWind.frameTimeAccum;
		final int dt = Math.min(DCWind.frameTimeAccum, MAX_UPDATE_TIME);
		DCWind.frameTimeAccum = 0;
		// Saved so a suppression set before this update survives the music calls inside
		// applyPendingState and still applies to applyPendingMenu.
		final boolean save = DCWind.smAllowToPlayMusic;
		// Apply any pending state changes, and continue only if completed
		if (!applyPendingState()) {
			// A load aborted by a pause leaves pendingGameState in place, so the same switch and
			// its load start over on a later update; the accumulated time is already spent.
			return;
		}
		DCWind.smAllowToPlayMusic = save;
		// The input lock counts down only once a state change has completed; the second
		// applyPendingState and applyPendingMenu pair below then applies anything the first pair
		// queued, before this frame's logic runs.
		DCWind.menuLockCount--;
		// Apply pending menu change
		applyPendingMenu();
		// Apply any pending state changes, and continue only if completed
		if (!applyPendingState()) {
			return;
		}
		// Apply pending menu change
		applyPendingMenu();

		// While a text box is shown the game is mostly frozen: village mode keeps its timer
		// running only for the first 2000 ms of GameLogic.cursorAnimTime, and the quick game keeps
		// updating only while keepQuickGameUpdating is set.
		if (DCWind.textBoxActive) {
			// The box's poll result is not checked here.
			DCWind.smMenu[MENU_TEXT_BOX_SCREEN].poll(t);
			if (DCWind.smGameState == GS_VILLAGE_MODE) {
				if (GameLogic.cursorAnimTime < 2000) {
					GameLogic.cursorAnimTime += dt;
					GameLogic.cursorSprite.update(dt);
					return;
				}
			} else if (DCWind.smGameState == 11) {
				if (DCWind.keepQuickGameUpdating) {
					MainCanvas.updateGame(dt);
				}
			}
			return;
		}
		// Process Menu
		switch (DCWind.smGameState) {
			// A non-null poll result carries a result type in [0] and an action id in [1]; type 1
			// is handled with the ids given to addItem and addOption, type 0 with the soft key ids
			// given to setSoftKey.
			case GS_MENU: {
				if (DCWind.smCurrentMenu == 0) {
					if (DCWind.selectionChanged) {
						// Remember the new selection of menu 0 and clear label 0.
						DCWind.savedSelection = DCWind.smMenu[DCWind.smCurrentMenu].getSelection();
						GameScreen.setLabel(0, null);
						DCWind.selectionChanged = false;
					}
				}
				int[] result;
				if ((result = DCWind.smMenu[DCWind.smCurrentMenu].poll(t)) != null) {
					if (result[0] == 1) {
						final int action = result[1];
						// Actions 1 to 28 are menu ids and open that menu directly, for example
						// the main menu's options item opens menu 6; larger values are the
						// commands below.
						if (action > 0 && action < 29) {
							changeMenuState(action, true);
						}
						if (action == SK_ID_DEMOLISH) {
							// Main menu item 2 leads to the highscore screen; no loading is
							// needed.
							changeGameState(7, false);
						}
						if (action == 107) {
							// Resume returns to the paused mode with resuming set, so the
							// mode keeps its level and restores any text box.
							if (DCWind.smLastGameMode == GS_VILLAGE_MODE) {
								changeGameState(GS_VILLAGE_MODE, false);
							}
							else if (DCWind.smLastGameMode == 11) {
								changeGameState(11, false);
							}
							else if (DCWind.smLastGameMode == GS_TUTORIAL) {
								changeGameState(GS_TUTORIAL, false);
							} else if (DCWind.smLastGameMode == 10) {
								changeGameState(10, false);
							} else {
								changeGameState(GS_TORNADO_MODE, false);
							}
							DCWind.resuming = true;
						}
						// Restart from the tornado pause menu. The difficulty is set before the
						// reload because changeGameState calls MainCanvas.advanceLevel for the
						// quick game and MainCanvas.nextLevel for the tutorial.
						if (action == 108) {
							if (DCWind.smLastGameMode == 11) {
								MainCanvas.difficulty = -1;
								changeGameState(11, true);
							}
							else if (DCWind.smLastGameMode == GS_TUTORIAL) {
								MainCanvas.difficulty--;
								changeGameState(GS_TUTORIAL, true);
							}
							else {
								changeGameState(GS_TORNADO_MODE, true);
							}
						}
						if (action == 109) {
							changeGameState(GS_DCHOC_SPLASH, false);
						}

						// Volume option confirmed: its value is applied and copied to the other
						// menus that show it, then track 65560 starts. The value is saved later,
						// when one of those menus is left with action 5.
						if (action == SK_ID_GET_IT) {
							final Drawing menu =  DCWind.smMenu[DCWind.smCurrentMenu];
							GameScreen.stopCurrentMusic();
							GameScreen.setMusicVolume(menu.getValue(4));
							DCWind.loadProgress[2] = 1;
							DCWind.refreshSettings();
							GameScreen.playMusic(65560, 1);
						}
						if (action == SK_ID_DESTROY) {
							// Story item of the mode selection menu: the intro the first time,
							// village mode once it has been watched.
							enterNextScreen();
						}
						// Tutorial and quick game both start at target type 0 and difficulty -1
						// with a full load.
						if (action == 112) {
							MainCanvas.setTargetType(0);
							MainCanvas.difficulty = -1;
							changeGameState(GS_TUTORIAL, true);
						}
						if (action == 111) {
							MainCanvas.setTargetType(0);
							MainCanvas.difficulty = -1;
							changeGameState(11, true);
						}
					}

					if (result[0] == 0) {
						final int action = result[1];
						// Action 5 goes back: menus with the volume option save settings first,
						// then smPreviousMenu[current] opens; an entry left at 0 makes
						// applyPendingMenu ignore the change.
						if (action == 5) {
							if (DCWind.smCurrentMenu == DCWind.MENU_PAUSE_VILLAGE ||
								DCWind.smCurrentMenu == DCWind.MENU_PAUSE_TORNADO ||
								DCWind.smCurrentMenu == 6) {
								DCWind.saveSettings();
							}
							changeMenuState(DCWind.smPreviousMenu[DCWind.smCurrentMenu], true);
						}
						// Action 13 asks for confirmation before ending a game; from the village
						// pause menu GameLogic.saveState runs first.
						if (action == 13) {
							if (DCWind.smCurrentMenu == DCWind.MENU_PAUSE_VILLAGE) {
								GameLogic.saveState();
							}
							if (DCWind.smCurrentMenu == DCWind.MENU_PAUSE_TORNADO &&
								DCWind.smLastGameMode == GS_TORNADO_MODE) {
								changeMenuState(MENU_END_SM_TORNADO_MACHINE_CONFIRMATION, true);
							}
							else if (DCWind.smCurrentMenu == DCWind.MENU_PAUSE_TORNADO &&
									 DCWind.smLastGameMode == 11) {
								changeMenuState(DCWind.MENU_END_QUICK_GAME_CONFIRMATION, true);
							}
							else if (DCWind.smCurrentMenu == MENU_PAUSE_VILLAGE &&
									 DCWind.smLastGameMode == GS_VILLAGE_MODE) {
								changeMenuState(MENU_END_SM_TORNADO_MACHINE_CONFIRMATION, true);
								// Marks that the end confirmation came from the village pause
								// menu; answering it clears the mark.
								DCWind.villpause = true;
							}
							else if (DCWind.smCurrentMenu == DCWind.MENU_PAUSE_TORNADO &&
									DCWind.smLastGameMode == GS_TUTORIAL) {
								changeMenuState(DCWind.MENU_END_SM_TORNADO_MACHINE_CONFIRMATION, true);
							}
							else {
								// Any other pause combination leaves straight to the main menu.
								changeGameState(GS_MENU, false);
								changeMenuState(MENU_MAIN, true);
							}
						}
						switch (DCWind.smCurrentMenu) {

							// Sound question: 2 keeps the current volume or restores 3 if it was
							// muted, any other type 0 action mutes. loadLogos runs now, before the
							// queued splash state is applied on the next update, so the logos are
							// ready when it first draws.
							case 1: // sound question
								if (action == 2) {
									if (GameScreen.getMusicVolume() == 0) {
										GameScreen.setMusicVolume(3);
									}
								} else {
									GameScreen.setMusicVolume(0);
								}
								DCWind.refreshSettings();
								changeGameState(GS_DCHOC_SPLASH, false);
								loadLogos();
								DCWind.saveSettings();
								break;

							case MENU_MAIN:
								if (action == 6) {
									// Main menu soft key 6 asks for exit confirmation.
									changeMenuState(MENU_EXIT, true);
								}
								break;

							case MENU_EXIT:
								if (action == 2) {
									DChocMIDlet.getInstance().exitRequested = true;
								} else {
									changeMenuState(MENU_MAIN, true);
								}
								break;

							case MENU_RESET_CONFIRMATION:
								// 2 confirms: progress is reset and saved, the quick game hint
								// flags are cleared and the settings saved; 7 cancels.
								if (action == 2) {
									changeMenuState(MENU_SELECT_MODE, true);
									GameLogic.resetState();
									GameLogic.saveState();
									for (int k = 0; k < MainCanvas.quickHintShown.length; k++) {
										MainCanvas.quickHintShown[k] = false;
									}
									DCWind.saveSettings();
								}
								else if (action == 7) {
									changeMenuState(MENU_SELECT_MODE, true);
								}
								break;

							case MENU_PAUSE_TORNADO:
							case 21:
							case 22:
								break;

							case 24:
								if (action == 6) {
									DChocMIDlet.getInstance().exitRequested = true;
								}
								break;

							case 25:
								if (action == 5) {
									changeMenuState(MENU_SELECT_MODE, true);
								}
								break;

							case 26: // tutorial question
								if (action == 2 || action == 7) {
									// Either answer marks the tutorial as seen and saves it, then
									// adds a main menu item at position 0 whose action is
									// MENU_SELECT_MODE instead of 26; 2 starts the tutorial, 7
									// opens mode selection.
									DCWind.tutorialSeen = true;
									DCWind.saveSettings();
									final Sprite image = new Sprite(Sprite.loadSequence(new int[] { 131110, 131110, 131110 }), false);
									DCWind.smMenu[MENU_MAIN].addItem(0, 0, GameScreen.getString(3), image, MENU_SELECT_MODE);
									DCWind.smMenu[MENU_MAIN].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
									if (action == 2) {
										MainCanvas.setTargetType(0);
										MainCanvas.difficulty = -1;
										changeGameState(GS_TUTORIAL, true);
									}
									else {
										changeMenuState(MENU_SELECT_MODE, true);
									}
								}
								break;

							// 2 ends the game: the bonus is reset and the main menu opens, leaving
							// the paused game behind; otherwise back to the pause menu.
							case MENU_END_QUICK_GAME_CONFIRMATION:
								if (action == 2) {
									MainCanvas.resetBonus();
									changeMenuState(MENU_MAIN, true);
								} else {
									changeMenuState(MENU_PAUSE_TORNADO, true);
								}
								break;
							case MENU_END_SM_TORNADO_MACHINE_CONFIRMATION:
								// 2 ends the game; otherwise the pause menu matching
								// smLastGameMode opens again, village or tornado.
								if (action == 2) {
									MainCanvas.resetBonus();
									changeMenuState(MENU_MAIN, true);
									DCWind.villpause = false;
								} else if (DCWind.smLastGameMode == GS_VILLAGE_MODE) {
									changeMenuState(MENU_PAUSE_VILLAGE, true);
									DCWind.villpause = false;
								} else if (DCWind.smLastGameMode == GS_TUTORIAL) {
									changeMenuState(MENU_PAUSE_TORNADO, true);
								} else {
									changeMenuState(MENU_PAUSE_TORNADO, true);
								}
								break;
							default:
								break;
						}
					}
				}
				break;
			}

			case GS_DCHOC_SPLASH: {
				DCWind.stateTimer += dt;
				DCWind.splashTimer += dt;
				// Each logo stays until both timers pass 3000 ms; splashIndex stops at 2, the last
				// logo.
				if ( (DCWind.stateTimer > 3000 && DCWind.splashIndex < 2) && (DCWind.splashTimer > 3000))
				{
					DCWind.splashIndex++;
					DCWind.stateTimer = 0;
					DCWind.splashTimer = 0;
				}

				// About 3000 ms after the last logo appears the done marker is set, once; the next
				// update, with both timers still past 3000, queues the title state. The three
				// logos take roughly 9 s in all.
				if ((DCWind.loadProgress[0] < 50 )&& (DCWind.splashIndex >= 2)&& ( DCWind.splashTimer > 3000)){
					if (!DCWind.splashDone) {
						DCWind.splashDone = true;
						DCWind.loadProgress[0] = 50;
					}
				}else if (DCWind.loadProgress[0] >= 50 && DCWind.splashIndex >= 2 && (DCWind.splashTimer > 3000) &&
						(DCWind.stateTimer >= 3000)) {
					changeGameState(GS_TITLE_SCREEN, false);
				}
				break;
			}
			case GS_TITLE_SCREEN: {
				DCWind.stateTimer += dt;
				// The first update frees the logos and splash image 0, saves settings and sets the
				// marker; the title image then stays until 3000 ms after state entry, or not at
				// all if it is null.
				if (DCWind.loadProgress[0] < 50 ) {
					if (!DCWind.logosCleared){
						DCWind.logosCleared = true;
						DCWind.splashImages[0]=null;
						if(DCWind.logoImages[0] != null){
							DCWind.logoImages[0] = null;
						}
						if(DCWind.logoImages[1] != null){
							DCWind.logoImages[1] = null;
						}
						if(DCWind.logoImages[2] != null){
							DCWind.logoImages[2] = null;
						}

						DCWind.saveSettings();

						DCWind.loadProgress[0] = 50;
						GameScreen.clearSlots();
					}
				} else if (DCWind.loadProgress[0] >= 50 && (DCWind.stateTimer >= 3000 || DCWind.splashImages[1] == null)) {

						DCWind.splashImages[1] = null;
						changeGameState(GS_MENU, false);
						changeMenuState(MENU_MAIN, true);
				}
				break;
			}
			// GameLogic.update returns 1 to pause, 2 to launch tornado mode on the chosen map and
			// tower, 3 to reload village mode.
			case GS_VILLAGE_MODE: {
				// Process current level logic
				switch (GameLogic.update(dt)) {
					// Quit game mode
					case 1:
						DCWind.smLastGameMode = GS_VILLAGE_MODE;
						changeGameState(GS_MENU, false);
						changeMenuState(MENU_PAUSE_VILLAGE, true);
						break;
					case 2:
						MainCanvas.setLoadStage(GameLogic.getChosenMap());
						MainCanvas.setTargetType(GameLogic.getSelectedTower());
						changeGameState(GS_TORNADO_MODE, true);
						break;
					case 3:
						changeGameState(GS_VILLAGE_MODE, true);
						break;
					default:
						break;
				}
				break;
			}

			// MainCanvas.updateGame returns 1 to pause and 2 to go back to village mode on the
			// same level index.
			case GS_TORNADO_MODE: {
				// Process current level logic
				switch (MainCanvas.updateGame(dt)) {
					// Quit game mode                                           
					case 1:
						DCWind.smLastGameMode = GS_TORNADO_MODE;
						changeGameState(GS_MENU, false);
						changeMenuState(MENU_PAUSE_TORNADO, true);
						break;

					case 2:
						// Recent hits from the tornado level are handed to village mode before it
						// reloads.
						GameLogic.setPathBuffer(MainCanvas.getRecentHits());
						changeGameState(GS_VILLAGE_MODE, true);
						break;
					default:
						break;
				}
				break;
			}

			case 7: // highscore screen
				// Returns 1 when the screen is left.
				if (DCWind.highscoreScreen.handleInput(t) == 1) {
					changeGameState(GS_MENU, false);
					changeMenuState(MENU_MAIN, true);
				}
				break;

			// Returns 1 to pause, 3 to end and record MainCanvas.getScore() in table 0 unless
			// MainCanvas.cheatUnlocked, 4 to restart.
			case 11: { // quick game
				// Process current level logic
				switch (MainCanvas.updateGame(dt)) {
					// Quit game mode
					case 1:
						DCWind.smLastGameMode = 11;
						changeGameState(GS_MENU, false);
						changeMenuState(MENU_PAUSE_TORNADO, true);
						break;

					case 3:
						changeGameState(GS_MENU, false);
						changeMenuState(MENU_MAIN, true);
						if (!MainCanvas.cheatUnlocked) {
							// Created here if nothing has created it yet.
							if (highscoreScreen == null) {
								highscoreScreen = GameScreen.createHighscoreScreen();
							}
							highscoreScreen.insertScore(0, new int[]{MainCanvas.getScore()}, null );
						}
						break;
					case 4:
						// Restart with a full load, which also calls MainCanvas.advanceLevel.
						changeGameState(11, true);
						break;
					default:
						break;
				}
				break;
			}

			// Tutorial: 1 pauses, 3 finishes to the mode selection menu, 4 restarts with a full
			// load.
			case GS_TUTORIAL: {
				switch (MainCanvas.updateGame(dt)) {
					case 1:
						DCWind.smLastGameMode = GS_TUTORIAL;
						changeGameState(GS_MENU, false);
						changeMenuState(MENU_PAUSE_TORNADO, true);
						break;
					case 3:
						changeGameState(GS_MENU, false);
						changeMenuState(MENU_SELECT_MODE, true);
						break;
					case 4:
						changeGameState(GS_TUTORIAL, true);
						break;
					default:
						break;
				}
				break;
			}

			// Phases: 0 intro animation with the sky pan and intro text, 1 figure scene with
			// outroLines, 2 countdown under the subtitle bar, 3 figure scene with creditLines, 4
			// scrolling ending picture with endingLines, 5 help text over the intro scene. Key
			// code 14 skips each phase.
			case 10: { // intro text screen
				DCWind.textTimer += dt;

				switch (DCWind.introPhase) {

					case 0: /** Intro animation */
						DCWind.introTimer += dt;
						DCWind.introAnim.update(dt);
						// Ends when the text has finished and at least 6000 ms have passed, or on
						// a skip.
						if ((DCWind.smTextFinished && DCWind.introTimer >= 6000) || DCWind.skipRequested) {
							DCWind.introPhase = 1;
							DCWind.skipRequested = false;
							DCWind.textTimer = 0;
						}
						break;
					case 1:
						GameLogic.updateMenuAnim(dt);
						// smTextFinished comes from the latest draw of this phase's text.
						if (DCWind.smTextFinished || DCWind.skipRequested) {
							DCWind.introPhase = 2;
							// GameLogic.timeCounter starts at -500 for the countdown phase.
							GameLogic.timeCounter = -500;
							DCWind.skipRequested = false;
							DCWind.textTimer = 0;
						}
						break;
					case 2:
						GameLogic.updateCountdown(dt);
						// Ends when GameLogic.labelOverflow is set or on a skip.
						if (GameLogic.labelOverflow || DCWind.skipRequested) {
							DCWind.introPhase = 3;
							DCWind.skipRequested = false;
							DCWind.textTimer = 0;
						}
						break;
					case 3:
						GameLogic.updateMenuAnim(dt);
						if (DCWind.smTextFinished || DCWind.skipRequested) {
							DCWind.introPhase = 4;
							DCWind.skipRequested = false;
							DCWind.textTimer = 0;
						}
						break;
					case 4: /** Ending text*/
						DCWind.endingAnim.update(dt);
						DCWind.scrollTimer += dt;
						// A skip leaves at once, without waiting for the scroll.
						if (DCWind.skipRequested) {
							DCWind.introPhase = 5;
							DCWind.skipRequested = false;
							DCWind.textTimer = 0;
						}
						if (DCWind.scrollTimer > DCWind.textStepDurations[ DCWind.scrollStep ]) { /** Restart scroll animation with next step */
							DCWind.scrollTimer = 0;
							// With steps left the scroll goes on. After the seventh step the phase
							// ends only once the text and the ending animation have finished;
							// otherwise the scroll holds on its final point.
							if (++DCWind.scrollStep < DCWind.textStepDurations.length && !DCWind.skipRequested) {
								break;
							}
							if (DCWind.smTextFinished && DCWind.endingAnim.isFinished()) {
								DCWind.introPhase = 5;
								DCWind.skipRequested = false;
								DCWind.textTimer = 0;
								break;
							}
							// Hold the last scroll position
							DCWind.scrollStep = DCWind.textStepDurations.length-1;
							// scrollStep 6 with scrollTimer 5800 interpolates to exactly point 7,
							// the end of the path.
							DCWind.scrollTimer = DCWind.textStepDurations[DCWind.scrollStep];
						}
						break;
					case 5:
						DCWind.outroAnim.update(dt);
						// Ends on finished help text or a skip; introWatched is saved, so
						// enterNextScreen now enters village mode.
						if (DCWind.smTextFinished || DCWind.skipRequested) {
							GameLogic.introWatched = true;
							GameLogic.saveState();
							DCWind.enterNextScreen();
						}
						break;
					default:
						break;
				}
				break;
			}
			// After a resource reload the options menu 6 opens.
			case 13:
				changeGameState(GS_MENU, false);
				changeMenuState(6, true);
				break;
			default:
				break;
		}
	}

	public static final void changeGameState(final int newState, final boolean loadState) {
		// Entering village mode clears GameLogic's message and prompt unless a text box is on
		// screen.
		if (newState == GS_VILLAGE_MODE && !DCWind.textBoxActive) {
			GameLogic.showMessage = false;
			GameLogic.showPrompt = false;
		}
		if (loadState) {
			// State 0 shows the loading bar and makes applyPendingState run the target's load
			// branch.
			DCWind.smGameState = 0;
			DCWind.loadProgress[0] = 0;
			DCWind.playMusic(-1);
			// Tutorial and quick game advance their level here, when the switch is queued, not
			// when it is applied.
			if (newState == GS_TUTORIAL) {
				MainCanvas.nextLevel();
			}
			else if (newState == 11){
				MainCanvas.advanceLevel();
			}
		}
		// Applied on the next logicUpdate; a later call before then replaces this one.
		DCWind.pendingGameState = newState;
		if (newState == 11) {
			DCWind.mDrawBorders = true;
		}

	}

	/**
	 *
	 */
	public static final void changeMenuState(final int newState, final boolean reset) {
		// The reset happens at once while the switch waits for applyPendingMenu; a menu not yet
		// built is only queued.
		DCWind.pendingMenu = newState;
		if ((newState != DCWind.EVENT_NONE)) {
			if (reset) {
				if (DCWind.smMenu != null) {
					if (DCWind.smMenu[DCWind.pendingMenu] != null) {
						DCWind.smMenu[DCWind.pendingMenu].reset();
					}
				}
			}
		}
	}

	/**
	 *
	 */
	private static final void applyPendingMenu() {
		//Check if a menu state change is still waiting to be applied
		if (DCWind.pendingMenu == DCWind.EVENT_NONE) {
			return;
		}
		// Id 0 is left pending and never opened.
		if (DCWind.pendingMenu == 0) {
			return;
		}

		// Locks input for two updates and restarts the opening animation; the text box also reads
		// Drawing.animTick, so its input waits again.
		DCWind.menuLockCount = 2;
		DCWind.smCurrentMenu = DCWind.pendingMenu;
		DCWind.smMenu[DCWind.smCurrentMenu].open();
		DCWind.smMenu[DCWind.smCurrentMenu].show();
		Drawing.animTick = 0;
		DCWind.pendingMenu = DCWind.EVENT_NONE;
		DCWind.updateMusic();
	}

	/**
	 *
	 */
	private static final boolean applyPendingState() {
		// Returns false only when a load step saw the pause; pendingGameState then stays set. Load
		// branches run only when changeGameState was called with loadState, which put smGameState
		// at 0.
		switch (DCWind.pendingGameState) {
			case -1:
				return true;

			case GS_MENU:
				if (DCWind.smGameState == 0) {
					if (!loadResources()) {
						return false;
					}
					DChocMIDlet.getInstance().resetFrameTimer();
				}
				break;

			case GS_DCHOC_SPLASH:
				if (DCWind.smGameState == 0) {
					if(!DCWind.loadResources()) {
						return false;
					}
				}
				// The splash timer and done marker are reset whether or not a load ran.
				DCWind.loadProgress[0] = 0;
				DCWind.stateTimer = 0;
				DChocMIDlet.getInstance().resetFrameTimer();
				break;

			case GS_TITLE_SCREEN:
				DCWind.loadProgress[0] = 0;
				DCWind.stateTimer = 0;
				DChocMIDlet.getInstance().resetFrameTimer();
				GameScreen.clearSlots();
				break;
			case GS_VILLAGE_MODE:
				if (DCWind.smGameState == 0) {
					// Village load; resuming also sets up the level again.
					if (!GameLogic.initMap()) {
						return false;
					}
					GameLogic.setupLevel(false);
				}
				if (DCWind.resuming) {
					GameLogic.setupLevel(false);
				}
				GameLogic.applyScreenChange();
				GameLogic.clearTimers();
				DChocMIDlet.getInstance().resetFrameTimer();
				break;

			case GS_TORNADO_MODE:
				if (DCWind.smGameState == 0) {
					if (!MainCanvas.loadLevel(0)) {
						return false;
					}
					MainCanvas.startLevel(0, false);
				}
				// MainCanvas state is reset unless the game is resuming with MainCanvas.nextState
				// 5.
				if (!DCWind.resuming || MainCanvas.nextState != 5) {
					MainCanvas.resetState();
				}
				MainCanvas.restoreMenu();
				MainCanvas.clearHeld();
				DChocMIDlet.getInstance().resetFrameTimer();
				break;

			case 7: // highscore screen
				// highscoreScreen is created in initMenus, which must have run before this state.
				DCWind.playMusic(-1);
				highscoreScreen.updateState(0);
				break;

			// Intro load: animations from an earlier visit are released first, so a retry after a
			// pause starts from nothing.
			case 10: // intro text screen
				if (DCWind.smGameState == 0) {
					if (DCWind.introAnim != null)	{
						DCWind.introAnim.release();
					}
					DCWind.introAnim = null;
					if (DCWind.outroAnim != null) {
						DCWind.outroAnim.release();
					}
					DCWind.outroAnim = null;
					if (DCWind.creditsAnim != null) {
						DCWind.creditsAnim.release();
					}
					DCWind.creditsAnim = null;
					if (DCWind.endingAnim != null) 	{
						DCWind.endingAnim.release();
					}
					DCWind.endingAnim = null;
					DCWind.scrollPoints = null;
					DCWind.sparkleX = null;
					DCWind.sparkleY = null;
					if (DCWind.drawLoadingBarAndCheckPause(20)) {
						return false;
					}
					if (DCWind.introAnim == null) {
						DCWind.introAnim = new Sprite(Sprite.loadData(327761), true);
						DCWind.outroAnim = new Sprite(Sprite.loadData(327770), true);
						DCWind.creditsAnim = new Sprite(Sprite.loadData(327753), true);

						DCWind.endingAnim = new Sprite(Sprite.loadData(458752), false);

						// Read the scroll path points from the ending animation data
						final short[] frameData = DCWind.endingAnim.getData();
						// The data holds a point count followed by five shorts per point, the
						// second and third being x and y: a count of 8 gives 16 ints and moves p
						// past 41 shorts.
						int p = DCWind.endingAnim.getDataOffset();
						DCWind.scrollPoints = new int[( frameData[p++] << 1 )];
						for (int i = 0; i < DCWind.scrollPoints.length >> 1; i++) {
							p++;
							DCWind.scrollPoints[i << 1] = frameData[p++];
							DCWind.scrollPoints[ (i << 1) + 1] = frameData[p++];
							p++;
							p++;
						}

						DCWind.sparkleX = new int[15];
						DCWind.sparkleY = new int[DCWind.sparkleX.length];
						for (int i = 0; i < DCWind.sparkleX.length; i++) {
							DCWind.sparkleX[i] = MainCanvas.randomInt(GameScreen.getScreenWidth());
							DCWind.sparkleY[i] = MainCanvas.randomInt(GameScreen.getScreenHeight() >> 1);
						}
						
						GameLogic.loadSprites();
					}

					if (DCWind.drawLoadingBarAndCheckPause(50)) {
						return false;
					}
					// All texts wrap to the screen width minus 12, leaving room for the 6 px left
					// margin of writeTextWithEffect on both sides.
					DCWind.introLines = Drawing.wrapText(GameScreen.getString(118),
							Drawing.textFont, GameScreen.getScreenWidth() - 12);
					DCWind.outroLines = Drawing.wrapText(GameScreen.getString(119),
							Drawing.textFont, GameScreen.getScreenWidth() - 12);
					DCWind.creditLines = Drawing.wrapText(GameScreen.getString(121),
							Drawing.textFont, GameScreen.getScreenWidth() - 12);
					DCWind.endingLines = Drawing.wrapText(GameScreen.getString(122),
							Drawing.textFont, GameScreen.getScreenWidth() - 12);
					DCWind.helpLines = Drawing.wrapText(GameScreen.getString(123), Drawing.textFont,
							GameScreen.getScreenWidth() - 12);
					DCWind.subtitle = GameScreen.getString(120);

					if (DCWind.drawLoadingBarAndCheckPause(70)) {
						return false;
					}

					if (DCWind.drawLoadingBarAndCheckPause(100)) {
						return false;
					}
				}
				// A fresh entry resets every timer and phase and prerenders the background into
				// MainCanvas.mapBuffer at y = -height, so the horizon bands start at the buffer's
				// top.
				if (!DCWind.resuming) {
					DCWind.scrollStep =0;
					DCWind.scrollTimer = 0;
					DCWind.endingAnim.setFrame(0);
					DCWind.textTimer = 0;
					DCWind.introTimer = 0;
					DCWind.smTextFinished = false;
					DCWind.skipRequested = false;
					DCWind.introPhase = 0;

					MainCanvas.createBuffer(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
					DCWind.drawIntroScene(MainCanvas.mapBuffer.getGraphics(),
							-GameScreen.getScreenHeight(), true);
					GameScreen.clearSlots();
					// Clears the label slots and shows slot 14.
					GameScreen.updateSlot(14, 0);
				} else { // RETRY
					GameScreen.clearSlots();
					GameScreen.updateSlot(14, 0);
				}
				break;

			case 11: // quick game
				if (DCWind.smGameState == 0) {
					if (!MainCanvas.loadLevel(2)) {
						return false;
					}
					MainCanvas.startLevel(2, false);
				}

				// Same as tornado mode, with MainCanvas.nextState 6 kept on resume.
				if (!DCWind.resuming || MainCanvas.nextState != 6) {
					MainCanvas.resetState();
				}
				MainCanvas.restoreMenu();
				MainCanvas.clearHeld();
				DChocMIDlet.getInstance().resetFrameTimer();
				break;

			case GS_TUTORIAL:
				if (DCWind.smGameState == 0) {
					if (!MainCanvas.loadLevel(3)) {
						return false;
					}
					MainCanvas.startLevel(3, false);
				}
				// The tutorial resets MainCanvas state even on resume.
				MainCanvas.resetState();
				MainCanvas.restoreMenu();
				MainCanvas.clearHeld();
				DChocMIDlet.getInstance().resetFrameTimer();
				break;

			// Rebuilds strings, menus, texts and the highscore screen; logicUpdate then opens the
			// options menu.
			case 13: // reload all resources
				if (DCWind.smGameState == 0)   {
					if (DCWind.drawLoadingBarAndCheckPause(10)) {
						return false;
					}
					if (DCWind.drawLoadingBarAndCheckPause(20)) {
						return false;
					}
					DCWind.saveSettings();
					if (DCWind.drawLoadingBarAndCheckPause(30)) {
						return false;
					}
					if (DCWind.drawLoadingBarAndCheckPause(40)) {
						return false;
					}
					initStrings();
					if (DCWind.drawLoadingBarAndCheckPause(50)) {
						return false;
					}
					if (DCWind.drawLoadingBarAndCheckPause(60)) {
						return false;
					}
					initMenus(false);
					if (DCWind.drawLoadingBarAndCheckPause(70)) {
						return false;
					}
					GameLogic.loadTexts();
					if (DCWind.drawLoadingBarAndCheckPause(80)) {
						return false;
					}
					MainCanvas.initStrings();
					if (DCWind.drawLoadingBarAndCheckPause(90)) {
						return false;
					}
					highscoreScreen = GameScreen.createHighscoreScreen();
					if (DCWind.drawLoadingBarAndCheckPause(100)) {
						return false;
					}
					DChocMIDlet.getInstance().resetFrameTimer();
				}
				break;
			default:
				break;
		}
		// Entering a game or the intro: on a resume, a text box that was open at the pause
		// returns; both flags are cleared either way.
		if (DCWind.pendingGameState == GS_VILLAGE_MODE || DCWind.pendingGameState == GS_TORNADO_MODE
				|| DCWind.pendingGameState == 11 || DCWind.pendingGameState == GS_TUTORIAL
				|| DCWind.pendingGameState == 10) {
			if (DCWind.resuming && DCWind.pendingResume) {
				DCWind.textBoxActive = true;
				GameScreen.clearSlots();
				GameScreen.updateSlot(1, 0);
				GameLogic.showMessage = true;
				GameLogic.showPrompt = true;
			}
			DCWind.resuming = false;
			DCWind.pendingResume = false;
		}
		DCWind.smGameState = DCWind.pendingGameState;
		// Pause menus get their music from applyPendingMenu, which calls updateMusic once
		// smCurrentMenu holds them.
		if (DCWind.pendingMenu != MENU_PAUSE_VILLAGE && DCWind.pendingMenu != MENU_PAUSE_TORNADO) {
			DCWind.updateMusic();
		}
		DCWind.pendingGameState = -1;
		return true;
	}

	/**
	 *
	 */
	public static final boolean drawLoadingBarAndCheckPause(final int progress) {
		// Sets the bar, asks for a repaint and sleeps 200 ms; each call adds about 200 ms, and
		// loadResources makes ten of them. A true result, the pause flag, tells the caller to
		// abort its load.
		DCWind.loadProgress[0] = progress;
		GameScreen.forceRepaint();
		try {
			Thread.sleep(200);
		}
		catch (final Exception e) {
		}
		return DCWind.paused;
	}

	/**
	 * The same wait and pause check without touching the bar.
	 */
	public static final boolean CheckPause() {
		try {
			Thread.sleep(200);
		}
		catch (final Exception e) {
		}
		return DCWind.paused;
	}

	public static final void refreshSettings() {
		// Only menus 6, MENU_PAUSE_VILLAGE and MENU_PAUSE_TORNADO get the volume option from
		// addVolumeOption, so all three must exist before this runs.
		Drawing menu = DCWind.smMenu[6];
		menu.setValue(4, GameScreen.getMusicVolume());

		menu = DCWind.smMenu[MENU_PAUSE_VILLAGE];
		menu.setValue(4, GameScreen.getMusicVolume());

		menu = DCWind.smMenu[MENU_PAUSE_TORNADO];
		menu.setValue(4, GameScreen.getMusicVolume());
	}

	public static final void saveSettings() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Two ints, volume then tutorial flag, in the order appEventOccurred reads them back;
			// a write error is ignored and whatever bytes were written are still stored.
			dos.writeInt(GameScreen.getMusicVolume());
			dos.writeInt(DCWind.tutorialSeen? 1 : 0);
		}
		catch (final Exception e) {
		}
		GameScreen.writeRecordStore("s", baos.toByteArray());

	}

	/**
	 *
	 */
	public void doDraw(final Graphics g) {
		switch (DCWind.smGameState) {
			// Loading and the reload state share the progress bar.
			case 0:
			case 13:
				DCWind.drawLoadingScreen(g);
				break;

			case GS_MENU:
				DCWind.smMenu[DCWind.smCurrentMenu].draw(g, 0, 0);
				break;

			case GS_DCHOC_SPLASH: {
				final int w = GameScreen.getScreenWidth();
				final int h = GameScreen.getScreenHeight();
				g.setColor(0xffffff);
				g.fillRect(0, 0, w, h);
				// Logo centered on white, picked by splashIndex.
				g.drawImage(DCWind.logoImages[DCWind.splashIndex], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
				GameScreen.clearSlots();
				break;

			}

			case GS_TITLE_SCREEN: {
				// Nothing is drawn once the title image has been released.
				if ( DCWind.splashImages[1] != null){
					final int w = GameScreen.getScreenWidth();
					final int h = GameScreen.getScreenHeight();
					g.setColor(0xffffff);
					g.fillRect(0, 0, w, h);
					g.drawImage(DCWind.splashImages[1], w >> 1, h >>
							1, Graphics.HCENTER | Graphics.VCENTER);

				}
				break;

			}

			case GS_VILLAGE_MODE:
				GameLogic.paint(g);
				break;

			case GS_TORNADO_MODE:
			case 11:
			case GS_TUTORIAL:
				MainCanvas.drawGame(g);
				break;

			case 7: // highscore screen
				DCWind.highscoreScreen.paint(g);
				break;

			case 10: // intro text screen
				switch (DCWind.introPhase) {
					case 0:
						// The pan starts after 1000 ms and takes 4000 ms: with height 320 and
						// introTimer 3000 the offset is 2000 * 320 / 4000 = 160, and from 5000 ms
						// on it stays at 320, which puts the prerendered horizon on screen.
						DCWind.drawIntroScene(g, -Math.max(0, Math.min(GameScreen.getScreenHeight(), ((DCWind.introTimer - 1000) * GameScreen.getScreenHeight()) / 4000)), false);
						break;
					case 1:
						GameLogic.drawFigureScene(g, 2);
						DCWind.textTimer = DCWind.writeTextWithEffect(g, DCWind.outroLines, DCWind.textTimer);
						break;
					case 2:
						GameLogic.drawTitleBar(g, DCWind.subtitle, true);
						break;
					case 3:
						GameLogic.drawFigureScene(g, 1);
						DCWind.textTimer = DCWind.writeTextWithEffect(g, DCWind.creditLines, DCWind.textTimer);
						break;
					case 4: { /** Ending text */
						{
							final int w = GameScreen.getScreenWidth();
							final int h = GameScreen.getScreenHeight();
							g.setColor(0x20638E);
							g.fillRect(0, 0, w, h);
							// Interpolate the scroll position between the current and next path point
							final int scrollX0 = DCWind.scrollPoints[ DCWind.scrollStep << 1 ];
							final int scrollY0 = DCWind.scrollPoints[ ( DCWind.scrollStep << 1 ) + 1];
							final int scrollX1 = DCWind.scrollPoints[ (DCWind.scrollStep + 1) << 1 ];
							final int scrollY1 = DCWind.scrollPoints[ ( (DCWind.scrollStep + 1) << 1 ) + 1];
							// With step 0 running from (0, 0) to (100, 50) over 3300 ms,
							// scrollTimer 1650 gives (50, 25); the picture is drawn so that point
							// sits at the screen center.
							final int scrollx = scrollX0 + ( (scrollX1 - scrollX0) * DCWind.scrollTimer) / DCWind.textStepDurations[ DCWind.scrollStep ];
							final int scrolly = scrollY0 + ( (scrollY1 - scrollY0) * DCWind.scrollTimer) / DCWind.textStepDurations[ DCWind.scrollStep ];
							
							DCWind.endingAnim.draw(g, (w >> 1) - scrollx, (h >> 1) - scrolly);
							DCWind.textTimer = DCWind.writeTextWithEffect(g, DCWind.endingLines, DCWind.textTimer);
						}
						break;
					}
					case 5:
						DCWind.drawIntroScene(g, -GameScreen.getScreenHeight(), false);
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
		// A text box is drawn on top of whatever state is shown.
		if (DCWind.textBoxActive) {
			DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].draw(g, 0, 0);
		}
	}

	/**
	 * Fills a triangle row by row, clipped horizontally to [0, right] and vertically to [top, bottom).
	 */
	public static final void drawFilledPoly(final Graphics g, int x1, int y1, int x2, int y2, int x3, int y3,
			final int bottom, final int right, final int top) {
		// The three swaps order the vertices by y; if even the top one is at or below bottom
		// nothing is drawn.
		int t;
		// Ensure y1 <= y2 <= y3 is true (exchange points)
		if (y1 > y3) {
			t = y1;
			y1 = y3;
			y3 = t;
			t = x1;
			x1 = x3;
			x3 = t;
		}

		if (y1 > y2) {
			t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}

		if (y1 >= bottom) {
			return;
		}

		if (y2 > y3) {
			t = y2;
			y2 = y3;
			y3 = t;
			t = x2;
			x2 = x3;
			x3 = t;
		}

		// Edge slopes are in 16.16 fixed point: dx 10 over dy 5 gives (10 << 16) / 5 = 131072, 2
		// px per row; a flat edge keeps slope 0. Coordinates must stay within ±32767 for the
		// shifts to fit an int.
		final int dx12 = x2 - x1;
		final int dy12 = y2 - y1;
		final int dx23 = x3 - x2;
		final int dy23 = y3 - y2;
		final int dx13 = x3 - x1;
		final int dy13 = y3 - y1;

		int m1 = 0;
		int m2 = 0;
		int m3 = 0;
		if (dy12 != 0) {
			m1 = ((dx12 << 16) / dy12);
		}

		if (dy23 != 0) {
			m2 = ((dx23 << 16) / dy23);
		}

		if (dy13 != 0) {
			m3 = ((dx13 << 16) / dy13);
		}
		// Clamping y2 stops the upper half at bottom.
		if (y2 > bottom) {
			y2 = bottom;
		}

		// Upper half: xl follows the long edge 1-3, xr the edge 1-2; xm starts at x2 for the lower
		// half.
		int xl = x1 << 16;
		int xr;

		xr = x1 << 16;
		int xm = x2 << 16;
		int i = y1;

		while (i < y2) {
			// If line is out of cliping do nothing
			if (i >= top) {
				// Rows above top are skipped but the edges still advance, so clipped rows do not
				// shift the rest; spans wholly left of 0 or right of right are skipped, the others
				// clipped to [0, right].
				int t1 = (xl >> 16);
				int t2 = (xr >> 16); 
				if (t1> t2) {
					t = t2;
					t2 = t1;
					t1 = t;
				}
				if (t2 > 0 && t1 < right) {
					if (t1 < 0) {
						t1 = 0;
					}
					if (t2 > right) {
						t2 = right;
					}
					g.fillRect(t1, i, t2 - t1, 1);
				}
			}
			xl += m3;
			xr += m1;
			++i;
		}

		// Reaching bottom in the upper half ends the fill.
		if (i == bottom) {
			return;
		}

		if (y3 > bottom) {
			y3 = bottom;
		}
		int t1;
		int t2;
		// Lower half: xl keeps following edge 1-3 while xm follows edge 2-3.
		while (i < y3) {
			if (i >= top) {
				t1 = xl >> 16;
				t2 = xm >> 16;
				if (t1 > t2) {
					t = t2;
					t2 = t1;
					t1 = t;
				}
				if (t2 > 0 && t1 < right) {
					if (t1 < 0) {
						t1 = 0;
					}
					if (t2 > right) {
						t2 = right;
					}
					g.fillRect(t1, i, t2 - t1, 1);
				}
			}

			xl += m3;
			xm += m2;
			++i;
		}
	}

	/**
	 * 
	 */
	public static final void drawLoadingScreen(final Graphics g) {
		GameScreen.clearSlots();
		// Loading bar background
		final int w = GameScreen.getScreenWidth();
		final int h = GameScreen.getScreenHeight();
		// The bar is half the screen wide and h/32 but at least 6 px high, centered: at 240 x 320
		// it is 120 x 10 at (60, 155), and 50 % fills 58 px inside a 1 px black frame and a 1 px
		// white gap.
		final int lbw = w >> 1;
		final int lbh = Math.max(h >> 5, 6);
		final int x = (w - lbw) >> 1;
		final int y = (h - lbh) >> 1;
		// Loading bar background
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setColor(0);
		g.fillRect(x, y, lbw, lbh);
		// Loading bar itself
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, lbw - 2, lbh - 2);
		// Loading bar progress
		g.setColor(0);
		g.fillRect(x + 2, y + 2, ( (lbw - 4) * DCWind.loadProgress[0]) / 100, lbh - 4);
	}

	/**
	 * y is the top of the sky gradient, which is one screen high; the prerendered scene starts
	 * right below it.
	 */
	private static final void drawIntroScene(final Graphics g, int y, final boolean prerender) {
		g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		final int h = GameScreen.getScreenHeight();
		// Each horizon band is a third of the screen height.
		final int band = GameScreen.getScreenHeight() / 3;
		// Sky
		Drawing.fillGradient(g, 0, y, GameScreen.getScreenWidth(), h, 0, 0x013B75, 4);
		y += h;
		// prerender draws the horizon bands, sparkles and credits animation to be kept in
		// mapBuffer; otherwise the buffer is drawn with the intro or outro animation and its text
		// on top.
		if (prerender) {
			// Warmer sky at horizon
			Drawing.fillGradient(g, 0, y, GameScreen.getScreenWidth(), band, 0x013B75, 0x6FCDE0, 4);
			y += band;
			Drawing.fillGradient(g, 0, y, GameScreen.getScreenWidth(), band, 0x6FCDE0, 0xDF9FDC, 4);
			y += band;
			// Sparkles
			g.setColor(0xFEFEFE);
			for (int i = 0; i < DCWind.sparkleX.length; i++) {
				g.fillRect(DCWind.sparkleX[i], DCWind.sparkleY[i], 1 + (i & 1),1+ (i & 1));
			}
			// Below the two bands GameLogic draws the backdrop into the third band, and the
			// credits animation is drawn centered at that band's top edge.
			GameLogic.drawBackdrop(g, 0xB0D4D9, 0xffffff, y, y + band, 4);
			DCWind.creditsAnim.draw(g, GameScreen.getScreenWidth() / 2, y);
		} else {
			// The prerendered buffer goes under the sky, and the phase picks the animation: phase
			// 0 places it 4/5 of the height below the buffer top, any other phase at a fixed 7/10
			// of the screen.
			g.drawImage(MainCanvas.mapBuffer, 0, y, Graphics.TOP | Graphics.LEFT);
			if (DCWind.introPhase == 0) {
				DCWind.introAnim.draw(g, GameScreen.getScreenWidth() / 2, y + (GameScreen.getScreenHeight() << 2) / 5);
			} else {
				DCWind.outroAnim.draw(g, GameScreen.getScreenWidth() / 2, (GameScreen.getScreenHeight() * 7) / 10);
			}
		}
		if (!prerender) {
			// Phase 5 shows the help text, every other phase the intro text.
			final String[] lines = DCWind.introPhase == 5 ? helpLines : introLines;
			DCWind.textTimer = DCWind.writeTextWithEffect(g, lines, DCWind.textTimer);
		}
	}

	/**
	 * Reveals the given lines one after another from left to right and returns the updated timer.
	 */
	public static final int writeTextWithEffect(final Graphics g, final String[] lines, int timer) {
		// Each line takes lineTime = 2500 ms; line i grows from timer i * 2500 to (i + 1) * 2500 with
		// its clip scaled to the screen width: at width 240 and timer 3750 line 1 shows 120 px.
		final int lineTime = 2500;
		final int x = 6;
		int y = 24;
		g.setFont(Drawing.textFont);
		g.setColor(0xffffff);
		final int h = Drawing.textFont.getHeight() + 1;
		// Reset animation finished indicator
		DCWind.smTextFinished = false;
		// shown is capped at the full reveal time, and smTextFinished turns true only once timer
		// passes one more line time: with 3 lines shown stops at 7500 and the text counts as
		// finished above 10000.
		int shown = timer;
		// Check animation length is good
		if (timer > ( lines.length * lineTime)) {
			// Limit shown time to total text animation length
			shown = ( lines.length * lineTime);
			// Wait an extra time until animation is shown
			if (timer > ( lines.length * lineTime) + lineTime) {
				DCWind.smTextFinished = true;
			}
		}
		// Find first visible line ( scroll offset in lines )
		int start = 0;
		final int maxLines = 3;
		final int currentLine = shown / lineTime;
		if (currentLine > maxLines) {
			start = currentLine - maxLines;
		}
		// Draw visible lines
		for (int i = start; i < lines.length; i++) {
			// Check if current line needs to show progress
			if (shown > (i * lineTime) ) {
				// Calculate line width limit
				final int lw = (GameScreen.getScreenWidth() * (shown - (i * lineTime) )) / lineTime;
				// Limit paint inside specified line box
				g.setClip(0, y, lw, h);
				// Paint the line with a shadow
				g.setColor(0);
				// Black copy first, white copy 1 px right and down on top.
				g.drawString(lines[ i ], x, y, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(lines[ i ], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				// Jump to the next line once the current one is fully visible
				if ((shown < (i + 1) * lineTime) && (lw >= Drawing.textFont.stringWidth(lines[ i ]))) {
					// Once a line's clip covers its text the timer jumps to the next line's start:
					// a 60 px line at width 240 is complete after 625 ms, and the remaining 1875
					// ms are skipped. Callers store the returned value as their new timer.
					return ( (i + 1) * lineTime);
				}
			}
			// Increase Y for next line
			y += h;
		}
		// Otherwise the timer comes back unchanged; logicUpdate advances it.
		return timer;
	}

	/**
	 *
	 */
	private static final void initStrings() {
		// Registers the label slots: slot id, string id, optional image and a last argument passed
		// through. Ids 100 to 104 are the SK_ID constants, which also serve as menu actions.
		GameScreen.registerSlot(0, 248, null, 0);
		GameScreen.registerSlot(1, 247, null, 0);
		GameScreen.registerSlot(2, 249, null, 0);
		GameScreen.registerSlot(3, 250, null, 1);
		GameScreen.registerSlot(4, 251, null, 1);
		GameScreen.registerSlot(5, 252, null, 2);
		GameScreen.registerSlot(6, 253, null, 3);
		GameScreen.registerSlot(7, 254, null, 2);
		GameScreen.registerSlot(8, 255, null, 4);

		GameScreen.registerSlot(9, 256, GameScreen.getImage(65538), 2);
		GameScreen.registerSlot(10, 257, GameScreen.getImage(65539), 2);
		// Slot 14 is the label shown during the intro.
		GameScreen.registerSlot(14, 271, null, 0);

		//		Management states labels
		GameScreen.registerSlot(SK_ID_MANAGE,70,null,0);
		GameScreen.registerSlot(SK_ID_PLACE,71,null,0);
		GameScreen.registerSlot(SK_ID_DESTROY,69,null,0);
		GameScreen.registerSlot(SK_ID_DEMOLISH,72,null,0);

		GameScreen.registerSlot(SK_ID_LANDSCAPE,116,null,0);

		GameScreen.registerSlot(11, 258, //
				null, 2);

		GameScreen.registerSlot(12, 260, null, 0);

		GameScreen.registerSlot(13, 235, null, 2);

	}

	/**
	 *
	 */
	public static final boolean initMenus(final boolean progress) {

		// progress adds loading bar steps; both calls in this class pass false.
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(10)) {
				return false;
			}
		}
		if (highscoreScreen == null) {
			highscoreScreen = GameScreen.createHighscoreScreen();
		}


		// smMenu is only created when missing, but smPreviousMenu must already exist since it is
		// written below; loadResources allocates both.
		if(DCWind.smMenu == null) {
			DCWind.smMenu = new Drawing[29];
		}
		// The three machine sprites are loaded again on every call.
		DCWind.smMenuMachineTop = new Sprite(Sprite.loadData(131114),true);
		DCWind.smMenuMachineLeft = new Sprite(Sprite.loadData(131134),true);
		DCWind.smMenuMachineRight = new Sprite(Sprite.loadData(131103),true);
		
		Drawing.initDrawing();
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(15)) {
				return false;
			}
		}
		DCWind.smMenu[DCWind.MENU_MAIN] = new Drawing();
		DCWind.smMenu[DCWind.MENU_MAIN].setLayout(0, 9, 0);
		// Main menu background
		DCWind.smMenu[DCWind.MENU_MAIN].addImageItem(null, new Sprite(Sprite.loadData(393312), false), 1);
        DCWind.smMenu[DCWind.MENU_MAIN].setSoftKey(0, 0);
        DCWind.smMenu[DCWind.MENU_MAIN].setSoftKey(6, 1);
        DCWind.smMenu[DCWind.MENU_MAIN].setWrap(true);
		Sprite image = new Sprite(Sprite.loadSequence(new int[] { 131110, 131110, 131110 }), false);
		int action = DCWind.MENU_SELECT_MODE;
		// Ask about the tutorial first if it has not been seen yet
		if(!tutorialSeen) action = 26;

		// Until the tutorial has been seen, the first item opens the tutorial question 26 instead
		// of mode selection.
		DCWind.smMenu[DCWind.MENU_MAIN].addItem(0, 0, GameScreen.getString(3), image, action);
		image = new Sprite(Sprite.loadSequence(new int[] { 131115, 131115, 131115 }), false);
		DCWind.smMenu[DCWind.MENU_MAIN].addItem(2, 0, GameScreen.getString(6), image, SK_ID_DEMOLISH);
		image = new Sprite(Sprite.loadSequence(new int[] { 131119, 131119, 131119 }), false);
		DCWind.smMenu[DCWind.MENU_MAIN].addItem(4, 0, GameScreen.getString(7), image, 6);
		image = new Sprite(Sprite.loadSequence(new int[] { 131128, 131128, 131128 }), false);
		DCWind.smMenu[DCWind.MENU_MAIN].addItem(5, 0, GameScreen.getString(11), image, MENU_INSTRUCTIONS);
		image = new Sprite(Sprite.loadSequence(new int[] { 131099, 131099, 131099 }), false);
        DCWind.smMenu[DCWind.MENU_MAIN].addItem(8, 0, GameScreen.getString(12), image, MENU_ABOUT);
		DCWind.smMenu[DCWind.MENU_MAIN].setWrap(true);
		DCWind.smMenu[DCWind.MENU_MAIN].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(20)) {
				return false;
			}
		}
		// Exit confirmation
		DCWind.smMenu[DCWind.MENU_EXIT] = new Drawing();
		DCWind.smMenu[DCWind.MENU_EXIT].setLayout(1, 1, 0);
        DCWind.smMenu[DCWind.MENU_EXIT].setSoftKey(2, 0);
        DCWind.smMenu[DCWind.MENU_EXIT].setSoftKey(7, 1);
		DCWind.smMenu[DCWind.MENU_EXIT].addTextItem(0, 1, GameScreen.getString(10), -1);
		DCWind.smMenu[DCWind.MENU_EXIT].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(25)) {
				return false;
			}
		}
		// Reset confirmation
		DCWind.smMenu[MENU_RESET_CONFIRMATION] = new Drawing();
		DCWind.smMenu[MENU_RESET_CONFIRMATION].setLayout(1, 1, 0);
		DCWind.smMenu[MENU_RESET_CONFIRMATION].addTextItem(0, 1, GameScreen.getString(54), -1);
		DCWind.smMenu[MENU_RESET_CONFIRMATION].setSoftKey(2, 0);
        DCWind.smMenu[MENU_RESET_CONFIRMATION].setSoftKey(7, 1);
		// Back from the reset confirmation leads to mode selection.
		DCWind.smPreviousMenu[MENU_RESET_CONFIRMATION] = MENU_SELECT_MODE;
        DCWind.smMenu[MENU_RESET_CONFIRMATION].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(30)) {
				return false;
			}
		}
		// Tutorial question
		DCWind.smMenu[26] = new Drawing();
		DCWind.smMenu[26].setLayout(1, 1, 0);
		DCWind.smMenu[26].addTextItem(0, 1, GameScreen.getString(58), -1);
        DCWind.smMenu[26].setSoftKey(2, 0);
        DCWind.smMenu[26].setSoftKey(7, 1);
		DCWind.smPreviousMenu[26] = MENU_MAIN;
        DCWind.smMenu[26].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(35)) {
				return false;
			}
		}
		// Quick game end confirmation
		DCWind.smMenu[MENU_END_QUICK_GAME_CONFIRMATION] = new Drawing();
		DCWind.smMenu[MENU_END_QUICK_GAME_CONFIRMATION].setLayout(1, 1, 0);
		DCWind.smMenu[MENU_END_QUICK_GAME_CONFIRMATION].addTextItem(0, 1, GameScreen.getString(246), -1);
        DCWind.smMenu[MENU_END_QUICK_GAME_CONFIRMATION].setSoftKey(2, 0);
        DCWind.smMenu[MENU_END_QUICK_GAME_CONFIRMATION].setSoftKey(7, 1);
		DCWind.smPreviousMenu[MENU_END_QUICK_GAME_CONFIRMATION] = MENU_PAUSE_TORNADO;
        DCWind.smMenu[MENU_END_QUICK_GAME_CONFIRMATION].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(40)) {
				return false;
			}
		}

		// Game end confirmation
		DCWind.smMenu[MENU_END_SM_TORNADO_MACHINE_CONFIRMATION] = new Drawing();
		DCWind.smMenu[MENU_END_SM_TORNADO_MACHINE_CONFIRMATION].setLayout(1, 1, 0);
		DCWind.smMenu[MENU_END_SM_TORNADO_MACHINE_CONFIRMATION].addTextItem(0, 1, GameScreen.getString(272), -1);
        DCWind.smMenu[MENU_END_SM_TORNADO_MACHINE_CONFIRMATION].setSoftKey(2, 0);
        DCWind.smMenu[MENU_END_SM_TORNADO_MACHINE_CONFIRMATION].setSoftKey(7, 1);
		DCWind.smPreviousMenu[MENU_END_SM_TORNADO_MACHINE_CONFIRMATION] = MENU_PAUSE_TORNADO;
        DCWind.smMenu[MENU_END_SM_TORNADO_MACHINE_CONFIRMATION].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(40)) {
				return false;
			}
		}

		// About menu
		DCWind.smMenu[MENU_ABOUT] = new Drawing();
		DCWind.smMenu[MENU_ABOUT].setLayout(1, 3, 0);
		DCWind.smMenu[MENU_ABOUT].addTitle(GameScreen.getString(12), null, 1);
		DCWind.smMenu[MENU_ABOUT].addTextItem(0, 1, GameScreen.getString(62), -1);
		final Sprite background = new Sprite(Sprite.loadData(393314), false);
		DCWind.smMenu[MENU_ABOUT].addItem(1, 1, null, background, -1);
		DCWind.smMenu[MENU_ABOUT].addTextItem(2, 1, GameScreen.getString(-2), -1);
		DCWind.smMenu[MENU_ABOUT].setSoftKey(5, 1);
        DCWind.smMenu[MENU_ABOUT].setWrap(true);
        DCWind.smPreviousMenu[MENU_ABOUT] = MENU_MAIN;
		DCWind.smMenu[MENU_ABOUT].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(45)) {
				return false;
			}
		}

		// Instructions menu
		DCWind.smMenu[MENU_INSTRUCTIONS] = new Drawing();
		DCWind.smPreviousMenu[MENU_INSTRUCTIONS] = MENU_MAIN;
		DCWind.smMenu[MENU_INSTRUCTIONS].setLayout(0, 3, 0);
		image = new Sprite(Sprite.loadSequence(new int[] { 131128, 131128, 131128 }), false);
		DCWind.smMenu[MENU_INSTRUCTIONS].addItem(0, 0, GameScreen.getString(55), image, MENU_HELP1);
		DCWind.smMenu[MENU_INSTRUCTIONS].addItem(1, 0, GameScreen.getString(50), image, MENU_HELP2);
		DCWind.smMenu[MENU_INSTRUCTIONS].addItem(2, 0, GameScreen.getString(51), image, MENU_HELP3);
		DCWind.smMenu[MENU_INSTRUCTIONS].setSoftKey(0, 0);
        DCWind.smMenu[MENU_INSTRUCTIONS].setSoftKey(5, 1);
		DCWind.smMenu[MENU_INSTRUCTIONS].addTitle(GameScreen.getString(11), null, 1);
        DCWind.smMenu[MENU_INSTRUCTIONS].setWrap(true);
		DCWind.smMenu[MENU_INSTRUCTIONS].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(50)) {
				return false;
			}
		}
		// Help pages 13 to 15 each return to MENU_INSTRUCTIONS; titleId is the title string, bodyId
		// the body.
		for (int i = MENU_HELP1; i <= MENU_HELP3; i++) {
			// Each help page returns to the instructions menu on action 5.
			DCWind.smMenu[i] = new Drawing();
			DCWind.smPreviousMenu[i] = MENU_INSTRUCTIONS;
			DCWind.smMenu[i].setLayout(1, 1, 0);
            DCWind.smMenu[i].setSoftKey(5, 1);
			int titleId;
			int bodyId;
			bodyId = titleId = -1;
			if (i == MENU_HELP1) {
				titleId = 55;
				bodyId = 59;
			}
			else if (i == MENU_HELP2) {
				titleId = 50;
				bodyId = 61;
			}
			else if (i == MENU_HELP3) {
				titleId = 51;
				bodyId = 60;
			}
			DCWind.smMenu[i].addTitle(GameScreen.getString(titleId), null, 1);
			DCWind.smMenu[i].addTextItem(0, 1, GameScreen
					.getString(bodyId), -1);
			DCWind.smMenu[i].setWrap(true);
			DCWind.smMenu[i].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		}
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(55)) {
				return false;
			}
		}
		// Mode selection menu
		DCWind.smMenu[MENU_SELECT_MODE] = new Drawing();
		DCWind.smMenu[MENU_SELECT_MODE].setLayout(0, 4, 0);
		DCWind.smMenu[MENU_SELECT_MODE].addTitle(GameScreen.getString(49), null, 1);
        DCWind.smMenu[MENU_SELECT_MODE].setSoftKey(0, 0);
        DCWind.smMenu[MENU_SELECT_MODE].setSoftKey(5, 1);
		image = new Sprite(Sprite.loadSequence(new int[] { 458779, 458779, 458779 }), false);
		// Story, quick game, tutorial and reset: actions 102, 111, 112 and menu 12.
		DCWind.smMenu[MENU_SELECT_MODE].addItem(0, 0, GameScreen.getString(50), image, SK_ID_DESTROY);
		image = new Sprite(Sprite.loadSequence(new int[] { 458783, 458783, 458783 }), false);
		DCWind.smMenu[MENU_SELECT_MODE].addItem(1, 0, GameScreen.getString(51), image, 111);
		image = new Sprite(Sprite.loadSequence(new int[] { 589858, 589858, 589858 }), false);
		DCWind.smMenu[MENU_SELECT_MODE].addItem(2, 0, GameScreen.getString(53), image, 112);
		image = new Sprite(Sprite.loadSequence(new int[] { 458781, 458781, 458781 }), false);
		DCWind.smMenu[MENU_SELECT_MODE].addItem(3, 0, GameScreen.getString(52), image, MENU_RESET_CONFIRMATION);
		DCWind.smMenu[MENU_SELECT_MODE].setWrap(true);
		DCWind.smMenu[MENU_SELECT_MODE].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
		DCWind.smPreviousMenu[MENU_SELECT_MODE] = MENU_MAIN;

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(60)) {
				return false;
			}
		}
		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(65)) {
				return false;
			}
		}

		//         
		//          Options menu
		// 

		DCWind.smMenu[6] = new Drawing();
		// The options menu holds only the volume option.
		DCWind.smPreviousMenu[6] = MENU_MAIN;
		DCWind.smMenu[6].setLayout(0, 8, 0);
		DCWind.smMenu[6].addTitle(GameScreen.getString(7), null, 1);
        DCWind.smMenu[6].setSoftKey(0, 0);
        DCWind.smMenu[6].setSoftKey(5, 1);
        DCWind.smMenu[6].setWrap(true);
        DCWind.addVolumeOption(DCWind.smMenu[6]);
		DCWind.smMenu[6].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(70)) {
				return false;
			}
		}

		//         
		//          Village pause menu
		// 

		DCWind.smMenu[MENU_PAUSE_VILLAGE] = new Drawing();
		DCWind.smPreviousMenu[MENU_PAUSE_VILLAGE] = MENU_MAIN;
		DCWind.smMenu[MENU_PAUSE_VILLAGE].setLayout(0, 7, 0);
		DCWind.smMenu[MENU_PAUSE_VILLAGE].setSoftKey(0, 0);
        DCWind.smMenu[MENU_PAUSE_VILLAGE].setSoftKey(13, 1);
		DCWind.smMenu[MENU_PAUSE_VILLAGE].addTitle(GameScreen.getString(13), null, 0);
		Sprite res = new Sprite(Sprite.loadSequence(new int[] { 131121, 131121, 131121 }), false);
		// Both items carry action 107, the resume command.
		DCWind.smMenu[MENU_PAUSE_VILLAGE].addItem(0,
				0, GameScreen.getString(4), res,
				107);
		DCWind.smMenu[MENU_PAUSE_VILLAGE].addItem(1,
				0, GameScreen.getString(11), res,
				107);
		DCWind.smMenu[MENU_PAUSE_VILLAGE].setWrap(true);
		DCWind.addVolumeOption(DCWind.smMenu[MENU_PAUSE_VILLAGE]);
		DCWind.smMenu[MENU_PAUSE_VILLAGE].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(75)) {
				return false;
			}
		}

		//         
		//          Tornado pause menu
		// 

		DCWind.smMenu[MENU_PAUSE_TORNADO] = new Drawing();
		DCWind.smPreviousMenu[MENU_PAUSE_TORNADO] = MENU_MAIN;
		DCWind.smMenu[MENU_PAUSE_TORNADO].setLayout(0, 7, 0);
        DCWind.smMenu[MENU_PAUSE_TORNADO].setSoftKey(0, 0);
        DCWind.smMenu[MENU_PAUSE_TORNADO].setSoftKey(13, 1);
        DCWind.smMenu[MENU_PAUSE_TORNADO].addTitle(GameScreen.getString(13), null, 0);
		res = new Sprite(Sprite.loadSequence(new int[] { 131121, 131121, 131121 }), false);
		DCWind.smMenu[MENU_PAUSE_TORNADO].addItem(0,
				0, GameScreen.getString(4), res,
				107);
		// Two resume items at positions 0 and 3 and a restart item with action 108 at position 1.
		DCWind.smMenu[MENU_PAUSE_TORNADO].addItem(3,
				0, GameScreen.getString(11), res,
				107);
		res = new Sprite(Sprite.loadSequence(new int[] { 131101, 131101, 131101 }), false);
		DCWind.smMenu[MENU_PAUSE_TORNADO].addItem(1,
				0, GameScreen.getString(5), res,
				108);
		DCWind.smMenu[MENU_PAUSE_TORNADO].setWrap(true);
		DCWind.addVolumeOption(DCWind.smMenu[MENU_PAUSE_TORNADO]);
		DCWind.smMenu[MENU_PAUSE_TORNADO].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(80)) {
				return false;
			}
		}

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(85)) {
				return false;
			}
		}

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(90)) {
				return false;
			}
		}

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(95)) {
				return false;
			}
		}

		if (progress) {
			if (DCWind.drawLoadingBarAndCheckPause(100)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Shows the intro text screen first, otherwise frees its resources and enters village mode.
	 */
	private static final void enterNextScreen() {
		// Both paths queue a full load; the intro's data is dropped and the collector run only if
		// it was loaded.
		if (!GameLogic.introWatched) {
			DCWind.changeGameState(10, true);
			// updateMusic sees state 0, set by the queued load, and starts nothing; the intro's
			// music comes when applyPendingState applies state 10.
			DCWind.updateMusic();
		} else {
			if (DCWind.introAnim != null) {
				DCWind.introAnim = null;
				DCWind.outroAnim = null;
				DCWind.creditsAnim = null;
				DCWind.endingAnim = null;
				DCWind.scrollPoints = null;
				DCWind.sparkleX = null;
				DCWind.sparkleY = null;
				DCWind.introLines = null;
				DCWind.outroLines = null;
				DCWind.creditLines = null;
				DCWind.endingLines = null;
				DCWind.helpLines = null;
				DCWind.subtitle = null;
				System.gc();
			}
			DCWind.changeGameState(GS_VILLAGE_MODE, true);
		}
	}

	/**
	 * Adds the sound volume option to the given menu.
	 */
	private static final void addVolumeOption(final Drawing menu) {
		// Option id 4 is the one refreshSettings and the SK_ID_GET_IT handler read and write; it
		// starts at the current volume.
		final Sprite res = new Sprite(Sprite.loadSequence(new int[] { 131123, 131123, 131191 }), false);
		menu.addOption(4, GameScreen.getString(242), res,
				GameScreen.getMusicVolume(), 6, SK_ID_GET_IT);
	}

	/**
	 *
	 */
	public static final void setTextBox(final int header, final int line1, final Sprite image, final int line2, final int type) {
		// Rows are the image, then the header, line1 and line2 strings; the box is laid out at
		// 11/12 of the width and 3/5 of the height, 220 x 192 on a 240 x 320 screen. smMenu must
		// already be allocated.
		GameScreen.clearSlots();
		if (DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN] == null) {
			DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN] = new Drawing();
		}
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].setLayout(2, 4, type);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].setColumns(1);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].addItem(0, 1, null, image, -1);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].addTextItem(1, 1, GameScreen
				.getString(header), -1);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].addTextItem(2, 1, GameScreen
				.getString(line1), -1);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].addTextItem(3, 1, GameScreen
				.getString(line2), -1);
		GameScreen.updateSlot(1, 0);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].layout(GameScreen.getScreenWidth() * 11 / 12, GameScreen
				.getScreenHeight() *3 / 5);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].setCentered(true);
		DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN].open();
		// Input waits until the opening animation reaches 256.
		Drawing.animTick = 0;
		DCWind.textBoxActive = true;
		// The quick game stops behind the box until setQuickGameMessage says otherwise.
		DCWind.keepQuickGameUpdating = false;
	}

	/**
	 *
	 */
	public static final void setQuickGameMessage(final String msg, final boolean keepUpdating) {
		(DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN]).addTextItem(0, 1, msg, -1);
		(DCWind.smMenu[DCWind.MENU_TEXT_BOX_SCREEN]).layout(GameScreen.getScreenWidth() * 11 / 12, GameScreen.getScreenHeight() *3 / 5);
		// Works on the box setTextBox built: the message goes in row 0 and the layout is redone
		// before the update flag is set.
		DCWind.keepQuickGameUpdating = keepUpdating;
	}

	/**
	 *
	 */
	private static boolean loadResources() {
		// Remove splash images from memory
		if (DCWind.splashImages != null) {
			// With the splash images released, the load allocates fresh menu arrays, dropping
			// every menu built before, and rebuilds them.
			for (int i = 0; i < 2; i++) {
				DCWind.splashImages[ i ] = null;
			}
		}
		DCWind.splashImages = null;
		if (DCWind.drawLoadingBarAndCheckPause(10)) {
			return false;
		}
		initStrings();
		if (DCWind.drawLoadingBarAndCheckPause(20)) {
			return false;
		}
		// 29 slots cover menu ids 0 to 28.
		DCWind.smMenu = new Drawing[29];
		DCWind.smPreviousMenu = new int[29];

		// An IOException from Sprite.loadAll is ignored and loading goes on.
		try {
			Sprite.loadAll();
		}
		catch (final IOException e) {
		}


		// Sound question menu
		DCWind.smMenu[1] = new Drawing();
		// Sound question menu 1: an image, the question text and soft keys 2 and 7.
		DCWind.smMenu[1].setLayout(1, 2, 3);
		DCWind.smMenu[1].setSoftKey(2, 0);
		DCWind.smMenu[1].setSoftKey(7, 1);
		final Sprite res = new Sprite(Sprite.loadSequence(new int[] { 589856, 589856, 589856 }), false);
		DCWind.smMenu[1].addItem(0, 1, null, res, -1);
		DCWind.smMenu[1].addTextItem(1, 1, new StringBuffer().append("\\n").append(GameScreen.getString(243)).toString(), -1);
		DCWind.smMenu[1].setBackground(0xffffff);
        DCWind.smMenu[1].scrollable = false;
		DCWind.smMenu[1].defaultSelection = 0;
		DCWind.smMenu[1].layout(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		// Initialize resources for splash screens
		DCWind.splashImages = new Image[2];
		// Image 0 later becomes the third splash logo, image 1 the title screen.
		DCWind.splashImages[0] = GameScreen.getImage(65537);

		if (DCWind.drawLoadingBarAndCheckPause(30)) {
			return false;
		}
		DCWind.splashImages[1] = Sprite.loadImage(524324, 0, 1);


		if (DCWind.drawLoadingBarAndCheckPause(40)) {
			return false;
		}
		// Initialize resources for menu
		if (!initMenus(false)) {
			// initMenus(false) has no progress steps, so it returns true here.
			return false;
		}
		if (DCWind.drawLoadingBarAndCheckPause(50)) {
			return false;
		}
		if (DCWind.drawLoadingBarAndCheckPause(60)) {
			return false;
		}
		// Initialize levels
		MainCanvas.resetArrays();
		if (DCWind.drawLoadingBarAndCheckPause(70)) {
			return false;
		}
		// Initialize map tile gfx
		MainCanvas.initSine();
		if (DCWind.drawLoadingBarAndCheckPause(80)) {
			return false;
		}
		// Prepare game state.
		GameLogic.applyPendingState();
		// Needs the levels from MainCanvas.resetArrays and GameLogic.applyPendingState above.
		GameLogic.setPathBuffer(MainCanvas.getRecentHits());
		if (DCWind.drawLoadingBarAndCheckPause(90)) {
			return false;
		}
		// Initialize game mode
		GameLogic.resetState();
		// State is reset before the saved state is loaded over it.
		GameLogic.loadState();
		if (DCWind.drawLoadingBarAndCheckPause(100)) {
			return false;
		}
		return true;
	}

	/**
	 *
	 */
	private static void loadLogos() {
		// Loads only the missing logos; logo 2 is splashImages[0], so loadResources must have run.
		// An IOException skips the remaining loads.
		try {
			if (DCWind.logoImages[0] == null) {
				DCWind.logoImages[0] = Image.createImage("/logo_0.png");
			}
			if (DCWind.logoImages[1] == null) {
				DCWind.logoImages[1] = Image.createImage("/logo_1_cm.png");
			}
			if (DCWind.logoImages[2] == null) {
				DCWind.logoImages[2] = DCWind.splashImages[0];
			}
		} catch (final IOException e) {
			e.printStackTrace();

		}
	}

	public void pauseApp() {
		// Delegates to the base class's doPause.
		this.doPause();
	}

	public void resumeApp() {
		this.doResume();
	}
}
