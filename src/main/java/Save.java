/** Holds the game's loaded level data; the menu drops it to free heap. */
public final class Save {

	public byte[] levelData;
	public byte[] bonusData;
}
