import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one size cut row by row from one image, drawn through a clip so that a frame outside
 * the image draws nothing. A sprite has an anchor (the point of the frame placed at x, y), a
 * position, and frame sequences that draw(g) and drawAt play; a walking figure holds three frames
 * a direction instead.
 */
public class Sprite {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int anchorX;
	private int anchorY;
	private int x;
	private int y;
	private int frame;
	private byte[][] sequences = new byte[0][0];
	private byte[] delays;
	private int step;
	private int tick;
	private int walkStep;

	/**
	 * Set to 1 by MapView while it draws the objects that stand in front of the hero.
	 */
	public int visible;

	public Sprite(Image image, int frameWidth, int frameHeight) {
		this(frameWidth, frameHeight);
		this.image = image;
	}

	public Sprite(int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setAnchor(int x, int y) {
		this.anchorX = x;
		this.anchorY = y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Each sequence lists frame numbers; each frame of sequence i shows for delays[i] draws. Only
	 * the first sequence plays.
	 */
	public void setAnimations(byte[][] sequences, byte[] delays) {
		this.sequences = sequences;
		this.delays = delays;
		this.step = 0;
		this.tick = 0;
		if (sequences.length > 0) {
			this.frame = sequences[0][0];
		}
	}

	public void setFrameData(byte[] frames, byte delay) {
		this.setAnimations(new byte[][]{frames}, new byte[]{delay});
	}

	public void draw(Graphics g) {
		this.drawAt(g, this.x, this.y);
	}

	/**
	 * Draws the current frame at x, y, then moves the first sequence on.
	 */
	public void drawAt(Graphics g, int x, int y) {
		this.drawFrame(g, x, y, this.frame);
		if (this.sequences.length > 0 && ++this.tick >= this.delays[0]) {
			this.tick = 0;
			this.step = (this.step + 1) % this.sequences[0].length;
			this.frame = this.sequences[0][this.step];
		}
	}

	public void drawFrame(Graphics g, int x, int y, int frame) {
		this.drawClip(g, x, y, frame, 0, 0, this.frameWidth, this.frameHeight);
	}

	/**
	 * Draws a whole frame whose source lies (sx, sy) further into the image.
	 */
	public void drawTile(Graphics g, int x, int y, int frame, int sx, int sy) {
		this.drawClip(g, x, y, frame, sx, sy, this.frameWidth, this.frameHeight);
	}

	/**
	 * Draws the width by height part of the frame that starts at (sx, sy) inside it.
	 */
	public void drawClip(Graphics g, int x, int y, int frame, int sx, int sy, int width, int height) {
		if (this.image == null) {
			return;
		}

		int columns = Math.max(1, this.image.getWidth() / this.frameWidth);
		int left = x - this.anchorX;
		int top = y - this.anchorY;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(left, top, width, height);
		g.drawImage(this.image, left - sx - frame % columns * this.frameWidth, top - sy - frame / columns * this.frameHeight, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * A walking figure: each call shows the next of the three frames of direction 0..3.
	 */
	public void setWalkFrame(int direction) {
		this.frame = direction * 3 + this.walkStep;
		this.walkStep = (this.walkStep + 1) % 3;
	}

	/**
	 * The next walking frame starts from step n of its direction.
	 */
	public void setStandFrame(int n) {
		this.walkStep = n;
	}

	/**
	 * Faces direction 0..3 on its first frame.
	 */
	public void setTurnFrame(int direction) {
		this.frame = direction * 3;
	}
}
