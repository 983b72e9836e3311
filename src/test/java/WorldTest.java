/*
 * Plays one new game in order, with GameDriver.strong set before it starts. The tests check the
 * opening scene, movement, talking, the shop and the links between maps, and each one leaves the
 * hero where the next begins. playsLines compares every page shown in the canvas's textLines
 * against the GameData dialogue scripts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game: its first scene, walking, talking, and the ways between the places.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	@BeforeClass
	public static void start() {
		GameDriver.start();
		GameDriver.strong = true;
		GameDriver.newGame();
	}

	static void waitForText() {
		GameDriver.waitFor("a line of dialogue", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.showingText && GameDriver.canvas.textLines.size() > 0;
			}
		}, 3000);
	}

	static String shownLine() {
		return (String)GameDriver.canvas.textLines.elementAt(0);
	}

	/**
	 * Fire shows the script's lines one by one, a long line page by page.
	 */
	static void playsLines(int script) {
		for (int i = 0; i < GameData.dialogueScripts[script].length; ++i) {
			waitForText();
			// The first two characters of each script line are not part of the shown text.
			String line = GameData.dialogueScripts[script][i].substring(2);
			assertTrue("line " + i + " of script " + script, line.startsWith(shownLine()));
			// Fire advances while the shown page is a later part of the same line (indexOf above
			// 0). The loop stops when the text closes or a page from another line appears.
			do {
				GameDriver.fire();
			} while (GameCanvas.showingText && GameDriver.canvas.textLines.size() > 0 && line.indexOf(shownLine()) > 0);
		}
	}

	/**
	 * Waits up to 10000 for inputBlocked to clear, so the next fire reaches the game.
	 */
	static void waitUntilFireTalks() {
		GameDriver.waitFor("input to open again", new GameDriver.Condition() {
			public boolean holds() {
				return !GameCanvas.inputBlocked;
			}
		}, 10000);
	}

	@Test
	public void test1NewGamePlaysTheFirstScene() {
		assertEquals(0, GameCanvas.mapId);
		// link(4) gives the row and column where the new game places the hero.
		int[] start = GameDriver.link(4);
		assertEquals(start[0], GameCanvas.tileRow);
		assertEquals(start[1], GameCanvas.tileCol);
		assertEquals(2, GameCanvas.itemShop.itemCounts[20]);
		assertFalse(GameCanvas.flashing);
		playsLines(0);
		GameDriver.waitFor("the ! over the hero", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.flashing;
			}
		}, 3000);
		GameDriver.finishQuest();
		assertEquals("quest text 0", 0, ItemShop.questTextIndex);
	}

	@Test
	public void test2ArrowsMoveAndTurnTheHeroUntilSomethingStopsHim() {
		// From (1, 1), RIGHT raises the row and DOWN raises the column. facing 2 follows the DOWN
		// step.
		GameDriver.walkTo(1, 1);
		GameDriver.step(Canvas.RIGHT);
		assertEquals(2, GameCanvas.tileRow);
		assertEquals(1, GameCanvas.tileCol);
		GameDriver.step(Canvas.DOWN);
		assertEquals(2, GameCanvas.tileRow);
		assertEquals(2, GameCanvas.tileCol);
		assertEquals(2, GameDriver.canvas.facing);

		// UP from (0, 1) would reach (0, 0), which has no floor, so the hero only turns, to facing
		// 1.
		GameDriver.walkTo(0, 1);
		GameDriver.step(Canvas.UP);
		assertEquals("(0, 0) has no floor", 1, GameCanvas.tileCol);
		assertEquals("he turned", 1, GameDriver.canvas.facing);

		// A step toward the father at link 3 leaves the position unchanged.
		int[] father = GameDriver.link(3);
		int toward = GameDriver.face(father[0], father[1]);
		int row = GameCanvas.tileRow;
		int col = GameCanvas.tileCol;
		GameDriver.step(toward);
		assertEquals("his father stands in the way", row, GameCanvas.tileRow);
		assertEquals(col, GameCanvas.tileCol);
		GameDriver.finishQuest();
	}

	@Test
	public void test3FireTalksLineByLineRepeatsAfterAMoveAndXiaobaoSells() {
		int[] father = GameDriver.link(3);
		// The father is approached from two columns away and turned to, then script 36 plays.
		GameDriver.walkTo(father[0], father[1] + 2);
		GameDriver.face(father[0], father[1]);
		waitUntilFireTalks();
		GameDriver.fire();
		playsLines(36);
		GameDriver.finishQuest();

		waitUntilFireTalks();
		// A second fire without moving blocks input again at once and shows no lines.
		GameDriver.fire();
		GameDriver.waitFor("the talk to end at once", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.inputBlocked;
			}
		}, 3000);
		assertFalse("no lines again before the hero moves", GameCanvas.showingText);

		GameDriver.talk(1, 2);
		assertEquals("爷爷 told of the stars", 1, ItemShop.questTextIndex);

		// Walking into the shopkeeper plays script 38 before the shop opens on its buying list.
		GameDriver.walkInto(1, 3);
		playsLines(38);
		GameDriver.waitFor("the shop", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 4;
			}
		}, 3000);
		assertTrue(ItemShop.showingList);
		GameDriver.press(-7);
		GameDriver.finishQuest();
		assertEquals(0, GameCanvas.gameState);
	}

	@Test
	public void test4EveryPlaceReachesItsNeighboursAndBackWhileClosedWaysStayClosed() {
		GameDriver.travel(3);
		// With map 3 as the hub, each row names a neighbour and sometimes a place beyond it. Every
		// trip is undone, and closed links are tried to check that the hero stays put.
		int[][] hub = {{0, 8}, {1}, {2, 7}, {4}, {9}, {10}, {11}};
		for (int i = 0; i < hub.length; ++i) {
			GameDriver.go(hub[i][0]);
			assertEquals(hub[i][0], GameCanvas.mapId);
			if (hub[i].length > 1) {
				GameDriver.go(hub[i][1]);
				assertEquals(hub[i][1], GameCanvas.mapId);
				GameDriver.go(hub[i][0]);
				assertEquals(hub[i][0], GameCanvas.mapId);
			}

			if (hub[i][0] == 4) {
				GameDriver.go(5);
				assertEquals("皇宫内院 is closed until the guard lets him in", 4, GameCanvas.mapId);
			}

			if (hub[i][0] == 9) {
				GameDriver.go(7);
				assertEquals("the secret entrance is closed", 9, GameCanvas.mapId);
			}

			GameDriver.go(3);
			assertEquals(3, GameCanvas.mapId);
		}

		// Map 12 refuses entry without item 28 and sets currentQuest to 65. Adding one item 28
		// opens it.
		GameDriver.go(12);
		assertEquals("冥府入口 is closed without 光明之杖", 3, GameCanvas.mapId);
		assertEquals("还有事情没有完成！", 65, QuestManager.currentQuest);
		GameCanvas.itemShop.addCount(28, 1);
		GameDriver.go(12);
		assertEquals(12, GameCanvas.mapId);
		GameDriver.travel(15);
		GameDriver.travel(3);

		// The talks at link 3 on maps 2 and 4 come before travel reaches map 6.
		GameDriver.talk(2, 3);
		GameDriver.talk(4, 3);
		GameDriver.travel(6);
		GameDriver.travel(3);
	}

	@Test
	public void test5ThePlaceNameShowsWhileItLoads() {
		// The condition is polled repeatedly, so this one-element array records whether the name
		// was ever visible during loading (gameState 5), not just whether it is visible at the
		// end.
		final boolean[] shown = new boolean[1];
		GameDriver.leaveBy(4);
		GameDriver.waitFor("the name while loading", new GameDriver.Condition() {
			public boolean holds() {
				shown[0] |= GameCanvas.gameState == 5 && GameCanvas.showName;
				return GameCanvas.mapId == 4 && GameCanvas.gameState == 0;
			}
		}, 10000);
		assertTrue(shown[0]);
		assertFalse("it goes once the place is there", GameCanvas.showName);
	}
}
