package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

@RunWith(EmulatorRunner.class)
public class MenuTest {

	/**
	 * coverFrame is private, so it is read by reflection. It is the title cursor, 0 to 5.
	 */
	static int coverFrame(GameCanvas game) throws Exception {
		Field field = GameCanvas.class.getDeclaredField("coverFrame");
		field.setAccessible(true);
		return field.getInt(game);
	}

	@Test
	public void titleLeftAndRightMoveOverSixEntriesAndWrap() throws Exception {
		GameCanvas game = Game.title();
		assertEquals(0, coverFrame(game));
		// Left from entry 0 wraps to the last of the six entries, 5.
		Game.press(Game.LEFT);
		assertEquals(5, coverFrame(game));
		Game.press(Game.RIGHT);
		assertEquals(0, coverFrame(game));
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(2, coverFrame(game));
		// Moving the cursor enters nothing, so the title's state 1 stays.
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void helpAndAboutShowTheirTextAndRskReturnsToTheTitle() throws Exception {
		GameCanvas game = Game.title();
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		// Entries 2 and 3 open the help texts; helpTexts is indexed from 0, hence entry - 2.
		for (int entry = 2; entry <= 3; entry++) {
			Game.press(Game.FIRE);
			Game.waitState(3);
			assertArrayEquals(GameCanvas.wrapText(GameCanvas.helpTexts[entry - 2], 240 - game.helpWrapMargin), game.helpLines);
			for (int i = 0; i < game.helpLines.length; i++) { // drawn 28 px in, clear of the panel's border
				// 28 pixels each side: 240 - 2 × 28 = 184 pixels at most per line.
				assertTrue(game.helpLines[i], GameCanvas.font.stringWidth(game.helpLines[i]) <= 240 - 2 * 28);
			}
			Game.press(Game.RSK);
			Game.waitState(1);
			// Back on the title, the cursor is still on the entry that was opened.
			assertEquals(entry, coverFrame(game));
			// One step right, to entry 3 for the next round.
			Game.press(Game.RIGHT);
		}
	}

	@Test
	public void volumeStepsChangeTheLevelAndLabelAndOkCloses() throws Exception {
		GameCanvas game = Game.start();
		Game.waitState(33);
		// Set directly so that the steps are known. Each level is 25: 3 reads 75 and 1 reads 25.
		GameCanvas.soundLevel = 2;
		Game.press(Game.UP);
		assertEquals(3, GameCanvas.soundLevel);
		assertEquals("音量：75", game.soundMenu.labels[0]);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(1, GameCanvas.soundLevel);
		assertEquals("音量：25", game.soundMenu.labels[0]);
		Game.press(Game.FIRE);
		Game.waitState(1);
		// Closing the prompt drops the menu.
		assertNull(game.soundMenu);
	}

	@Test
	public void mapLskOpensTheWheelAndItsSystemTabReturnsWithRsk() throws Exception {
		GameCanvas game = Game.newGame();
		assertEquals(5, ScriptInterpreter.state);
		Game.press(Game.LSK);
		Game.waitState(7);
		// Up turns the wheel to tab 4, 系统.
		Game.press(Game.UP);
		assertEquals(4, game.wheelChoice);
		// The turn runs over several frames, and Fire is pressed once it has stopped.
		Game.frames(10);
		Game.press(Game.FIRE);
		Game.waitState(34);
		assertNotNull(game.pauseMenu);
		Game.press(Game.RSK);
		Game.waitState(7);
		assertNull(game.pauseMenu);
		Game.press(Game.RSK);
		// A second RSK leaves the wheel for the idle map.
		Game.waitState(18);
	}

	/**
	 * Opens the game-menu wheel from the map, turns it to the tab (0 属性, 1 物品, 2 技能, 3 任务,
	 * 4 系统), each turn finished before the next, and opens the tab's screen.
	 */
	static void openTab(GameCanvas game, int tab, int screen) throws Exception {
		Game.press(Game.LSK);
		Game.waitState(7);
		Field turning = GameCanvas.class.getDeclaredField("wheelDirection");
		turning.setAccessible(true);
		for (int i = 0; i < tab; i++) {
			Game.press(Game.RIGHT);
			// wheelDirection is nonzero while the wheel turns. Each turn gets up to 5 s to stop
			// before the next Right.
			for (int j = 0; j < 100 && turning.getInt(game) != 0; j++) {
				Thread.sleep(50);
			}
		}
		assertEquals(tab, game.wheelChoice);
		Game.press(Game.FIRE);
		Game.waitState(screen);
	}

	/** Runs 毕妍's talk script as talking to her loads it: she joins, learns 冰魄针 and gives two 金创药. */
	static void joinBi(GameCanvas game) throws Exception {
		game.interpreter.loadScript("/bi.s");
		Game.closeTalk();
		Game.waitState(18);
		Game.waitScriptEnd();
		// The player and 毕妍.
		assertEquals(2, GameCanvas.allUnits.size());
	}

	@Test
	public void statusScreenPicksMemberAndSlotAndEquipsFromTheChoiceList() throws Exception {
		GameCanvas game = Game.newGame();
		joinBi(game);
		GameCanvas.itemCounts[2] = 1; // 铁甲: armour (slot 1) for anyone, level 1
		openTab(game, 0, 37);
		// All five of the player's slots are empty (-1) to begin with.
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1 }, game.armList.itemIds);
		Game.press(Game.RIGHT);
		assertEquals(1, game.currentUnit);
		Game.press(Game.DOWN);
		assertEquals(1, game.armList.getSelected());
		Game.press(Game.FIRE); // an empty slot: the items that fit it
		Game.waitState(38);
		assertArrayEquals(new byte[] { 2 }, game.equipChoiceList.itemIds);
		// The info box describes the item under the cursor, with its count.
		assertTrue(game.infoBox.lines[0].startsWith("铁甲X1"));
		Game.press(Game.RSK);
		Game.waitState(37);
		assertNull(game.equipChoiceList);
		Game.press(Game.FIRE);
		Game.waitState(38);
		Game.press(Game.FIRE);
		Game.waitState(37);
		// Member 1 wears it in slot 1, and the player's slot 1 stays empty.
		assertEquals(2, GameCanvas.equippedItems[1][1]);
		assertEquals(-1, GameCanvas.equippedItems[0][1]);
		assertEquals(2, game.armList.itemIds[1]);
		assertEquals("the slot cursor starts again at the top", 0, game.armList.getSelected());
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // a filled slot: 选择装备 / 卸下装备
		Game.waitState(9);
		assertArrayEquals(GameCanvas.equipActions, game.equipSelect.labels);
		Game.press(Game.DOWN);
		assertEquals(1, game.equipSelect.getSelected());
		Game.press(Game.RSK);
		Game.waitState(37);
		Game.press(Game.RSK);
		Game.waitState(7);
		assertNull(game.armList);
	}

	@Test
	public void bagShowsItsItemsAndASalveHealsThePickedMember() throws Exception {
		GameCanvas game = Game.newGame();
		joinBi(game);
		GameCanvas.itemCounts[44] = 1; // 回气散, beside the two 金创药 (+80 HP) from 毕妍
		// 毕妍 at 10 HP, so one 金创药 (+80) should leave her at 90.
		GameCanvas.unitStats[1][0] = 10;
		openTab(game, 1, 35);
		// The bag lists item ids in ascending order: 43, the two 金创药 from bi.s, then 44.
		assertArrayEquals(new byte[] { 43, 44 }, game.bagItemMenu.itemIds);
		Game.press(Game.RIGHT);
		assertEquals(1, game.bagItemMenu.getSelected());
		assertTrue(game.infoBox.lines[0].startsWith("回气散"));
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.waitState(8);
		Game.press(Game.RIGHT);
		assertEquals(1, game.currentUnit);
		Game.press(Game.FIRE);
		Game.waitState(35); // the bag again once the effect has shown
		assertEquals(90, GameCanvas.unitStats[1][0]);
		// One of the two 金创药 is used up.
		assertEquals(1, GameCanvas.itemCounts[43]);
		Game.press(Game.RSK);
		Game.waitState(7);
		assertNull(game.bagItemMenu);
	}

	/** A whole-party item reaches each member's own record, whatever their place in the party. */
	@Test
	public void aWholePartyItemHealsEachMemberByUnitId() throws Exception {
		GameCanvas game = Game.newGame();
		game.interpreter.createNpc("秦璐", 2, 1, 9, 12, "", 2, 0, 0);
		ScriptTest.start(game, new String[] { "#秦璐,true,false" });
		Game.waitScriptEnd();
		assertEquals(2, game.getUnit(1).id); // unit 2 in second place
		GameCanvas.itemCounts[48] = 1; // 止血散: 60 HP to every member
		GameCanvas.unitStats[0][0] = 10;
		// unitStats is indexed by unit id. Id 2 sits in second place, so a lookup by place would
		// reach index 1 instead.
		GameCanvas.unitStats[2][0] = 10;
		openTab(game, 1, 35);
		Game.press(Game.FIRE);
		Game.waitState(8);
		Game.press(Game.FIRE);
		Game.waitState(35);
		// 10 + 60 = 70 for each member.
		assertEquals(70, GameCanvas.unitStats[0][0]);
		assertEquals(70, GameCanvas.unitStats[2][0]);
	}

	@Test
	public void skillListFollowsTheMemberAndAHealSkillOpensItsMenu() throws Exception {
		GameCanvas game = Game.newGame();
		joinBi(game);
		// The skill tab opens state 12 and reuses the battle screen's skill menu.
		openTab(game, 2, 12);
		// the starting skills (GameCanvas.addStarterSkills), and 冰魄针 from bi.s
		assertArrayEquals(new String[] { "回春术", "天外飞仙" }, game.battleScreen.skillMenu.labels);
		Game.press(Game.RIGHT);
		assertEquals(1, game.currentUnit);
		// The list is rebuilt for member 1, who alone has 冰魄针.
		assertArrayEquals(new String[] { "剑气", "天外飞仙", "冰魄针" }, game.battleScreen.skillMenu.labels);
		Game.press(Game.DOWN);
		assertEquals(1, game.battleScreen.skillMenu.getSelected());
		Game.press(Game.FIRE); // a skill that does not heal shows its name
		// QuietDialog keeps the last text it was asked to show.
		assertEquals("天外飞仙", ((QuietDialog) game.interpreter).shown);
		// Back to the player, whose first skill is 回春术.
		Game.press(Game.LEFT);
		// 回春术 (skill 0) heals one member: the list of members; healing one would cost MP through
		// getSkillCost, which is behind the hash-10 check, so the test stops at the list
		Game.press(Game.FIRE);
		Game.waitState(13);
		// The party members, then 描述 and 返回.
		assertArrayEquals(new String[] { "剑英", "毕妍", "描述", "返回" }, game.skillUseMenu.labels);
		Game.press(Game.DOWN);
		assertEquals(1, game.skillUseMenu.getSelected());
		Game.press(Game.RSK);
		Game.waitState(12);
		assertNull(game.skillUseMenu);
		Game.press(Game.RSK);
		Game.waitState(7);
		assertNull(game.battleScreen.skillMenu);
	}

	@Test
	public void taskScreenShowsTheQuestTextTheScriptSet() throws Exception {
		GameCanvas game = Game.newGame();
		openTab(game, 3, 20);
		assertArrayEquals(new String[] { "剧情及任务" }, game.storyMenu.labels);
		// start.s's '(' line, wrapped to the text box (115) less InfoIcon's 5 pixels
		assertArrayEquals(GameCanvas.wrapText("去找毕妍商量对付山贼", 115 - 5), game.infoBox.lines);
		Game.press(Game.DOWN);
		assertEquals("one entry: the cursor stays", 0, game.storyMenu.getSelected());
		Game.press(Game.RSK);
		Game.waitState(7);
		assertNull(game.storyMenu);
	}

	/** Runs one Menu.update() with the given key slot pending (0 Up, 1 Down, 2 Left, 3 Right). */
	static void key(Menu menu, int slot) {
		// Here pendingKey holds a slot index, not a key code. With the main loop stopped, only
		// this update reads it.
		KeyState.pendingKey = slot;
		menu.update();
	}

	@Test
	public void menuCursorRules() throws Exception {
		Game.title();
		// stop the main loop so only this thread reads keys
		Game.end();
		// waitExit gives up without failing, so the loop's end is checked here.
		assertNull(GameMidlet.instance);

		Menu list = new Menu(null, new String[] { "a", "b", "c", "d" }, 0, 0, 2, 1, 100);
		key(list, 0);
		assertEquals("a list stops at the top", 0, list.getSelected());
		key(list, 1);
		key(list, 1);
		key(list, 1);
		key(list, 1);
		assertEquals("and at the bottom", 3, list.getSelected());
		// With the cursor on the last row, the window starts at row 2.
		assertEquals("scrolled so the cursor's row shows", 2, list.top);
		key(list, 3);
		assertEquals("Left/Right are the caller's on one column", 3, list.getSelected());
		// With wrap on, Down from the last row goes to the first and the window returns to the
		// top, and Up from the first goes to the last.
		list.wrap = true;
		key(list, 1);
		assertEquals(0, list.getSelected());
		assertEquals(0, list.top);
		key(list, 0);
		assertEquals(3, list.getSelected());

		// Six cells in rows of three, 0 1 2 over 3 4 5. Down adds 3, so 1 goes to 4.
		Menu grid = new Menu(null, new byte[] { 0, 1, 2, 3, 4, 5 }, 8, 8, 0, 0, 1, 3);
		key(grid, 3);
		assertEquals("Right steps one cell", 1, grid.getSelected());
		key(grid, 1);
		assertEquals("Down steps one row", 4, grid.getSelected());
		assertEquals(1, grid.top);
		key(grid, 2);
		assertEquals(3, grid.getSelected());
		key(grid, 0);
		assertEquals(0, grid.getSelected());
		// Left from cell 0 goes to the last cell, 5, and Down from 5 goes round to 0.
		key(grid, 2);
		assertEquals("a grid wraps", 5, grid.getSelected());
		key(grid, 1);
		assertEquals(0, grid.getSelected());
		grid.isOpen = false;
		key(grid, 3);
		assertEquals("a closed menu ignores keys", 0, grid.getSelected());
	}
}
