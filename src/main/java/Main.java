import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the program, holds its state and carries on the commands of its menus.
 * Screen 10 is the main menu; 100, 101 and 102 are the level grids of the three worlds.
 */
public final class Main extends MIDlet implements CommandListener {

	private static Display display;

	public int screenWidth;
	public int screenHeight;
	public int screenId;
	public boolean levelmenu;
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	public boolean pendingReset;

	public Progress progress;
	public Save save;
	public Resources resources;

	private final Player[] players = new Player[3];

	private MenuCanvas menu;
	private final MenuCanvas[] grids = new MenuCanvas[3];
	private PlayScreen playScreen;

	private final Command selectCommand = new Command("Select", Command.OK, 1);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private final Command playCommand = new Command("Play", Command.OK, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);

	protected void startApp() {
		if (menu != null) {
			return;
		}
		display = Display.getDisplay(this);
		progress = Progress.load();
		save = new Save();
		resources = new Resources();
		screenId = 10;
		menu = new MenuCanvas("Menu", this);
		for (int world = 1; world <= grids.length; world++) {
			menu.addItem("World " + world);
		}
		menu.addItem(soundLabel());
		menu.addCommand(selectCommand);
		menu.addCommand(exitCommand);
		menu.setCommandListener(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}
	}

	public void commandAction(Command command, Displayable screen) {
		if (command == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (command == selectCommand) {
			if (menu.selectedIndex < grids.length) {
				openGrid(menu.selectedIndex);
			} else {
				progress.soundOff = !progress.soundOff;
				progress.save();
				// The sound item is the last one, so removing it and adding it again keeps its place.
				menu.removeItem(grids.length);
				menu.addItem(soundLabel());
				menu.selectedIndex = grids.length;
			}
		} else if (command == playCommand) {
			if (playScreen == null) {
				playScreen = new PlayScreen();
				playScreen.addCommand(backCommand);
				playScreen.setCommandListener(this);
			}
			playScreen.setLevel("World " + (screenId - 99), ((MenuCanvas) screen).selectedIndex + 1);
			setScreen(playScreen);
		} else if (command == backCommand) {
			if (screen == playScreen) {
				setScreen(grids[screenId - 100]);
			} else {
				screenId = 10;
				levelmenu = false;
				setScreen(menu);
			}
		}
	}

	// Grid 0 is screen 100 with 60 levels; grids 1 and 2 are screens 101 and 102 with 90.
	private void openGrid(int world) {
		screenId = 100 + world;
		levelmenu = true;
		pendingReset = true;
		if (grids[world] != null) {
			setScreen(grids[world]);
			return;
		}
		MenuCanvas grid = new MenuCanvas("World " + (world + 1), this);
		int levels = world == 0 ? 60 : 90;
		for (int level = 1; level <= levels; level++) {
			grid.addItem(String.valueOf(level));
		}
		grid.addCommand(playCommand);
		grid.addCommand(backCommand);
		grid.setCommandListener(this);
		grids[world] = grid;
	}

	private String soundLabel() {
		return progress.soundOff ? "Sound: Off" : "Sound: On";
	}

	/**
	 * Makes screen the current one and records its size. A Canvas draws its own soft keys, so it
	 * is put in full-screen mode first.
	 */
	public void setScreen(Displayable screen) {
		if (screen instanceof Canvas) {
			((Canvas) screen).setFullScreenMode(true);
		}
		display.setCurrent(screen);
		screenWidth = screen.getWidth();
		screenHeight = screen.getHeight();
	}

	/** Starts sound id (2 is the menu music) looping, unless it is already playing. */
	public synchronized void playSound(int id) {
		try {
			if (players[id] == null) {
				InputStream in = getClass().getResourceAsStream("/sound" + id + ".mid");
				players[id] = Manager.createPlayer(in, "audio/midi");
				players[id].setLoopCount(-1);
			}
			if (players[id].getState() != Player.STARTED) {
				players[id].start();
			}
		} catch (Exception ex) {
			// A sound that fails to load or play leaves the menu silent.
		}
	}

	public synchronized void stopSound(int id) {
		try {
			if (players[id] != null && players[id].getState() == Player.STARTED) {
				players[id].stop();
			}
		} catch (Exception ex) {
		}
	}

	public static void backLightOn() {
		if (display != null) {
			display.flashBacklight(1000);
		}
	}
}
