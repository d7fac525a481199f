package unnamed;

/**
 * The game's script interpreter with its message box recorded instead of shown: the box sits
 * behind the loader's hash check, which tests must not reach.
 */
class QuietDialog extends ScriptInterpreter {

	String shown;

	QuietDialog(GameCanvas game) {
		super(game);
	}

	void showDialog(String text, int duration, boolean isEnding, boolean isSplash) {
		// Only the latest text is kept; tests set it to null to see that none was shown.
		shown = text;
	}
}
