package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Each test method runs on its own class loader and its own copy of the game; see EmulatorRunner.
 */
@RunWith(EmulatorRunner.class)
public class DrawUtilTest {

	@Test
	public void splitWrapAndOverlapRules() throws Exception {
		// The game is started before GameCanvas.font is measured below.
		Game.start();
		// split: every piece, empty ones included; null without a separator (one file name)
		assertArrayEquals(new String[] { "a", "b", "", "c" }, DrawUtil.split("a,b,,c", ','));
		assertNull(DrawUtil.split("r0", ','));
		// wrapText: breaks at the width and at '\n', and the text is kept whole; the first break
		// falls on the wide W, and no line, the one that W begins included, reaches the width
		String text = "iiiiiiiiiiWiiiiiiiiiiiiii\nklm";
		// One pixel more than ten i's. A line of ten i's is one pixel narrower than maxWidth, so
		// it fits, but an eleventh character does not.
		int maxWidth = GameCanvas.font.stringWidth("iiiiiiiiii") + 1;
		String[] lines = GameCanvas.wrapText(text, maxWidth);
		assertEquals("iiiiiiiiii", lines[0]);
		// Ten i's, at least two lines for the W and the fourteen i's after it, then klm.
		assertTrue(lines.length > 3);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], GameCanvas.font.stringWidth(lines[i]) < maxWidth);
			joined.append(lines[i]);
		}
		// Only the breaks are left out of the comparison, so wrapping may keep or drop the '\n'
		// itself.
		assertEquals(text.replace("\n", ""), joined.toString().replace("\n", ""));
		// a text that begins with '\n' begins with an empty line
		assertArrayEquals(new String[] { "", "ab" }, GameCanvas.wrapText("\nab", maxWidth));
		// rectsOverlap: touching edges do not overlap, one pixel inside does
		assertFalse(DrawUtil.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
		// A single shared pixel, at (9,9), is enough to overlap.
		assertTrue(DrawUtil.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
		assertTrue(DrawUtil.rectsOverlap(0, 0, 10, 10, 2, 2, 3, 3));
	}
}
