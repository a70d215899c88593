/*
 * Battle tests that drive the running game through GameHarness key taps. Each test reaches a
 * battle, either by newGame plus a queued battle event or by walking on map 2. It then picks
 * commands with the arrow keys, confirms with KEY_OK_ALT, and checks the party, enemy and item
 * arrays after each round. The game is shared by the whole class, so every battle test leaves the
 * battle by losing it or by winning it and reading the dialogs, because newGame can only start
 * from the title or the map. The last test calls two private drawing methods by reflection with a
 * recording Graphics.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class BattleTest extends GameHarness {
	static void startBattle() throws InterruptedException {
		newGame();
		battle();
	}

	/** The battle that map 2's scene and its encounters queue: three of enemy 0 on background 0. */
	static void battle() throws InterruptedException {
		// The screen-state-3 wait must come first: waitForMenu also passes whenever the screen is
		// not 3, so on its own it would return before the battle began.
		c.addEvent(3, "0", "0", "0", "0");
		waitFor(new Condition() {
			public boolean holds() {
				return c.screenState == 3;
			}
		}, 2000);
		waitForMenu();
	}

	static void waitForMenu() throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				// The second clause lets a single wait cover a round that ends the battle, whether
				// by a win (back to the map) or a loss (back to the title).
				return (c.screenState == 3 && c.subState == 1) || c.screenState != 3;
			}
		}, 15000);
	}

	/** The command menu moves on every frame that an arrow is held: one move a press. */
	static void command(int n) throws InterruptedException {
		// The wait for menuCursor to change, followed by an immediate release, makes each press
		// move the cursor exactly one place. The cap of 12 presses stops a cursor that never
		// reaches n from looping forever.
		for (int i = 0; i < 12 && c.menuCursor != n; i++) {
			final int from = c.menuCursor;
			c.keyPressed(MainCanvas.KEY_RIGHT);
			waitFor(new Condition() {
				public boolean holds() {
					return c.menuCursor != from;
				}
			}, 1000);
			c.keyReleased(MainCanvas.KEY_RIGHT);
			frames(1);
		}
		tap(MainCanvas.KEY_OK_ALT);
	}

	/** Attack, confirm the first living enemy, and wait for the next round or the battle's end. */
	static void attack() throws InterruptedException {
		command(0);
		// Sub-state 6 is the target step, where the second KEY_OK_ALT confirms the first living
		// enemy.
		assertEquals(6, c.subState);
		tap(MainCanvas.KEY_OK_ALT);
		frames(2);
		waitForMenu();
	}

	/** With the leader's HP below 0, the next enemy phase ends the game at the title. */
	static void loseBattle() throws InterruptedException {
		// The leader is already below zero before the enemy phase, so the round ends the game
		// whatever the enemies deal.
		c.partyStats[0][2] = -1;
		attack();
		assertEquals(1, c.screenState);
	}

	@Test
	public void anEncounterOnMapTwoStartsABattle() throws InterruptedException {
		newGame();
		c.addEvent(1, "2", "-1", "-1", "");
		waitForMap(2);
		// Alternating left and right keeps the player walking in place on map 2 until an encounter
		// changes the screen state, for at most 200 steps.
		for (int i = 0; i < 200 && c.screenState == 2; i++)
			step(i % 2 == 0 ? MainCanvas.KEY_LEFT : MainCanvas.KEY_RIGHT);
		waitForMenu();
		assertEquals(3, c.screenState);
		assertEquals(3, c.enemyCount);
		assertEquals(60, c.fightStats[0][0]);
		loseBattle();
	}

	@Test
	public void attacksWinTheBattleWithExperienceAndALevelUp() throws InterruptedException {
		startBattle();
		// Presetting field 9 to 80 lets the end-of-battle checks below see field 9 reset to 0,
		// field 1 at 2, field 2 at 150 and field 6 at 80 after the 30 experience.
		c.partyStats[0][9] = 80;
		attack();
		assertEquals(0, c.fightStats[0][12]);
		// One attack takes enemy 0 from 60 to -5, so the hit deals 65.
		assertEquals(60 - 65, c.fightStats[0][0]);
		for (int i = 0; i < 5 && c.screenState == 3; i++)
			attack();
		assertEquals(2, c.screenState);
		assertTrue(c.dialogText.startsWith("战斗结束，获得30点经验"));
		assertEquals(2, c.partyStats[0][1]);
		assertEquals(0, c.partyStats[0][9]);
		assertEquals(150, c.partyStats[0][2]);
		assertEquals(80, c.partyStats[0][6]);
		readDialogs();
	}

	@Test
	public void theLeaderBelowZeroHpEndsTheGameAtTheTitle() throws InterruptedException {
		startBattle();
		c.partyStats[0][2] = 5;
		attack();
		assertEquals(1, c.screenState);
		assertEquals(0, c.subState);
		// 5 becomes -5 here, a single 10-point hit. In the heal test, by contrast, three enemies
		// deal 30 in one phase.
		assertEquals(-5, c.partyStats[0][2]);
	}

	@Test
	public void theAttackSkillHitsForPowerTimesLevelAndCostsMp() throws InterruptedException {
		startBattle();
		command(1);
		assertEquals(5, c.subState);
		// Spell 2 hits enemy 0 from 60 to 30 and takes the leader's field 3 from 100 to 80, so it
		// deals 30 and costs 20.
		while (c.spellIndex != 2)
			tap(MainCanvas.KEY_RIGHT);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals(6, c.subState);
		tap(MainCanvas.KEY_OK_ALT);
		waitForMenu();
		assertEquals(60 - 30, c.fightStats[0][0]);
		assertEquals(100 - 20, c.partyStats[0][3]);
		// 19 is one below the cost of 20, so choosing the skill again must be refused, leaving
		// sub-state 5 with the refusal in feedback.
		c.partyStats[0][3] = 19;
		command(1);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals(5, c.subState);
		assertEquals("没有足够的魔法点数", c.feedback);
		tap(MainCanvas.KEY_BACK);
		loseBattle();
	}

	@Test
	public void aHealSkillRestoresTheLeadersHp() throws InterruptedException {
		startBattle();
		c.partyStats[0][2] = 50;
		command(1);
		while (c.spellIndex != 0)
			tap(MainCanvas.KEY_LEFT);
		tap(MainCanvas.KEY_OK_ALT);
		tap(MainCanvas.KEY_OK_ALT);
		waitFor(new Condition() {
			public boolean holds() {
				// Waiting for field 3 to drop from 100 to 90 marks the heal as applied: it costs
				// 10 and lifts HP from 50 to 70.
				return c.partyStats[0][3] == 90;
			}
		}, 3000);
		assertEquals(70, c.partyStats[0][2]);
		waitForMenu();
		// The following enemy phase takes 70 down to 40, which is 10 from each of the three
		// enemies.
		assertEquals(70 - 3 * 10, c.partyStats[0][2]);
		loseBattle();
	}

	@Test
	public void aSecondMemberGetsTheCommandMenuAndItsBars() throws InterruptedException {
		newGame();
		// A non-zero first field in row 1 makes the battle start with partySize 2.
		c.partyStats[1][0] = 1;
		battle();
		assertEquals(2, c.partySize);
		assertEquals(3, c.screenState);
		c.partyStats[0][2] = -1;
		// Each tap either picks a command for the member whose turn it is (sub-state 1) or
		// confirms a target (sub-state 6). The loop runs until the forced negative HP ends the
		// game, with a cap of 20 taps.
		for (int i = 0; i < 20 && c.screenState == 3; i++) {
			tap(MainCanvas.KEY_OK_ALT);
			waitFor(new Condition() {
				public boolean holds() {
					return c.subState == 1 || c.subState == 6 || c.screenState != 3;
				}
			}, 15000);
		}
		assertEquals(1, c.screenState);
	}

	@Test
	public void anItemRestoresHpAndNoneLeftIsRefused() throws InterruptedException {
		startBattle();
		c.partyStats[0][2] = 50;
		command(2);
		assertEquals(4, c.subState);
		while (c.itemSlot != 0)
			tap(MainCanvas.KEY_RIGHT);
		tap(MainCanvas.KEY_OK_ALT);
		tap(MainCanvas.KEY_OK_ALT);
		waitFor(new Condition() {
			public boolean holds() {
				// The count for item slot 0 dropping from 3 to 2 marks the item as used, and HP
				// goes from 50 to 70.
				return c.itemCounts[0][1] == 2;
			}
		}, 3000);
		assertEquals(70, c.partyStats[0][2]);
		waitForMenu();
		c.itemCounts[0][1] = 0;
		command(2);
		tap(MainCanvas.KEY_OK_ALT);
		assertEquals(4, c.subState);
		// With the count at 0, choosing the item is refused and the menu stays at sub-state 4.
		assertEquals("没有足够的物品", c.itemMessage);
		tap(MainCanvas.KEY_BACK);
		loseBattle();
	}

	/**
	 * A Graphics that ignores colour and keeps only the last string passed to drawString, so label
	 * can read what a draw method printed.
	 */
	static class Recorder extends Graphics {
		String text;

		public void setColor(int r, int g, int b) {
		}

		public void drawString(String s, int x, int y, int anchor) {
			text = s;
		}
	}

	static String label(String method, int value) throws Exception {
		// The private method is looked up by its (Graphics, x, y, value) signature and invoked on
		// the live canvas at (0, 0).
		Method m = MainCanvas.class.getDeclaredMethod(method, Graphics.class, int.class, int.class, int.class);
		m.setAccessible(true);
		Recorder g = new Recorder();
		m.invoke(c, g, 0, 0, value);
		return g.text;
	}

	@Test
	public void damageLabelsCarryOneSign() throws Exception {
		// Negative values keep their single minus, and positive values gain a plus.
		assertEquals("-65", label("drawHpDamage", -65));
		assertEquals("+20", label("drawHpDamage", 20));
		assertEquals("-10", label("drawMpDamage", -10));
		assertEquals("+20", label("drawMpDamage", 20));
	}
}
