/*
 * Checks the title menu of a freshly started emulator, with the tests run in name order. Each test
 * leaves the cursor where the next one expects it: help returns it to 3, about to 4 and settings
 * to 2, and the exit test climbs from 2 to 5. No game is started here, so 载入 stays skipped
 * throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title screens, each test starting and ending on the title menu; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@BeforeClass
	public static void start() {
		GameDriver.start();
	}

	@Test
	public void test1SplashLoadsTheGameThenShowsTheTitle() {
		// The splash flag and the non-null game parts show that the splash did the loading before
		// the title appeared.
		assertTrue("the splash showed first", GameDriver.sawSplash);
		assertNotNull(GameCanvas.gameData);
		assertNotNull(GameCanvas.mapView);
		assertNotNull(GameCanvas.itemShop);
		assertNotNull(GameCanvas.questManager);
		assertNotNull(GameCanvas.player);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(0, MainMenuScreen.screenState);
		assertFalse(MainMenuScreen.inGameMenu);
		assertTrue("the tune plays, or stands in for one where there is no sound device", GameDriver.canvas.sound.isPlaying());
	}

	@Test
	public void test2MenuWrapsAndSkipsLoadWithoutASave() {
		assertEquals(0, MainMenuScreen.cursor);
		GameDriver.moveCursor(Canvas.DOWN);
		assertEquals("载入 is skipped", 2, MainMenuScreen.cursor);
		GameDriver.moveCursor(Canvas.UP);
		assertEquals(0, MainMenuScreen.cursor);
		GameDriver.moveCursor(Canvas.UP);
		assertEquals("up from the first entry wraps to 退出", 5, MainMenuScreen.cursor);
		GameDriver.moveCursor(Canvas.DOWN);
		assertEquals(0, MainMenuScreen.cursor);
	}

	@Test
	public void test3HelpOpensFourTopicsAndGoesBack() {
		// 0 to 2 to 3, with 载入 still skipped.
		GameDriver.moveCursor(Canvas.DOWN);
		GameDriver.moveCursor(Canvas.DOWN);
		assertEquals(3, MainMenuScreen.cursor);
		GameDriver.select();
		assertEquals(3, MainMenuScreen.screenState);
		// Each topic shows its text on fire, and -7 clears it while keeping the list and its
		// cursor. DOWN after topic 3 wraps back to 0.
		for (int topic = 0; topic < 4; ++topic) {
			assertEquals(topic, MainMenuScreen.cursor);
			GameDriver.fire();
			assertTrue("topic " + topic + " shows its text", GameDriver.canvas.textLines.size() > 0);
			GameDriver.press(-7);
			assertEquals(0, GameDriver.canvas.textLines.size());
			assertEquals(3, MainMenuScreen.screenState);
			assertEquals(topic, MainMenuScreen.cursor);
			GameDriver.press(Canvas.DOWN);
		}

		assertEquals("four topics, then back to the first", 0, MainMenuScreen.cursor);
		GameDriver.press(-7);
		assertEquals(0, MainMenuScreen.screenState);
		assertEquals(3, MainMenuScreen.cursor);
	}

	@Test
	public void test3bHelpTextScrollsByPagesWithinItsLines() {
		GameCanvas canvas = GameDriver.canvas;
		StringBuffer text = new StringBuffer();
		// Sixty copies of a ten-character phrase make 600 characters, which is well over 12 lines,
		// the page size scrollText steps by.
		for (int i = 0; i < 60; ++i) {
			text.append("藤原浩在经过磨练后，");
		}

		canvas.showText(text.toString(), 180, 12);
		int lines = canvas.textLines.size();
		assertTrue(lines > 12);
		canvas.scrollText(-1);
		assertEquals("no scrolling up from the top", 0, canvas.textScroll);
		canvas.scrollText(1);
		assertEquals(12, canvas.textScroll);
		canvas.scrollText(1);
		// Scroll positions are multiples of 12 that stay below the line count. With 30 lines, 0,
		// 12 and 24 are reachable; with 20 lines, only 0 and 12.
		assertEquals("no scrolling past the last page", lines > 24 ? 24 : 12, canvas.textScroll);
		canvas.scrollText(-1);
		canvas.scrollText(-1);
		assertEquals(0, canvas.textScroll);
		// Clears the text so later tests start with empty textLines.
		canvas.clearText();
	}

	@Test
	public void test4AboutOpensAndCloses() {
		// Help left the cursor on 3, so one DOWN reaches about.
		GameDriver.moveCursor(Canvas.DOWN);
		assertEquals(4, MainMenuScreen.cursor);
		GameDriver.select();
		assertEquals(4, MainMenuScreen.screenState);
		assertTrue(GameDriver.canvas.textLines.size() > 0);
		GameDriver.press(-7);
		assertEquals(0, MainMenuScreen.screenState);
		assertEquals(4, MainMenuScreen.cursor);
		assertEquals(0, GameDriver.canvas.textLines.size());
	}

	@Test
	public void test5SoundOffPausesTheTuneAndOnResumesIt() {
		// 4 to 3 to 2, settings, whose cursor opens on the current setting.
		GameDriver.moveCursor(Canvas.UP);
		GameDriver.moveCursor(Canvas.UP);
		assertEquals(2, MainMenuScreen.cursor);
		GameDriver.select();
		assertEquals(1, MainMenuScreen.screenState);
		assertEquals("the cursor shows the setting: on", 0, MainMenuScreen.cursor);
		GameDriver.press(Canvas.DOWN);
		GameDriver.fire();
		assertFalse(MainMenuScreen.musicOn);
		assertFalse(GameDriver.canvas.sound.isPlaying());
		assertEquals(0, MainMenuScreen.screenState);
		assertEquals("back on the entry that opened it", 2, MainMenuScreen.cursor);

		GameDriver.select();
		assertEquals("the cursor shows the setting: off", 1, MainMenuScreen.cursor);
		GameDriver.press(Canvas.UP);
		// -7 also applies the entry under the cursor, so back and fire both keep the choice.
		GameDriver.press(-7);
		assertTrue(MainMenuScreen.musicOn);
		assertTrue(GameDriver.canvas.sound.isPlaying());
		assertEquals(0, MainMenuScreen.screenState);
		assertEquals(2, MainMenuScreen.cursor);
	}

	@Test
	public void test6ExitEndsTheMidlet() {
		// From 2, UP skips 载入 to 0, then wraps to 5.
		GameDriver.moveCursor(Canvas.UP);
		GameDriver.moveCursor(Canvas.UP);
		assertEquals(5, MainMenuScreen.cursor);
		GameDriver.select();
		GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
			}
		}, 10000);
	}
}
