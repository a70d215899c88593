/*
 * Map tests, each starting from newGame at (5, 5) on map 0. They check walking and turning, and
 * the first scene near (3, 9): its dialog, item gain, flag and tile edits. They also cover the 99
 * item cap, the scene exit to map 1, map sizes, a repeating guard scene and the replay of scene
 * edits on re-entry. Warps use addEvent type 1 with a map number and coordinates, then waitForMap.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest extends GameHarness {
	/** From the new-game spawn (5, 5) to (2, 9), then turned toward the scene's NPC at (3, 9). */
	static void walkToTheFirstScene() throws InterruptedException {
		for (int i = 0; i < 3; i++)
			step(MainCanvas.KEY_LEFT);
		for (int i = 0; i < 4; i++)
			step(MainCanvas.KEY_DOWN);
		step(MainCanvas.KEY_RIGHT);
		assertEquals(2, c.playerX);
		assertEquals(9, c.playerY);
		assertEquals(3, c.facing);
	}

	@Test
	public void newGameResetsThePartyAndLoadsMapZeroAtFiveFive() throws InterruptedException {
		newGame();
		assertEquals(5, c.playerX);
		assertEquals(5, c.playerY);
		assertEquals(100, c.partyStats[0][2]);
		assertEquals(3, c.itemCounts[0][1]);
		assertFalse(c.hasFlag(12));
		assertEquals(6, c.mapWidth);
		assertEquals(11, c.mapHeight);
	}

	@Test
	public void aStepMovesOneTileAndABlockedCellOnlyTurns() throws InterruptedException {
		newGame();
		step(MainCanvas.KEY_UP);
		assertEquals(4, c.playerY);
		assertEquals(2, c.facing);
		// x stays 5, the last column of this 6-wide map, so this step only turns to face 3.
		step(MainCanvas.KEY_RIGHT);
		assertEquals(5, c.playerX);
		assertEquals(3, c.facing);
		for (int i = 0; i < 4; i++)
			step(MainCanvas.KEY_DOWN);
		step(MainCanvas.KEY_LEFT);
		// The first LEFT reaches x 4. The second is blocked, so x stays 4 while facing becomes 4
		// and no scroll offset is left behind.
		step(MainCanvas.KEY_LEFT);
		assertEquals(4, c.playerX);
		assertEquals(8, c.playerY);
		assertEquals(4, c.facing);
		assertEquals(0, c.moveOffsetX);
	}

	@Test
	public void theFirstSceneTalksGivesItemsOpensTheWayAndRunsOnce() throws InterruptedException {
		newGame();
		walkToTheFirstScene();
		tap(MainCanvas.KEY_OK_ALT);
		assertTrue(c.dialogText.startsWith("天宗"));
		assertEquals(1, c.portraitId);
		tap(MainCanvas.KEY_DOWN);
		assertEquals(1, c.dialogLine);
		tap(MainCanvas.KEY_UP);
		assertEquals(0, c.dialogLine);
		assertTrue(c.dialogText.startsWith("天宗"));
		readDialogs();
		// The scene raised item slot 0 from 3 to 8, set flag 12, made tile [3][8] id 16 and
		// unblocked it, and removed the NPC at [3][9].
		assertEquals(8, c.itemCounts[0][1]);
		assertTrue(c.hasFlag(12));
		assertEquals(16, c.tileIds[3][8]);
		assertEquals(0, c.blockFlags[3][8]);
		assertEquals(-1, c.npcIds[3][9]);
		// Interacting again queues nothing and leaves the count at 8, so the scene runs only once.
		tap(MainCanvas.KEY_FIRE);
		frames(2);
		assertEquals(-1, c.pendingEvent);
		assertEquals(8, c.itemCounts[0][1]);
	}

	@Test
	public void anItemGainStopsAtNinetyNineWithANotice() throws InterruptedException {
		newGame();
		walkToTheFirstScene();
		// 97 plus the scene's 5 would be 102. The loop pages until the cap notice appears, and the
		// count must stop at 99.
		c.itemCounts[0][1] = 97;
		tap(MainCanvas.KEY_OK_ALT);
		for (int i = 0; i < 30 && !"物品数量不能超过99颗".equals(c.dialogText); i++)
			tap(MainCanvas.KEY_OK_ALT);
		assertEquals(99, c.itemCounts[0][1]);
		readDialogs();
	}

	@Test
	public void aSceneExitLoadsTheNextMapAndEveryMapLoads() throws InterruptedException {
		newGame();
		walkToTheFirstScene();
		tap(MainCanvas.KEY_OK_ALT);
		readDialogs();
		// With the NPC gone, the player can step right onto (3, 9) and then down into the exit,
		// which loads map 1 at (10, 3).
		step(MainCanvas.KEY_RIGHT);
		step(MainCanvas.KEY_DOWN);
		waitForMap(1);
		assertEquals(10, c.playerX);
		assertEquals(3, c.playerY);
		// Each row holds the width and height expected for maps 0 to 10, and each map is warped to
		// in turn.
		int[][] sizes = { { 6, 11 }, { 11, 16 }, { 17, 30 }, { 10, 40 }, { 20, 15 }, { 30, 6 }, { 17, 40 }, { 11, 20 }, { 40, 3 }, { 10, 40 }, { 20, 39 } };
		for (int map = 0; map <= 10; map++) {
			c.addEvent(1, String.valueOf(map), "-1", "-1", "");
			waitForMap(map);
			assertEquals(sizes[map][0], c.mapWidth);
			assertEquals(sizes[map][1], c.mapHeight);
		}
	}

	/** Map 7's guard at (9, 9) talks again while the scene beside it waits for its flag. */
	@Test
	public void aSceneRunsAgainWhileTheOtherOnItsTileWaitsForAFlag() throws InterruptedException {
		newGame();
		// Warps to map 7 at (9, 8). Talking twice gives the same first line both times, while flag
		// 83 is set and 84 stays clear.
		c.addEvent(1, "7", "9", "8", "");
		waitForMap(7);
		for (int i = 0; i < 2; i++) {
			tap(MainCanvas.KEY_OK_ALT);
			assertEquals("祭天大典期间，不得擅闯", c.dialogText);
			readDialogs();
		}
		assertTrue(c.hasFlag(83));
		assertFalse(c.hasFlag(84));
	}

	@Test
	public void sceneEditsAreReplayedWhenTheMapIsEnteredAgain() throws InterruptedException {
		newGame();
		walkToTheFirstScene();
		tap(MainCanvas.KEY_OK_ALT);
		readDialogs();
		// Leaving and re-entering map 0 must reapply the scene's tile, block and NPC edits.
		c.addEvent(1, "0", "5", "5", "");
		waitForMap(0);
		assertEquals(16, c.tileIds[3][9]);
		assertEquals(0, c.blockFlags[3][9]);
		assertEquals(-1, c.npcIds[3][8]);
	}
}
