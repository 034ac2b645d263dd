import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures the menu's text. size picks the font (the menu uses 14); style picks the
 * look: 1 a list row or soft key label, 2 the selected list row, 3 a level number on a grid cell.
 */
public final class TextUtil {

	private TextUtil() {
	}

	private static Font font(int size) {
		int fontSize = size < 12 ? Font.SIZE_SMALL : size < 16 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int size, int style) {
		g.setFont(font(size));
		if (style == 2) {
			g.setColor(0, 255, 0);
		} else if (style == 3) {
			g.setColor(40, 20, 0);
		} else {
			g.setColor(255, 255, 255);
		}
		g.drawString(text, x, y, anchor);
	}

	public static int textWidth(String text, int size) {
		return font(size).stringWidth(text);
	}
}
