import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial question and tutorial, a quick game into the highscores, and the pause and its
 * menus, played in one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@Test
	public void a_playAsksAboutTheTutorialOnceAndStartsIt() {
		Game.toMainMenu();
		Game.pressWhenReady(Game.FIRE);
		waitMenu(26);
		Game.pressWhenReady(Game.SOFT_LEFT);
		waitState(DCWind.GS_TUTORIAL);
		// Mode 3 on the first stage, levelOrder[0], and its hints over the game.
		assertEquals(3, num(MainCanvas.class, "gameMode"));
		assertEquals(0, MainCanvas.difficulty);
		assertEquals(0, num(MainCanvas.class, "loadStage"));
		closeBox();
		Game.set(MainCanvas.class, "tickCounter", new Integer(8000));
		closeBox();
		// With both hints read the next stage follows.
		Game.waitFor("stage 2", 40000, new Game.Check() {
			public boolean ok() {
				return MainCanvas.difficulty == 1 && DCWind.smGameState == DCWind.GS_TUTORIAL;
			}
		});
		assertEquals(1, num(MainCanvas.class, "loadStage"));
		closeBox();
		// The answer is saved, and Play now leads to the mode selection.
		assertEquals(1, GameScreen.readRecordStore("s")[7]);
		DCWind.changeGameState(DCWind.GS_MENU, false);
		DCWind.changeMenuState(DCWind.MENU_MAIN, true);
		waitMenu(DCWind.MENU_MAIN);
		Game.pressWhenReady(Game.FIRE);
		waitMenu(DCWind.MENU_SELECT_MODE);
	}

	@Test
	public void b_quickGameEndsWithItsScoreInTheHighscores() throws Exception {
		startQuickGame();
		// The credits come first, skipped with soft key 14.
		assertEquals(7, MainCanvas.nextState);
		assertEquals(14, num(GameScreen.class, "leftSlotId"));
		Game.press(Game.SOFT_LEFT);
		closeBox();
		// The fire key turns the tornado at the bottom of its circle, which takes it down the map
		// onto the power fields.
		Game.waitFor("a score", 30000, new Game.Check() {
			public boolean ok() {
				if (flag(DCWind.class, "textBoxActive")) {
					Game.press(Game.FIRE);
				} else if (Math.abs(num(MainCanvas.class, "heroAngle") - 16384) < 2500) {
					if (flag(MainCanvas.class, "keyHeld")) {
						Game.start().keyReleased(Game.FIRE);
					} else {
						Game.start().keyPressed(Game.FIRE);
					}
					Game.sleep(300);
				}
				return MainCanvas.getScore() > 0;
			}
		});
		Game.start().keyReleased(Game.FIRE);
		final int score = MainCanvas.getScore();
		// Time runs out with buildings left: the game ends and the score is entered.
		Game.set(MainCanvas.class, "timeLeft", new Integer(1));
		closeBox();
		waitMenu(DCWind.MENU_MAIN);
		Game.pressWhenReady(Game.DOWN);
		Game.press(Game.FIRE);
		waitState(7);
		Game.sleep(200);
		String table = ((String[]) field(field(Game.get(DCWind.class, "highscoreScreen"), "currentMenu"), "texts"))[0];
		assertTrue(table, table.startsWith("1. " + score + " "));
		Game.pressWhenReady(Game.SOFT_RIGHT);
		waitMenu(DCWind.MENU_MAIN);

		// With every building destroyed (the game's cheat keys) the next level follows.
		Game.pressWhenReady(Game.FIRE);
		startQuickGame();
		Game.press(Game.FIRE);
		closeBox();
		for (int i = 0; i < 8; i++) {
			Game.press("94639329".charAt(i));
		}
		closeBox();
		Game.press('0');
		Game.waitFor("the cheat prompt", check("textBoxActive"));
		Game.press('3');
		Game.waitFor("level 2", 40000, new Game.Check() {
			public boolean ok() {
				if (flag(DCWind.class, "textBoxActive") && Drawing.animTick >= 256) {
					Game.press(Game.FIRE);
				}
				return MainCanvas.difficulty == 1;
			}
		});
		waitState(11);
		assertEquals(29, num(MainCanvas.class, "loadStage"));
		assertTrue(MainCanvas.getScore() > 0);
		closeBox();
	}

	@Test
	public void c_pauseMenusResumeRestartVolumeAndEndGame() {
		// The system pause stops the game and its input until the MIDlet is started again.
		Game.sleep(300);
		Game.start().hideNotify();
		final int frozen = num(MainCanvas.class, "timeLeft");
		Game.start().keyPressed(Game.FIRE);
		Game.sleep(300);
		assertTrue(flag(DCWind.class, "paused"));
		assertFalse(flag(MainCanvas.class, "keyHeld"));
		assertEquals(11, DCWind.smGameState);
		Game.start().keyReleased(Game.FIRE);
		DChocMIDlet.getInstance().startApp();
		waitMenu(DCWind.MENU_PAUSE_TORNADO);
		// The volume option (up from the first item) is applied to every volume menu.
		Game.pressWhenReady(Game.UP);
		Game.press(Game.RIGHT);
		Game.sleep(200);
		assertEquals(4, GameScreen.getMusicVolume());
		assertEquals(4, DCWind.smMenu[DCWind.MENU_PAUSE_VILLAGE].getValue(4));
		// Resume keeps the running level.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		waitState(11);
		assertEquals(1, MainCanvas.difficulty);
		assertEquals(0, MainCanvas.nextState);
		assertTrue(num(MainCanvas.class, "timeLeft") <= frozen);
		// The pause soft key, then restart: the quick game starts over from its credits.
		pauseKey();
		waitMenu(DCWind.MENU_PAUSE_TORNADO);
		Game.pressWhenReady(Game.DOWN);
		Game.press(Game.FIRE);
		waitState(11);
		assertEquals(0, MainCanvas.difficulty);
		assertEquals(7, MainCanvas.nextState);
		// End game asks first (menu 27); "no" returns to the pause menu, "yes" to the main menu.
		DChocMIDlet.getInstance().pauseApp();
		DChocMIDlet.getInstance().startApp();
		endGame(DCWind.MENU_END_QUICK_GAME_CONFIRMATION);

		// The tutorial: restart reloads its stage, end game asks with menu 28.
		Game.pressWhenReady(Game.FIRE);
		waitMenu(DCWind.MENU_SELECT_MODE);
		Game.pressWhenReady(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		waitState(DCWind.GS_TUTORIAL);
		closeBox();
		pauseKey();
		waitMenu(DCWind.MENU_PAUSE_TORNADO);
		Game.pressWhenReady(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor("the reload", new Game.Check() {
			public boolean ok() {
				return DCWind.smGameState == 0;
			}
		});
		waitState(DCWind.GS_TUTORIAL);
		assertEquals(0, MainCanvas.difficulty);
		closeBox();
		pauseKey();
		endGame(DCWind.MENU_END_SM_TORNADO_MACHINE_CONFIRMATION);

		// The village pauses into menu 4.
		Game.pressWhenReady(Game.FIRE);
		waitMenu(DCWind.MENU_SELECT_MODE);
		Game.storyToVillage();
		waitState(DCWind.GS_VILLAGE_MODE);
		Game.start().hideNotify();
		DChocMIDlet.getInstance().startApp();
		waitMenu(DCWind.MENU_PAUSE_VILLAGE);
		Game.pressWhenReady(Game.FIRE);
		waitState(DCWind.GS_VILLAGE_MODE);
	}

	/** From the pause menu: end game, "no", end game again, "yes". */
	private static void endGame(int confirmation) {
		waitMenu(DCWind.MENU_PAUSE_TORNADO);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		waitMenu(confirmation);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		waitMenu(DCWind.MENU_PAUSE_TORNADO);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		waitMenu(confirmation);
		Game.pressWhenReady(Game.SOFT_LEFT);
		waitMenu(DCWind.MENU_MAIN);
	}

	/** The pause soft key (9, right) once the game has put it back after a text box. */
	private static void pauseKey() {
		Game.waitFor("the pause soft key", new Game.Check() {
			public boolean ok() {
				return num(GameScreen.class, "rightSlotId") == 9;
			}
		});
		Game.pressWhenReady(Game.SOFT_RIGHT);
	}

	/** From the mode selection, its second item. */
	private static void startQuickGame() {
		waitMenu(DCWind.MENU_SELECT_MODE);
		Game.pressWhenReady(Game.DOWN);
		Game.press(Game.FIRE);
		waitState(11);
	}

	/** Waits for a text box to open and closes it with fire. */
	private static void closeBox() {
		Game.waitFor("a text box", check("textBoxActive"));
		Game.waitFor("the text box to close", new Game.Check() {
			public boolean ok() {
				if (Drawing.animTick >= 256) {
					Game.press(Game.FIRE);
				}
				return !flag(DCWind.class, "textBoxActive");
			}
		});
	}

	private static Game.Check check(final String dcwindFlag) {
		return new Game.Check() {
			public boolean ok() {
				return flag(DCWind.class, dcwindFlag);
			}
		};
	}

	private static void waitMenu(final int menu) {
		Game.waitFor("menu " + menu, new Game.Check() {
			public boolean ok() {
				return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == menu
						&& num(DCWind.class, "pendingMenu") == DCWind.EVENT_NONE;
			}
		});
	}

	private static void waitState(final int state) {
		Game.waitFor("state " + state, 40000, new Game.Check() {
			public boolean ok() {
				return DCWind.smGameState == state && num(DCWind.class, "pendingGameState") == -1;
			}
		});
	}

	private static int num(Class c, String name) {
		return ((Integer) Game.get(c, name)).intValue();
	}

	private static boolean flag(Class c, String name) {
		return ((Boolean) Game.get(c, name)).booleanValue();
	}

	private static Object field(Object o, String name) throws Exception {
		final Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
