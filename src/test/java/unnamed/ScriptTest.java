package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Story scripts on the map after New Game. Talking to an NPC loads its script with loadScript
 * (the lookup by name before it sits behind the hash check), so the tests load the NPC's script
 * the same way and let the main loop step it; message boxes are recorded by QuietDialog.
 */
@RunWith(EmulatorRunner.class)
public class ScriptTest {

	static Actor actor(String name) {
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Actor actor = (Actor) GameCanvas.actors.elementAt(i);
			if (name.equals(actor.name)) {
				return actor;
			}
		}
		return null;
	}

	/** Hands the statements to the interpreter; on the map, the main loop steps them. */
	static void start(GameCanvas game, String[] statements) {
		Vector lines = new Vector();
		for (int i = 0; i < statements.length; i++) {
			lines.addElement(statements[i]);
		}
		ScriptInterpreter.lines = lines;
		game.interpreter.lineIndex = 0;
		game.interpreter.setState(3);
	}

	/**
	 * Waits until the panel's page is fully typed (each paint reveals one more character; paints
	 * of earlier tests' canvases make that faster than one a frame) and tells whether a partly
	 * typed line was seen on the way.
	 */
	static boolean waitPageTyped(GameCanvas game) throws InterruptedException {
		boolean partly = false;
		for (int i = 0; i < 5000 && !game.pageRevealed; i++) {
			int typed = game.charsRevealed;
			partly |= game.linesRevealed == 0 && typed > 0 && typed < GameCanvas.dialogLines[game.pageStart].length();
			Thread.sleep(1);
		}
		assertTrue(game.pageRevealed);
		return partly;
	}

	@Test
	public void talkPanelTypesItsTextAndOkPagesOnToTheRestOfTheScript() throws Exception {
		GameCanvas game = Game.newGame();
		game.interpreter.loadScript(actor("毕妍").talkScript);
		Game.waitState(10);
		assertEquals("毕妍", game.titleText);
		assertArrayEquals(GameCanvas.wrapText("剑英哥哥，我跟你一起去收拾山贼！", 180), GameCanvas.dialogLines);
		assertNotNull(game.portraitImage); // her portrait head1
		assertTrue(waitPageTyped(game)); // typed out a character at a time
		assertEquals(GameCanvas.dialogLines.length, game.linesRevealed); // its page (one or two lines) shown in full
		Game.frames(2);
		assertEquals(10, GameCanvas.state); // and it stays until OK
		assertEquals(4, ScriptInterpreter.state);
		Game.press(Game.FIRE); // pages on: back to the map, and the script goes on to its end
		Game.waitScriptEnd();
		assertEquals(18, GameCanvas.state);
		assertEquals(2, ScriptInterpreter.getVarValue("ST"));
		assertEquals("去北边教训山贼头", GameCanvas.taskText);
	}

	@Test
	public void aChoiceSetsOptionIndexAndLoadsItsScript() throws Exception {
		GameCanvas game = Game.newGame();
		game.interpreter.loadScript(actor("老板").talkScript);
		Game.closeTalk();
		Game.waitState(101);
		assertArrayEquals(new String[] { "存档", "看货", "离开" }, game.listMenu.labels);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, ScriptInterpreter.getVarValue("optionIndex"));
		assertEquals("/innpick.s", ScriptInterpreter.scriptName);
		Game.waitState(109); // 看货: the item shop
		assertEquals(1, game.endingScene.mode);
	}

	@Test
	public void theCompanionJoinsTheParty() throws Exception {
		GameCanvas game = Game.newGame();
		Actor bi = actor("毕妍");
		assertEquals(1, GameCanvas.allUnits.size());
		start(game, new String[] { "#毕妍,true,false" });
		Game.waitScriptEnd();
		assertEquals(2, GameCanvas.allUnits.size());
		assertEquals(bi, GameCanvas.allUnits.elementAt(1));
		assertEquals(0, bi.type);
		assertEquals(1, game.partyIds[1]);
		assertEquals("毕妍", game.partyNames[1]);
		// placed on the follower trail, which starts at the player
		assertEquals(GameCanvas.player.x, bi.x);
		assertEquals(GameCanvas.player.y, bi.y);
	}

	@Test
	public void skillItemAndGoldStatementsChangeTheParty() throws Exception {
		GameCanvas game = Game.newGame();
		QuietDialog dialog = (QuietDialog) game.interpreter;
		int skills = game.battleScreen.lastSkillSlot[1];
		start(game, new String[] { "\u001c1,6,true" });
		Game.waitScriptEnd();
		assertEquals(skills + 1, game.battleScreen.lastSkillSlot[1]);
		assertEquals(6, game.battleScreen.skillSlots[1][skills + 1]);
		assertTrue(game.unlockFlags[1][6]);
		assertEquals("毕妍领悟了新技能——" + SkillEffect.skillNames[6], dialog.shown);
		start(game, new String[] { "\u001d43,2,true" });
		Game.waitScriptEnd();
		assertEquals(2, GameCanvas.itemCounts[43]);
		assertEquals("得到：" + GameCanvas.itemTypeNames[43] + "X2", dialog.shown);
		start(game, new String[] { "\u001f200,true" });
		Game.waitScriptEnd();
		assertEquals(700, game.gold);
		assertEquals(700, ScriptInterpreter.getVarValue("money"));
		assertEquals("得到：200文", dialog.shown);
	}

	@Test
	public void theEndingStatementReturnsToTheTitle() throws Exception {
		GameCanvas game = Game.newGame();
		game.interpreter.loadScript("/win.s"); // the boss battle's win script
		Game.waitState(1);
		assertEquals("—— 全剧终 ——", ((QuietDialog) game.interpreter).shown);
		assertNull(game.tileMap);
	}

	@Test
	public void talkPanelPagingRules() throws Exception {
		GameCanvas game = Game.newGame();
		String text = "镇上的人都说，北边山上的山贼头最近越来越猖狂了，连官府都拿他没有办法，你可要小心啊。"
				+ "听说他手下还有几十个喽啰，个个都会些拳脚功夫，千万不要一个人上山去。";
		start(game, new String[] { "\u0011路人," + text, "\u0003v7=5" });
		Game.waitState(10);
		assertNull(game.portraitImage); // no portrait for other names
		// the lines the game's font gives at the panel's width, two to a page
		String[] lines = GameCanvas.wrapText(text, 180);
		assertArrayEquals(lines, GameCanvas.dialogLines);
		assertTrue(lines.length > 2);
		Game.press(Game.FIRE); // OK while typing: the page's two lines are shown at once
		assertEquals(0, game.pageStart);
		assertEquals(2, game.linesRevealed);
		assertTrue(game.pageRevealed);
		for (int page = 2; page < lines.length; page += 2) {
			Game.press(Game.FIRE); // the next page, typed
			assertEquals(page, game.pageStart);
			assertEquals(10, GameCanvas.state);
			if (page + 2 < lines.length) {
				Game.press(Game.FIRE);
			} else {
				waitPageTyped(game); // the last page: its one or two lines
			}
			assertEquals(Math.min(2, lines.length - page), game.linesRevealed);
		}
		assertEquals(0, ScriptInterpreter.getVarValue("v7"));
		Game.press(Game.FIRE); // after the last page the script goes on
		Game.waitScriptEnd();
		assertEquals(18, GameCanvas.state);
		assertEquals(5, ScriptInterpreter.getVarValue("v7"));
	}

	@Test
	public void choiceRules() throws Exception {
		GameCanvas game = Game.newGame();
		String choice = "\u001b/innpick.s,存档,看货,离开";
		// RSK closes the list without a choice, and the current script goes on
		start(game, new String[] { "\u0003optionIndex=9", choice, "\u0003v7=5" });
		Game.waitState(101);
		assertEquals(3, ScriptInterpreter.state); // paused: state 101 does not step
		Game.press(Game.RSK);
		Game.waitScriptEnd();
		assertEquals(18, GameCanvas.state);
		assertNull(game.listMenu);
		assertEquals(9, ScriptInterpreter.getVarValue("optionIndex"));
		assertEquals(5, ScriptInterpreter.getVarValue("v7"));
		// 离开 (2) passes both of innpick.s's branches
		start(game, new String[] { choice });
		Game.waitState(101);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitScriptEnd();
		assertEquals(2, ScriptInterpreter.getVarValue("optionIndex"));
		assertEquals(18, GameCanvas.state);
		// 存档 (0) opens the save-slot menu
		start(game, new String[] { choice });
		Game.waitState(101);
		Game.press(Game.FIRE);
		Game.waitState(6);
		assertEquals(0, ScriptInterpreter.getVarValue("optionIndex"));
		assertEquals("/innpick.s", ScriptInterpreter.scriptName);
	}

	@Test
	public void partyAndGainRules() throws Exception {
		GameCanvas game = Game.newGame();
		QuietDialog dialog = (QuietDialog) game.interpreter;
		Actor bi = actor("毕妍");
		dialog.shown = null;
		start(game, new String[] { "#毕妍,true,true", "#nobody,true,false", "#毕妍,false,true", "\u001c1,5,false",
				"\u001d0,3,false", "\u001d-2,1,false", "\u001d999,1,false", "\u001f-30,false" });
		Game.waitScriptEnd();
		// leaving: out of the party, a talk NPC again that no longer blocks; an unknown name does nothing
		assertEquals(1, GameCanvas.allUnits.size());
		assertEquals(2, bi.type);
		assertFalse(bi.solid);
		assertEquals(1, game.partyIds.length);
		// a skill already known is not added twice
		assertEquals(1, game.battleScreen.lastSkillSlot[1]);
		// item ids 0 and below add one of item 0 whatever the count; ids out of range add nothing
		assertEquals(2, GameCanvas.itemCounts[0]);
		assertEquals(470, game.gold);
		assertEquals(470, ScriptInterpreter.getVarValue("money"));
		assertNull(dialog.shown);
		// item 0 stops at 20
		GameCanvas.itemCounts[0] = 20;
		start(game, new String[] { "\u001d0,1,false" });
		Game.waitScriptEnd();
		assertEquals(20, GameCanvas.itemCounts[0]);
	}
}
