import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation read from the resource packs.
 *
 * Ids are resource descriptors (file << 16 | entry, see GameScreen.loadResourceBytes). A sprite
 * entry is a table of big-endian shorts:
 *
 *   n, then n frame records of five shorts { image, x, y, ms, file }
 *
 * image/file: the frame picture is the PNG entry (file << 16 | image), read with
 *             GameScreen.getImage (so the data entry and its images are different entries);
 * x, y:       offset of the picture's top-left from the reference point, so getRefX() = -x and
 *             getRefY() = -y (for the ending animation 458752 they are its scroll path points);
 * ms:         how long the frame shows; 0 or less holds the frame.
 *
 * loadData returns that table as it is, so getDataOffset() is 0 and the record reading in
 * DCWind (count, then records of five shorts) walks exactly the frame table.
 */
public class Sprite {

	/** Length of one frame record in shorts. */
	private static final int REC = 5;

	/** The frame table (shared with the caller, never written). */
	private short[] data;
	/** One picture per frame. */
	private Image[] images;
	private int frameCount;
	private int frame;
	/** Milliseconds spent on the current frame. */
	private int time;
	private boolean loop;
	private boolean finished;

	public Sprite(final short[] data, final boolean loop) {
		this.data = data;
		this.loop = loop;
		frameCount = data[0];
		images = new Image[frameCount];
		for (int i = 0; i < frameCount; i++) {
			final int p = 1 + i * REC;
			images[i] = GameScreen.getImage((data[p + 4] << 16) | (data[p] & 0xFFFF));
		}
	}

	/** Reads the frame table of a sprite entry. */
	public static short[] loadData(final int id) {
		final byte[] b = GameScreen.loadResourceBytes(id);
		final short[] s = new short[b.length >> 1];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) ((b[i << 1] << 8) | (b[(i << 1) + 1] & 0xFF));
		}
		return s;
	}

	/**
	 * A menu icon with one frame per state (0 normal, 1 selected, 2 pressed), each the first
	 * frame of the matching id.
	 */
	public static short[] loadSequence(final int[] ids) {
		final short[] s = new short[1 + ids.length * REC];
		s[0] = (short) ids.length;
		for (int i = 0; i < ids.length; i++) {
			System.arraycopy(loadData(ids[i]), 1, s, 1 + i * REC, REC);
		}
		return s;
	}

	/** A plain picture entry; the two ints are unused (always 0, 1). */
	public static Image loadImage(final int id, final int a, final int b) {
		return GameScreen.getImage(id);
	}

	/**
	 * Nothing needs preloading: every sprite reads its entries on demand through the
	 * GameScreen cache. Kept as a no-op so repeated calls are harmless.
	 */
	public static void loadAll() throws IOException {
	}

	/** Advances the animation by ms milliseconds. */
	public void update(final int ms) {
		if (finished) {
			return;
		}
		time += ms;
		int d;
		while ((d = data[4 + frame * REC]) > 0 && time >= d) {
			time -= d;
			if (frame + 1 < frameCount) {
				frame++;
			} else if (loop) {
				frame = 0;
			} else {
				// A one-shot stays on its last frame
				finished = true;
				time = 0;
				return;
			}
		}
	}

	/** True once a non-looping sprite has played its last frame. */
	public boolean isFinished() {
		return finished;
	}

	/** Shows frame n (clamped to the table) from its start; setFrame(0) restarts a one-shot. */
	public void setFrame(int n) {
		if (n >= frameCount) {
			n = frameCount - 1;
		}
		frame = n < 0 ? 0 : n;
		time = 0;
		finished = false;
	}

	/** Draws the current frame with its reference point at (x, y). */
	public void draw(final Graphics g, final int x, final int y) {
		final int p = 1 + frame * REC;
		g.drawImage(images[frame], x + data[p + 1], y + data[p + 2], Graphics.TOP | Graphics.LEFT);
	}

	public int getWidth() {
		return images[frame].getWidth();
	}

	public int getHeight() {
		return images[frame].getHeight();
	}

	/** Distance from the current picture's left edge to the reference point. */
	public int getRefX() {
		return -data[2 + frame * REC];
	}

	/** Distance from the current picture's top edge to the reference point. */
	public int getRefY() {
		return -data[3 + frame * REC];
	}

	public short[] getData() {
		return data;
	}

	public int getDataOffset() {
		return 0;
	}

	/**
	 * Drops this sprite's references. The pictures stay in the GameScreen cache, so other
	 * sprites of the same resource keep working.
	 */
	public void release() {
		data = null;
		images = null;
	}
}
