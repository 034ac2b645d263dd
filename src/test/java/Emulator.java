import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Main once in MicroEmulator inside the test JVM and feeds it input through DisplayAccess. */
final class Emulator {

	static Main main;
	static DisplayAccess display;

	private Emulator() {
	}

	static synchronized Main start() throws Exception {
		if (main == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "400", "--appclassloader", "system", "Main" });
			main = (Main) MIDletBridge.getCurrentMIDlet();
			display = MIDletBridge.getMIDletAccess(main).getDisplayAccess();
			settle();
		}
		return main;
	}

	/**
	 * Waits until the event thread has handled everything queued so far, then once more for what
	 * that queued (a command's setCurrent), then one worker frame.
	 */
	static void settle() throws InterruptedException {
		drain();
		drain();
		Thread.sleep(60);
	}

	private static void drain() throws InterruptedException {
		final boolean[] done = new boolean[1];
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				done.wait(5000);
			}
		}
	}

	static void key(int keyCode) throws InterruptedException {
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		settle();
	}

	static void keys(int keyCode, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			key(keyCode);
		}
	}

	static void tap(int x, int y) throws InterruptedException {
		swipe(x, y, x, y);
	}

	static void swipe(int fromX, int fromY, int toX, int toY) throws InterruptedException {
		display.pointerPressed(fromX, fromY);
		display.pointerDragged((fromX + toX) / 2, (fromY + toY) / 2);
		display.pointerDragged(toX, toY);
		display.pointerReleased(toX, toY);
		settle();
	}

	/** Fires one of Main's commands at the current screen, as the host does for a Form's soft key. */
	static void command(String name) throws Exception {
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		display.commandAction((Command) field.get(main), current());
		settle();
	}

	static Displayable current() {
		return display.getCurrent();
	}

	/** Paints the current screen off-screen on the event thread and returns it. */
	static Image screenshot() throws InterruptedException {
		final Image image = Image.createImage(main.screenWidth, main.screenHeight);
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				display.paint(image.getGraphics());
			}
		});
		settle();
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** True when rgb is within a JPEG's rounding of expected in each channel. */
	static boolean near(int rgb, int expected) {
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((rgb >> shift & 0xFF) - (expected >> shift & 0xFF)) > 8) {
				return false;
			}
		}
		return true;
	}

	/** Brings the program back to the main menu with the first row selected. */
	static MenuCanvas home() throws Exception {
		if (current() instanceof PlayScreen) {
			command("backCommand");
		}
		if (main.levelmenu) {
			key(-7);
		}
		MenuCanvas menu = (MenuCanvas) current();
		menu.selectedIndex = 0;
		settle();
		return menu;
	}
}
