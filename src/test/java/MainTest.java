import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainTest {

	@Test
	public void startsWithTheMainMenuFillingTheScreen() throws Exception {
		Main main = Emulator.start();
		MenuCanvas menu = Emulator.home();
		assertEquals(10, main.screenId);
		assertFalse(main.levelmenu);
		assertEquals(4, menu.itemCount);
		assertEquals(240, main.screenWidth);
		assertEquals(400, main.screenHeight);
		// The background image is drawn, not the fallback fill, and the soft key button sits at the foot.
		Image screen = Emulator.screenshot();
		assertTrue(Emulator.near(Emulator.pixel(screen, 5, 5), 0x14285A));
		assertTrue(Emulator.near(Emulator.pixel(screen, 70, 395), 0x5A5A5A));
	}
}
