package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SaveTest {

	/**
	 * Ends the running game and starts the phone's next run: the game in a new class loader, so
	 * every static starts clean, with the record stores kept. Runs the named method of this class
	 * there and hands back its result.
	 */
	static Object restart(String method) throws Throwable {
		// This run must end before the next one starts; only the record stores carry over.
		Game.end();
		// the runner's own EmulatorRunner holds the shared emulator; this loader's copy is blank
		Method fresh = ClassLoader.getSystemClassLoader().loadClass(EmulatorRunner.class.getName())
				.getDeclaredMethod("freshLoader");
		// getDeclaredMethod also finds non-public methods, which cannot be invoked without this.
		fresh.setAccessible(true);
		// Loading this class again in the fresh loader makes the named method see that run's
		// statics. It must be static and take no arguments.
		Method run = ((ClassLoader) fresh.invoke(null)).loadClass(SaveTest.class.getName()).getDeclaredMethod(method);
		run.setAccessible(true);
		try {
			return run.invoke(null);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so a failed assertion in the next run reports as
			// itself.
			throw e.getCause();
		}
	}

	/** What a save holds, as the game keeps it. */
	static String saved(GameCanvas game) {
		String party = "";
		for (int i = 0; i < GameCanvas.allUnits.size(); i++) {
			Actor member = (Actor) GameCanvas.allUnits.elementAt(i);
			party += member.id + " " + member.name + " ";
		}
		return game.currentMap + " at " + GameCanvas.player.x + "," + GameCanvas.player.y + " facing " + GameCanvas.player.currentDir + ", gold " + game.gold
				+ "\nitems " + Arrays.toString(GameCanvas.itemCounts) + "\nparty " + party
				+ "\nequipment " + Arrays.deepToString(GameCanvas.equippedItems)
				+ "\nskills " + Arrays.deepToString(game.battleScreen.skillSlots) + Arrays.toString(game.battleScreen.lastSkillSlot)
				+ Arrays.deepToString(game.unlockFlags)
				+ "\nstats and experience " + Arrays.deepToString(GameCanvas.unitStats) + Arrays.deepToString(GameCanvas.unitExp)
				// all variables but the last, dir, which any actor's turn sets
				+ "\nvariables " + Arrays.toString(Arrays.copyOf(ScriptInterpreter.varValues, 9)) + " " + GameCanvas.taskText;
	}

	@Test
	public void aGameSavedToTheSecondSlotContinuesAfterARestart() throws Throwable {
		GameCanvas game = Game.newGame();
		MenuTest.joinBi(game); // she joins, learns skill 6, 2 of item 43 and 200 gold
		GameCanvas.equippedItems[1][0] = 6; // 青铜扇, her weapon
		GameCanvas.equippedItems[0][1] = 2; // 铁甲
		GameCanvas.unitStats[1][8] = 3;
		GameCanvas.unitExp[1][0] = 150;
		ScriptInterpreter.setVar("level", 9);
		// Walks off the new-game spot so the restart checks a saved position.
		Game.hold(Game.RIGHT, 3);
		String before = saved(game);

		// the system menu's 保存游戏 opens the save-slot list; the second slot
		MenuTest.openTab(game, 4, 34);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// State 6 is the save-slot list.
		Game.waitState(6);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// Waits at most 50 × 50 ms = 2.5 s for the save to leave the list.
		for (int i = 0; i < 50 && GameCanvas.state == 6; i++) {
			Thread.sleep(50);
		}
		assertEquals("\u6e38\u620f\u5df2\u4fdd\u5b58", ((QuietDialog) game.interpreter).shown); // saved
		// saving over it again with a write that fails keeps the first save and says it failed
		GameCanvas.taskText = null;
		// The cursor stays on the second slot after the first save.
		assertEquals(1, game.saveSlotMenu.getSelected());
		Game.press(Game.FIRE);
		Game.frames(3);
		assertEquals("\u4fdd\u5b58\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", ((QuietDialog) game.interpreter).shown);

		// Must match the state read before any save, so the failed write changed nothing stored.
		assertEquals(before, restart("continueFromTheSecondSlot"));
	}

	static String continueFromTheSecondSlot() throws Exception {
		GameCanvas game = Game.title(true);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE); // the title's load entry
		// State 5 is the title's load list.
		Game.waitState(5);
		assertTrue(GameCanvas.saveSlotNames[0].endsWith("\u6ca1\u6709\u5b58\u6863")); // no save
		assertEquals("\u5b58\u6863\u4e8c\uff1a  \u9752\u77f3\u9547", GameCanvas.saveSlotNames[1]); // slot 2: 青石镇
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// State 18 is the map; the load's scripts run before the state is read.
		Game.waitState(18);
		Game.waitScriptEnd();
		return saved(game);
	}

	@Test
	public void theVolumeSetOnItsScreenIsReadAtTheNextStart() throws Throwable {
		Game.start();
		Game.waitState(33);
		assertEquals(4, GameCanvas.soundLevel);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, GameCanvas.soundLevel);
		// Confirming leaves the prompt for the title (state 1), which is when the level is kept.
		Game.press(Game.FIRE);
		Game.waitState(1);
		assertEquals(Integer.valueOf(2), restart("soundLevelAtTheVolumePrompt"));
	}

	static Integer soundLevelAtTheVolumePrompt() throws Exception {
		Game.start(true);
		Game.waitState(33);
		return Integer.valueOf(GameCanvas.soundLevel);
	}
}
