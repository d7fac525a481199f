package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

@RunWith(EmulatorRunner.class)
public class MenuTest {

	static int coverFrame(GameCanvas game) throws Exception {
		Field field = GameCanvas.class.getDeclaredField("coverFrame");
		field.setAccessible(true);
		return field.getInt(game);
	}

	@Test
	public void titleLeftAndRightMoveOverSixEntriesAndWrap() throws Exception {
		GameCanvas game = Game.title();
		assertEquals(0, coverFrame(game));
		Game.press(Game.LEFT);
		assertEquals(5, coverFrame(game));
		Game.press(Game.RIGHT);
		assertEquals(0, coverFrame(game));
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(2, coverFrame(game));
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void helpAndAboutShowTheirTextAndRskReturnsToTheTitle() throws Exception {
		GameCanvas game = Game.title();
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		for (int entry = 2; entry <= 3; entry++) {
			Game.press(Game.FIRE);
			Game.waitState(3);
			assertArrayEquals(GameCanvas.wrapText(GameCanvas.helpTexts[entry - 2], 240 - game.textMargin), game.menuItems);
			Game.press(Game.RSK);
			Game.waitState(1);
			assertEquals(entry, coverFrame(game));
			Game.press(Game.RIGHT);
		}
	}

	@Test
	public void volumeStepsChangeTheLevelAndLabelAndOkCloses() throws Exception {
		GameCanvas game = Game.start();
		Game.waitState(33);
		GameCanvas.soundLevel = 2;
		Game.press(Game.UP);
		assertEquals(3, GameCanvas.soundLevel);
		assertEquals("音量：75", game.bagMenu.labels[0]);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(1, GameCanvas.soundLevel);
		assertEquals("音量：25", game.bagMenu.labels[0]);
		Game.press(Game.FIRE);
		Game.waitState(1);
		assertNull(game.bagMenu);
	}

	@Test
	public void mapLskOpensTheWheelAndItsSystemTabReturnsWithRsk() throws Exception {
		GameCanvas game = Game.newGame();
		assertEquals(5, ScriptInterpreter.state);
		Game.press(Game.LSK);
		Game.waitState(7);
		Game.press(Game.UP);
		assertEquals(4, game.animFrame);
		Game.frames(10);
		Game.press(Game.FIRE);
		Game.waitState(34);
		assertNotNull(game.mainMenuList);
		Game.press(Game.RSK);
		Game.waitState(7);
		assertNull(game.mainMenuList);
		Game.press(Game.RSK);
		Game.waitState(18);
	}

	/** Runs one Menu.update() with the given key slot pending (0 Up, 1 Down, 2 Left, 3 Right). */
	static void key(Menu menu, int slot) {
		KeyState.pendingKey = slot;
		menu.update();
	}

	@Test
	public void menuCursorRules() throws Exception {
		GameCanvas game = Game.title();
		// stop the main loop so only this thread reads keys
		game.exitRequested = true;
		for (int i = 0; i < 50 && GameMidlet.instance != null; i++) {
			Thread.sleep(50);
		}
		assertNull(GameMidlet.instance);

		Menu list = new Menu(null, new String[] { "a", "b", "c", "d" }, 0, 0, 2, 1, 100);
		key(list, 0);
		assertEquals("a list stops at the top", 0, list.getSelected());
		key(list, 1);
		key(list, 1);
		key(list, 1);
		key(list, 1);
		assertEquals("and at the bottom", 3, list.getSelected());
		assertEquals("scrolled so the cursor's row shows", 2, list.top);
		key(list, 3);
		assertEquals("Left/Right are the caller's on one column", 3, list.getSelected());
		list.wrap = true;
		key(list, 1);
		assertEquals(0, list.getSelected());
		assertEquals(0, list.top);
		key(list, 0);
		assertEquals(3, list.getSelected());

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
		key(grid, 2);
		assertEquals("a grid wraps", 5, grid.getSelected());
		key(grid, 1);
		assertEquals(0, grid.getSelected());
		grid.isOpen = false;
		key(grid, 3);
		assertEquals("a closed menu ignores keys", 0, grid.getSelected());
	}
}
