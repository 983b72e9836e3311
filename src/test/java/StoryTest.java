import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The story from the new game to the ending, as the quest tables carry it, its fights won at once.
 */
public class StoryTest {
	// each step after the first: talk to the character on a link, or stand on a link tile; map,
	// link, then the quest text it leaves
	static final Object[][] STEPS = {
		{"talk", 1, 2, 1}, {"talk", 2, 3, 2}, {"talk", 4, 3, 3}, {"talk", 5, 3, 4}, {"talk", 6, 2, 5},
		{"stand", 10, 2, 6}, {"talk", 5, 3, 21}, {"stand", 9, 2, 7}, {"talk", 7, 3, 8}, {"talk", 6, 2, 9},
		{"talk", 1, 2, 10}, {"talk", 2, 3, 11}, {"stand", 11, 2, 12}, {"talk", 2, 3, 13}, {"stand", 8, 2, 14},
		{"talk", 2, 3, 15}, {"talk", 7, 4, 16}, {"talk", 2, 3, 17}, {"stand", 13, 3, 18}, {"talk", 14, 3, 19},
		{"stand", 15, 2, 20}
	};

	@Test
	public void storyPlaysFromTheFirstSceneToTheEnding() {
		GameDriver.start();
		GameDriver.strong = true;
		GameDriver.newGame();
		GameDriver.finishQuest();
		for (int i = 0; i < STEPS.length; ++i) {
			Object[] step = STEPS[i];
			if (step[0].equals("talk")) {
				GameDriver.talk(((Integer)step[1]).intValue(), ((Integer)step[2]).intValue());
			} else {
				GameDriver.stand(((Integer)step[1]).intValue(), ((Integer)step[2]).intValue());
			}

			assertEquals("the text of step " + (i + 1), ((Integer)step[3]).intValue(), ItemShop.questTextIndex);
			if (i == 7) {
				assertEquals("the secret entrance leads to 仓库", 7, GameCanvas.mapId);
			}
		}

		int[] owned = GameCanvas.itemShop.learnedSkills;
		for (int skill = 0; skill < 6; ++skill) {
			assertEquals("skill " + skill, 1, owned[skill]);
		}

		assertEquals("never skill 6", 0, owned[6]);
		for (int item = 26; item < 29; ++item) {
			assertEquals("item " + item, 1, GameCanvas.itemShop.itemCounts[item]);
		}

		GameDriver.walkInto(0, 3);
		GameDriver.readUntil("the win picture", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 0 && MapView.sprites[0] == null;
			}
		}, 30000);
		GameDriver.waitFor("the title after the ending", new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 1 && MainMenuScreen.screenState == 0 && !MainMenuScreen.inGameMenu;
			}
		}, 30000);
	}
}
