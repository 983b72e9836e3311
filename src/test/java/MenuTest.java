/*
 * Drives one running game through its menus, with the tests run in name order so that each starts
 * where the one before left the hero. The class setup starts the emulator, begins a new game and
 * finishes its opening quest. carousel, menu and openShop are shared navigation steps, and each
 * expects the hero to be standing in the world. Tests change shared static state such as gold,
 * item counts and the player's level, and later tests rely on those changes. test5 launches main
 * in two child JVMs, one saving and one loading from a shared home directory, and compares the
 * lines they print.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The carousel and its screens, pause, the shop and the in-game menu in one new game; then a save
 * that outlives the emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Runs once, so the new game and its finished first quest are shared by every test below.
	 */
	@BeforeClass
	public static void start() {
		GameDriver.start();
		GameDriver.newGame();
		GameDriver.finishQuest();
	}

	/**
	 * Uses a 20000 timeout, longer than the 10000 used elsewhere, for the load and restart steps
	 * that call it.
	 */
	static void waitForState(final int state) {
		GameDriver.waitFor("game state " + state, new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == state;
			}
		}, 20000);
	}

	/**
	 * From the world, opens the carousel's entry.
	 */
	static void carousel(int entry) {
		// Waits until the ! over the hero has stopped flashing, because the assertions below
		// expect the carousel to open on the first key press.
		GameDriver.waitFor("the ! to go", new GameDriver.Condition() {
			public boolean holds() {
				return !GameCanvas.flashing;
			}
		}, 10000);
		GameDriver.press(-6);
		assertEquals(9, MainMenuScreen.screenState);
		assertEquals(0, MainMenuScreen.cursor);
		// The cursor starts at 0 and DOWN moves it one entry at a time, wrapping after the sixth.
		// Callers must pass an index from 0 to 5, or this loop never ends.
		while (MainMenuScreen.cursor != entry) {
			GameDriver.press(Canvas.DOWN);
		}

		GameDriver.fire();
	}

	/**
	 * From the world, opens the in-game menu and moves its cursor to an entry.
	 */
	static void menu(int entry) {
		// Carousel entry 0 is the in-game menu.
		carousel(0);
		assertEquals(0, MainMenuScreen.screenState);
		assertTrue(MainMenuScreen.inGameMenu);
		// DOWN skips 载入 (entry 3) while no save exists, so menu(3) only works after a save, which
		// test4 makes first.
		while (MainMenuScreen.cursor != entry) {
			GameDriver.press(Canvas.DOWN);
		}
	}

	/**
	 * Walks into 小保 and waits for his shop.
	 */
	static void openShop() {
		GameDriver.walkInto(1, 3);
		// readUntil keeps going until gameState is 4, the shop.
		GameDriver.readUntil("the shop", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 4;
			}
		}, 10000);
	}

	@Test
	public void test1CarouselOpensItsScreens() {
		// Key -7 inside the in-game menu returns to the carousel (screenState 9), and UP from
		// entry 0 wraps to 5.
		carousel(0);
		GameDriver.press(-7);
		assertEquals("back to the carousel", 9, MainMenuScreen.screenState);
		GameDriver.press(Canvas.UP);
		assertEquals("six entries, wrapping", 5, MainMenuScreen.cursor);
		GameDriver.press(Canvas.DOWN);
		GameDriver.press(-7);
		assertEquals(0, GameCanvas.gameState);

		// Puts one each of items 0 and 1 in the bag and records attack, stats[4], so the equip
		// steps can be checked against that base.
		ItemShop shop = GameCanvas.itemShop;
		shop.addCount(0, 1);
		shop.addCount(1, 1);
		int attack = Player.stats[4];
		// Entry 4 opens the item list, gameState 2, which holds only the indices of owned items.
		carousel(4);
		assertEquals(2, GameCanvas.gameState);
		assertArrayEquals("物品 lists what he owns", new int[]{0, 1, 20}, ItemShop.currentList);
		GameDriver.press(-6);
		assertEquals(0, shop.equippedSlots[0]);
		assertEquals(0, shop.itemCounts[0]);
		// Attack is the recorded base plus column 2 of the equipped item's statTable row, not a
		// running sum. After the swap to item 1 it is base plus statTable[1][2], with item 0's
		// bonus gone.
		assertEquals(attack + GameData.statTable[0][2], Player.stats[4]);
		GameDriver.press(Canvas.DOWN);
		GameDriver.press(-6);
		assertEquals("the new weapon takes the slot", 1, shop.equippedSlots[0]);
		assertEquals("the old one is back in the bag", 1, shop.itemCounts[0]);
		assertEquals(attack + GameData.statTable[1][2], Player.stats[4]);
		// Setting stat 0 to 1 first makes the effect of item 20 visible: using it leaves stat 0 at
		// 41, and its count ends at 1.
		Player.stats[0] = 1;
		GameDriver.press(Canvas.DOWN);
		GameDriver.press(-6);
		assertEquals(1, shop.itemCounts[20]);
		assertEquals(41, Player.stats[0]);
		// The first -7 leaves the list for the carousel and the second leaves the carousel for the
		// world. Every screen below is closed with the same two presses.
		GameDriver.press(-7);
		assertEquals(9, MainMenuScreen.screenState);
		GameDriver.press(-7);

		// Entry 1 opens menuState 0. There -6 takes the weapon out of slot 0, which then reads -1,
		// puts it back in the bag and restores the base attack.
		carousel(1);
		assertEquals("装备", 0, shop.menuState);
		GameDriver.press(-6);
		assertEquals(-1, shop.equippedSlots[0]);
		assertEquals(1, shop.itemCounts[1]);
		assertEquals(attack, Player.stats[4]);
		GameDriver.press(-7);
		GameDriver.press(-7);

		carousel(2);
		assertEquals("属性", 1, shop.menuState);
		GameDriver.press(-7);
		GameDriver.press(-7);

		carousel(3);
		assertEquals("技能", 2, shop.menuState);
		// The skill view lists learned skill indices, and the new game has learned only skill 0.
		assertArrayEquals(new int[]{0}, ItemShop.currentList);
		GameDriver.press(-7);
		GameDriver.press(-7);

		carousel(5);
		assertEquals("任务", 4, shop.menuState);
		// The shown lines, joined without separators, must equal questTexts[0]. This shows that
		// wrapping only splits the text and drops no characters.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < GameDriver.canvas.textLines.size(); ++i) {
			text.append(GameDriver.canvas.textLines.elementAt(i));
		}

		assertEquals(GameData.questTexts[0], text.toString());
		GameDriver.press(-7);
		assertEquals("the quest text goes back to the world", 0, GameCanvas.gameState);
	}

	@Test
	public void test2HelpTopicLeavesTheHeroFreeToWalk() {
		// The first fire opens help and the second opens a topic. The four -7 presses then climb
		// back through the topic text, the topic list, the in-game menu and the carousel.
		menu(4);
		GameDriver.fire();
		GameDriver.fire();
		assertEquals("a help topic", 3, MainMenuScreen.screenState);
		GameDriver.press(-7);
		GameDriver.press(-7);
		GameDriver.press(-7);
		GameDriver.press(-7);
		assertEquals("back to the game", 0, GameCanvas.gameState);
		int row = GameCanvas.tileRow;
		int col = GameCanvas.tileCol;
		// One step down, or up when the tile below is blocked, shows the hero still moves after
		// leaving through help.
		GameDriver.walkTo(GameDriver.free(row + 1, col) ? row + 1 : row - 1, col);
	}

	@Test
	public void test2RightSoftKeyPausesAndResumes() {
		// Runs after the help test, from the world: -7 pauses to gameState 1 and screenState 6,
		// and -7 again resumes.
		GameDriver.press(-7);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(6, MainMenuScreen.screenState);
		GameDriver.press(-7);
		assertEquals(0, GameCanvas.gameState);
	}

	@Test
	public void test3ShopBuysSellsAndGrowsWithTheLevel() {
		ItemShop shop = GameCanvas.itemShop;
		// 100 gold covers one purchase of item 0, which costs 50 here.
		GameCanvas.gold = 100;
		openShop();
		assertTrue(ItemShop.showingList);
		assertArrayEquals(GameCanvas.gameData.shopLists[0], ItemShop.currentList);
		int count = shop.itemCounts[0];
		GameDriver.press(-6);
		assertEquals(50, GameCanvas.gold);
		assertEquals(count + 1, shop.itemCounts[0]);
		// At the cap of 999 the next purchase is refused, so both the count and the gold stay as
		// they were.
		shop.itemCounts[0] = 999;
		GameDriver.press(-6);
		assertEquals("no more than 999", 999, shop.itemCounts[0]);
		assertEquals(50, GameCanvas.gold);

		// RIGHT switches to the hero's own items. Selling item 0 pays a quarter of 50, rounded
		// down to 12, so gold goes from 50 to 62.
		GameDriver.press(Canvas.RIGHT);
		assertFalse("his own items", ItemShop.showingList);
		assertEquals(0, ItemShop.currentList[0]);
		GameDriver.press(-6);
		assertEquals("a quarter of the price", 62, GameCanvas.gold);
		assertEquals(998, shop.itemCounts[0]);
		GameDriver.press(Canvas.LEFT);
		assertTrue(ItemShop.showingList);
		GameDriver.press(-7);

		// The stock depends on the level: level 9 gives shopLists[1] and level 15 gives
		// shopLists[2]. The level is reset to 1 for the tests that follow.
		Player.level = 9;
		openShop();
		assertArrayEquals(GameCanvas.gameData.shopLists[1], ItemShop.currentList);
		GameDriver.press(-7);
		Player.level = 15;
		openShop();
		assertArrayEquals(GameCanvas.gameData.shopLists[2], ItemShop.currentList);
		GameDriver.press(-7);
		Player.level = 1;
	}

	@Test
	public void test4InGameMenuEntries() {
		menu(0);
		GameDriver.fire();
		assertEquals("返回游戏", 0, GameCanvas.gameState);

		// With no save yet, DOWN from 保存 (2) skips 载入 (3) and lands on 4. UP returns to 2, and
		// fire saves (screenState 5).
		menu(2);
		GameDriver.press(Canvas.DOWN);
		assertEquals("载入 is skipped without a save", 4, MainMenuScreen.cursor);
		GameDriver.press(Canvas.UP);
		GameDriver.fire();
		assertEquals("保存成功", 5, MainMenuScreen.screenState);
		GameDriver.fire();
		// Snapshots the state at the save. The arrays are cloned so that later changes to the live
		// arrays, such as addCount below, cannot alter the snapshot.
		int map = GameCanvas.mapId;
		int row = GameCanvas.tileRow;
		int col = GameCanvas.tileCol;
		int gold = GameCanvas.gold;
		int level = Player.level;
		int[] counts = (int[])GameCanvas.itemShop.itemCounts.clone();
		byte[] quests = (byte[])QuestManager.quests.clone();

		GameDriver.fire();
		assertEquals(0, GameCanvas.gameState);
		// Gold, item 25 and the map all change after the save, so the load must restore every
		// snapshot value.
		GameCanvas.gold += 500;
		GameCanvas.itemShop.addCount(25, 3);
		GameDriver.travel(3);

		menu(3);
		GameDriver.fire();
		// The comparisons wait until the load has brought the game back to gameState 0.
		waitForState(0);
		assertEquals(map, GameCanvas.mapId);
		assertEquals(row, GameCanvas.tileRow);
		assertEquals(col, GameCanvas.tileCol);
		assertEquals(gold, GameCanvas.gold);
		assertEquals(level, Player.level);
		assertArrayEquals(counts, GameCanvas.itemShop.itemCounts);
		assertArrayEquals(quests, QuestManager.quests);

		menu(4);
		GameDriver.fire();
		assertEquals("帮助", 3, MainMenuScreen.screenState);
		GameDriver.press(-7);
		// Help and settings each return the cursor to the entry that opened them, 4 and 5.
		assertEquals(4, MainMenuScreen.cursor);
		GameDriver.press(Canvas.DOWN);
		GameDriver.fire();
		assertEquals("设置", 1, MainMenuScreen.screenState);
		GameDriver.press(-7);
		assertEquals(5, MainMenuScreen.cursor);
		// Four UP presses from 5 reach 1, 重新开始. No entry is skipped now that a save exists.
		GameDriver.press(Canvas.UP);
		GameDriver.press(Canvas.UP);
		GameDriver.press(Canvas.UP);
		GameDriver.press(Canvas.UP);
		GameDriver.fire();
		waitForState(0);
		assertEquals("重新开始", 0, GameCanvas.mapId);
		assertTrue("the first scene plays again", GameDriver.finishQuest());
		assertEquals(0, ItemShop.questTextIndex);

		// Entry 6 goes back to the title. There, DOWN lands on 载入 at 1 instead of skipping it,
		// because the save above exists.
		menu(6);
		GameDriver.fire();
		assertEquals("回主菜单", 1, GameCanvas.gameState);
		assertEquals(0, MainMenuScreen.screenState);
		assertFalse(MainMenuScreen.inGameMenu);
		GameDriver.moveCursor(Canvas.DOWN);
		assertEquals("载入 on the title, now that there is a save", 1, MainMenuScreen.cursor);
		GameDriver.select();
		waitForState(0);
		assertEquals(map, GameCanvas.mapId);
		assertEquals(gold, GameCanvas.gold);

		// Entry 7 ends the MIDlet, so this has to be the last test that runs in this JVM.
		menu(7);
		GameDriver.fire();
		GameDriver.waitFor("退出", new GameDriver.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
			}
		}, 10000);
	}

	/**
	 * Runs this class's main in an emulator of its own, its record stores in files under home.
	 */
	static String runEmulator(File home, String what) throws Exception {
		// Starts a child JVM with the same Java and class path, using surefire's class path when
		// it is set. AWT runs headless, and user.home is set to home, so the emulator's
		// record-store files go under it. Error output is merged into standard output.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
			"-Duser.home=" + home, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			"MenuTest", what);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String result = null;
		// Reads until the child closes its output and keeps the last line starting with "GAME ",
		// or null if there is none. Draining the stream also stops a full pipe from stalling the
		// child.
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("GAME ")) {
				result = line;
			}
		}

		// An uncaught failure in main gives a nonzero exit code. The System.exit(0) that follows
		// the printed line gives 0.
		assertEquals(0, process.waitFor());
		return result;
	}

	@Test
	public void test5SaveOutlivesTheEmulator() throws Exception {
		// Both runs share one fresh temporary home, so the load run sees the record store that the
		// save run wrote.
		File home = Files.createTempDirectory("game").toFile();
		String saved = runEmulator(home, "save");
		String loaded = runEmulator(home, "load");
		// The save must report map 0, and the load must print the identical line, with row, column
		// and gold 321 all included.
		assertTrue(saved, saved.startsWith("GAME map 0"));
		assertEquals(saved, loaded);
	}

	/**
	 * save: a new game walks, earns gold and saves; load: the title's 载入 brings it back.
	 */
	public static void main(String[] args) {
		GameDriver.start("file");
		if (args[0].equals("save")) {
			GameDriver.newGame();
			GameDriver.finishQuest();
			// This position and 321 gold differ from a fresh game, so matching output shows the
			// load restored them and did not start anew.
			GameDriver.walkTo(5, 2);
			GameCanvas.gold = 321;
			menu(2);
			GameDriver.fire();
		} else {
			// On a new title, DOWN reaches 载入 only if the first run's save exists. Otherwise
			// waitForState(0) times out.
			GameDriver.moveCursor(Canvas.DOWN);
			GameDriver.select();
			waitForState(0);
		}

		System.out.println("GAME map " + GameCanvas.mapId + " at " + GameCanvas.tileRow + "," + GameCanvas.tileCol + " gold " + GameCanvas.gold);
		// System.exit ends the JVM even while emulator threads are still running.
		System.exit(0);
	}
}
