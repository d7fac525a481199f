package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

@RunWith(EmulatorRunner.class)
public class SaveTest {

	@Test
	public void aSavedSlotLoadsBackMapPositionGoldItemsPartyAndVariables() throws Exception {
		Game.newGame();
		GameCanvas game = GameMidlet.engine;
		assertFalse(game.hasSave(0));
		game.gold = 777;
		GameCanvas.itemCounts[43] = 5;
		GameCanvas.unitStats[0][8] = 6;
		ScriptInterpreter.setVar("level", 9);
		game.player.x = 64;
		game.player.y = 80;
		game.saveGame(0);

		game.gold = 0;
		GameCanvas.itemCounts[43] = 0;
		GameCanvas.unitStats[0][8] = 1;
		ScriptInterpreter.setVar("level", 0);
		game.currentMap = "/none.s";
		game.showMainMenu();
		assertTrue(GameCanvas.saveSlotNames[0].indexOf("\u9752\u77f3\u9547") >= 0); // map title
		assertTrue(GameCanvas.saveSlotNames[1].indexOf("\u6ca1\u6709\u5b58\u6863") >= 0); // no save
		game.handleMenuAction(game.mainMenu, 0, 0);
		Game.waitState(18);

		assertEquals("/start.s", game.currentMap);
		assertEquals(64, game.player.x);
		assertEquals(80, game.player.y);
		assertEquals(777, game.gold);
		assertEquals(5, GameCanvas.itemCounts[43]);
		assertEquals(6, GameCanvas.unitStats[0][8]);
		assertEquals(9, ScriptInterpreter.getVarValue("level"));
		assertTrue(game.hasSave(0));
		assertFalse(game.hasSave(1));
	}

	@Test
	public void theSoundLevelSurvivesARestart() throws Exception {
		GameCanvas game = Game.title();
		GameCanvas.soundLevel = 2;
		game.saveSettings();
		GameCanvas.soundLevel = 4;
		game.loadSettings();
		assertEquals(2, GameCanvas.soundLevel);
	}
}
