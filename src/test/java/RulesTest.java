import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the other tests rest on, in each part: highscore ranking, records, the resource packs
 * and strings, the menu widget, sprites, and the settings record. The game runs (at its sound
 * question) so that the device, the packs and the records are there.
 */
public class RulesTest {

	@BeforeClass
	public static void startGame() {
		Game.start();
	}

	@Test
	public void highscoresKeepTheFiveBestAndRejectTiesWithTheLast() {
		HighscoreScreen table = GameScreen.createHighscoreScreen();
		assertEquals(1, table.insertScore(0, new int[] {100}, null));
		assertEquals(2, table.insertScore(0, new int[] {50}, null));
		assertEquals(2, table.insertScore(0, new int[] {75}, null));
		assertEquals(1, table.insertScore(0, new int[] {300}, null));
		assertEquals(5, table.insertScore(0, new int[] {10}, null));
		// A tie with the fifth, or anything lower, is not entered.
		assertEquals(-1, table.insertScore(0, new int[] {10}, null));
		assertEquals(-1, table.insertScore(0, new int[] {0}, null));
		// Record "hs": five big-endian ints, best first.
		assertArrayEquals(new byte[] {0, 0, 1, 44, 0, 0, 0, 100, 0, 0, 0, 75, 0, 0, 0, 50, 0, 0, 0, 10},
				GameScreen.readRecordStore("hs"));
	}

	@Test
	public void villageProgressRoundTripsExceptInDebugMode() {
		GameLogic.levelNumber = 7;
		GameLogic.saveState();
		assertEquals(3563, GameScreen.readRecordStore("RS42653").length);
		GameLogic.levelNumber = 0;
		GameLogic.loadState();
		assertEquals(7, GameLogic.levelNumber);
		// With the cheat unlocked nothing is saved.
		MainCanvas.cheatUnlocked = true;
		GameLogic.levelNumber = 3;
		GameLogic.saveState();
		MainCanvas.cheatUnlocked = false;
		GameLogic.loadState();
		assertEquals(7, GameLogic.levelNumber);
	}

	@Test
	public void stringsResourcesAndPlaceholders() {
		assertNull(GameScreen.getString(-1));
		assertEquals("", GameScreen.getString(-2));
		assertTrue(GameScreen.getString(3).length() > 0);
		// Id 59 is always the fixed help text, whatever the pack holds.
		assertTrue(GameScreen.getString(59).startsWith("\u4e0d\u8fdb\u884c"));
		assertEquals("a x b %U", GameScreen.replacePlaceholders("a %U b %U", new String[] {"x"}));
		assertEquals("2 of 9", GameScreen.replacePlaceholders("%1U of %0U", new String[] {"9", "2"}));
		assertEquals("%U", GameScreen.replacePlaceholders("%U", null));
		// -1 is "no resource"; entries are read by descriptor (r1 entry 24 is a MIDI file).
		assertNull(GameScreen.openDataStream(-1));
		assertNull(GameScreen.getImage(-1));
		assertEquals('M', GameScreen.loadResourceBytes(65536 + 24)[0]);
	}

	@Test
	public void textWrapsAtAnyCharacterAndAtBackslashN() {
		assertArrayEquals(new String[] {"ab", "cdef"}, Drawing.wrapText("ab\\ncdef", Drawing.textFont, 1000));
		// Too narrow for two characters: one character per line, never an endless loop.
		assertArrayEquals(new String[] {"a", "b", "c"}, Drawing.wrapText("abc", Drawing.textFont, 1));
		int w = Drawing.textFont.stringWidth("\u9f99\u5377");
		assertArrayEquals(new String[] {"\u9f99\u5377", "\u98ce"}, Drawing.wrapText("\u9f99\u5377\u98ce", Drawing.textFont, w));
		assertEquals(0, Drawing.wrapText(null, Drawing.textFont, 100).length);
	}

	@Test
	public void menuWidgetQueuesEachEventOnceAndKeepsOptionsInRange() {
		Drawing menu = new Drawing();
		menu.setLayout(0, 8, 0);
		menu.setSoftKey(0, 0);
		menu.setSoftKey(5, 1);
		menu.addItem(0, 0, "play", null, 11);
		menu.addOption(4, "volume", null, 4, 6, 106);
		menu.layout(240, 320);
		menu.reset();
		menu.open();
		assertEquals(0, menu.getSelection());
		// Soft key 0 selects like fire; other soft keys come back as {0, id}.
		menu.onKey(0, 3);
		assertArrayEquals(new int[] {1, 11}, menu.poll(30));
		assertNull(menu.poll(30));
		menu.onKey(5, 3);
		assertArrayEquals(new int[] {0, 5}, menu.poll(30));
		// Down to the option; right raises it to the top of 0..max-1, then no further.
		menu.onKey(Game.DOWN, 0);
		assertEquals(4, menu.getSelection());
		menu.onKey(Game.RIGHT, 0);
		menu.onKey(Game.RIGHT, 0);
		assertArrayEquals(new int[] {1, 106}, menu.poll(30));
		assertNull(menu.poll(30));
		assertEquals(5, menu.getValue(4));
		// setValue clamps and queues nothing; a rebuilt widget drops its items.
		menu.setValue(4, 9);
		assertEquals(5, menu.getValue(4));
		assertNull(menu.poll(30));
		menu.setLayout(0, 8, 0);
		menu.reset();
		menu.onKey(Game.FIRE, 0);
		assertNull(menu.poll(30));
		// show() publishes the soft keys: left 0, right 5.
		menu.setSoftKey(0, 0);
		menu.setSoftKey(5, 1);
		menu.show();
		assertEquals(new Integer(0), Game.get(GameScreen.class, "leftSlotId"));
		assertEquals(new Integer(5), Game.get(GameScreen.class, "rightSlotId"));
	}

	@Test
	public void oneShotSpritesFinishAndRestartWhileLoopsWrap() {
		Sprite once = new Sprite(Sprite.loadData(458775), false);
		assertFalse(once.isFinished());
		once.update(100000);
		assertTrue(once.isFinished());
		once.setFrame(0);
		assertFalse(once.isFinished());
		Sprite loop = new Sprite(Sprite.loadData(262191), true);
		loop.update(100000);
		assertFalse(loop.isFinished());
		// The ending animation's frame table is the scroll path DCWind reads: at least 8 points.
		Sprite ending = new Sprite(Sprite.loadData(458752), false);
		assertTrue(ending.getData()[ending.getDataOffset()] >= 8);
		// The digit font has its 16 frames (digits, signs, clock, combo, slash).
		assertTrue(Sprite.loadData(262174)[0] >= 16);
	}

	@Test
	public void aShortSettingsRecordKeepsItsVolume() {
		// Volume 5, cut before the tutorial flag.
		GameScreen.writeRecordStore("s", new byte[] {0, 0, 0, 5});
		DChocMIDlet.getInstance().appEventOccurred(2);
		Game.waitFor("the sound question again", new Game.Check() {
			public boolean ok() {
				return DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu == 1;
			}
		});
		assertEquals(5, GameScreen.getMusicVolume());
		assertEquals(Boolean.FALSE, Game.get(DCWind.class, "tutorialSeen"));
	}
}
