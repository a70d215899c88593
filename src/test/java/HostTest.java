/*
 * Host lifecycle tests: a pause followed by a resume must keep the same canvas and menu state, and
 * the quit entry on the title must end the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes the pause test run before quitDestroysTheMidlet, since after the quit no game
 * is left for the class to drive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest extends GameHarness {
	@Test
	public void pauseThenResumeShowsTheSameScreen() throws InterruptedException {
		openTitleEntry(2, MainCanvas.KEY_OK);
		assertEquals(3, c.subState);
		// The pause/resume pair is called directly, as the host would, while the help screen
		// (sub-state 3) is open.
		MainMidlet.instance.pauseApp();
		MainMidlet.instance.startApp();
		frames(3);
		assertSame(c, Display.getDisplay(MainMidlet.instance).getCurrent());
		assertEquals(1, c.screenState);
		assertEquals(3, c.subState);
		tap(MainCanvas.KEY_BACK);
	}

	@Test
	public void quitDestroysTheMidlet() throws InterruptedException {
		openTitleEntry(5, MainCanvas.KEY_OK_ALT);
		waitFor(new Condition() {
			public boolean holds() {
				return MainMidlet.instance == null;
			}
		}, 2000);
	}
}
