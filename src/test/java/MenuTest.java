/*
 * Field and system menu tests on the map. They use items and skills on the leader from the field
 * menu (opened with KEY_BACK), and walk the system menu entries: continue, help, settings, save,
 * load and back to the title. They also follow the music player's state as menus open and the
 * canvas is hidden. The RMS store lives in memory within this class's single game, so a save made
 * here is visible to the later load and continue.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameHarness {
	/** Right soft key, then the leader's detail and its item (button 0) or skill (button 1) list. */
	static void fieldList(int button) throws InterruptedException {
		// KEY_BACK opens the field menu at sub-menu 0, and KEY_OK_ALT enters the leader's detail
		// at sub-menu 1. partyCursor then chooses button 0 (items, sub-menu 3) or button 1
		// (skills, sub-menu 5).
		tap(MainCanvas.KEY_BACK);
		assertEquals(2, c.subState);
		assertEquals(0, c.subMenu);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals(1, c.subMenu);
		while (c.partyCursor != button)
			tap(MainCanvas.KEY_RIGHT);
		tap(MainCanvas.KEY_OK_ALT);
	}

	static void waitForMusic(final boolean playing) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				// The check holds when the player's STARTED state equals the wanted flag, so one
				// helper waits for either start or stop.
				return (c.player.getState() == Player.STARTED) == playing;
			}
		}, 3000);
	}

	@Test
	public void theFieldMenuUsesAnItemOnTheLeader() throws InterruptedException {
		newGame();
		c.partyStats[0][2] = 50;
		fieldList(0);
		assertEquals(3, c.subMenu);
		while (c.itemSlot != 0)
			tap(MainCanvas.KEY_LEFT);
		tap(MainCanvas.KEY_OK);
		assertEquals("成功使用物品", c.itemMessage);
		// Item slot 0 takes HP from 50 to 70 and its count from 3 to 2.
		assertEquals(70, c.partyStats[0][2]);
		assertEquals(2, c.itemCounts[0][1]);
	}

	@Test
	public void fieldItemsAreRefusedAtFullHpOrMpAndWhenNoneLeft() throws InterruptedException {
		newGame();
		fieldList(0);
		while (c.itemSlot != 3)
			tap(MainCanvas.KEY_LEFT);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals("魔法已满无需使用该物品", c.itemMessage);
		assertEquals(3, c.itemCounts[3][1]);
		c.itemCounts[3][1] = 0;
		// MP is lowered so the full-MP refusal cannot mask the check that comes next. With the
		// count at 0, the item is refused and MP stays at 50.
		c.partyStats[0][3] = 50;
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals("没有足够的物品", c.itemMessage);
		assertEquals(50, c.partyStats[0][3]);
	}

	@Test
	public void fieldSkillsHealAndRefuseAttacksAndLowMp() throws InterruptedException {
		newGame();
		c.partyStats[0][2] = 50;
		fieldList(1);
		assertEquals(5, c.subMenu);
		while (c.spellIndex != 0)
			tap(MainCanvas.KEY_LEFT);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals("使用魔法成功", c.feedback);
		assertEquals(70, c.partyStats[0][2]);
		// Spell 0 heals 20 (50 to 70) and costs 10 MP (100 to 90).
		assertEquals(90, c.partyStats[0][3]);
		tap(MainCanvas.KEY_LEFT);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals("非战斗状态下不能使用攻击性魔法", c.feedback);
		c.partyStats[0][3] = 9;
		// 9 MP is one below spell 0's cost of 10. RIGHT moves back to spell 0, so it is refused
		// and HP stays 70.
		tap(MainCanvas.KEY_RIGHT);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals("没有足够的魔法点数", c.feedback);
		assertEquals(70, c.partyStats[0][2]);
	}

	@Test
	public void theSystemMenuContinuesShowsHelpAndSettingsAndGoesToTheTitle() throws InterruptedException {
		newGame();
		systemMenu(0);
		assertEquals(0, c.subState);
		systemMenu(1);
		assertEquals(5, c.subState);
		tap(MainCanvas.KEY_BACK);
		systemMenu(4);
		// Settings open at sub-state 3. Two KEY_OK presses toggle music and then restore it, and
		// BACK returns to the system menu with its cursor still on entry 4.
		assertEquals(3, c.subState);
		boolean before = c.musicOn;
		tap(MainCanvas.KEY_OK);
		assertEquals(!before, c.musicOn);
		tap(MainCanvas.KEY_OK);
		tap(MainCanvas.KEY_BACK);
		assertEquals(1, c.subState);
		tap(MainCanvas.KEY_UP);
		assertEquals(3, c.systemCursor);
		systemMenu(5);
		assertEquals(1, c.screenState);
	}

	@Test
	public void saveThenLoadBringsBackThePositionItemsAndFlags() throws Exception {
		newGame();
		step(MainCanvas.KEY_LEFT);
		c.setFlag(12);
		systemMenu(2);
		assertEquals(0, c.subState);
		// Opening with create set to false throws if no record store exists, so this line proves
		// the save wrote one.
		RecordStore.openRecordStore("dev_nirvana", false).closeRecordStore();
		step(MainCanvas.KEY_UP);
		c.itemCounts[0][1] = 50;
		c.clearFlags();
		systemMenu(3);
		waitForMap(0);
		assertEquals(4, c.playerX);
		assertEquals(5, c.playerY);
		// The load brings back (4, 5), the item count of 3 and flag 12, undoing the changes made
		// after the save.
		assertEquals(3, c.itemCounts[0][1]);
		assertTrue(c.hasFlag(12));
		step(MainCanvas.KEY_UP);
		systemMenu(5);
		// Continue from the title loads the same save, so y returns to 5 after the extra UP step.
		openTitleEntry(1, MainCanvas.KEY_OK_ALT);
		waitForMap(0);
		assertEquals(5, c.playerY);
	}

	@Test
	public void musicPlaysOnTheMapAndStopsInTheMenuWhenHiddenAndWhenOff() throws InterruptedException {
		newGame();
		waitForMusic(true);
		tap(MainCanvas.KEY_OK);
		waitForMusic(false);
		systemMenu(0);
		waitForMusic(true);
		// Replacing the canvas with an empty Form hides it, which must stop the music. Setting the
		// canvas back restarts it.
		Display.getDisplay(MainMidlet.instance).setCurrent(new Form(""));
		waitForMusic(false);
		Display.getDisplay(MainMidlet.instance).setCurrent(c);
		waitForMusic(true);
		systemMenu(4);
		// Forcing musicOn to true before KEY_OK makes that toggle turn music off. Continuing to
		// the map must then not start it, and musicOn is set true again for later tests in this
		// class.
		c.musicOn = true;
		tap(MainCanvas.KEY_OK);
		tap(MainCanvas.KEY_BACK);
		systemMenu(0);
		frames(6);
		assertFalse(c.player.getState() == Player.STARTED);
		c.musicOn = true;
	}
}
