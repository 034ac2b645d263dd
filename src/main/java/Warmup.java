import javax.microedition.lcdui.Image;

/** Warms up text drawing before the menu's first frame by drawing once off-screen. */
final class Warmup {

	Warmup() {
		TextUtil.drawText(Image.createImage(1, 1).getGraphics(), "0", 0, 0, 0, 14, 1);
	}
}
