package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

/**
 * Battles up to the point where an action resolves: damage, skill costs and effects, the enemies'
 * turns and the settlement sit behind the loader's hash checks, so every test leaves the battle
 * waiting for the party's input (or back on the map).
 */
@RunWith(EmulatorRunner.class)
public class BattleTest {

	/** Lets the roaming monster come and walks into it: a random battle (state 15). */
	static BattleScene touchMonster(GameCanvas game) throws Exception {
		game.encounterEnabledFlag = false;
		// The key stays down until the battle state is reached and is released after, so the hero
		// stops walking.
		GameMidlet.engine.keyPressed(Game.DOWN);
		Game.waitState(15);
		GameMidlet.engine.keyReleased(Game.DOWN);
		return game.battleScreen;
	}

	/** Every DrawUtil.random at its top: three enemies, all of the pool's last row; flees succeed. */
	static void highRolls() {
		// The generator is shared, so every random call in the game sees this one.
		DrawUtil.rng = new Random() {
			public int nextInt(int bound) {
				// The top of [0, bound), so DrawUtil.random(lo, hi) gives hi - 1.
				return bound - 1;
			}
		};
	}

	/** Every DrawUtil.random at 1 (or 0): two enemies, both of the pool's second row. */
	static void rollsOfOne() {
		DrawUtil.rng = new Random() {
			public int nextInt(int bound) {
				// The min keeps a bound of 1 at 0, the only value it allows.
				return Math.min(1, bound - 1);
			}
		};
	}

	/** Moves the command menu's cursor down to the entry and confirms it. */
	static void choose(int entry) throws InterruptedException {
		for (int i = 0; i < entry; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	static void waitPhase(int phase) throws InterruptedException {
		// Up to 200 waits of 50 ms, about 10 seconds, before the assertion fails.
		for (int i = 0; i < 200 && BattleScene.phase != phase; i++) {
			Thread.sleep(50);
		}
		assertEquals(phase, BattleScene.phase);
	}

	@Test
	public void aRandomBattleStartsWithEnemiesFromThePool() throws Exception {
		BattleScene battle = touchMonster(Game.newGame());
		assertTrue(battle.randomBattle);
		assertTrue(battle.enemyCount >= 1 && battle.enemyCount <= 3);
		for (int i = 0; i < battle.enemyCount; i++) {
			int id = battle.enemyUnits[i].id;
			assertTrue("row " + id, id == 4 || id == 5);
			assertEquals(id == 4 ? 40 : 70, battle.enemyUnits[i].stats[6]); // HP of the row
		}
		assertEquals(0, BattleScene.partyUnits[0].id);
	}

	@Test
	public void theCommandMenuOpensForAMemberWhoseGaugeIsFull() throws Exception {
		BattleScene battle = touchMonster(Game.newGame());
		waitPhase(1);
		assertEquals(0, battle.activeUnit);
		// 300 is the full gauge that opens the menu.
		assertEquals(300, battle.partyGauges[0]);
		assertTrue(battle.enemyGauges[0] < 300);
		assertTrue(battle.actionMenu.isOpen);
		// choose(4) below picks the fifth entry, 逃跑.
		assertArrayEquals(new String[] { "攻击", "技能", "防御", "物品", "逃跑" }, battle.actionMenu.labels);
		Game.press(Game.DOWN);
		assertEquals(1, battle.actionMenu.cursor);
	}

	/** Each member's gauge fills at their own speed, read by unit id, also after a leader change. */
	@Test
	public void gaugesFollowEachMembersSpeedAfterTheLeaderChanges() throws Exception {
		GameCanvas game = Game.newGame();
		MenuTest.joinBi(game);
		ScriptTest.start(game, new String[] { "-1" }); // 毕妍 (unit 1) leads
		Game.waitScriptEnd();
		assertEquals(1, game.getUnit(0).id);
		assertEquals(0, game.getUnit(1).id);
		// Index 4 of a unit's stats: unit 0 gets 1 and the new leader, unit 1, gets 150.
		GameCanvas.unitStats[0][4] = 1;
		GameCanvas.unitStats[1][4] = 150;
		BattleScene battle = touchMonster(game);
		waitPhase(1);
		assertEquals(1, BattleScene.partyUnits[0].id);
		// Party slot 0 is unit 1 after the change.
		assertEquals(0, battle.activeUnit); // her turn comes first
		assertTrue(battle.partyGauges[1] < 300);
	}

	/** An enemy's heal on its own side adds the heal amount, in four quarters and the remainder. */
	@Test
	public void anEnemyHealAddsTheHealAmount() throws Exception {
		BattleScene battle = touchMonster(Game.newGame());
		waitPhase(1);
		// HP 1, so the result after the heal is 1 + 22.
		battle.enemyUnits[0].stats[0] = 1;
		for (String flag : new String[] { "damageMode", "targetsAll", "healMode" }) {
			Field field = BattleScene.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(battle, flag.equals("healMode")); // a heal on the chosen enemy only
		}
		battle.targetUnit = 0;
		battle.healAmount = 22;
		Field timer = BattleScene.class.getDeclaredField("phaseTimer");
		timer.setAccessible(true);
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int t = 1; t <= 5; t++) { // below 5 a quarter each, then the rest
			timer.setInt(battle, t);
			// Drawing applies the heal, so the test steps phaseTimer by hand and draws at each
			// step.
			battle.drawEnemyPopups(g);
		}
		assertEquals(1 + 22, battle.enemyUnits[0].stats[0]);
	}

	@Test
	public void targetSelectionMovesWithUpAndDown() throws Exception {
		GameCanvas game = Game.newGame();
		highRolls();
		BattleScene battle = touchMonster(game);
		assertEquals(3, battle.enemyCount);
		waitPhase(1);
		Game.press(Game.FIRE); // 攻击: with more than one enemy standing, choose the target
		waitPhase(2);
		assertEquals(0, battle.targetUnit);
		Game.press(Game.UP);
		// Up from the first enemy wraps to the last standing one.
		assertEquals(2, battle.targetUnit);
		Game.press(Game.UP);
		assertEquals(1, battle.targetUnit);
		Game.press(Game.DOWN);
		assertEquals(2, battle.targetUnit);
		Game.press(Game.DOWN);
		assertEquals(0, battle.targetUnit);
		Game.press(Game.RSK); // back to the command menu before the attack resolves
		waitPhase(1);
		assertTrue(battle.actionMenu.isOpen);
	}

	@Test
	public void fleeingARandomBattleReturnsToTheMap() throws Exception {
		GameCanvas game = Game.newGame();
		highRolls(); // the flee roll succeeds
		// A script's random battle (unit 0): unlike a monster's, it leaves no monster to look up
		// by name afterwards, which is behind the hash check.
		ScriptTest.start(game, new String[] { "\u00100,-1,,,,1" });
		Game.waitState(15);
		assertTrue(game.battleScreen.randomBattle);
		waitPhase(1);
		choose(4); // 逃跑
		// State 18 is the cleanup after the flee.
		Game.waitState(18);
		// the cleanup ends by resuming the script, which then runs out
		Game.waitScriptEnd();
		assertFalse(game.battleInProgress);
		// partyUnits is static and is cleared when the battle ends.
		assertNull(BattleScene.partyUnits);
		assertNull(((QuietDialog) game.interpreter).shown);
	}

	@Test
	public void aBossBattleCannotBeFled() throws Exception {
		GameCanvas game = Game.newGame();
		game.interpreter.loadScript("/boss.s");
		Game.closeTalk(); // the boss's line
		Game.waitState(15);
		assertFalse(game.battleScreen.randomBattle);
		assertEquals(10, game.battleScreen.enemyUnits[0].id);
		waitPhase(1);
		choose(4);
		// The flee is refused: the battle stays in state 15 and in phase 1.
		assertEquals("无法撤退！", ((QuietDialog) game.interpreter).shown);
		assertEquals(15, GameCanvas.state);
		assertEquals(1, BattleScene.phase);
		assertTrue(game.battleInProgress);
	}

	@Test
	public void levelUpRaisesTheStatsAndLearnsTheLevelsSkills() throws Exception {
		GameCanvas game = Game.newGame();
		// Current HP is set to 1 to show that a level up refills it to the new maximum.
		GameCanvas.unitStats[0][0] = 1;
		for (int level = 2; level <= 5; level++) {
			game.levelUp(0);
		}
		assertEquals(5, GameCanvas.unitStats[0][8]);
		assertEquals(5, ScriptInterpreter.getVarValue("level"));
		// 120 HP and 18 ATK grow by 5 % and 8 % a level, rounded down each time
		assertEquals(144, GameCanvas.unitStats[0][6]);
		assertEquals(144, GameCanvas.unitStats[0][0]);
		// ATK goes 18, 19, 20, 21, 22.
		assertEquals(22, GameCanvas.unitStats[0][2]);
		// level 5 teaches 连环斩 (skill 1); the paid skill 16 stays last
		assertEquals(2, game.battleScreen.lastSkillSlot[0]);
		assertEquals(0, game.battleScreen.skillSlots[0][0]);
		assertEquals(1, game.battleScreen.skillSlots[0][1]);
		assertEquals(16, game.battleScreen.skillSlots[0][2]);
	}

	@Test
	public void aRandomBattleSwitchesTheMusicToTheBattleTrack() throws Exception {
		GameCanvas game = Game.newGame();
		MusicPlayer map = GameCanvas.audio;
		Player town = map.player;
		BattleScene battle = touchMonster(game);
		for (int i = 0; i < 50 && (GameCanvas.audio == null || GameCanvas.audio == map); i++) {
			Thread.sleep(50); // the state changes before the battle's player is made
		}
		// playMusic(2) picks /ft.mid for a random battle; the map's track is kept for afterwards
		assertTrue(battle.randomBattle);
		assertEquals(Player.CLOSED, town.getState());
		assertEquals(Player.STARTED, GameCanvas.audio.player.getState());
		assertEquals("/tree.mid", GameCanvas.currentMidi);
	}

	@Test
	public void aBossBattleFillsItsOtherSlotsFromThePool() throws Exception {
		GameCanvas game = Game.newGame();
		rollsOfOne();
		ScriptTest.start(game, new String[] { "\u001010,-1,,,,3" }); // boss row 10 with three enemies
		Game.waitState(15);
		BattleScene battle = game.battleScreen;
		assertEquals(3, battle.enemiesAlive);
		assertEquals(10, battle.enemyUnits[0].id);
		// The boss keeps slot 0, and rollsOfOne fills the others with row 5.
		assertEquals(5, battle.enemyUnits[1].id);
		assertEquals(5, battle.enemyUnits[2].id);
	}

	@Test
	public void targetCursorRules() throws Exception {
		GameCanvas game = Game.newGame();
		rollsOfOne();
		BattleScene battle = touchMonster(game);
		waitPhase(1);
		Game.press(Game.FIRE);
		waitPhase(2);
		// with two enemies, slot 2 is skipped: Up goes 0 -> 1 and Down 1 -> 0
		Game.press(Game.UP);
		assertEquals(1, battle.targetUnit);
		Game.press(Game.DOWN);
		assertEquals(0, battle.targetUnit);
		// a fallen enemy is skipped too
		battle.enemyUnits[1].defeated = true;
		Game.press(Game.UP);
		assertEquals(0, battle.targetUnit);
		Game.press(Game.DOWN);
		assertEquals(0, battle.targetUnit);
		Game.press(Game.RSK);
		waitPhase(1);
	}

	@Test
	public void levelUpRules() throws Exception {
		GameCanvas game = Game.newGame();
		// an equipped item's bonus is kept out of the growth: 18 ATK grows to 19, plus the 41
		GameCanvas.equippedItems[0][0] = 31; // 烈焰剑, ATK +41
		game.addEquipBonus(0, 31, 1);
		assertEquals(59, GameCanvas.unitStats[0][2]);
		game.levelUp(0);
		// 59 - 41 = 18 grows by 8 % to 19, and the 41 comes back on top: 60.
		assertEquals(60, GameCanvas.unitStats[0][2]);
		// reaching 40 to 49 adds 1 % to every stat, 50 to 59 scales by 108 / 105
		GameCanvas.unitStats[1][8] = 39;
		GameCanvas.unitStats[1][6] = 1000;
		game.levelUp(1);
		// 1000 plus 1 %.
		assertEquals(1010, GameCanvas.unitStats[1][6]);
		GameCanvas.unitStats[1][8] = 49;
		GameCanvas.unitStats[1][6] = 1000;
		game.levelUp(1);
		// 1000 * 108 / 105 = 1028 in integer arithmetic.
		assertEquals(1028, GameCanvas.unitStats[1][6]);
		// a script that sets a level of 50 raises it on to 51
		ScriptTest.start(game, new String[] { ",0,50" });
		Game.waitScriptEnd();
		assertEquals(51, ScriptInterpreter.getVarValue("level"));
		// 秦璐 learns 落英鞭 (skill 11) at level 10, after her starting 0 and 10
		GameCanvas.unitStats[2][8] = 9;
		game.levelUp(2);
		// The first four slots: the starting 0 and 10, the new 11, then 16.
		assertArrayEquals(new byte[] { 0, 10, 11, 16 }, Arrays.copyOf(game.battleScreen.skillSlots[2], 4));
		assertEquals(3, game.battleScreen.lastSkillSlot[2]);
	}
}
