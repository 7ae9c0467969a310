import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village and tornado: the story from the select-mode menu through the
 * intro, the village and tornado levels, a won piece placed and removed; the tornado pause; the
 * text boxes over them; pointer presses on them. The tests run in order (a_ to h_) on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	@Test
	public void a_storyRunsTheIntroPhasesIntoTheVillage() {
		Game.toMainMenu();
		Game.pressWhenReady(Game.SOFT_LEFT);
		await(DCWind.class, "smCurrentMenu", 26);
		// "No" to the tutorial question leads to the select-mode menu; its item 0 is the story.
		Game.pressWhenReady(Game.SOFT_RIGHT);
		await(DCWind.class, "smCurrentMenu", DCWind.MENU_SELECT_MODE);
		Game.pressWhenReady(Game.SOFT_LEFT);
		state(10);
		// The Skip soft key ends each of the six intro phases in turn.
		for (int p = 0; p < 6; p++) {
			await(DCWind.class, "introPhase", p);
			Game.press(Game.SOFT_LEFT);
		}
		state(DCWind.GS_VILLAGE_MODE);
		assertTrue("the intro is marked watched", GameLogic.introWatched);
		// The first village screen is the overview, under the first hint.
		assertEquals(8, GameLogic.screenState);
		waitBox(true);
	}

	@Test
	public void b_textBoxOverTheVillageTakesOnlyFireOrItsSoftKey() {
		waitBoxReady();
		assertEquals(0x132B48, Game.pixel(Game.shot(), 20, 200));
		// Other keys and pointer presses are swallowed by the box.
		Game.press(Game.LEFT);
		Game.tap(10, 160);
		assertTrue(box());
		assertEquals(17, val(GameLogic.class, "cursorX"));
		closeBox(Game.SOFT_LEFT);
		assertTrue(Game.pixel(Game.shot(), 20, 200) != 0x132B48);
		// The overview's soft key opens the village menu and its hint.
		Game.pressWhenReady(Game.SOFT_LEFT);
		waitBox(true);
		assertEquals(4, GameLogic.screenState);
		// Fire closes the box and is not taken as a choice in the menu below.
		closeBox(Game.FIRE);
		Game.sleep(300);
		assertEquals(4, GameLogic.screenState);
	}

	@Test
	public void c_buildChangesTheCellUnderTheCursor() {
		Game.press(Game.RIGHT);
		await(GameLogic.class, "menuIndex", 1);
		Game.press(Game.FIRE);
		screen(12);
		closeBox(Game.SOFT_LEFT);
		assertEquals(0, MainCanvas.getCell(17, 16));
		Game.press(Game.FIRE);
		Game.sleep(300);
		assertEquals(55, MainCanvas.getCell(17, 16));
		// Back to the village menu
		Game.press(Game.SOFT_RIGHT);
		screen(4);
		Game.press(Game.LEFT);
		await(GameLogic.class, "menuIndex", 0);
	}

	@Test
	public void d_tornadoLevelQuitThroughItsMenuReturnsToTheVillage() {
		toTornado(true);
		assertEquals(GameLogic.getChosenMap(), val(MainCanvas.class, "loadStage"));
		assertEquals(GameLogic.getSelectedTower(), val(MainCanvas.class, "targetType"));
		// The level opens with a text box; then its soft key opens popup menu 17.
		closeBox(Game.FIRE);
		Game.press(Game.SOFT_LEFT);
		await(MainCanvas.class, "nextState", 5);
		// Its right soft key resumes the level, its left one leaves it.
		Game.press(Game.SOFT_RIGHT);
		await(MainCanvas.class, "nextState", 0);
		Game.press(Game.SOFT_LEFT);
		await(MainCanvas.class, "nextState", 5);
		Game.press(Game.SOFT_LEFT);
		state(DCWind.GS_VILLAGE_MODE);
		screen(4);
		assertEquals(1, GameLogic.levelNumber);
		assertSame(MainCanvas.getRecentHits(), Game.get(GameLogic.class, "pathBuffer"));
		// The village keeps the cell built before the level.
		assertEquals(55, MainCanvas.getCell(17, 16));
	}

	@Test
	public void e_tornadoLevelEndsWhenItsTimeRunsOut() {
		toTornado(false);
		closeBox(Game.SOFT_LEFT);
		await(MainCanvas.class, "nextState", 0);
		// The time-up message is a text box (the 54 s are cut short); closing it returns to the
		// village.
		Game.waitFor("the time-up message", new Game.Check() {
			public boolean ok() {
				if (val(MainCanvas.class, "timeLeft") > 1000) {
					Game.set(MainCanvas.class, "timeLeft", Integer.valueOf(300));
				}
				return box();
			}
		});
		assertEquals(DCWind.GS_TORNADO_MODE, DCWind.smGameState);
		closeBox(Game.FIRE);
		state(DCWind.GS_VILLAGE_MODE);
		assertEquals(2, GameLogic.levelNumber);
	}

	@Test
	public void f_pointerPressesReachTheVillageAndTheTornado() {
		screen(4);
		// A press on another menu icon selects it, a second press confirms it: build (12).
		Game.tap(140, 224);
		await(GameLogic.class, "menuIndex", 1);
		Game.tap(140, 224);
		screen(12);
		// The build cursor's drawn down and up arrows, at the bottom and top edges, move it.
		final int row = val(GameLogic.class, "cursorY");
		Game.tap(120, 312);
		await(GameLogic.class, "cursorY", row + 1);
		Game.tap(120, 8);
		await(GameLogic.class, "cursorY", row);
		Game.press(Game.SOFT_RIGHT);
		screen(4);
		Game.tap(100, 224);
		await(GameLogic.class, "menuIndex", 0);
		// A press on the chosen menu icon confirms it.
		Game.tap(100, 224);
		screen(5);
		Game.sleep(500);
		// The four category icons: a press on another one selects it, a second press confirms.
		Game.tap(88, 224);
		await(GameLogic.class, "menuIndex", 1);
		Game.tap(60, 224);
		await(GameLogic.class, "menuIndex", 0);
		Game.tap(60, 224);
		screen(6);
		Game.sleep(500);
		Game.tap(126, 126);
		state(DCWind.GS_TORNADO_MODE);
		closeBox(Game.SOFT_LEFT);
		await(MainCanvas.class, "nextState", 0);
		// Only a press on the menu button at the bottom left opens the tornado menu.
		Game.tap(120, 100);
		assertEquals(0, MainCanvas.nextState);
		Game.tap(10, 312);
		await(MainCanvas.class, "nextState", 5);
		Game.press(Game.SOFT_LEFT);
		state(DCWind.GS_VILLAGE_MODE);
	}

	@Test
	public void g_pieceWonInATornadoLevelIsPlacedOnTheMapAndRemoved() {
		toTornado(false);
		closeBox(Game.SOFT_LEFT);
		await(MainCanvas.class, "nextState", 0);
		// The game's cheat keys destroy every building of the target type. They set
		// MainCanvas.cheatUnlocked, under which GameLogic.saveState writes nothing, so the village
		// is checked in memory.
		for (int i = 0; i < 8; i++) {
			Game.press("94639329".charAt(i));
		}
		closeBox(Game.FIRE);
		Game.press('0');
		waitBox(true);
		Game.press('3');
		// The cleared target opens the level menu; fire there ends the level.
		await(MainCanvas.class, "nextState", 5);
		final int piece = MainCanvas.getRecentHits()[0];
		assertEquals(GameLogic.getSelectedTower(), piece >> 8 & 255);
		Game.waitFor("the level menu", new Game.Check() {
			public boolean ok() {
				return Drawing.animTick >= 512;
			}
		});
		Game.press(Game.FIRE);
		state(DCWind.GS_VILLAGE_MODE);
		// The piece is offered (14), taken onto the map (7) and placed at the cursor.
		screen(14);
		closeBox(Game.FIRE);
		Game.press(Game.FIRE);
		screen(7);
		closeBox(Game.FIRE);
		assertEquals(0, val(GameLogic.class, "valueCurrent"));
		// A piece two cells wide (26) would stick out of the map on its rightmost column: fire
		// places nothing there.
		final int[] pieces = MainCanvas.getRecentHits();
		pieces[0] = 26 << 8 | piece & 255;
		cursorTo(Game.RIGHT, 23);
		Game.press(Game.FIRE);
		Game.sleep(300);
		assertEquals(0, val(GameLogic.class, "towerCount"));
		pieces[0] = piece;
		cursorTo(Game.LEFT, 17);
		Game.press(Game.FIRE);
		await(GameLogic.class, "towerCount", 1);
		assertEquals(17 << 24 | 16 << 16 | piece & 65535, ((int[]) Game.get(GameLogic.class, "towers"))[0]);
		final int score = val(GameLogic.class, "valueCurrent");
		assertTrue(score > 0);
		// The score unlocks a piece (11), then the fourth level ends with its result screens (10
		// and 9) and returns to the village menu.
		final StringBuffer seen = new StringBuffer(" ");
		Game.waitFor("the village menu", 30000, new Game.Check() {
			public boolean ok() {
				final int s = GameLogic.screenState;
				if (seen.toString().indexOf(" " + s + " ") < 0) {
					seen.append(s).append(' ');
				}
				if (s != 4 && (box() ? Drawing.animTick >= 256 : s == 9 || s == 10)) {
					Game.press(Game.FIRE);
				}
				return s == 4;
			}
		});
		assertTrue(seen.toString(), seen.toString().endsWith(" 11 10 9 4 "));
		assertEquals(2, val(GameLogic.class, "unlockedCount"));
		assertEquals(score, val(GameLogic.class, "valueCurrent"));
		// Build on the piece asks to remove it (13); fire removes it and the score drops back.
		closeBox(Game.FIRE);
		Game.press(Game.RIGHT);
		await(GameLogic.class, "menuIndex", 1);
		Game.press(Game.FIRE);
		screen(12);
		Game.press(Game.FIRE);
		screen(13);
		assertEquals(1, val(GameLogic.class, "towerCount"));
		Game.press(Game.FIRE);
		screen(12);
		assertEquals(0, val(GameLogic.class, "towerCount"));
		assertEquals(0, val(GameLogic.class, "valueCurrent"));
		assertEquals(55, MainCanvas.getCell(17, 16));
		Game.press(Game.SOFT_RIGHT);
		screen(4);
		Game.press(Game.LEFT);
		await(GameLogic.class, "menuIndex", 0);
		// A score that passes several thresholds at once announces each of them: a count from 0
		// to 80 passes 40, 50 and 75 (a spend step and two pieces), a finished count to 250
		// passes 120, 200 and 250 (three pieces).
		scoreJump(80, false);
		assertEquals(4, val(GameLogic.class, "unlockedCount"));
		scoreJump(250, true);
		assertEquals(7, val(GameLogic.class, "unlockedCount"));
	}

	@Test
	public void h_tornadoPauseResumesTheLevelOrEndsTheGame() {
		toTornado(false);
		closeBox(Game.SOFT_LEFT);
		await(MainCanvas.class, "nextState", 0);
		Game.sleep(300);
		// A system pause opens menu 19; resume (its first item) goes on with the level.
		pause();
		final int left = val(MainCanvas.class, "timeLeft");
		assertTrue(left < 54000);
		Game.pressWhenReady(Game.FIRE);
		state(DCWind.GS_TORNADO_MODE);
		assertEquals(0, MainCanvas.nextState);
		assertTrue(val(MainCanvas.class, "timeLeft") <= left);
		assertFalse(box());
		// End game asks first (28): "no" returns to menu 19, "yes" goes to the main menu.
		pause();
		Game.pressWhenReady(Game.SOFT_RIGHT);
		menu(DCWind.MENU_END_SM_TORNADO_MACHINE_CONFIRMATION);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		menu(DCWind.MENU_PAUSE_TORNADO);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		menu(DCWind.MENU_END_SM_TORNADO_MACHINE_CONFIRMATION);
		Game.pressWhenReady(Game.SOFT_LEFT);
		menu(DCWind.MENU_MAIN);
	}

	/**
	 * The village score jumps from 0 to value, still to be counted or counted already (set while
	 * the loop is held); fire confirms each step until the village menu is back.
	 */
	private static void scoreJump(int value, boolean counted) {
		Drawing.frozen = true;
		Game.sleep(100);
		Game.set(GameLogic.class, "valueFrom", new Integer(0));
		Game.set(GameLogic.class, "lastDisplay", new Integer(0));
		Game.set(GameLogic.class, "displayValue", new Integer(counted ? value : 0));
		Game.set(GameLogic.class, "valueTo", new Integer(value));
		Game.set(GameLogic.class, "valueCurrent", new Integer(value));
		Game.set(GameLogic.class, "animStep", new Integer(700));
		Game.set(GameLogic.class, "valueDone", Boolean.valueOf(counted));
		Drawing.frozen = false;
		screen(11);
		Game.waitFor("the village menu", new Game.Check() {
			public boolean ok() {
				final int s = GameLogic.screenState;
				if (box() ? Drawing.animTick >= 256 : s == 11) {
					Game.press(Game.FIRE);
				}
				return s == 4;
			}
		});
	}

	/** Moves the village cursor with the key until it stands on column x. */
	private static void cursorTo(final int key, final int x) {
		Game.waitFor("cursorX " + x, new Game.Check() {
			public boolean ok() {
				if (val(GameLogic.class, "cursorX") == x) {
					return true;
				}
				Game.press(key);
				return false;
			}
		});
	}

	/** A system pause once no change is pending, then the MIDlet started again: menu 19. */
	private static void pause() {
		Game.waitFor("nothing pending", new Game.Check() {
			public boolean ok() {
				return val(DCWind.class, "pendingGameState") == -1 && val(DCWind.class, "pendingMenu") == DCWind.EVENT_NONE;
			}
		});
		Game.start().hideNotify();
		DChocMIDlet.getInstance().startApp();
		menu(DCWind.MENU_PAUSE_TORNADO);
	}

	private static void menu(final int id) {
		Game.waitFor("menu " + id, new Game.Check() {
			public boolean ok() {
				return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == id && val(DCWind.class, "pendingMenu") == DCWind.EVENT_NONE;
			}
		});
	}

	/** From the village menu through the categories and the piece list into a level. */
	private static void toTornado(boolean firstTime) {
		screen(4);
		Game.press(Game.FIRE);
		screen(5);
		// Its hint the first time, and another once a second piece is unlocked.
		if (box()) {
			closeBox(Game.SOFT_LEFT);
		}
		Game.press(Game.FIRE);
		screen(6);
		if (firstTime) {
			closeBox(Game.SOFT_LEFT);
			// A locked piece does not start a level.
			Game.press(Game.RIGHT);
			await(GameLogic.class, "menuSel", 1);
			Game.press(Game.FIRE);
			Game.sleep(300);
			assertEquals(6, GameLogic.screenState);
			Game.press(Game.LEFT);
			await(GameLogic.class, "menuSel", 0);
		}
		Game.press(Game.FIRE);
		state(DCWind.GS_TORNADO_MODE);
	}

	private static boolean box() {
		return ((Boolean) Game.get(DCWind.class, "textBoxActive")).booleanValue();
	}

	private static void waitBox(final boolean open) {
		Game.waitFor("text box " + open, new Game.Check() {
			public boolean ok() {
				return box() == open;
			}
		});
	}

	/** Waits until the box is open and takes input (its open animation is over). */
	private static void waitBoxReady() {
		waitBox(true);
		Game.waitFor("the box to open", new Game.Check() {
			public boolean ok() {
				return Drawing.animTick >= 256;
			}
		});
	}

	private static void closeBox(int key) {
		waitBoxReady();
		Game.press(key);
		waitBox(false);
	}

	private static int val(Class c, String name) {
		return ((Integer) Game.get(c, name)).intValue();
	}

	/** Waits until the static int field of c has the value. */
	private static void await(final Class c, final String field, final int value) {
		Game.waitFor(field + " " + value, new Game.Check() {
			public boolean ok() {
				return val(c, field) == value;
			}
		});
	}

	private static void screen(int value) {
		await(GameLogic.class, "screenState", value);
	}

	private static void state(int value) {
		await(DCWind.class, "smGameState", value);
	}
}
