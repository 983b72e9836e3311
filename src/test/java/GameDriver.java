import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in a headless MicroEmulator, in this JVM, and plays it through its keys.
 */
class GameDriver {
	static GameCanvas canvas;
	static GameMIDlet midlet;
	static boolean sawSplash;
	// set by tests that want every battle won at once
	static boolean strong;

	interface Condition {
		boolean holds();
	}

	static void start() {
		start("memory");
	}

	/**
	 * Starts the MIDlet, its record stores kept in memory or in files, and waits for the title menu.
	 */
	static void start(final String rms) {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
			}
		}).start();
		waitFor("the game canvas", new Condition() {
			public boolean holds() {
				midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
				return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
			}
		}, 20000);
		canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
		sawSplash = MainMenuScreen.screenState == -2;
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return MainMenuScreen.screenState == 0 && !MainMenuScreen.inGameMenu;
			}
		}, 30000);
	}

	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ", menu "
					+ MainMenuScreen.screenState + ", map " + GameCanvas.mapId + " at " + GameCanvas.tileRow + "," + GameCanvas.tileCol
					+ ", busy " + GameCanvas.busy + ", quest " + QuestManager.currentQuest + ")");
			}

			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static int code(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/**
	 * Presses and releases a key: a game action such as Canvas.UP, or a soft key (-6, -7).
	 */
	static void press(int key) {
		hold(key, 80);
	}

	static void hold(int key, long millis) {
		awaitInput();
		int keyCode = key < 0 ? key : code(key);
		canvas.keyPressed(keyCode);
		sleep(millis);
		canvas.keyReleased(keyCode);
		sleep(150);
	}

	// a key pressed while a map or a scene loads is dropped
	static void awaitInput() {
		waitFor("the game to take keys", new Condition() {
			public boolean holds() {
				return GameCanvas.inputReady;
			}
		}, 3000);
	}

	/**
	 * Presses a key until the menu cursor moves: the title menu takes no key while it slides.
	 */
	static void moveCursor(int action) {
		final int from = MainMenuScreen.cursor;
		for (int tries = 0; tries < 30 && MainMenuScreen.cursor == from; ++tries) {
			press(action);
		}
	}

	/**
	 * Presses fire on the title menu until it takes the key (it takes none while it slides).
	 */
	static void select() {
		final int from = MainMenuScreen.screenState;
		for (int tries = 0; tries < 30 && MainMenuScreen.screenState == from && GameCanvas.gameState == 1; ++tries) {
			fire();
		}
	}

	static void fire() {
		press(Canvas.FIRE);
	}

	/**
	 * From the title menu, starts a new game and waits for the world.
	 */
	static void newGame() {
		select();
		waitFor("the world", new Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 0;
			}
		}, 20000);
	}

	/**
	 * Waits up to three seconds for a quest to start, then plays every line of its dialogues and
	 * wins its battles until it is over; false when none started.
	 */
	static boolean finishQuest() {
		for (long end = System.currentTimeMillis() + 3000; !GameCanvas.busy; sleep(20)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}

		readUntil("the quest to end", new Condition() {
			public boolean holds() {
				winBattles();
				return !GameCanvas.busy && GameCanvas.gameState == 0;
			}
		}, 120000);
		return true;
	}

	/**
	 * Waits for a condition, pressing fire on each line of dialogue shown meanwhile.
	 */
	static void readUntil(String what, final Condition condition, long millis) {
		waitFor(what, new Condition() {
			public boolean holds() {
				if (GameCanvas.showingText) {
					fire();
				}

				return condition.holds();
			}
		}, millis);
	}

	// the game actions that move the hero by one column (UP, DOWN) or one row (LEFT, RIGHT)
	static final int[][] MOVES = {{Canvas.UP, 0, -1}, {Canvas.DOWN, 0, 1}, {Canvas.LEFT, -1, 0}, {Canvas.RIGHT, 1, 0}};

	/**
	 * Holds a direction until the hero stands on another tile or a quest starts (or 400 ms, when
	 * the way is blocked or he only turns), then waits for the step to end. A key held against a
	 * character would start his talk again and again.
	 */
	static void step(int action) {
		final int row = GameCanvas.tileRow;
		final int col = GameCanvas.tileCol;
		final int keyCode = code(action);
		awaitInput();
		canvas.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 400;
		while (GameCanvas.tileRow == row && GameCanvas.tileCol == col && System.currentTimeMillis() < end && GameCanvas.gameState == 0
			&& !GameCanvas.busy) {
			sleep(10);
		}

		canvas.keyReleased(keyCode);
		settle();
	}

	static void settle() {
		waitFor("the step to end", new Condition() {
			public boolean holds() {
				return GameCanvas.gameState != 0 || !GameCanvas.moving && canvas.moveState == 0;
			}
		}, 5000);
	}

	static int[] link(int n) {
		return new int[]{GameCanvas.exitTable[(n - 1) * 3 + 1], GameCanvas.exitTable[(n - 1) * 3 + 2]};
	}

	static boolean free(int row, int col) {
		return row >= 0 && col >= 0 && row < GameCanvas.mapWidth && col < GameCanvas.mapHeight
			&& MapView.baseLayer[row][col] > 0 && MapView.objectLayer[row][col] == 0;
	}

	/**
	 * Walks to a tile along a shortest free path; fights off random battles on the way.
	 */
	static void walkTo(int row, int col) {
		for (int steps = 0; GameCanvas.tileRow != row || GameCanvas.tileCol != col; ++steps) {
			if (steps > 100) {
				throw new AssertionError("stuck at " + GameCanvas.tileRow + "," + GameCanvas.tileCol + " on the way to " + row + "," + col
					+ " facing " + canvas.facing + " (state " + GameCanvas.gameState + ", busy " + GameCanvas.busy + ")");
			}

			int[][] from = new int[GameCanvas.mapWidth * GameCanvas.mapHeight][];
			java.util.LinkedList queue = new java.util.LinkedList();
			queue.add(new int[]{row, col});
			from[row * GameCanvas.mapHeight + col] = new int[0];
			while (!queue.isEmpty()) {
				int[] at = (int[])queue.removeFirst();
				for (int i = 0; i < 4; ++i) {
					int r = at[0] - MOVES[i][1];
					int c = at[1] - MOVES[i][2];
					if (free(r, c) && from[r * GameCanvas.mapHeight + c] == null) {
						from[r * GameCanvas.mapHeight + c] = new int[]{i};
						queue.add(new int[]{r, c});
					}
				}
			}

			int[] move = from[GameCanvas.tileRow * GameCanvas.mapHeight + GameCanvas.tileCol];
			if (move == null || move.length == 0) {
				throw new AssertionError("no way to " + row + "," + col);
			}

			step(MOVES[move[0]][0]);
			winBattles();
		}
	}

	/**
	 * Walks next to a tile and turns to face it.
	 */
	static int face(int row, int col) {
		for (int i = 0; i < 4; ++i) {
			if (free(row - MOVES[i][1], col - MOVES[i][2])) {
				walkTo(row - MOVES[i][1], col - MOVES[i][2]);
				return MOVES[i][0];
			}
		}

		throw new AssertionError("nothing free beside " + row + "," + col);
	}

	/**
	 * While a battle runs, attacks (or closes the result) with fire.
	 */
	static void winBattles() {
		while (GameCanvas.gameState == 5 || GameCanvas.gameState == 3) {
			if (GameCanvas.gameState == 3) {
				if (strong) {
					Player.stats[0] = Player.stats[2];
					Player.stats[4] = 99999;
				}

				Player.menuCursors[0] = 0;
				fire();
			} else {
				sleep(30);
			}

			if (GameCanvas.gameState == 0) {
				settle();
			}
		}
	}

	/**
	 * Walks onto a link tile on the map's edge and out of the map.
	 */
	static void leaveBy(int n) {
		int[] at = link(n);
		walkTo(at[0], at[1]);
		for (int i = 0; i < 4; ++i) {
			int row = at[0] + MOVES[i][1];
			int col = at[1] + MOVES[i][2];
			for (int tries = 0; tries < 5 && !GameCanvas.busy && (row < 0 || col < 0 || row >= GameCanvas.mapWidth || col >= GameCanvas.mapHeight); ++tries) {
				step(MOVES[i][0]);
			}
		}
	}

	// for each map, its exits as {link, the map it leads to}
	static final int[][][] EXITS = {
		{{1, 3}, {2, 8}}, {{1, 3}}, {{1, 3}, {2, 7}},
		{{1, 0}, {2, 1}, {3, 2}, {4, 4}, {5, 9}, {6, 10}, {7, 11}, {8, 12}},
		{{1, 3}, {2, 5}}, {{1, 4}, {2, 6}}, {{1, 5}}, {{1, 2}, {2, 9}}, {{1, 0}}, {{1, 3}, {2, 7}},
		{{1, 3}}, {{1, 3}}, {{1, 3}, {2, 13}}, {{1, 12}, {2, 14}}, {{1, 13}, {2, 15}}, {{1, 14}}
	};

	/**
	 * Leaves the map by its exit to a neighbour; returns once the hero stands still again, on
	 * whichever map that is.
	 */
	static void go(int map) {
		for (int i = 0; i < EXITS[GameCanvas.mapId].length; ++i) {
			if (EXITS[GameCanvas.mapId][i][1] == map) {
				leaveBy(EXITS[GameCanvas.mapId][i][0]);
				finishQuest();
				return;
			}
		}

		throw new AssertionError("map " + GameCanvas.mapId + " does not join " + map);
	}

	/**
	 * Goes from map to map along the fewest exits.
	 */
	static void travel(int map) {
		while (GameCanvas.mapId != map) {
			int[] next = new int[16];
			java.util.Arrays.fill(next, -1);
			java.util.LinkedList queue = new java.util.LinkedList();
			queue.add(Integer.valueOf(map));
			next[map] = map;
			while (!queue.isEmpty()) {
				int to = ((Integer)queue.removeFirst()).intValue();
				for (int from = 0; from < 16; ++from) {
					for (int i = 0; i < EXITS[from].length; ++i) {
						if (EXITS[from][i][1] == to && next[from] < 0) {
							next[from] = to;
							queue.add(Integer.valueOf(from));
						}
					}
				}
			}

			int before = GameCanvas.mapId;
			go(next[before]);
			if (GameCanvas.mapId == before) {
				throw new AssertionError("the way from " + before + " to " + next[before] + " is closed");
			}
		}
	}

	/**
	 * Walks into the character standing on a link, which starts his talk.
	 */
	static void walkInto(int map, int link) {
		travel(map);
		int[] at = link(link);
		step(face(at[0], at[1]));
	}

	/**
	 * Walks into the character standing on a link and plays his talk to the end.
	 */
	static void talk(int map, int link) {
		walkInto(map, link);
		finishQuest();
	}

	/**
	 * Walks onto a link tile, which starts its scene, and plays it to the end.
	 */
	static void stand(int map, int link) {
		travel(map);
		int[] at = link(link);
		walkTo(at[0], at[1]);
		finishQuest();
	}
}
