import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuFlowTest {

	private static final int UP = -1;
	private static final int DOWN = -2;
	private static final int LEFT = -3;
	private static final int RIGHT = -4;
	private static final int FIRE = -5;
	private static final int RIGHT_SOFT_KEY = -7;

	private Main main;

	@Before
	public void start() throws Exception {
		main = Emulator.start();
	}

	/** Opens the grid of a world from the main menu with keys, its first level selected. */
	private MenuCanvas openGrid(int world) throws Exception {
		Emulator.home();
		Emulator.keys(DOWN, world);
		Emulator.key(FIRE);
		MenuCanvas grid = (MenuCanvas) Emulator.current();
		grid.selectedIndex = 0;
		Emulator.settle();
		return grid;
	}

	private static String[] items(MenuCanvas menu) throws Exception {
		Field items = MenuCanvas.class.getDeclaredField("items");
		items.setAccessible(true);
		String[] all = (String[]) items.get(menu);
		String[] shown = new String[menu.itemCount];
		System.arraycopy(all, 0, shown, 0, shown.length);
		return shown;
	}

	@Test
	public void keysMoveThroughTheMainMenuAndOpenAGridAndBack() throws Exception {
		MenuCanvas menu = Emulator.home();
		Emulator.key(UP);
		assertEquals(3, menu.selectedIndex);
		Emulator.key(DOWN);
		assertEquals(0, menu.selectedIndex);
		Emulator.keys(DOWN, 2);
		Emulator.key(FIRE);
		MenuCanvas grid = (MenuCanvas) Emulator.current();
		assertEquals(102, main.screenId);
		assertTrue(main.levelmenu);
		assertEquals(90, grid.itemCount);

		Emulator.key(RIGHT_SOFT_KEY);
		assertSame(menu, Emulator.current());
		assertEquals(10, main.screenId);
		assertFalse(main.levelmenu);
		Emulator.key(FIRE);
		assertSame(grid, Emulator.current());
	}

	@Test
	public void gridShowsStoredLocksTurnsPagesAndPlaysOnlyOpenLevels() throws Exception {
		main.progress.unlockedWorld2 = 5;
		try {
			MenuCanvas grid = openGrid(1);
			Image screen = Emulator.screenshot();
			assertTrue(Emulator.near(Emulator.pixel(screen, 97, 125), 0xE6BE3C));
			assertTrue(Emulator.near(Emulator.pixel(screen, 162, 125), 0x787878));

			Emulator.keys(RIGHT, 12);
			screen = Emulator.screenshot();
			assertTrue(Emulator.near(Emulator.pixel(screen, 47, 360), 0xFFFFFF));
			assertTrue(Emulator.near(Emulator.pixel(screen, 19, 360), 0x464646));

			Emulator.keys(LEFT, 8);
			Emulator.key(FIRE);
			Displayable play = Emulator.current();
			assertTrue(play instanceof PlayScreen);
			assertEquals("World 2, level 5", ((StringItem) ((PlayScreen) play).get(0)).getText());
			Emulator.command("backCommand");
			assertSame(grid, Emulator.current());
			assertEquals(101, main.screenId);

			Emulator.key(RIGHT);
			Emulator.key(FIRE);
			assertSame(grid, Emulator.current());
		} finally {
			main.progress.unlockedWorld2 = 1;
		}
	}

	@Test
	public void touchChoosesARowSwipesGridPagesAndTapsTheBackSoftKey() throws Exception {
		Emulator.home();
		Emulator.tap(120, 140);
		assertEquals(100, main.screenId);
		MenuCanvas grid = (MenuCanvas) Emulator.current();
		grid.selectedIndex = 0;
		Emulator.settle();
		// A tap right of the last column of the second row picks no cell of the third.
		Emulator.tap(225, 90);
		assertEquals(0, grid.selectedIndex);

		Emulator.swipe(200, 100, 60, 100);
		assertEquals(12, grid.selectedIndex);
		Emulator.swipe(60, 100, 200, 100);
		assertEquals(11, grid.selectedIndex);
		// Right after a grid opens, a swipe back from the first page stays there; the next one wraps.
		Emulator.swipe(60, 100, 200, 100);
		assertEquals(0, grid.selectedIndex);
		Emulator.swipe(60, 100, 200, 100);
		assertEquals(59, grid.selectedIndex);

		Emulator.tap(230, 390);
		assertEquals(10, main.screenId);
		assertTrue(Emulator.current() != grid);
	}

	@Test
	public void soundSettingIsSavedAndKeptAcrossARestart() throws Exception {
		MenuCanvas menu = Emulator.home();
		boolean soundOff = main.progress.soundOff;
		Emulator.key(UP);
		Emulator.key(FIRE);
		assertEquals(!soundOff, main.progress.soundOff);
		// startApp reads the progress back with Progress.load().
		assertEquals(!soundOff, Progress.load().soundOff);
		assertArrayEquals(new String[] { "World 1", "World 2", "World 3", soundOff ? "Sound: On" : "Sound: Off" },
				items(menu));
		assertEquals(3, menu.selectedIndex);

		assertTrue(musicPlaying() != main.progress.soundOff);

		Emulator.key(FIRE);
		assertEquals(soundOff, Progress.load().soundOff);
		assertTrue(musicPlaying() != main.progress.soundOff);
	}

	/** Whether the menu music's player is started, once the menu's worker has had time to act. */
	private boolean musicPlaying() throws Exception {
		Field players = Main.class.getDeclaredField("players");
		players.setAccessible(true);
		Thread.sleep(200);
		Player music = ((Player[]) players.get(main))[2];
		return music != null && music.getState() == Player.STARTED;
	}

	@Test
	public void listRemovesTheItemAtItsIndexScrollsItsWindowAndTapsOnlyShownRows() throws Exception {
		Displayable shown = Emulator.home();
		MenuCanvas list = new MenuCanvas("List", main);
		try {
			final int[] chosen = { -1 };
			list.setCommandListener(new CommandListener() {
				public void commandAction(Command command, Displayable screen) {
					chosen[0] = ((MenuCanvas) screen).selectedIndex;
				}
			});
			String[] names = { "a", "b", "c", "d", "e" };
			for (int i = 0; i < names.length; i++) {
				list.addItem(names[i]);
			}
			list.selectedIndex = 4;
			list.removeItem(2);
			assertArrayEquals(new String[] { "a", "b", "d", "e" }, items(list));
			// The selection was on the last row, which is now past the end, so it steps back.
			assertEquals(3, list.selectedIndex);

			list.addItem("f");
			list.addItem("g");
			list.addItem("h");
			Emulator.keys(DOWN, 2);
			// Items 1 to 5 are shown now, so the top row is item 1 and nothing is below item 5.
			Emulator.tap(120, 290);
			assertEquals(-1, chosen[0]);
			Emulator.tap(120, 140);
			assertEquals(1, chosen[0]);
		} finally {
			main.setScreen(shown);
			Emulator.settle();
		}
	}

	@Test
	public void gridKeysWrapWithinPagesAndAroundTheWorld() throws Exception {
		MenuCanvas grid = openGrid(2);
		int[] keys = { UP, DOWN, LEFT, DOWN, UP, UP, RIGHT };
		// Full page: the top row wraps to the bottom row and back. Short last page (84 to 89):
		// its rows are 84 to 86 and 87 to 89.
		int[] expected = { 9, 0, 89, 86, 89, 86, 87 };
		for (int i = 0; i < keys.length; i++) {
			Emulator.key(keys[i]);
			assertEquals("step " + i, expected[i], grid.selectedIndex);
		}
		Image screen = Emulator.screenshot();
		assertTrue(Emulator.near(Emulator.pixel(screen, 215, 360), 0xFFFFFF));
	}
}
