import javax.microedition.lcdui.Image;

/** Holds the game's image caches; the menu drops them to free heap. */
public final class Resources {

	public Image[] fontCache;
	public Image[] bannerCache;
	public Image[] iconCache;
}
