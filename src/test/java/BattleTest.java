/*
 * Plays battles from start to end through GameDriver's key presses, and checks the results in the
 * game's public statics and, for Player's private phase, by reflection. The tests share one
 * running game and run in name order, so each starts where the one before left off: test5 ends on
 * the title menu, and test6 therefore begins a new game. A battle comes up in two states, 5 while
 * it loads and 3 while its screen runs, and state 0 is the map again. GameDriver.strong refills HP
 * and raises attack before each fire, so a fight is won on the first blow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Random battles on 城外空地1, a boss fight that the story starts, and a defeat; one new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@BeforeClass
	public static void start() {
		GameDriver.start();
		GameDriver.newGame();
		GameDriver.finishQuest();
		GameDriver.travel(9);
	}

	/**
	 * Walks to and fro in the middle of 城外空地1 until a battle's screen is up; a battle met on
	 * the way there is won at once.
	 */
	static void meetEnemies() {
		// Strong only for this walk, so a battle met on the way is won at once; stepping left and
		// right in turn then keeps the hero near 5,5.
		GameDriver.strong = true;
		GameDriver.walkTo(5, 5);
		GameDriver.strong = false;
		// The loop ends as soon as the state leaves the map, which is state 5 while the battle
		// loads; the wait below covers the loading.
		for (int i = 0; GameCanvas.gameState == 0; ++i) {
			GameDriver.step(i % 2 == 0 ? Canvas.LEFT : Canvas.RIGHT);
			assertTrue("a random battle within 200 steps", i < 200);
		}

		GameDriver.waitFor("the battle", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 3;
			}
		}, 10000);
	}

	static void backOnTheMap() {
		GameDriver.waitFor("the map again", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 0;
			}
		}, 10000);
		GameDriver.settle();
	}

	/**
	 * Moves the war menu's command cursor to a command and presses fire.
	 */
	static void command(int command) {
		// DOWN moves the command cursor on modulo 4, so from any start three presses at most reach
		// a command; 30 only bounds a menu that takes no keys.
		for (int tries = 0; Player.menuCursors[0] != command; ++tries) {
			assertTrue("the war menu takes keys", tries < 30);
			GameDriver.press(Canvas.DOWN);
		}

		GameDriver.fire();
	}

	// the war menu's phase, private to Player: 0 the hero chooses, 3 won
	static int phase() {
		try {
			Field field = Player.class.getDeclaredField("phase");
			field.setAccessible(true);
			return field.getInt(GameCanvas.player);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens the war menu's list of items (1) or skills (2), moves its cursor to an entry and
	 * presses fire.
	 */
	static void choose(int command, int list, int index) {
		command(command);
		// The list's cursor is menuCursors[3 - menu]: the items list (command 2) keeps it in
		// menuCursors[1], the skills list (command 1) in menuCursors[2].
		while (Player.menuCursors[list] != index) {
			GameDriver.press(Canvas.DOWN);
		}

		GameDriver.fire();
	}

	/**
	 * Plays a turn as a player would: 人参 when HP runs low, 无极 while MP lasts, else an attack;
	 * fire closes the result.
	 */
	static void playTurn() {
		int[] counts = GameCanvas.itemShop.itemCounts;
		int phase = phase();
		if (phase == 3) {
			// Phase 3 shows the result, and fire ends the battle.
			GameDriver.fire();
		} else if (phase != 0) {
			// Phases 1, 2 and 4 play out on the game's own ticks.
			GameDriver.sleep(50);
		} else if (Player.stats[0] < Player.stats[2] / 3 && counts[21] > 0) {
			// the items list shows the owned ones from 20 on
			choose(2, 1, counts[20] > 0 ? 1 : 0);
		} else if (Player.stats[1] >= GameCanvas.gameData.skillCosts[5]) {
			// Skill 5 is at list position 5 only while skills 0..5 are all learned, as test6 sets
			// up.
			choose(1, 2, 5);
		} else {
			command(0);
		}
	}

	@Test
	public void test1RandomBattleWonByAttacks() {
		Player player = GameCanvas.player;
		meetEnemies();
		int level = Player.level;
		int maxHp = Player.stats[2];
		// One point short of the next level, so the experience from any win raises the level.
		Player.experience = player.expTable[level - 1] - 1;
		int gold = GameCanvas.gold;
		int row = GameCanvas.tileRow;
		int col = GameCanvas.tileCol;
		int exp = Player.experience;
		int[] enemies = {player.enemyId, player.secondEnemyId};
		int gained = 0;
		int paid = 0;
		for (int i = 0; i <= player.extraEnemyCount; ++i) {
			assertTrue("enemies of the map's row", enemies[i] == 0 || enemies[i] == 1);
			gained += GameData.enemyStats[enemies[i]][5];
			paid += GameData.enemyStats[enemies[i]][6];
		}

		GameDriver.winBattles();
		backOnTheMap();
		assertEquals(9, GameCanvas.mapId);
		// The step that met the battle may already have moved him, so one tile off is allowed.
		assertTrue("where he stood", Math.abs(GameCanvas.tileRow - row) + Math.abs(GameCanvas.tileCol - col) <= 1);
		assertEquals(exp + gained, Player.experience);
		assertEquals(gold + paid, GameCanvas.gold);
		assertEquals("the experience was due for a level", level + 1, Player.level);
		// For example, with no HP from equipment, a base of 200 gains 200 / 4 = 50.
		assertEquals("max HP rose by a quarter with the level", maxHp + maxHp / 4, Player.stats[2]);
		assertEquals("the level up restores HP", Player.stats[2], Player.stats[0]);
		assertEquals("and MP", Player.stats[3], Player.stats[1]);
	}

	@Test
	public void test2ItemHealsAndSkillSpendsMp() {
		meetEnemies();
		// HP this low lets an item's heal show.
		Player.stats[0] = 10;
		int count = GameCanvas.itemShop.itemCounts[20];
		command(2);
		// The first fire opens the items list; this one uses the entry under its remembered
		// cursor.
		GameDriver.fire();
		assertEquals(count - 1, GameCanvas.itemShop.itemCounts[20]);
		assertTrue("回生水 heals 40", Player.stats[0] > 10);

		// Lets the hero's action and the enemies' actions, 8 ticks each, run back to the war menu.
		GameDriver.sleep(2500);
		Player.stats[1] = Player.stats[3];
		int mp = Player.stats[1];
		command(1);
		GameDriver.fire();
		// With two live enemies a skill opens the choice of target, which takes one more fire.
		if (GameCanvas.player.extraEnemyCount == 1) {
			GameDriver.fire();
		}

		// MP is spent only when the hero's action runs, some ticks after the key.
		GameDriver.waitFor("the skill", new GameDriver.Condition() {
			public boolean holds() {
				return Player.stats[1] < Player.stats[3];
			}
		}, 5000);
		assertEquals("九穗禾 costs its skill cost", mp - GameCanvas.gameData.skillCosts[0], Player.stats[1]);
		GameDriver.strong = true;
		GameDriver.winBattles();
		GameDriver.strong = false;
		backOnTheMap();
	}

	@Test
	public void test3FleeFromARandomBattle() {
		meetEnemies();
		int exp = Player.experience;
		// Fire on 逃跑 in a random battle shows the result (phase 3); the second fire ends the
		// battle.
		command(3);
		GameDriver.fire();
		backOnTheMap();
		assertEquals(9, GameCanvas.mapId);
		assertEquals("fleeing earns nothing", exp, Player.experience);
	}

	@Test
	public void test4BossFightStartedByTheStoryIsWonAndTheQuestGoesOn() {
		// Quests hold four values each; this sets value 1 of quest 7, so that walking onto link 2
		// of map 10 starts the story's fight.
		QuestManager.quests[(7 - 1) * 4 + 1] = 1;
		GameDriver.strong = true;
		GameDriver.travel(10);
		int[] at = GameDriver.link(2);
		GameDriver.walkTo(at[0], at[1]);
		GameDriver.waitFor("the battle", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 3;
			}
		}, 10000);
		assertEquals("怨灵", 12, GameCanvas.player.enemyId);
		assertFalse(GameCanvas.player.randomBattle);
		command(3);
		// In a battle the story starts, 逃跑 only shows a notice, so the state stays 3.
		GameDriver.fire();
		GameDriver.sleep(500);
		assertEquals("no fleeing from the story's fights", 3, GameCanvas.gameState);
		GameDriver.finishQuest();
		GameDriver.strong = false;
		assertEquals("skill 1 learned after the fight", 1, GameCanvas.itemShop.learnedSkills[1]);
		assertEquals(6, ItemShop.questTextIndex);
		assertEquals(1, QuestManager.quests[(8 - 1) * 4 + 1]);
	}

	@Test
	public void test5DefeatShowsGameOverThenTheTitle() {
		GameDriver.travel(9);
		GameDriver.walkTo(5, 5);
		// Set after the walk, because wins on the way under strong would refill HP; attack 0 still
		// deals the minimum damage of 1.
		Player.stats[0] = 1;
		Player.stats[4] = 0;
		meetEnemies();
		GameDriver.waitFor("game over", new GameDriver.Condition() {
			public boolean holds() {
				if (GameCanvas.gameState == 3) {
					// Fire attacks, and each enemy hit takes at least 1, so HP 1 reaches 0 and the
					// game-over screen follows.
					GameDriver.fire();
				}

				return GameCanvas.gameState == 1 && MainMenuScreen.screenState == 8;
			}
		}, 15000);
		GameDriver.waitFor("the title", new GameDriver.Condition() {
			public boolean holds() {
				return MainMenuScreen.screenState == 0 && !MainMenuScreen.inGameMenu;
			}
		}, 20000);
	}

	/**
	 * From a new game, a hero with what a player holds by 冥王之殿 (level 13, the second shop tier's
	 * best, the story's skills and items, potions) walks there and wins 17 and 18 back to back.
	 */
	@Test
	public void test6LastTwoFightsWonBackToBackAtLevel13() {
		GameDriver.newGame();
		GameDriver.finishQuest();
		ItemShop shop = GameCanvas.itemShop;
		Player.level = 13;
		// The experience that took level 12 to 13.
		Player.experience = GameCanvas.player.expTable[11];
		shop.equippedSlots = new int[]{2, 7, 12, 17};
		for (int i = 0; i < 6; ++i) {
			shop.learnedSkills[i] = 1;
		}

		shop.addCount(21, 20);
		shop.addCount(24, 20);
		for (int item = 26; item < 29; ++item) {
			shop.addCount(item, 1);
		}

		GameCanvas.player.updateStats();
		Player.stats[0] = Player.stats[2];
		Player.stats[1] = Player.stats[3];
		QuestManager.quests[(22 - 1) * 4 + 1] = 1;
		GameDriver.travel(15);
		int[] at = GameDriver.link(2);
		GameDriver.walkTo(at[0], at[1]);
		GameDriver.waitFor("the scene", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.busy;
			}
		}, 5000);
		// One flag per enemy id 0..18.
		final boolean[] fought = new boolean[19];
		GameDriver.readUntil("the last fights won", new GameDriver.Condition() {
			public boolean holds() {
				assertFalse("game over", GameCanvas.gameState == 1 && MainMenuScreen.screenState == 8);
				if (GameCanvas.gameState == 3) {
					fought[GameCanvas.player.enemyId] = true;
					// Called on every poll; playTurn itself waits while the phase is neither 0 nor
					// 3.
					playTurn();
				}

				return !GameCanvas.busy && GameCanvas.gameState == 0;
			}
		}, 300000);
		assertTrue("冥王", fought[17]);
		assertTrue(fought[18]);
		assertEquals(20, ItemShop.questTextIndex);
	}
}
