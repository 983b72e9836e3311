import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero's stats and the battle screen. GameCanvas's state 5 loads a battle's images into the
 * public fields below, then state 3 runs update, paint and handleKey until the battle ends.
 */
public class Player implements GameConstants {
	/**
	 * HP, MP, max HP, max MP, attack, magic attack, defence.
	 */
	public static int[] stats = new int[7];
	public static int level;
	public static int experience;

	/**
	 * The war menu's remembered cursors: command, item and skill; the save keeps the skill.
	 */
	public static int[] menuCursors = new int[3];

	/**
	 * Experience that takes level i + 1 to the next level; the last level goes no further.
	 */
	public int[] expTable = {30, 80, 160, 280, 450, 700, 1000, 1400, 1900, 2500,
		3300, 4300, 5500, 7000, 9000, 11500, 14500, 18000, 22000, 99999};

	// frame width and height of enemies 0..18, and the frames they play while they wait
	public int[][] enemySizes = {
		{40, 40}, {40, 40}, {44, 48}, {44, 48}, {48, 52}, {48, 52}, {50, 56}, {50, 56}, {54, 60},
		{54, 60}, {60, 64}, {60, 64}, {50, 70}, {40, 70}, {40, 70}, {80, 90}, {70, 90}, {90, 100},
		{90, 100}
	};
	public byte[][] enemyFrames = {
		{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
		{0, 1}, {0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1, 2, 1},
		{0, 1, 2, 1}
	};
	// frame width and height of the three boss spells
	public int[][] bossMagicSizes = {{40, 160}, {40, 160}, {60, 160}};

	public boolean randomBattle;
	public int enemyId;
	public int secondEnemyId;
	public int extraEnemyCount;
	public boolean isBoss;
	public int battleStep;
	public Image battleBackground;
	public Image warMenuImage;
	public Image digitsImage;
	public Image digitsImageDark;
	public Image digitsImageWhite;
	public Sprite[] enemySprites;
	public Sprite monsterSprite;
	public Sprite bossMagicSprite;
	public Sprite fightSprite;
	public Sprite attackEffect;
	public Sprite skipSprite;

	private GameCanvas canvas;
	private String[] commands = {"攻击", "法术", "物品", "逃跑"};
	// 0 the hero chooses, 1 the hero acts, 2 an enemy acts, 3 won, 4 lost
	private int phase;
	// 0 commands, 1 skills, 2 items, 3 the target of an attack or skill
	private int menu;
	private int[] enemyHp = new int[2];
	private int target;
	private int actor;
	private int skill = -1;
	private int effect;
	private int dealt;
	private int taken;
	private String[] results;

	public Player(GameCanvas canvas) {
		this.canvas = canvas;
		this.reset();
	}

	public void reset() {
		level = 1;
		experience = 0;
		menuCursors = new int[3];
		this.updateStats();
		stats[0] = stats[2];
		stats[1] = stats[3];
	}

	/**
	 * The level's base values plus columns 0..4 of the equipped items; HP and MP stay within the
	 * maxima. Each level past the first adds a quarter to HP, MP, attack and magic attack, as the
	 * enemies' HP grows along the story, and 6 to defence.
	 */
	public void updateStats() {
		int l = level - 1;
		int[] values = {200, 40, 40, 40, 8 + 6 * l};
		for (int i = 0; i < l; ++i) {
			for (int stat = 0; stat < 4; ++stat) {
				values[stat] += values[stat] / 4;
			}
		}

		int[] slots = GameCanvas.itemShop.equippedSlots;
		for (int i = 0; i < slots.length; ++i) {
			for (int stat = 0; stat < 5 && slots[i] >= 0; ++stat) {
				values[stat] += GameData.statTable[slots[i]][stat];
			}
		}

		for (int stat = 0; stat < 5; ++stat) {
			stats[stat + 2] = values[stat];
		}

		stats[0] = Math.min(stats[0], stats[2]);
		stats[1] = Math.min(stats[1], stats[3]);
	}

	/**
	 * Adds to HP (0) or MP (1), up to its maximum.
	 */
	public void restoreStat(int stat, int amount) {
		stats[stat] = Math.min(stats[stat] + amount, stats[stat + 2]);
	}

	public int statPercent(int stat) {
		return stats[stat + 2] > 0 ? stats[stat] * 100 / stats[stat + 2] : 0;
	}

	public int experiencePercent() {
		return Math.min(100, experience * 100 / this.expTable[level - 1]);
	}

	/**
	 * After a load: the stats follow the loaded level and equipment, and the war menu's cursors
	 * that the save does not keep start at the top.
	 */
	public void restoreState() {
		menuCursors[0] = 0;
		menuCursors[1] = 0;
		this.updateStats();
	}

	/**
	 * A random battle meets one or two enemies of the map's row; a scripted one fights enemies[0]
	 * alone. The last value is not used by this battle screen.
	 */
	public void startBattle(byte[] enemies, boolean random, byte unused) {
		this.randomBattle = random;
		this.extraEnemyCount = 0;
		this.enemySprites = null;
		this.monsterSprite = null;
		if (random) {
			this.enemyId = enemies[GameCanvas.random(enemies.length)];
			if (GameCanvas.chance(40)) {
				this.extraEnemyCount = 1;
				this.secondEnemyId = enemies[GameCanvas.random(enemies.length)];
			}
		} else {
			this.enemyId = enemies[0];
		}

		GameCanvas.inBattle = true;
		this.canvas.changeState((byte)5);
	}

	/**
	 * Sets the enemies' HP and opens the war menu; the loading steps may call it more than once.
	 */
	public void prepareBattle() {
		this.enemyHp[0] = GameData.enemyStats[this.enemyId][0];
		this.enemyHp[1] = this.extraEnemyCount == 1 ? GameData.enemyStats[this.secondEnemyId][0] : 0;
		this.phase = 0;
		this.menu = 0;
		this.target = 0;
		this.taken = 0;
		this.results = null;
	}

	private int enemyOf(int i) {
		return i == 0 ? this.enemyId : this.secondEnemyId;
	}

	private int[] ownedSkills() {
		return GameCanvas.itemShop.filterNonZero(GameCanvas.itemShop.learnedSkills, 0, GameCanvas.gameData.skillCosts.length);
	}

	private int[] usableItems() {
		return GameCanvas.itemShop.filterNonZero(GameCanvas.itemShop.itemCounts, 20, 26);
	}

	/**
	 * The skills or the items the open list shows.
	 */
	private int[] entries() {
		return this.menu == 1 ? this.ownedSkills() : this.usableItems();
	}

	private static int damage(int power, int defence) {
		return Math.max(1, power - defence / 2 + GameCanvas.random(power / 8 + 1));
	}

	public boolean handleKey(int key) {
		if (this.phase == 3 && (key == 8 || key == -6)) {
			this.endBattle();
			return true;
		}

		if (this.phase != 0) {
			return true;
		}

		int[] list = this.entries();
		int index = this.menu == 0 ? 0 : 3 - this.menu;
		switch (key) {
			case 1:
			case 6:
				if (this.menu < 3) {
					int size = this.menu == 0 ? 4 : list.length;
					menuCursors[index] = size == 0 ? 0 : (menuCursors[index] + (key == 1 ? size - 1 : 1)) % size;
				}
				break;
			case 2:
			case 5:
				if (this.menu == 3 && this.enemyHp[1 - this.target] > 0) {
					this.target = 1 - this.target;
				}
				break;
			case -7:
				this.menu = 0;
				break;
			case -6:
			case 8:
				this.choose(list);
		}

		return true;
	}

	private void choose(int[] list) {
		switch (this.menu) {
			case 0:
				this.skill = -1;
				switch (menuCursors[0]) {
					case 0:
						this.chooseTarget();
						return;
					case 1:
					case 2:
						this.menu = menuCursors[0];
						if (menuCursors[3 - this.menu] >= this.entries().length) {
							menuCursors[3 - this.menu] = 0;
						}
						return;
					default:
						if (this.randomBattle) {
							this.results = new String[]{"逃跑成功"};
							this.phase = 3;
						} else {
							this.canvas.showNotice("无法逃跑");
						}
						return;
				}
			case 1:
				if (list.length > 0 && stats[1] >= GameCanvas.gameData.skillCosts[list[menuCursors[2]]]) {
					this.skill = list[menuCursors[2]];
					this.chooseTarget();
				}
				return;
			case 2:
				if (list.length > 0) {
					GameCanvas.itemShop.useItem(list[menuCursors[1]]);
					this.effect = 2;
					this.act();
				}
				return;
			default:
				this.act();
		}
	}

	private void chooseTarget() {
		this.target = this.enemyHp[0] > 0 ? 0 : 1;
		this.effect = this.skill < 0 ? 0 : 1;
		if (this.extraEnemyCount == 1 && this.enemyHp[0] > 0 && this.enemyHp[1] > 0) {
			this.menu = 3;
		} else {
			this.act();
		}
	}

	private void act() {
		this.menu = 0;
		this.phase = 1;
		this.battleStep = 0;
	}

	public void update() {
		if (this.phase == 4 && ++this.battleStep > 20) {
			this.canvas.changeState((byte)1);
		}

		if (this.phase != 1 && this.phase != 2 || ++this.battleStep < 8) {
			return;
		}

		this.battleStep = 0;
		if (this.phase == 1) {
			if (this.effect < 2) {
				int power = stats[4];
				if (this.skill >= 0) {
					stats[1] -= GameCanvas.gameData.skillCosts[this.skill];
					power = GameCanvas.gameData.skillPowers[this.skill] + stats[5] * 2;
				}

				this.dealt = damage(power, GameData.enemyStats[this.enemyOf(this.target)][4]);
				this.enemyHp[this.target] = Math.max(0, this.enemyHp[this.target] - this.dealt);
			}

			if (this.enemyHp[0] + this.enemyHp[1] == 0) {
				this.win();
				return;
			}

			this.actor = this.enemyHp[0] > 0 ? 0 : 1;
			this.phase = 2;
			return;
		}

		this.taken = damage(GameData.enemyStats[this.enemyOf(this.actor)][2], stats[6]);
		stats[0] = Math.max(0, stats[0] - this.taken);
		if (stats[0] == 0) {
			this.phase = 4;
		} else if (this.actor == 0 && this.enemyHp[1] > 0) {
			this.actor = 1;
		} else {
			this.phase = 0;
		}
	}

	/**
	 * Experience, gold and a chance of each enemy's drop; then a level up when it is due, which
	 * restores HP and MP.
	 */
	private void win() {
		int exp = 0;
		int gold = 0;
		String drops = "";
		for (int i = 0; i <= this.extraEnemyCount; ++i) {
			int id = this.enemyOf(i);
			exp += GameData.enemyStats[id][5];
			gold += GameData.enemyStats[id][6];
			int[] row = GameCanvas.gameData.dropTable[id];
			int item = row[GameCanvas.random(row.length)];
			if (GameCanvas.chance(50) && GameCanvas.itemShop.addCount(item, 1)) {
				drops = drops + " " + GameCanvas.gameData.itemNames[item];
			}
		}

		experience += exp;
		GameCanvas.gold += gold;
		this.results = new String[]{"经验 +" + exp, "金钱 +" + gold, drops.length() > 0 ? "获得" + drops : ""};
		while (level < this.expTable.length && experience >= this.expTable[level - 1]) {
			++level;
			this.updateStats();
			stats[0] = stats[2];
			stats[1] = stats[3];
			this.results[2] = this.results[2] + " 升级！";
		}

		this.phase = 3;
	}

	private void endBattle() {
		GameCanvas.scripting = true;
		this.canvas.changeState((byte)5);
	}

	private int enemyX(int i) {
		return this.extraEnemyCount == 0 ? 70 : 45 + 55 * i;
	}

	private int enemyY(int i) {
		return this.extraEnemyCount == 0 ? 170 : 150 + 50 * i;
	}

	/**
	 * Draws value with the ten digits of image, each a tenth of its width.
	 */
	private void drawDigits(Graphics g, Image image, int value, int x, int y) {
		if (image == null) {
			return;
		}

		String text = String.valueOf(value);
		int width = image.getWidth() / 10;
		for (int i = 0; i < text.length(); ++i) {
			g.setClip(x + i * width, y, width, image.getHeight());
			g.drawImage(image, x + i * width - (text.charAt(i) - 48) * width, y, 20);
		}

		g.setClip(0, 0, 240, 320);
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.battleBackground != null) {
			g.drawImage(this.battleBackground, 0, 0, 20);
		}

		for (int i = 0; i <= this.extraEnemyCount; ++i) {
			if (this.enemyHp[i] > 0) {
				this.enemySprites[i].drawAt(g, this.enemyX(i), this.enemyY(i));
			}
		}

		if (this.monsterSprite != null) {
			this.monsterSprite.drawFrame(g, 10, 10, 0);
			g.setColor(16711680);
			g.fillRect(12, 14, 53 * this.enemyHp[0] / GameData.enemyStats[this.enemyId][0], 7);
		}

		if (this.phase == 1) {
			this.fightSprite.drawFrame(g, 180, 210, this.battleStep / 3);
			this.attackEffect.drawFrame(g, this.enemyX(this.target), this.enemyY(this.target) - 10, this.effect * 4 + this.battleStep / 2);
		} else {
			this.fightSprite.drawAt(g, 180, 210);
		}

		if (this.phase == 2 && this.isBoss && this.bossMagicSprite != null) {
			this.bossMagicSprite.drawAt(g, 180, 210);
		}

		if (this.phase == 2 && this.effect < 2) {
			this.drawDigits(g, this.digitsImage, this.dealt, this.enemyX(this.target) - 10, this.enemyY(this.target) - 60);
		} else if (this.phase == 0 && this.taken > 0) {
			this.drawDigits(g, this.digitsImageDark, this.taken, 170, 150);
		} else if (this.phase == 1 && this.effect == 2) {
			this.drawDigits(g, this.digitsImageWhite, stats[0], 170, 150);
		}

		if (this.menu == 3) {
			this.skipSprite.drawFrame(g, this.enemyX(this.target), this.enemyY(this.target) - 80, 0);
		}

		this.paintMenu(g);
	}

	private void paintMenu(Graphics g) {
		if (this.warMenuImage != null) {
			g.drawImage(this.warMenuImage, 0, 240, 20);
		}

		g.setColor(16777215);
		g.drawString("生命 " + stats[0] + "/" + stats[2], 130, 250, 20);
		g.drawString("魔法 " + stats[1] + "/" + stats[3], 130, 270, 20);
		if (this.results != null) {
			for (int i = 0; i < this.results.length; ++i) {
				g.drawString(this.results[i], 10, 250 + 20 * i, 20);
			}

			return;
		}

		String[] lines = this.commands;
		int chosen = menuCursors[0];
		if (this.menu == 1 || this.menu == 2) {
			int[] list = this.entries();
			chosen = menuCursors[3 - this.menu];
			lines = new String[list.length];
			for (int i = 0; i < list.length; ++i) {
				lines[i] = this.menu == 1 ? GameCanvas.gameData.skillNames[list[i]] + " " + GameCanvas.gameData.skillCosts[list[i]]
					: GameCanvas.gameData.itemNames[list[i]] + " " + GameCanvas.itemShop.itemCounts[list[i]];
			}
		}

		int first = Math.max(0, chosen - 3);
		for (int i = first; i < lines.length && i < first + 4; ++i) {
			g.setColor(i == chosen && this.phase == 0 ? 16776960 : 16777215);
			g.drawString(lines[i], 10, 250 + 17 * (i - first), 20);
		}
	}
}
