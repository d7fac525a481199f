package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

@RunWith(EmulatorRunner.class)
public class MapTest {

	@Test
	public void newGameRunsStartScriptThroughLoadingToTheMap() throws Exception {
		GameCanvas game = Game.newGame();
		assertEquals(5, ScriptInterpreter.state);
		assertEquals("/start.s", ScriptInterpreter.scriptName);
		assertEquals(7 * 16, GameCanvas.player.x);
		assertEquals(12 * 16, GameCanvas.player.y);
		assertEquals(320, game.tileMap.pixelWidth);
		assertEquals(1, ScriptInterpreter.getVarValue("ST"));
	}

	@Test
	public void holdingADirectionWalksUntilTheBorderWall() throws Exception {
		GameCanvas game = Game.newGame();
		int x = GameCanvas.player.x;
		int y = GameCanvas.player.y;
		Game.hold(Game.RIGHT, 3);
		assertTrue(GameCanvas.player.x > x);
		assertEquals(y, GameCanvas.player.y);
		assertEquals(3, GameCanvas.player.currentDir);
		Game.hold(Game.LEFT, 40);
		int stop = GameCanvas.player.x;
		assertTrue("x " + stop, stop >= 16 && stop < 16 + 5);
		Game.hold(Game.LEFT, 5);
		assertEquals(stop, GameCanvas.player.x);
		Game.hold(Game.UP, 2);
		assertTrue(GameCanvas.player.y < y);
	}

	@Test
	public void walkingIntoASolidNpcStopsThePlayerInFrontOfIt() throws Exception {
		Game.newGame();
		// 山贼头 (kind 2) stands at tile (7,3), straight up from the player at (7,12)
		Game.hold(Game.UP, 40);
		int stop = GameCanvas.player.y;
		assertTrue("y " + stop, stop > 3 * 16 + 32 && stop <= 3 * 16 + 32 + 5);
		Game.hold(Game.UP, 5);
		assertEquals(stop, GameCanvas.player.y);
		assertEquals(7 * 16, GameCanvas.player.x);
		assertEquals("\u5c71\u8d3c\u5934", GameMidlet.engine.blockerName);
	}

	@Test
	public void steppingOnATileRunsItsScript() throws Exception {
		GameCanvas game = Game.newGame();
		// The player's centre is on tile (7,13); one tile to the right carries the script.
		game.interpreter.setText(8, 13, "/none.s");
		Game.hold(Game.RIGHT, 4);
		assertEquals("/none.s", ScriptInterpreter.scriptName);
		Game.frames(2);
		assertEquals(5, ScriptInterpreter.state);
	}

	@Test
	public void aRandomWalkerMoves() throws Exception {
		GameCanvas game = Game.newGame();
		Actor walker = game.interpreter.createNpc("walker", 2, 1, 12, 24, "", 6, 0, 0);
		int x = walker.x;
		int y = walker.y;
		Game.frames(10);
		assertTrue(walker.x != x || walker.y != y);
		// at the end of a walk, a roll that misses (one in four hits) keeps the walker's facing
		BattleTest.rollsOfOne();
		walker.setDirection(2);
		game.chooseRandomDirection(walker, 4);
		assertEquals(2, walker.currentDir);
	}

	/** A weather group keeps its live particles moving while others have died, and finishes when all are dead. */
	@Test
	public void anEffectGroupFinishesWhenEveryParticleIsDead() throws Exception {
		Game.title();
		SpriteGroup group = new SpriteGroup(new Image[1], 2, 0);
		for (int i = 0; i < 2; i++) {
			group.particles[i] = new Particle();
			group.particles[i].velY = 1;
			group.particles[i].lifespan = i * 5;
		}
		for (int tick = 0; tick < 5; tick++) {
			group.update();
		}
		assertTrue(group.particles[0].dead);
		assertFalse(group.finished);
		assertEquals(5, group.particles[1].y);
		group.update();
		group.update();
		assertTrue(group.finished);
	}

	@Test
	public void touchingTheMonsterStartsABattle() throws Exception {
		GameCanvas game = Game.newGame();
		BattleTest.touchMonster(game);
		assertTrue(game.encounterTriggered);
	}

	/** Runs the statements through step() on the title, where the main loop does not step. */
	static void runLines(GameCanvas game, String[] statements) {
		ScriptTest.start(game, statements);
		for (int i = 0; i < 100 && ScriptInterpreter.state == 3; i++) {
			game.interpreter.step();
		}
		assertEquals(5, ScriptInterpreter.state);
	}

	@Test
	public void interpreterRules() throws Exception {
		GameCanvas game = Game.title();
		ScriptInterpreter si = game.interpreter;
		ScriptInterpreter.setVar("v7", 3);
		ScriptInterpreter.setVar("v8", 5);
		ScriptInterpreter.setVar("money", 5);
		// operators; the right side is a variable, or a literal when that variable reads 0
		assertTrue(si.evalCondition("v7<4"));
		assertFalse(si.evalCondition("v7<3"));
		assertTrue(si.evalCondition("v7=3"));
		assertTrue(si.evalCondition("v8>v7"));
		assertTrue(si.evalCondition("v7!v8"));
		assertFalse(si.evalCondition("v7!3"));
		assertTrue(si.evalCondition("v7]3"));
		assertFalse(si.evalCondition("v7]v8"));
		assertTrue(si.evalCondition("v7[3"));
		assertFalse(si.evalCondition("v8[4"));
		assertTrue(si.evalCondition("nothing=0"));
		assertFalse(si.evalCondition("v7"));
		// '<' is found first, so "v7<=3" compares v7 with "=3", which reads 0
		assertFalse(si.evalCondition("v7<=3"));
		assertTrue(si.evalExpression("v7=3&&v8=5"));
		assertFalse(si.evalExpression("v7=3&&v8=4"));
		assertTrue(si.evalExpression("v7=4||v8=5"));
		assertFalse(si.evalExpression("v7=4||v8=4"));
		assertTrue(si.evalExpression("v7=3 && v8=5"));

		// SET arithmetic, one operator; division or remainder by zero gives 0
		runLines(game, new String[] { "\u0003v7=6", "\u0003v8=v7*3", "\u0003dog=v8-4", "\u0003ST=dog%5",
				"\u0003level=v8/v7", "\u0003height=v8", "\u0003LR=7/0", "\u0003money=7%0" });
		assertEquals(6, ScriptInterpreter.getVarValue("v7"));
		assertEquals(18, ScriptInterpreter.getVarValue("v8"));
		assertEquals(14, ScriptInterpreter.getVarValue("dog"));
		assertEquals(4, ScriptInterpreter.getVarValue("ST"));
		assertEquals(3, ScriptInterpreter.getVarValue("level"));
		assertEquals(18, ScriptInterpreter.getVarValue("height"));
		assertEquals(0, ScriptInterpreter.getVarValue("LR"));
		assertEquals(0, ScriptInterpreter.getVarValue("money"));

		// IF skips forward to its label when false, and falls through when true
		runLines(game, new String[] { "\u0003v7=1", "\u0000v7=2,1", "\u0003v8=100", "\u00011", "\u0000v7=1,2",
				"\u0003dog=7", "\u00012", "\u0000v7=9", "\u0003ST=100", "\u0001", "\u0003LR=3" });
		assertEquals(18, ScriptInterpreter.getVarValue("v8"));
		assertEquals(7, ScriptInterpreter.getVarValue("dog"));
		assertEquals(4, ScriptInterpreter.getVarValue("ST"));
		assertEquals(3, ScriptInterpreter.getVarValue("LR"));

		// a missing label ends the script; 0x02 ends it too
		runLines(game, new String[] { "\u0000v7=5,9", "\u0003dog=1", "\u00018" });
		assertEquals(7, ScriptInterpreter.getVarValue("dog"));
		runLines(game, new String[] { "\u0002", "\u0003dog=2" });
		assertEquals(7, ScriptInterpreter.getVarValue("dog"));
	}

	@Test
	public void tileMapWalkabilityAndActorFacingRules() throws Exception {
		Game.title();
		TileMap map = new TileMap("/map/town", 240, 320, true);
		assertEquals(20, map.columns);
		assertFalse(map.isWalkable(0, 0));
		assertFalse(map.isWalkable(0, 10));
		assertFalse(map.isWalkable(19, 10));
		assertFalse(map.isWalkable(5, 29));
		assertTrue(map.isWalkable(1, 1));
		assertTrue(map.isWalkable(7, 12));
		assertFalse(map.isWalkable(14, 3)); // house
		assertFalse(map.isWalkable(-1, 5));
		assertFalse(map.isWalkable(20, 5));
		assertFalse(map.isWalkable(5, 30));
		assertFalse(map.isWalkablePixel(15, 100));
		assertTrue(map.isWalkablePixel(16, 100));
		assertFalse(map.isWalkablePixel(-1, 100));
		assertFalse(map.isWalkablePixel(100, -1));
		assertTrue(map.isWalkablePixel(303, 463));
		assertFalse(map.isWalkablePixel(304, 100));
		assertFalse(map.isWalkablePixel(100, 464));
		map.setTile(7, 12, false);
		assertFalse(map.isWalkablePixel(7 * 16 + 8, 12 * 16 + 8));

		Actor actor = new Actor(0);
		actor.setDirection(2);
		assertEquals(2, actor.currentDir);
		assertEquals(2, ScriptInterpreter.varValues[9]);
		actor.action = 0;
		actor.frame = 3;
		actor.setDirection(6); // an action, not a facing
		assertEquals(2, actor.currentDir);
		assertEquals(6, actor.action);
		assertEquals(0, actor.frame);

		actor.x = 100;
		actor.y = 100;
		int speed = actor.speed;
		actor.turned = false;
		actor.stepDir(0);
		assertTrue(actor.turned);
		assertEquals(100 - speed, actor.y);
		actor.stepDir(3);
		assertEquals(100 + speed, actor.x);
		actor.stepDir(7);
		assertEquals(100 + speed, actor.x);
		assertEquals(100 - speed, actor.y);

		int[] walkAction = { 4, 5, 6, 7 };
		for (int dir = 0; dir < 4; dir++) {
			actor.flipped = false;
			actor.advanceWalkFrame(dir);
			assertEquals(walkAction[dir], actor.action);
			actor.flipped = true;
			actor.advanceWalkFrame(dir);
			assertEquals(walkAction[dir ^ 1], actor.action);
		}
		actor.flipped = false;
		actor.frame = 0;
		int count = actor.anim.shapes[4].frameCount;
		for (int i = 1; i <= count; i++) {
			actor.advanceWalkFrame(0);
			assertEquals(count > 1 ? i % count : 0, actor.frame);
		}
	}
}
