import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per JVM in MicroEmulator's headless device (behind the
 * licence gate, see TestWind), then presses keys on its canvas and waits for its state.
 */
final class Game {

	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static GameScreen screen;

	/** Starts TestWind and waits for the sound question (menu 1). */
	static synchronized GameScreen start() {
		if (screen == null) {
			System.setProperty("java.awt.headless", "true");
			// With -Dgame.rms=file the records are kept on disk under user.home, as across real starts.
			Headless.main(new String[] {"--rms", System.getProperty("game.rms", "memory"), "--appclassloader", "system", "TestWind"});
			waitFor("the sound question", new Check() {
				public boolean ok() {
					return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == 1;
				}
			});
			screen = (GameScreen) Display.getDisplay(DChocMIDlet.getInstance()).getCurrent();
		}
		return screen;
	}

	/** Starts the game and answers the sound question, then waits out the logos for the main menu. */
	static synchronized GameScreen toMainMenu() {
		start();
		if (DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == 1) {
			pressWhenReady(SOFT_LEFT);
		}
		waitFor("the main menu", 40000, new Check() {
			public boolean ok() {
				return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == DCWind.MENU_MAIN;
			}
		});
		return screen;
	}

	/** From the select-mode menu: the story, its intro skipped phase by phase, into the village. */
	static void storyToVillage() {
		pressWhenReady(FIRE);
		waitFor("the village", 60000, new Check() {
			public boolean ok() {
				if (DCWind.smGameState == 10) {
					press(SOFT_LEFT);
				}
				// Entered once nothing is pending any more (a pause races with the loop before).
				return DCWind.smGameState == DCWind.GS_VILLAGE_MODE
						&& ((Integer) get(DCWind.class, "pendingGameState")).intValue() == -1;
			}
		});
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(String what, Check check) {
		waitFor(what, 20000, check);
	}

	static void waitFor(String what, long ms, Check check) {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + DCWind.smGameState
						+ ", menu " + DCWind.smCurrentMenu + ")");
			}
			sleep(20);
		}
	}

	/** A press and release of the key, as the device sends them. */
	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		if (keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT) {
			sleep(40);
		}
		screen.keyReleased(keyCode);
		sleep(40);
	}

	/**
	 * Waits until no state or menu change is pending and the current menu takes input again (two
	 * updates after it opened), then presses.
	 */
	static void pressWhenReady(int keyCode) {
		waitFor("input to be unlocked", new Check() {
			public boolean ok() {
				return ((Integer) get(DCWind.class, "pendingGameState")).intValue() == -1
						&& ((Integer) get(DCWind.class, "pendingMenu")).intValue() == DCWind.EVENT_NONE
						&& ((Integer) get(DCWind.class, "menuLockCount")).intValue() <= 0;
			}
		});
		press(keyCode);
	}

	static void tap(int x, int y) {
		screen.pointerPressed(x, y);
		sleep(40);
		screen.pointerReleased(x, y);
		sleep(40);
	}

	/** Paints the current screen into an image, as GameScreen.paint does through doDraw. */
	static Image shot() {
		Image image = Image.createImage(240, 320);
		DChocMIDlet.getInstance().doDraw(image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Reads a private static field (the game keeps much of its state private). */
	static Object get(Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private Game() {
	}
}
