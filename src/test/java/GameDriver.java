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

	interface Condition {
		boolean holds();
	}

	/**
	 * Starts the MIDlet and waits for the title menu.
	 */
	static void start() {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
			}
		}).start();
		waitFor("the game canvas", new Condition() {
			public boolean holds() {
				midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
				return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
			}
		}, 20000);
		canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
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
				throw new AssertionError("timed out waiting for " + what);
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
		int keyCode = key < 0 ? key : code(key);
		canvas.keyPressed(keyCode);
		sleep(millis);
		canvas.keyReleased(keyCode);
		sleep(150);
	}

	static void fire() {
		press(Canvas.FIRE);
	}

	/**
	 * From the title menu, starts a new game and waits for the world.
	 */
	static void newGame() {
		fire();
		waitFor("the world", new Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 0;
			}
		}, 20000);
	}

	/**
	 * Plays every line of the dialogue on screen and waits until the running quest is over.
	 */
	static void finishQuest() {
		waitFor("the quest to end", new Condition() {
			public boolean holds() {
				if (GameCanvas.showingText) {
					press(Canvas.FIRE);
				}

				return !GameCanvas.busy && !GameCanvas.showingText && GameCanvas.gameState == 0;
			}
		}, 60000);
	}

	/**
	 * Walks one tile, or turns, in a game direction (Canvas.UP, DOWN, LEFT, RIGHT).
	 */
	static void step(int action) {
		hold(action, 60);
		waitFor("the step to end", new Condition() {
			public boolean holds() {
				return !GameCanvas.moving && canvas.moveState == 0;
			}
		}, 5000);
	}
}
