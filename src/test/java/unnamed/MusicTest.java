/*
 * Checks how the background music follows the sound level, driving the game through the Game
 * helpers and reading GameCanvas statics. The title starts the tree track at the default level 4.
 * Volume steps on the prompt (state 33) move the level, and level 0 closes the player and clears
 * GameCanvas.audio. A step back up starts a new player, and the title's exit entry closes the one
 * playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(EmulatorRunner.class)
public class MusicTest {

	@Test
	public void titlePlaysTheTreeTrackWhileSoundIsOn() throws Exception {
		Game.title();
		assertEquals(4, GameCanvas.soundLevel);
		assertEquals("/tree.mid", GameCanvas.currentMidi);
		assertEquals(Player.STARTED, GameCanvas.audio.player.getState());
	}

	@Test
	public void volumeStepsSetTheLevelAndZeroReleasesThePlayer() throws Exception {
		Game.start();
		Game.waitState(33);
		// Kept so its state can still be checked after level 0 clears GameCanvas.audio.
		Player first = GameCanvas.audio.player;
		// The game reads the emulator's DOWN as a step down and UP as a step up.
		Game.press(Game.DOWN);
		assertEquals(3, GameCanvas.soundLevel);
		assertEquals(Player.STARTED, GameCanvas.audio.player.getState());
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		// Four steps down from 4 reach 0.
		assertEquals(0, GameCanvas.soundLevel);
		assertNull(GameCanvas.audio);
		assertEquals(Player.CLOSED, first.getState());
		// From 0 a new player is made, so this reads the fresh one rather than first.
		Game.press(Game.UP);
		assertEquals(1, GameCanvas.soundLevel);
		assertEquals(Player.STARTED, GameCanvas.audio.player.getState());
	}

	@Test
	public void exitReleasesThePlayer() throws Exception {
		Game.title();
		Player player = GameCanvas.audio.player;
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.waitExit();
		assertNull(GameCanvas.audio);
		assertEquals(Player.CLOSED, player.getState());
	}
}
