/*
 * Keeps the player's inventory counts, equipped items and learned skills, and draws and drives
 * both a buy/sell shop and a five-page menu. In the shop, paint picks the buy or sell view from
 * showingList, and onKeyPressed moves the cursor, flips views and buys or sells one unit. In the
 * menu, paintMenu draws the page chosen by menuState, and onKeyReleased scrolls or acts on it.
 * Both screens share the static currentList with cursor and scrollOffset. open() must run after
 * menuState changes, because the skill and item pages read the currentList it builds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemShop implements GameConstants {
	/**
	 * Set to false whenever the shop closes through onKeyPressed.
	 */
	public static boolean shopRequested = false;
	private GameCanvas canvas;
	private Sprite productSprite;
	private Image goldIcon;
	private static Image slotIcon;
	public static Sprite titleIcon;
	private static Image pageArrowIcon;

	/**
	 * One entry per equipment slot, holding an item id; reset() marks empty slots with -1.
	 */
	public int[] equippedSlots = new int[4];

	/**
	 * Indexed by item id; addCount keeps each count at or below 999.
	 */
	public int[] itemCounts = new int[29];

	/**
	 * A positive entry marks the skill at that index as learned; filterNonZero turns these into
	 * the ids listed on menu page 2.
	 */
	public int[] learnedSkills;

	public int cursor = 0;

	/**
	 * Index of the first visible row, since the grid shows five rows.
	 */
	public int scrollOffset;

	/**
	 * Menu page: 0 equipment, 1 stats, 2 skills, 3 items, 4 quest text.
	 */
	public int menuState = 0;

	private int listSize;
	public static int[] currentList;

	public static int questTextIndex = 0;

	/**
	 * True shows the shop's stock with buy prices; false shows owned items with sell prices.
	 */
	public static boolean showingList;

	public static String separator = " / ";

	public ItemShop(GameCanvas canvas) {
		this.scrollOffset = 0;
		this.canvas = canvas;
		this.productSprite = new Sprite(GameCanvas.loadImage("/images/product.png"), 18, 18);
		slotIcon = GameCanvas.loadImage("/images/product1.png");
		titleIcon = new Sprite(GameCanvas.loadImage("/images/bagtitle.png"), 29, 17);
		this.goldIcon = GameCanvas.loadImage("/images/gold.png");
		pageArrowIcon = GameCanvas.loadImage("/images/wen.png");
	}

	/**
	 * Columns 0 and 1 of the stat table restore stats 0 and 1, which paintMenu shows as life and
	 * magic. The count is not checked here, so handleAction only calls this when the count is
	 * positive.
	 */
	public void useItem(int itemId) {
		if (GameData.statTable[itemId][0] != 0) {
			GameCanvas.player.restoreStat(0, GameData.statTable[itemId][0]);
		}

		if (GameData.statTable[itemId][1] != 0) {
			GameCanvas.player.restoreStat(1, GameData.statTable[itemId][1]);
		}

		--this.itemCounts[itemId];
	}

	public void reset() {
		this.itemCounts = null;
		this.itemCounts = new int[29];
		this.equippedSlots = new int[]{-1, -1, -1, -1};
		this.learnedSkills = new int[]{1, 0, 0, 0, 0, 0, 0};
	}

	private boolean equip(int itemId) {
		// each equipment slot holds five consecutive item ids
		int slot = itemId / 5;
		// Equipping over a filled slot returns the old item to the inventory. For example,
		// equipping id 7 into slot 1 while it holds id 6 gives id 6 one more and id 7 one less.
		if (this.equippedSlots[slot] == -1) {
			this.equippedSlots[slot] = itemId;
			--this.itemCounts[itemId];
		} else {
			++this.itemCounts[this.equippedSlots[slot]];
			this.equippedSlots[slot] = itemId;
			--this.itemCounts[itemId];
		}

		GameCanvas.player.updateStats();
		return true;
	}

	/**
	 * The slot must be filled, since an index of -1 would fail; handleAction checks this first.
	 */
	private boolean unequip(int slot) {
		++this.itemCounts[this.equippedSlots[slot]];
		this.equippedSlots[slot] = -1;
		GameCanvas.player.updateStats();
		return true;
	}

	public void paint(Graphics graphics) {
		if (showingList) {
			this.paintBuyView(graphics);
		} else {
			this.paintSellView(graphics);
		}

	}

	/**
	 * Mode 2 lists every stocked item with its owned count, and price mode 1 shows the full price.
	 * The length check keeps an empty list from being indexed.
	 */
	public void paintBuyView(Graphics graphics) {
		this.drawItemGrid(graphics, 2, this.cursor, this.scrollOffset, currentList);
		if (this.cursor < currentList.length) {
			this.drawItemInfo(graphics, currentList[this.cursor], 1);
		}

		this.canvas.drawButtons(graphics, 2, 4, 306);
		titleIcon.drawFrame(graphics, 63, 29, 7);
		titleIcon.drawFrame(graphics, 92, 29, 6);
		titleIcon.drawFrame(graphics, 63, 29, 8);
		this.drawGold(graphics, 165, 30);
	}

	/**
	 * Mode 0 names only items with a positive count, and price mode 2 shows the quarter price that
	 * sellItem pays.
	 */
	public void paintSellView(Graphics graphics) {
		this.drawItemGrid(graphics, 0, this.cursor, this.scrollOffset, currentList);
		if (this.cursor < currentList.length) {
			this.drawItemInfo(graphics, currentList[this.cursor], 2);
		}

		this.canvas.drawButtons(graphics, 3, 4, 306);
		titleIcon.drawFrame(graphics, 63, 29, 7);
		titleIcon.drawFrame(graphics, 92, 29, 6);
		titleIcon.drawFrame(graphics, 92, 29, 8);
		this.drawGold(graphics, 165, 30);
	}

	private void drawGold(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		// Anchor 24 is TOP|RIGHT, so the label ends at x; anchor 20 used elsewhere is TOP|LEFT.
		graphics.drawString("金钱:", x, y, 24);
		this.canvas.drawNumber(graphics, GameCanvas.gold, x, y + 3, 0, 1);
	}

	/**
	 * The cost is the column 5 price times the amount. Gold is only taken after addCount succeeds,
	 * so a purchase refused by the 999 cap costs nothing. For example, a price of 40 with 30 gold
	 * returns false.
	 */
	private boolean buyItem(int itemId, int amount) {
		if (GameData.statTable[itemId][5] * amount > GameCanvas.gold) {
			return false;
		} else if (this.addCount(itemId, amount)) {
			GameCanvas.gold -= GameData.statTable[itemId][5] * amount;
			return true;
		} else {
			return false;
		}
	}

	public boolean addCount(int itemId, int amount) {
		// For example, 998 owned plus 2 gives 1000, so nothing is added.
		if (this.itemCounts[itemId] + amount > 999) {
			return false;
		} else {
			this.itemCounts[itemId] += amount;
			return true;
		}
	}

	private void sellItem(int itemId, int amount) {
		if (this.itemCounts[itemId] <= 0) {
		}else {
			// items sell for a quarter of their price
			GameCanvas.gold += GameData.statTable[itemId][5] / 4 * amount;
			this.itemCounts[itemId] -= amount;
		}
	}

	private void drawEquipment(Graphics graphics) {
		// A total of 4 rows never shows the scroll bar, which needs more than 5.
		this.drawFrame(graphics, true, this.cursor, this.cursor, 4);

		for(int row = 0; row < GameCanvas.gameData.categoryNames.length; ++row) {
			if (this.cursor == row) {
				graphics.setColor(6697728);
			} else {
				graphics.setColor(16777215);
			}

			// Rows sit 31 pixels apart from y 60, lining up with the highlight bars drawFrame
			// places at 56 + 31 × row.
			this.productSprite.drawFrame(graphics, 45, row * 31 + 60, row);
			graphics.drawString(GameCanvas.gameData.categoryNames[row], 75, row * 31 + 60, 20);
			graphics.drawString(this.equippedSlots[row] < 0 ? "" : GameCanvas.gameData.itemNames[this.equippedSlots[row]], 185, row * 31 + 60, 24);
			if (row == this.cursor && this.equippedSlots[row] >= 0) {
				this.drawItemInfo(graphics, this.equippedSlots[row], 0);
			}
		}

		if (this.equippedSlots[this.cursor] >= 0) {
			// Button set 6 offers removal only when the slot is filled; otherwise set -1 is drawn.
			this.canvas.drawButtons(graphics, 6, 4, 306);
		} else {
			this.canvas.drawButtons(graphics, -1, 4, 306);
		}

	}

	// priceMode: 0 shows no price, 1 the buying price, otherwise the selling price
	public void drawItemInfo(Graphics graphics, int itemId, int priceMode) {
		graphics.drawImage(GameCanvas.talkBox, 0, 260, 20);
		// Ids 0–19 are equipment, so their frame is the slot number 0–3. Ids 20–22 use frame 4,
		// 23–25 frame 5, 26 frame 6, 27 frame 7, and the rest frame 8.
		int iconFrame;
		if (itemId < 20) {
			iconFrame = itemId / 5;
		} else if (itemId < 23) {
			iconFrame = 4;
		} else if (itemId < 26) {
			iconFrame = 5;
		} else if (itemId < 27) {
			iconFrame = 6;
		} else if (itemId < 28) {
			iconFrame = 7;
		} else {
			iconFrame = 8;
		}

		graphics.setColor(16777215);
		graphics.drawRect(6, 275, 26, 26);
		graphics.drawImage(slotIcon, 8, 277, 20);
		this.productSprite.drawFrame(graphics, 10, 279, iconFrame);
		int statCount = 0;

		// Non-zero stats fill a two-row layout column by column. statCount / 2 picks the column
		// and statCount % 2 the row, so the third stat shown goes to x 115, y 270.
		for(int stat = 0; stat < 5; ++stat) {
			if (GameData.statTable[itemId][stat] != 0) {
				graphics.drawString(new StringBuffer().append(GameCanvas.gameData.statNames[stat]).append(":").append(GameData.statTable[itemId][stat]).toString(), 55 + 60 * (statCount / 2), 270 + 20 * (statCount % 2), 0);
				++statCount;
			}
		}

		if (priceMode > 0) {
			graphics.drawImage(this.goldIcon, 180, 285, 0);
			// Any mode other than 1 shows the quarter price, matching sellItem.
			this.canvas.drawNumber(graphics, priceMode != 1 ? GameData.statTable[itemId][5] / 4 : GameData.statTable[itemId][5], 200, 286, 0, 2);
		}

	}

	private void drawOwnedItems(Graphics graphics) {
		this.drawItemGrid(graphics, 0, this.cursor, this.scrollOffset, currentList);
		if (this.cursor < currentList.length && this.itemCounts[currentList[this.cursor]] > 0) {
			this.drawItemInfo(graphics, currentList[this.cursor], 0);
		}

		if (currentList.length > 0) {
			if (this.itemCounts[currentList[this.cursor]] == 0) {
				this.canvas.drawButtons(graphics, -1, 4, 306);
			} else if (currentList[this.cursor] < 20) {
				// Equipment ids below 20 get button set 5 and the others set 7, mirroring the
				// equip-or-use choice in handleAction.
				this.canvas.drawButtons(graphics, 5, 4, 306);
			} else {
				this.canvas.drawButtons(graphics, 7, 4, 306);
			}
		}

	}

	/**
	 * highlightRow is the on-screen row, 0–4, while position is the absolute index used to place
	 * the scroll thumb.
	 */
	private void drawFrame(Graphics graphics, boolean withRows, int highlightRow, int position, int total) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(6316080);
		graphics.fillRect(32, 24, 178, 192);
		graphics.setColor(2827027);
		graphics.drawRect(32, 24, 177, 191);
		graphics.drawLine(33, 47, 209, 47);
		graphics.drawRect(35, 27, 171, 20);
		graphics.drawRect(35, 50, 171, 162);
		graphics.drawRect(40, 55, 151, 152);
		graphics.setColor(9524770);
		graphics.fillRect(41, 56, 150, 151);
		graphics.setColor(3289618);
		graphics.fillRect(196, 55, 6, 153);
		if (withRows) {
			for(int row = 0; row < 4; ++row) {
				graphics.setColor(11170885);
				graphics.drawLine(41, 83 + 31 * row, 190, 83 + 31 * row);
				graphics.setColor(7487250);
				graphics.drawLine(41, 84 + 31 * row, 190, 84 + 31 * row);
				graphics.setColor(4405270);
				graphics.drawLine(41, 85 + 31 * row, 190, 85 + 31 * row);
				graphics.setColor(2827027);
				graphics.drawLine(41, 86 + 31 * row, 190, 86 + 31 * row);
			}

			graphics.setColor(15250051);
			graphics.fillRect(41, 56 + 31 * highlightRow, 150, 26);
			graphics.setColor(9524770);
			graphics.drawRect(43, 56 + 31 * highlightRow, 146, 26);
			// scroll bar thumb, only when the list does not fit on one page
			if (total > 5) {
				graphics.setColor(9408355);
				// For example, position 3 of 10 puts the thumb at y 55 + 459 / 10 = 100, with a
				// height of 15.
				graphics.fillRect(196, 55 + 153 * position / total, 6, 153 / total);
			}
		}

		this.drawPageArrow(graphics, 73, 25, true);
		this.drawPageArrow(graphics, 157, 25, true);
		this.drawPageArrow(graphics, 73, 48, true);
		this.drawPageArrow(graphics, 157, 48, true);
		this.drawPageArrow(graphics, 73, 211, false);
		this.drawPageArrow(graphics, 157, 211, false);
	}

	private void drawPageArrow(Graphics graphics, int x, int y, boolean top) {
		// The 12×4 clip shows one strip of the image. The bottom variant draws the image 4 pixels
		// higher, so its lower strip shows, and the full clip is restored afterwards.
		graphics.setClip(x, y, 12, 4);
		if (top) {
			graphics.drawImage(pageArrowIcon, x, y, 20);
		} else {
			graphics.drawImage(pageArrowIcon, x, y - 4, 20);
		}

		graphics.setClip(0, 0, 240, 320);
	}

	// mode: 0 owned items with a count, 1 skills with their cost, 2 all listed items
	public void drawItemGrid(Graphics graphics, int mode, int selected, int offset, int[] items) {
		this.drawFrame(graphics, true, selected - offset, selected, items.length);
		graphics.setColor(16777215);

		// Rows run from offset to offset + 5, or to the list end if fewer remain. With 7 items and
		// offset 2 this draws indexes 2–6.
		for(int index = offset; index < (items.length - offset >= 5 ? 5 + offset : items.length); ++index) {
			if (selected == index) {
				graphics.setColor(6697728);
			} else {
				graphics.setColor(16777215);
			}

			// Items with a zero count leave their row blank in mode 0.
			if (mode == 0 && this.itemCounts[items[index]] > 0) {
				graphics.drawString(GameCanvas.gameData.itemNames[items[index]], 45, (index - offset) * 31 + 60, 20);
				graphics.drawString(String.valueOf(this.itemCounts[items[index]]), 185, (index - offset) * 31 + 60, 24);
			}

			if (mode == 1) {
				// Skills whose cost exceeds stat 1 are drawn in a dimmer color.
				if (GameCanvas.player.stats[1] < GameCanvas.gameData.skillCosts[items[index]]) {
					graphics.setColor(2704714);
				}

				graphics.drawString(GameCanvas.gameData.skillNames[items[index]], 45, (index - offset) * 31 + 60, 20);
				// Shows the cost against the current stats[1] value.
				graphics.drawString(new StringBuffer().append(String.valueOf(GameCanvas.gameData.skillCosts[items[index]])).append(separator).append(GameCanvas.player.stats[1]).toString(), 185, (index - offset) * 31 + 60, 24);
			}

			if (mode == 2) {
				graphics.drawString(GameCanvas.gameData.itemNames[items[index]], 45, (index - offset) * 31 + 60, 20);
				graphics.drawString(String.valueOf(this.itemCounts[items[index]]), 185, (index - offset) * 31 + 60, 24);
			}
		}

	}

	/**
	 * Only ±1 moves are handled. The cursor stays within [0, length − 1] and the offset shifts so
	 * the cursor stays among the five visible rows. With 8 items, cursor 4 and offset 0, a move
	 * down gives cursor 5 and offset 1. An empty list never moves.
	 */
	private void moveCursor(int direction) {
		if (direction == -1 || direction == 1) {
			this.listSize = currentList.length;

			if (direction == -1 && this.cursor > 0) {
				--this.cursor;
				if (this.cursor - this.scrollOffset < 0) {
					--this.scrollOffset;
				}
			} else if (direction == 1 && this.cursor < this.listSize - 1) {
				++this.cursor;
				if (this.cursor - this.scrollOffset >= 5) {
					++this.scrollOffset;
				}
			}

		}
	}

	public void paintMenu(Graphics graphics) {
		
		switch(this.menuState) {
		case 0:
			this.drawEquipment(graphics);
			break;
		case 1:
			this.drawFrame(graphics, false, 0, 0, 0);
			this.canvas.drawNothing(graphics);
			graphics.setColor(255, 255, 255);
			graphics.drawString(new StringBuffer().append("生命：").append(GameCanvas.player.stats[0]).append(separator).append(GameCanvas.player.stats[2]).toString(), 45, 60, 0);
			graphics.drawString(new StringBuffer().append("魔法：").append(GameCanvas.player.stats[1]).append(separator).append(GameCanvas.player.stats[3]).toString(), 45, 80, 0);
			graphics.drawString(new StringBuffer().append("物攻：").append(GameCanvas.player.stats[4]).toString(), 45, 100, 0);
			graphics.drawString(new StringBuffer().append("魔攻：").append(GameCanvas.player.stats[5]).toString(), 45, 120, 0);
			graphics.drawString(new StringBuffer().append("防御：").append(GameCanvas.player.stats[6]).toString(), 45, 140, 0);
			// Player.level must be at least 1 to index expTable.
			graphics.drawString(new StringBuffer().append("经验：").append(Player.experience).append(separator).append(GameCanvas.player.expTable[Player.level - 1]).toString(), 45, 160, 0);
			graphics.drawString(new StringBuffer().append("金钱：").append(GameCanvas.gold).toString(), 45, 180, 0);
			this.canvas.drawButtons(graphics, -1, 4, 306);
			break;
		case 2:
			this.canvas.drawNothing(graphics);
			this.drawItemGrid(graphics, 1, this.cursor, this.scrollOffset, currentList);
			this.canvas.drawButtons(graphics, -1, 4, 306);
			break;
		case 3:
			this.drawOwnedItems(graphics);
			break;
		case 4:
			this.drawFrame(graphics, false, 0, 0, 0);
			this.canvas.drawNothing(graphics);
			graphics.setColor(16777215);

			// The lines come from wrapText in open(), spaced 24 pixels apart.
			for(int line = 0; line < this.canvas.textLines.size(); ++line) {
				graphics.drawString((String)this.canvas.textLines.elementAt(line), 50, 60 + line * 24, 0);
			}

			this.canvas.drawButtons(graphics, -1, 4, 306);
		}

		// Frame menuState + 1 titles the page; frame 8 is drawn over it on every page.
		titleIcon.drawFrame(graphics, 106, 29, this.menuState + 1);
		titleIcon.drawFrame(graphics, 106, 29, 8);
	}

	private void handleAction() {
		switch(this.menuState) {
		case 3:
			// This guard covers an out-of-range cursor and items whose count has dropped to zero.
			if (this.cursor >= currentList.length || this.itemCounts[currentList[this.cursor]] <= 0) {
				return;
			}

			if (currentList[this.cursor] < 20) {
				this.equip(currentList[this.cursor]);
				return;
			}

			this.useItem(currentList[this.cursor]);
			return;
		case 0:
			// Only a filled slot is emptied, which meets unequip's precondition.
			if (this.equippedSlots[this.cursor] >= 0) {
				GameCanvas.itemShop.unequip(this.cursor);
			}

			return;
		default:
		}
	}

	/**
	 * Pages 3 and 2 rebuild currentList from positive counts or learned skills; other pages keep
	 * the previous list. Page 4 wraps the current quest text to width 130, and every other page
	 * clears the text lines.
	 */
	public void open() {
		this.listSize = 1;
		if (this.menuState == 3) {
			currentList = this.filterNonZero(this.itemCounts, 0, this.itemCounts.length);
		} else if (this.menuState == 2) {
			currentList = this.filterNonZero(this.learnedSkills, 0, this.learnedSkills.length);
		}

		this.cursor = 0;
		this.scrollOffset = 0;
		if (this.menuState == 4) {
			this.canvas.wrapText(GameData.questTexts[questTextIndex], 130);
		} else {
			this.canvas.textLines.removeAllElements();
		}

	}

	/**
	 * Pages 2 and 3 use list movement. Page 0 wraps around the category count, falling through
	 * into the default case. Pages 1 and 4 keep listSize 1, so the modulo holds the cursor at 0.
	 */
	private void scrollCursor(int direction) {
		this.listSize = 1;
		if (this.menuState == 3 || this.menuState == 2) {
			this.moveCursor(direction);
			return;
		}

		switch(this.menuState) {
		case 0:
			this.listSize = GameCanvas.gameData.categoryNames.length;
		case 1:
		default:
			if (this.menuState != 3 && this.listSize != 0 && this.menuState != 2) {
				// For example, with 4 categories, moving up from 0 gives (0 − 1 + 4) % 4 = 3.
				this.cursor = (this.cursor + direction + this.listSize) % this.listSize;
			}

		}
	}

	// returns the indexes in [from, to) whose value is positive
	public int[] filterNonZero(int[] values, int from, int to) {
		// The first pass counts matches so the result array has exact size; for example, {0, 3, 0,
		// 1} gives {1, 3}, and no positive entries give an empty array.
		int count = 0;

		for(int i = from; i < to; ++i) {
			if (values[i] > 0) {
				++count;
			}
		}

		int[] result = new int[count];
		int pos = 0;

		for(int i = from; i < to; ++i) {
			if (values[i] > 0) {
				result[pos] = i;
				++pos;
			}
		}

		return result;
	}
	public boolean onKeyPressed(int keyCode) {
		switch(keyCode) {
		case -7:
			shopRequested = false;
			GameCanvas.gameState = 0;
			return true;
		case -6:
			// In game state 4, the select key buys or sells one unit of the item at the cursor,
			// depending on the view. In any other state it closes the shop.
			if (GameCanvas.gameState == 4) {
				if (this.cursor < currentList.length) {
					if (showingList) {
						this.buyItem(currentList[this.cursor], 1);
						return true;
					}
					this.sellItem(currentList[this.cursor], 1);
				}
				return true;
			}
			shopRequested = false;
			GameCanvas.gameState = 0;
			return true;
		case 1:
			this.moveCursor(-1);
			return true;
		case 2:
		case 5:
			// Flipping views loads the stock list for GameCanvas.shopListIndex or the owned items,
			// then returns the cursor to the top.
			showingList = !showingList;
			if (showingList) {
				currentList = GameCanvas.gameData.shopLists[GameCanvas.shopListIndex];
			} else {
				currentList = this.filterNonZero(this.itemCounts, 0, this.itemCounts.length);
			}

			this.cursor = 0;
			this.scrollOffset = 0;
			return true;
		case 6:
			this.moveCursor(1);
			return true;
		}
		// Returning false lets the caller handle keys this screen ignores.
		return false;
	}

	public boolean onKeyReleased(int keyCode) {
		switch(keyCode) {
		case -7:
			this.canvas.textLines.removeAllElements();
			// Leaving the quest page goes to screen state 0 with game state 0; every other page
			// goes to screen state 9 with game state 1.
			if (this.menuState == 4) {
				MainMenuScreen.screenState = 0;
				GameCanvas.gameState = 0;
			} else {
				MainMenuScreen.screenState = 9;
				GameCanvas.gameState = 1;
			}

			return true;
		case -6:
			this.handleAction();
			return true;
		case 1:
			this.scrollCursor(-1);
			return true;
		case 6:
			this.scrollCursor(1);
			return true;
		default:
			return false;
		}
	}
}
