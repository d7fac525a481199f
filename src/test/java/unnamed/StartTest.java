/*
 * Checks the start of a run: the logo screens lead to the volume prompt and then the title. It
 * also checks that the title's exit entry ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

@RunWith(EmulatorRunner.class)
public class StartTest {

	@Test
	public void logoScreensHandOverToTheVolumePromptAndThenTheTitle() throws Exception {
		GameCanvas game = Game.start();
		Game.waitState(33);
		// The game's canvas must be the one on display at the prompt.
		assertSame(game, Display.getDisplay(Game.midlet).getCurrent());
		Game.press(Game.FIRE);
		Game.waitState(1);
	}

	@Test
	public void titleExitEntryEndsTheMainLoopAndTheMidlet() throws Exception {
		Game.title();
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.waitExit();
		// A null GameMidlet.instance shows the MIDlet has ended.
		assertNull(GameMidlet.instance);
	}
}
