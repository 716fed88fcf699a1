import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws Images broken into an array of euqal size animation frames. Note: Frames are numbered from left to right, top to bottom.
 * Images are assumed to be an integer multiple of the frame width and height. */
public class AnimatedSprite {
	public boolean centered;
	/** The currently displayed Frame */
	private int currentFrame;
	/** Total Number of frames in this Animated sprite.*/
	int frameCount;
	/** The Height of a Frame */
	int frameHeight;
	/** The Width of a Frame */
	int frameWidth;
	/** The image source with the Frames on it */
	Image image;
	/** Number of rows of frames in the image */
	int rows;
	int columns;

	/** Constructs Animated Sprite
	 * @param atlas A Source Image.
	 * @param frameWidth The width of a single frame. One requirement: ( atlas.width % frameWidth ) == 0
	 * @param frameHeight The height of a Single frame. One requirement: ( atlas.height % frameHeight ) == 0 */
	public AnimatedSprite(Image atlas, int frameWidth, int frameHeight) {
		if (atlas == null) {
			throw new NullPointerException("Source Image is Null");
		}
		if (frameWidth == 0) {
			throw new IllegalArgumentException("Invalid FRAME WIDTH");
		}
		if (frameHeight == 0) {
			throw new IllegalArgumentException("Invalid FRAME Height");
		}
		if (atlas.getWidth() % frameWidth != 0) {
			throw new IllegalArgumentException("IMAGE WIDTH is not an integer multiple of the Frame Width");
		}
		if (atlas.getHeight() % frameHeight != 0) {
			throw new IllegalArgumentException("IMAGE HIGHT is not an integer multiple of the Frame Height");
		}
		
		this.image = atlas;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.rows = atlas.getHeight() / frameHeight;
		this.columns = atlas.getWidth() / frameWidth;
		currentFrame = 0;
		this.frameCount = columns * rows;
	}

	/** Constructs Animated Sprite<p> The Data is assumed to be in a Single Row. Ie <i>frameCount x 1</i>
	 * @param atlas
	 * @param frameCount
	 * @see #AnimatedSprite(Image, int , int) */
	public AnimatedSprite(Image atlas, int frameCount) {
		this(atlas);

		this.frameCount = frameCount;
		this.frameWidth = frameWidth / frameCount;
		this.columns = frameCount;
	}

	/** Constructs Animated Sprite
	 * @param image The source image object with a null pointer check.
	 * @exception NullPointerException If the input parameter is a null pointer
	 * @see #AnimatedSprite(Image, int , int) */
	public AnimatedSprite(Image image) {
		if (image == null) {
			throw new NullPointerException("demo");
		}
		this.image = image;
		frameCount = 1;
		this.frameWidth = image.getWidth();
		this.frameHeight = image.getHeight();
		currentFrame = 0;
		rows = 1;
		columns = 1;
	}

	/** Gets the current frame being displayed. If the frame needs to be incremented to the next step, see nextFrame()
	 * @see #nextFrame()
	 * @see #setFrame(int) */
	public final int getCurrentFrame() {
		return currentFrame;
	}

	/** Checks if the current frame is the last frame in the animated sprite sequence. */
	public final boolean isLastFrame() {
		if (currentFrame == frameCount - 1) {
			return true;
		} else {
			return false;
		}
	}

	/** Sets the current frame to the next one in the sequence. When the current frame number becomes the frameCount, it wraps to zero seamlessly. */
	public final void nextFrame() {
		currentFrame = (++currentFrame) % frameCount;
	}

	public final void draw(Graphics g, int cx, int cy) {
		if (centered) {
			g.setClip(cx - frameWidth / 2, cy - frameHeight / 2, frameWidth, frameHeight);
			g.drawImage(image, cx - frameWidth / 2 - ((currentFrame % columns) * frameWidth), cy - frameHeight / 2 - ((currentFrame / columns) * frameHeight),
					Graphics.TOP + Graphics.LEFT);
		} else {
			g.setClip(cx, cy, frameWidth, frameHeight);
			g.drawImage(image, cx - ((currentFrame % columns) * frameWidth), cy - ((currentFrame / columns) * frameHeight), Graphics.TOP + Graphics.LEFT);
		}
		g.setClip(0, 0, 176, 208);
	}

	/** Sets the frame to the previous one in the series. If the current frame is the first frame. The current frame is not changed. */
	public final void previousFrame() {
		currentFrame = (currentFrame - 1) < 0 ? currentFrame : (currentFrame - 1);
	}

	public final void setImage(Image im, int width, int current) {
		image = null;
		System.gc();
		this.image = im;
		frameCount = width;
		this.frameWidth = image.getWidth();
		this.frameHeight = image.getHeight();
		this.currentFrame = current;

		this.frameWidth = frameWidth / width;
		this.columns = width;
		rows = 1;
	}

	/** Sets the current Sequence Frame
	 * @param seq The index of the sequence animation frames.
	 * @exception java.lang.IllegalArgumentException If the sequence index number is out of range.
	 * @see #AnimatedSprite(Image, int, int) */
	public final void setFrame(int seq) {
		if ((seq < 0) || (seq >= frameCount)) {
			throw new IllegalArgumentException("Invalid Sequence Index");
		} else {
			currentFrame = seq;
		}
	}
}
