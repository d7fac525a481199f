package unnamed;

/**
 * A tile trigger: the script text run when the player enters tile (tileX, tileY). Kept in
 * ScriptInterpreter.texts by setText and read by getText.
 */
public class ColorRed {
	/**
	 * Tile coordinates, not pixels.
	 */
	int tileX;
	int tileY;
	String text;

	public ColorRed(int tileX, int tileY, String text) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.text = text;
	}
}
