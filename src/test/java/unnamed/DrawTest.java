package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;


/**
 * The screens draw from the placeholder art. The game's log is the standard error stream:
 * ErrorLog.logError and the actors' paint print stack traces there, and so does the emulator
 * when the canvas's paint throws while it repaints the screen. Each test records that stream;
 * it also paints the canvas itself, so a throw in paint fails the test directly.
 */
@RunWith(EmulatorRunner.class)
public class DrawTest {

	PrintStream err;
	ByteArrayOutputStream log = new ByteArrayOutputStream();

	@Before
	public void recordTheLog() throws Exception {
		// System.err read through reflection: the MIDlet class loader redirects the test's own
		// uses of it to the emulator's console
		err = (PrintStream) System.class.getField("err").get(null);
	}

	@After
	public void restoreTheLog() {
		// Restored so that later tests log to the real stream.
		System.setErr(err);
	}

	/** From here on, whatever is logged is recorded; the start-up (volume, music) is not. */
	void record() {
		// Drops anything recorded by an earlier call.
		log.reset();
		// Autoflush, so every printed line is in the buffer before the check.
		System.setErr(new PrintStream(log, true));
	}

	/** Paints the canvas into an off-screen 240x320 image, lets the emulator repaint, and checks the log. */
	Image paint(GameCanvas game) throws Exception {
		Image screen = Image.createImage(240, 320);
		// Painted directly, so a throw in paint fails the test here instead of only being logged.
		game.paint(screen.getGraphics());
		// Lets the emulator repaint, so errors from its own paint reach the log before the check.
		Game.frames(3);
		// Any logged output fails the test.
		assertEquals("", log.toString());
		return screen;
	}

	@Test
	public void titleDraws() throws Exception {
		GameCanvas game = Game.title();
		record();
		paint(game);
		Game.press(Game.RIGHT);
		paint(game);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void mapAndGameMenuWheelDraw() throws Exception {
		GameCanvas game = Game.newGame();
		record();
		paint(game);
		Game.hold(Game.RIGHT, 3);
		paint(game);
		Game.press(Game.LSK);
		Game.waitState(7);
		paint(game);
		Game.press(Game.DOWN); // the wheel turns
		paint(game);
	}

	/**
	 * Each visible row of the list shows on the painted screen: its text's fill, yellow on the
	 * cursor's row and white on the others, is somewhere in the row. The font may be smoothed, so
	 * a fill pixel is told by its channels: red and green above the panel's green (0xDD), and
	 * blue low for yellow or high for white.
	 */
	static void assertShowsList(Image screen, Menu list) {
		int rowHeight = GameCanvas.fontHeight + list.lineSpacing;
		// One row band of the list: its width times the row height.
		int[] pixels = new int[list.width * rowHeight];
		for (int row = 0; row < list.visibleRows; row++) {
			boolean cursor = row == list.getSelected();
			// The band of this row, with scanlength list.width so the rows of the band follow one
			// another in the array.
			screen.getRGB(pixels, 0, list.width, list.x, list.y + row * rowHeight, list.width, rowHeight);
			boolean shown = false;
			for (int i = 0; i < pixels.length; i++) {
				int blue = pixels[i] & 0xFF;
				// Example: 0xFFFF00 counts as the cursor's yellow and 0xFFFFFF as white; the
				// panel's green stays at 0xDD and passes neither.
				shown |= (pixels[i] >> 16 & 0xFF) > 0xE0 && (pixels[i] >> 8 & 0xFF) > 0xE0 && (cursor ? blue < 0x60 : blue > 0xE0);
			}
			// Label index row holds only while top is 0.
			assertTrue(list.labels[row] + " is not on the screen", shown);
		}
	}

	/** The system menu's save (6), load (5) and volume (33) screens draw their list on the panel. */
	@Test
	public void slotListsAndVolumeShowTheirLinesOnThePanel() throws Exception {
		GameCanvas game = Game.newGame();
		MenuTest.openTab(game, 4, 34);
		record();
		int[] screens = { 6, 5, 33 };
		for (int entry = 1; entry <= 3; entry++) {
			// Each return to state 34 starts from the first entry, so entry presses reach the
			// wanted line.
			for (int i = 0; i < entry; i++) {
				Game.press(Game.DOWN);
			}
			Game.press(Game.FIRE);
			Game.waitState(screens[entry - 1]);
			Menu list = entry == 1 ? game.saveSlotMenu : entry == 2 ? game.loadSlotMenu : game.soundMenu;
			if (entry < 3) {
				Game.press(Game.DOWN); // the cursor moves to the second slot
			}
			assertShowsList(paint(game), list);
			Game.press(Game.RSK);
			Game.waitState(34);
		}
	}

	/**
	 * The status screen's experience bar ends in a right-aligned percentage: in full, its three
	 * digits "100" and the percent sign, as drawNumber and drawSymbol draw them.
	 */
	@Test
	public void aFullPercentageShowsItsThreeDigits() throws Exception {
		GameCanvas game = Game.newGame();
		MenuTest.openTab(game, 0, 37);
		Image drawn = Image.createImage(60, 10);
		game.drawDecimalRatio(drawn.getGraphics(), 40, 40, 50, 0, 2, false);
		Image expected = Image.createImage(60, 10);
		Graphics g = expected.getGraphics();
		int sign = game.drawSymbol(g, 50, 0, 4, 1, false);
		// The number's right edge is 50 less the width drawSymbol returns, which is where the sign
		// starts.
		game.drawNumber(g, GameCanvas.digitImages[1], 100, 50 - sign, 0, 3, false);
		int[] drawnPixels = new int[600];
		int[] expectedPixels = new int[600];
		drawn.getRGB(drawnPixels, 0, 60, 0, 0, 60, 10);
		expected.getRGB(expectedPixels, 0, 60, 0, 0, 60, 10);
		// The bar's percentage must match pixel for pixel.
		assertArrayEquals(expectedPixels, drawnPixels);
	}

	/** The battle screen, its hash-guarded gauges and message bar left undrawn (QuietBattle). */
	@Test
	public void battleDraws() throws Exception {
		GameCanvas game = Game.newGame();
		GameCanvas.soundLevel = 0; // no battle music: the host has no MIDI line, which logs too
		BattleTest.touchMonster(game);
		// The battle sets up before the log is recorded.
		Game.frames(2);
		record();
		Image screen = paint(game);
		// the hero's placeholder (fightSpr row 0) stands on its slot
		StageScreen hero = BattleScene.partyUnits[0];
		int[] pixel = new int[1];
		// Sampled half the sprite's height above y, since the sprite stands on y.
		screen.getRGB(pixel, 0, 1, hero.x, hero.y - hero.baseH / 2, 1, 1);
		assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFFFFFF) != 0xFFFFFF); // a new image is white
	}
}
