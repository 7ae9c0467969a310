import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus: navigation, exit confirmation, options volume, instructions and about pages,
 * highscores, reset progress, music per state and touch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	private static final int MENU_OPTIONS = 6, VOLUME = 4;

	private static boolean started;

	@Before
	public void toMainMenu() {
		if (!started) {
			started = true;
			Game.toMainMenu();
		}
		DCWind.changeGameState(DCWind.GS_MENU, false);
		DCWind.changeMenuState(DCWind.MENU_MAIN, true);
		menu(DCWind.MENU_MAIN);
	}

	@Test
	public void a_mainMenuKeysSoftKeysAndExitConfirmation() {
		final Drawing main = DCWind.smMenu[DCWind.MENU_MAIN];
		assertEquals(0, main.getSelection());
		// Down and up skip the empty slots and wrap around
		final int[] down = {2, 4, 5, 8, 0};
		for (int i = 0; i < down.length; i++) {
			Game.press(Game.DOWN);
			assertEquals(down[i], main.getSelection());
		}
		Game.press(Game.UP);
		assertEquals(8, main.getSelection());
		// The left soft key selects like fire: About, back with the right soft key
		Game.press(Game.SOFT_LEFT);
		menu(DCWind.MENU_ABOUT);
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
		assertEquals(0, main.getSelection());
		// Soft keys of the main menu: select (0) left, exit (6) right
		assertEquals(0, intOf(GameScreen.class, "leftSlotId"));
		assertEquals(6, intOf(GameScreen.class, "rightSlotId"));
		// Exit asks first (yes 2 / no 7); "no" returns to the main menu
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_EXIT);
		assertEquals(2, intOf(GameScreen.class, "leftSlotId"));
		assertEquals(7, intOf(GameScreen.class, "rightSlotId"));
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
		assertFalse(DChocMIDlet.getInstance().exitRequested);
	}

	@Test
	public void b_optionsVolumePreviewedAndSavedOnBack() {
		openOptions();
		final Drawing options = DCWind.smMenu[MENU_OPTIONS];
		assertEquals(3, options.getValue(VOLUME));
		assertEquals(-1, intOf(GameScreen.class, "currentMusicId"));
		Game.press(Game.RIGHT);
		waitVolume(4);
		// Previewed once, and shown in the pause menus' volume options too
		assertEquals(65560, intOf(GameScreen.class, "currentMusicId"));
		assertEquals(1, intOf(GameScreen.class, "currentLoopCount"));
		assertEquals(4, DCWind.smMenu[DCWind.MENU_PAUSE_VILLAGE].getValue(VOLUME));
		assertEquals(4, DCWind.smMenu[DCWind.MENU_PAUSE_TORNADO].getValue(VOLUME));
		// Up to 5 at most; fire steps up and wraps to 0
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		waitVolume(5);
		assertEquals(5, options.getValue(VOLUME));
		Game.press(Game.FIRE);
		waitVolume(0);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		waitVolume(2);
		// Saved in record "s" (volume, tutorial seen) when leaving with the back soft key
		assertEquals(5, intOf(GameScreen.class, "rightSlotId"));
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
		final byte[] s = GameScreen.readRecordStore("s");
		assertEquals(8, s.length);
		assertEquals(2, s[3]);
	}

	@Test
	public void c_instructionsHelpPagesAndAbout() {
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		menu(DCWind.MENU_INSTRUCTIONS);
		// Items 0..2 open help pages 13..15, each back to the instructions with soft key 5
		for (int page = 0; page < 3; page++) {
			assertEquals(0, DCWind.smMenu[DCWind.MENU_INSTRUCTIONS].getSelection());
			for (int i = 0; i < page; i++) {
				Game.press(Game.DOWN);
			}
			Game.press(Game.FIRE);
			menu(DCWind.MENU_HELP1 + page);
			assertEquals(5, intOf(GameScreen.class, "rightSlotId"));
			Game.press(Game.SOFT_RIGHT);
			menu(DCWind.MENU_INSTRUCTIONS);
		}
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
		// About is the last item; up wraps to it
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		menu(DCWind.MENU_ABOUT);
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
	}

	@Test
	public void d_highscoresAndBackTwice() {
		// Twice: the screen drops its menus on leaving and must build them again
		for (int round = 0; round < 2; round++) {
			Game.press(Game.DOWN);
			Game.press(Game.FIRE);
			Game.waitFor("the highscores", new Game.Check() {
				public boolean ok() {
					return DCWind.smGameState == 7 && intOf(GameScreen.class, "rightSlotId") == 5;
				}
			});
			// No music on the highscores
			waitMusic(-1, -1);
			Game.press(Game.SOFT_RIGHT);
			menu(DCWind.MENU_MAIN);
		}
	}

	@Test
	public void e_resetProgressWithConfirmation() {
		DCWind.changeMenuState(DCWind.MENU_SELECT_MODE, true);
		menu(DCWind.MENU_SELECT_MODE);
		// Some progress
		GameLogic.levelNumber = 3;
		GameLogic.introWatched = true;
		for (int k = 0; k < MainCanvas.quickHintShown.length; k++) {
			MainCanvas.quickHintShown[k] = true;
		}
		GameScreen.writeRecordStore("RS42653", null);
		// Reset is the last item (up wraps to it); "no" (7) keeps everything
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		menu(DCWind.MENU_RESET_CONFIRMATION);
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_SELECT_MODE);
		assertEquals(3, GameLogic.levelNumber);
		assertTrue(MainCanvas.quickHintShown[0]);
		assertEquals(null, GameScreen.readRecordStore("RS42653"));
		// "yes" (2) clears and saves the progress
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		menu(DCWind.MENU_RESET_CONFIRMATION);
		Game.press(Game.SOFT_LEFT);
		menu(DCWind.MENU_SELECT_MODE);
		assertEquals(0, GameLogic.levelNumber);
		assertFalse(GameLogic.introWatched);
		for (int k = 0; k < MainCanvas.quickHintShown.length; k++) {
			assertFalse(MainCanvas.quickHintShown[k]);
		}
		// Record: towers, hints, cells, towerCount, scoreRank, levelNumber, introWatched ...
		final byte[] r = GameScreen.readRecordStore("RS42653");
		assertEquals(3563, r.length);
		assertEquals(19, r[3539]);
		assertEquals(0, r[3543]);
		assertEquals(0, r[3544]);
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
	}

	@Test
	public void f_musicPerStateMutedAtVolumeZero() {
		// The tracks are MIDI files: r1/20 menu .. r1/24 volume preview
		for (int id = 65556; id <= 65560; id++) {
			assertEquals("MThd", new String(GameScreen.loadResourceBytes(id), 0, 4));
		}
		setVolume(3);
		waitMusic(65556, 65556);
		// Other menus stop it; the select-mode menu keeps it
		openOptions();
		waitMusic(-1, -1);
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
		waitMusic(65556, 65556);
		DCWind.changeMenuState(DCWind.MENU_SELECT_MODE, true);
		menu(DCWind.MENU_SELECT_MODE);
		assertEquals(65556, intOf(GameScreen.class, "currentMusicId"));
		// Quick game (select-mode item 1): the tornado track
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		waitMusic(65558, 65558);
		assertEquals(11, DCWind.smGameState);
		toMainMenu();
		waitMusic(65556, 65556);
		// Story after the intro: the village track
		GameLogic.introWatched = true;
		DCWind.changeMenuState(DCWind.MENU_SELECT_MODE, true);
		menu(DCWind.MENU_SELECT_MODE);
		Game.press(Game.FIRE);
		waitMusic(65557, 65557);
		assertEquals(DCWind.GS_VILLAGE_MODE, DCWind.smGameState);
		// Close its hint box, as the player does
		Game.waitFor("the hint box", new Game.Check() {
			public boolean ok() {
				return Drawing.animTick >= 256 && ((Boolean) Game.get(DCWind.class, "textBoxActive")).booleanValue();
			}
		});
		Game.press(Game.FIRE);
		assertFalse(((Boolean) Game.get(DCWind.class, "textBoxActive")).booleanValue());
		toMainMenu();
		// Muted: the game asks for the menu track, nothing plays
		setVolume(0);
		waitMusic(65556, -1);
		setVolume(3);
		waitMusic(65556, 65556);
	}

	@Test
	public void g_touchActivatesMenuItems() {
		final Drawing main = DCWind.smMenu[DCWind.MENU_MAIN];
		// Outside the items nothing happens
		Game.tap(120, 10);
		Game.sleep(200);
		assertEquals(DCWind.MENU_MAIN, DCWind.smCurrentMenu);
		assertEquals(0, main.getSelection());
		// Press selects Options, release on it activates
		Game.tap(itemX(main, 4, 0), itemY(main, 4));
		menu(MENU_OPTIONS);
		// The right half of the volume option steps up, the left half down
		final Drawing options = DCWind.smMenu[MENU_OPTIONS];
		final int v = GameScreen.getMusicVolume();
		Game.tap(itemX(options, VOLUME, 30), itemY(options, VOLUME));
		waitVolume(v + 1);
		assertEquals(65560, intOf(GameScreen.class, "currentMusicId"));
		Game.tap(itemX(options, VOLUME, -30), itemY(options, VOLUME));
		waitVolume(v);
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
		// A press on the selected item activates it at once
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		final GameScreen screen = Game.start();
		screen.pointerPressed(itemX(main, 5, 0), itemY(main, 5));
		menu(DCWind.MENU_INSTRUCTIONS);
		screen.pointerReleased(itemX(main, 5, 0), itemY(main, 5));
	}

	/** Waits until the menu is shown, applied and takes input. */
	private static void menu(final int id) {
		Game.waitFor("menu " + id, new Game.Check() {
			public boolean ok() {
				return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == id
						&& intOf(DCWind.class, "pendingMenu") == DCWind.EVENT_NONE && intOf(DCWind.class, "menuLockCount") <= 0;
			}
		});
	}

	private static void openOptions() {
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		menu(MENU_OPTIONS);
	}

	/** Through the options menu, as the player does. */
	private static void setVolume(int v) {
		openOptions();
		while (GameScreen.getMusicVolume() != v) {
			Game.press(GameScreen.getMusicVolume() < v ? Game.RIGHT : Game.LEFT);
		}
		Game.press(Game.SOFT_RIGHT);
		menu(DCWind.MENU_MAIN);
	}

	// The volume, and the preview that the change asks for after it (none at volume 0).
	private static void waitVolume(final int v) {
		Game.waitFor("volume " + v, new Game.Check() {
			public boolean ok() {
				return GameScreen.getMusicVolume() == v && (v == 0 || intOf(GameScreen.class, "currentMusicId") == 65560);
			}
		});
	}

	/** Waits for the track the game asked for (lastMusic) and the one GameScreen plays. */
	private static void waitMusic(final int asked, final int playing) {
		Game.waitFor("music " + asked + "/" + playing, new Game.Check() {
			public boolean ok() {
				return intOf(DCWind.class, "lastMusic") == asked && intOf(GameScreen.class, "currentMusicId") == playing;
			}
		});
	}

	private static int itemX(Drawing d, int i, int dx) {
		return intOf(d, "originX") + ((int[]) field(d, "ix"))[i] + ((int[]) field(d, "iw"))[i] / 2 + dx;
	}

	private static int itemY(Drawing d, int i) {
		return intOf(d, "originY") + intOf(d, "base") - intOf(d, "scroll") + ((int[]) field(d, "iy"))[i]
				+ ((int[]) field(d, "ih"))[i] / 2;
	}

	private static int intOf(Object o, String name) {
		return ((Integer) (o instanceof Class ? Game.get((Class) o, name) : field(o, name))).intValue();
	}

	private static Object field(Object o, String name) {
		try {
			final Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
