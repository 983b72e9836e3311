import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the MIDP host calls: it creates the game canvas once and shows it.
 */
public class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}

		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
