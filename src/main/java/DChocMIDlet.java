import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet of the game. The first startApp runs the protection splash (MainCanvas), whose end
 * calls onRunLimit and afterRunLimit; these hand the MIDlet to GameScreen, show the canvas and
 * start the game loop, which calls logicUpdate and repaints until exitRequested is set.
 */
public abstract class DChocMIDlet extends MIDlet implements Runnable {

	private static DChocMIDlet instance;

	/** Set to end the MIDlet; the game loop then calls notifyDestroyed. */
	public boolean exitRequested;

	private boolean started;
	private long lastFrameTime;

	public DChocMIDlet() {
		DChocMIDlet.instance = this;
	}

	public static DChocMIDlet getInstance() {
		return DChocMIDlet.instance;
	}

	public static void setCurrent(final Displayable d) {
		Display.getDisplay(DChocMIDlet.instance).setCurrent(d);
	}

	/**
	 * The first call starts the protection splash; later calls, from the system or from
	 * GameScreen.showNotify, resume the game.
	 */
	public void startApp() {
		if (!this.started) {
			this.started = true;
			new MainCanvas(this).start();
		} else {
			doResume();
		}
	}

	public void pauseApp() {
		doPause();
	}

	public void destroyApp(final boolean unconditional) {
		this.exitRequested = true;
	}

	/**
	 * Called by MainCanvas when the splash run has ended: prepares the canvas and its resources.
	 */
	public void onRunLimit() {
		GameScreen.setMidlet(this);
		GameScreen.initResources();
	}

	/**
	 * Called right after onRunLimit: shows the canvas, sends the init event and starts the loop.
	 */
	public void afterRunLimit() {
		GameScreen.showCanvas(false);
		appEventOccurred(2);
		resetFrameTimer();
		new Thread(this).start();
	}

	/**
	 * The game loop: one logic update with the time since the last pass, then a repaint.
	 */
	public void run() {
		while (!this.exitRequested) {
			final long now = System.currentTimeMillis();
			final int elapsed = (int) (now - this.lastFrameTime);
			this.lastFrameTime = now;
			logicUpdate(elapsed);
			GameScreen.forceRepaint();
			try {
				Thread.sleep(30);
			}
			catch (final InterruptedException e) {
			}
		}
		notifyDestroyed();
	}

	/**
	 * After a long load the next logicUpdate gets only the time from here on.
	 */
	public void resetFrameTimer() {
		this.lastFrameTime = System.currentTimeMillis();
	}

	public void doPause() {
		appEventOccurred(0);
	}

	public void doResume() {
		appEventOccurred(1);
	}

	public Drawing getNewMenuObject() {
		return new Drawing();
	}

	/** Drawn after the soft-key labels; nothing by default. */
	public void doPostDraw(final Graphics g) {
	}

	/** event: 0 press, 1 release, 2 repeat, 3 soft key (keyCode is then the slot id). */
	public abstract void keyEventOccurred(int keyCode, int event);

	/** eventType: 0 press, 1 release, 2 drag. */
	public abstract void pointerEventOccurred(int x, int y, int eventType);

	/** event: 2 once at init, 0 on pause, 1 on resume. */
	public abstract void appEventOccurred(int event);

	public abstract void logicUpdate(int timeElapsed);

	public abstract void doDraw(Graphics g);

	public abstract String[][] getHighscoreTables();

	public abstract String getFormattedScore(int tableIndex, int column, int value);
}
