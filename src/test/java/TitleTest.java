/*
 * Title screen tests that run in the game as @BeforeClass leaves it, on the title. They cover the
 * splash timing and loaded images, the six-entry cursor wrap, help, the sound toggle, and continue
 * without a save. Each test ends back at sub-state 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest extends GameHarness {
	@Test
	public void startShowsBothLogosThenTheTitleWithEveryImage() {
		assertEquals(1, c.screenState);
		// The title must appear no sooner than 3000 ms after splashEnd.
		assertTrue(System.currentTimeMillis() >= c.splashEnd + 3000L);
		assertNotNull(c.npcImage);
		assertNotNull(c.mainImage);
		assertEquals(8, c.mapTilesPerRow);
	}

	@Test
	public void titleCursorWrapsOverSixEntries() throws InterruptedException {
		while (c.titleCursor != 0)
			tap(MainCanvas.KEY_LEFT);
		// LEFT counts up and RIGHT counts down. From 0, RIGHT wraps to 5, then LEFT wraps to 0 and
		// moves on to 1.
		tap(MainCanvas.KEY_RIGHT);
		assertEquals(5, c.titleCursor);
		tap(MainCanvas.KEY_LEFT);
		assertEquals(0, c.titleCursor);
		tap(MainCanvas.KEY_LEFT);
		assertEquals(1, c.titleCursor);
	}

	@Test
	public void helpFitsOnePageAndTheRightSoftKeyLeaves() throws InterruptedException {
		openTitleEntry(2, MainCanvas.KEY_OK);
		assertEquals(3, c.subState);
		// The help text fits one page, so DOWN leaves textPage at 0.
		tap(MainCanvas.KEY_DOWN);
		assertEquals(0, c.textPage);
		assertEquals(3, c.subState);
		tap(MainCanvas.KEY_BACK);
		assertEquals(0, c.subState);
	}

	@Test
	public void settingsToggleTheSound() throws InterruptedException {
		openTitleEntry(4, MainCanvas.KEY_FIRE);
		assertEquals(5, c.subState);
		boolean before = c.musicOn;
		tap(MainCanvas.KEY_OK);
		assertEquals(!before, c.musicOn);
		tap(MainCanvas.KEY_OK);
		assertEquals(before, c.musicOn);
		tap(MainCanvas.KEY_BACK);
		assertEquals(0, c.subState);
	}

	@Test
	public void continueWithNoSaveStaysOnTheTitle() throws InterruptedException {
		// The in-memory RMS starts empty in this JVM, so continue finds no save: the game stays on
		// the title and queues no event.
		openTitleEntry(1, MainCanvas.KEY_OK_ALT);
		frames(3);
		assertEquals(1, c.screenState);
		assertEquals(0, c.subState);
		assertEquals(-1, c.pendingEvent);
	}
}
