/*
 * Holds global screen and game defaults as statics, plus per-instance layout metrics and two
 * tables looked up by the decimal text of an id.
 */
package unnamed;

import java.util.Hashtable;

public final class Settings {
	public static int screenWidth = 240;

	public static int screenHeight = 320;

	public static int maxGold = 10000;

	public static boolean randomEncounters = false;

	public static boolean testMode = false;

	public static boolean soundPrompt = true;

	public static String prefix = "";
	public static String suffix = "";

	public String name = "";

	public int index = 0;

	public int lineHeight = 18;

	public int charWidth = 13;

	public int padding = 8;

	public int spacing = 4;

	public int margin = 4;

	public boolean[] flags;

	public int[] sizes;

	public int[] offsets;

	public int[] widths;

	public static int instances;

	public Hashtable intArrays = new Hashtable();

	public Hashtable objects = new Hashtable();

	/**
	 * Both lookups key on String.valueOf(id), so 12 becomes "12", and return null when nothing was
	 * stored under that key.
	 */
	public final int[] getIntArray(int id) {
		String key = new StringBuffer(String.valueOf(id)).toString();

		return (int[]) this.intArrays.get(key);
	}

	public final SpriteData getEntry(int id) {
		String key = new StringBuffer(String.valueOf(id)).toString();

		return (SpriteData) this.objects.get(key);
	}

	/**
	 * GameDataLoader.load() runs first on each call, so the result is whatever screenWidth holds
	 * afterwards; getScreenHeight works the same way.
	 */
	public static int getScreenWidth() {
		GameDataLoader.load();
		return screenWidth;
	}

	public static int getScreenHeight() {
		GameDataLoader.load();
		return screenHeight;
	}
}
