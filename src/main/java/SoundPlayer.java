import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the background tune through a MIDP media Player. Where the tune cannot be loaded or
 * played (no sound device), every call does nothing, so the game goes on in silence.
 */
public class SoundPlayer {
	private Player player;

	public void load(String path) {
		try {
			InputStream in = this.getClass().getResourceAsStream(path);
			this.player = Manager.createPlayer(in, "audio/midi");
			this.player.realize();
		} catch (Exception e) {
			this.player = null;
		}
	}

	public void setLoopCount(int count) {
		if (this.player != null) {
			this.player.setLoopCount(count);
		}
	}

	public void play() {
		try {
			if (this.player != null) {
				this.player.start();
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Stops the tune where it is; play resumes it from there.
	 */
	public void pause() {
		try {
			if (this.player != null) {
				this.player.stop();
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Stops the tune and releases the player.
	 */
	public void stop() {
		this.pause();
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}

	public boolean isPlaying() {
		return this.player != null && this.player.getState() == Player.STARTED;
	}
}
