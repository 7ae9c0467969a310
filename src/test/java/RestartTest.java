import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings, village progress and highscores written in one run are read back when the game starts
 * again in a new JVM, after the first run has ended through Exit and its confirmation.
 */
public class RestartTest {

	private static final File HOME = new File(System.getProperty("user.home"));

	@Test
	public void recordsSurviveExitAndRestart() throws Exception {
		deleteAll(new File(HOME, ".microemulator"));
		System.setProperty("game.rms", "file");
		Game.start();
		// Sound off, then the options volume raised to 2 and saved on leaving with "back".
		Game.pressWhenReady(Game.SOFT_RIGHT);
		Game.toMainMenu();
		Game.pressWhenReady(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		waitMenu(6);
		Game.pressWhenReady(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.SOFT_RIGHT);
		waitMenu(DCWind.MENU_MAIN);
		assertEquals(2, GameScreen.getMusicVolume());
		// Play, no tutorial, story: the intro is skipped phase by phase and marked watched.
		Game.pressWhenReady(Game.FIRE);
		waitMenu(26);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		waitMenu(DCWind.MENU_SELECT_MODE);
		Game.storyToVillage();
		// A score entered as the quick game's end enters it.
		GameScreen.createHighscoreScreen().insertScore(0, new int[] {4321}, null);
		// A system pause and resume bring up the village pause menu; "end game" and "yes" lead to
		// the main menu, then Exit and "yes" end the MIDlet.
		DChocMIDlet.getInstance().pauseApp();
		DChocMIDlet.getInstance().startApp();
		waitMenu(DCWind.MENU_PAUSE_VILLAGE);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		waitMenu(DCWind.MENU_END_SM_TORNADO_MACHINE_CONFIRMATION);
		Game.pressWhenReady(Game.SOFT_LEFT);
		waitMenu(DCWind.MENU_MAIN);
		Game.pressWhenReady(Game.SOFT_RIGHT);
		waitMenu(DCWind.MENU_EXIT);
		Game.pressWhenReady(Game.SOFT_LEFT);
		Game.waitFor("the MIDlet to end", new Game.Check() {
			public boolean ok() {
				return MIDletBridge.getMIDletContext(DChocMIDlet.getInstance()) == null;
			}
		});
		assertTrue(DChocMIDlet.getInstance().exitRequested);

		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + HOME, "-Djava.awt.headless=true",
				"-Dgame.rms=file", "RestartTest").redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, result = null;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("restart ")) {
				result = line;
			}
		}
		p.waitFor();
		assertEquals("restart volume=2 tutorialSeen=true introWatched=true best=4321", result);
	}

	/** The second start, in a JVM of its own. */
	public static void main(String[] args) {
		Game.start();
		int[][][] scores = (int[][][]) Game.get(HighscoreScreen.class, "scores");
		System.out.println("restart volume=" + GameScreen.getMusicVolume() + " tutorialSeen="
				+ Game.get(DCWind.class, "tutorialSeen") + " introWatched=" + GameLogic.introWatched + " best=" + scores[0][0][0]);
		System.exit(0);
	}

	private static void waitMenu(final int menu) {
		Game.waitFor("menu " + menu, new Game.Check() {
			public boolean ok() {
				return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == menu;
			}
		});
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		f.delete();
	}
}
