package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The battle with its gauges and turn-schedule bar left undrawn: BattleScene draws both behind the
 * loader's hash check on every frame, which tests must not reach.
 */
class QuietBattle extends BattleScene {

	QuietBattle(GameCanvas game) {
		super(game);
	}

	public void drawGauge(Graphics g, int x, int y, int width, int height, int kind, int fill) {
	}

	/**
	 * Both overrides must stay empty: calling super would reach the loader's hash check.
	 */
	void drawScheduleBar(Graphics g, int x, int y, int width) {
	}
}
