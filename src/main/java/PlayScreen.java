import javax.microedition.lcdui.Form;

/**
 * Stands in for the game's play screen, which is not part of this code: it names the grid and the
 * level chosen, and Main's Back command on it leads back to that grid.
 */
public final class PlayScreen extends Form {

	public PlayScreen() {
		super("Play");
	}

	public void setLevel(String world, int level) {
		deleteAll();
		append(world + ", level " + level);
	}
}
