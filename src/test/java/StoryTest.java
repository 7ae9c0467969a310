import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7, 12 and 15 (village and tornado): the story from the select-mode menu through the
 * intro, the village and tornado levels; the text boxes over them; pointer presses on them.
 * The tests run in order (a_ to f_) on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	@Test
	public void a_job07StoryRunsTheIntroPhasesIntoTheVillage() {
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
		assertTrue("the intro is marked watched", GameLogic.wonFlag);
		// The first village screen is the overview, under the first hint.
		assertEquals(8, GameLogic.screenState);
		waitBox(true);
	}

	@Test
	public void b_job12TextBoxOverTheVillageTakesOnlyFireOrItsSoftKey() {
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
	public void c_job07BuildChangesTheCellUnderTheCursor() {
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
	public void d_job07TornadoLevelQuitThroughItsMenuReturnsToTheVillage() {
		toTornado(true);
		assertEquals(GameLogic.getChosenTower(), val(MainCanvas.class, "loadStage"));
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
	public void e_job07TornadoLevelEndsWhenItsTimeRunsOut() {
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
	public void f_job15PointerPressesReachTheVillageAndTheTornado() {
		screen(4);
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

	/** From the village menu through the categories and the piece list into a level. */
	private static void toTornado(boolean firstTime) {
		screen(4);
		Game.press(Game.FIRE);
		screen(5);
		if (firstTime) {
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
