import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/**
 * Starts the game in MicroEmulator's headless launcher once per test class (each class runs in its
 * own JVM) and drives it with keys the way the host sends them.
 */
public abstract class GameHarness {
	static MainCanvas c;

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startGame() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
		waitFor(new Condition() {
			public boolean holds() {
				return MainMidlet.instance != null && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof MainCanvas;
			}
		}, 10000);
		c = (MainCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
		waitFor(new Condition() {
			public boolean holds() {
				return c.screenState == 1;
			}
		}, 15000);
	}

	/** Polls every 20 ms; fails the test when the condition does not hold in time. */
	static void waitFor(Condition cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** A press held for two frames, then released: one action. */
	static void tap(int key) throws InterruptedException {
		c.keyPressed(key);
		frames(2);
		c.keyReleased(key);
		frames(1);
	}

	/** Waits until the game has drawn n more frames, or has quit. */
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			final int seen = c.frameCount;
			waitFor(new Condition() {
				public boolean holds() {
					return c.frameCount != seen || MainMidlet.instance == null;
				}
			}, 2000);
		}
	}

	/**
	 * One walking step: waits until the step is over and the frame that ended it is drawn, so that
	 * the events it queued are taken before the next key.
	 */
	static void step(int key) throws InterruptedException {
		tap(key);
		waitFor(new Condition() {
			public boolean holds() {
				return c.moveState == 1 && c.moveStep == 0;
			}
		}, 2000);
		frames(1);
	}

	/** Waits until a map is loaded, its replayed edits are done and the player may walk. */
	static void waitForMap(final int map) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return c.screenState == 4;
			}
		}, 2000);
		waitFor(new Condition() {
			public boolean holds() {
				return c.screenState == 2 && c.mapId == -1 && c.currentMap == map && c.pendingEvent == -1 && c.findPendingEvent() == -1;
			}
		}, 10000);
	}

	/** From the title, the field menu or the map (system menu, "back to the title"), then title entry 1. */
	static void newGame() throws InterruptedException {
		for (int i = 0; i < 3 && c.screenState == 2 && c.subState == 2; i++)
			tap(MainCanvas.KEY_BACK);
		if (c.screenState == 2) {
			waitFor(new Condition() {
				public boolean holds() {
					return c.pendingEvent == -1 && c.moveState == 1;
				}
			}, 5000);
			systemMenu(5);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return c.screenState == 1 && c.subState == 0;
			}
		}, 5000);
		openTitleEntry(0, MainCanvas.KEY_OK_ALT);
		waitForMap(0);
	}

	/** Opens the system menu from the map and picks an entry. */
	static void systemMenu(int entry) throws InterruptedException {
		if (c.subState == 0)
			tap(MainCanvas.KEY_OK);
		assertEquals(1, c.subState);
		while (c.systemCursor != entry)
			tap(MainCanvas.KEY_DOWN);
		tap(MainCanvas.KEY_FIRE);
	}

	/** Moves the title cursor to an entry and presses a key. */
	static void openTitleEntry(int cursor, int key) throws InterruptedException {
		while (c.titleCursor != cursor)
			tap(MainCanvas.KEY_LEFT);
		tap(key);
	}

	/** Pages the current dialog with 5 until no dialog is shown. */
	static void readDialogs() throws InterruptedException {
		for (int i = 0; i < 30 && (c.pendingEvent != -1 || c.findPendingEvent() != -1); i++)
			tap(MainCanvas.KEY_OK_ALT);
	}
}
