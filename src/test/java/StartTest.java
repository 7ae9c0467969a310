import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Behind the licence gate the game initialises and asks the sound question, then
 * shows the logos, the title and the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_startShowsTheSoundQuestion() {
		Game.start();
		assertEquals(DCWind.GS_MENU, DCWind.smGameState);
		assertEquals(1, DCWind.smCurrentMenu);
		// No settings record yet: the volume starts at 3.
		assertEquals(3, GameScreen.getMusicVolume());
		// The sound question is drawn on white, with its picture in the middle.
		Game.sleep(500);
		assertEquals(0xffffff, Game.pixel(Game.shot(), 5, 5));
		assertTrue(Game.pixel(Game.shot(), 120, 150) != 0xffffff);
	}

	@Test
	public void b_soundQuestionThenLogosTitleAndMainMenu() {
		final boolean[] seen = new boolean[4];
		Game.start();
		// "No" mutes the game and moves on.
		Game.pressWhenReady(Game.SOFT_RIGHT);
		Game.waitFor("logos, title and main menu", 40000, new Game.Check() {
			public boolean ok() {
				if (DCWind.smGameState < seen.length) {
					seen[DCWind.smGameState] = true;
				}
				return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == DCWind.MENU_MAIN;
			}
		});
		assertTrue("splash logos", seen[DCWind.GS_DCHOC_SPLASH]);
		assertTrue("title", seen[DCWind.GS_TITLE_SCREEN]);
		assertEquals(0, GameScreen.getMusicVolume());
		// The answer is saved in record "s": volume 0, tutorial not seen.
		assertEquals(8, GameScreen.readRecordStore("s").length);
		assertEquals(0, GameScreen.readRecordStore("s")[3]);
	}
}
