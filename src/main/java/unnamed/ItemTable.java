/*
 * Loads every item record from the resource /d_it.dat into a static Hashtable keyed by the decimal
 * text of the item id, and serves lookups from it. getItem triggers load on first use. load reads
 * a record count, then for each record an id, a size int it discards, and the fields parsed by
 * readItem. All parsing shares one stream, so each record must be read to its exact end for the
 * next id to line up.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public class ItemTable extends ReaderBase {

	/**
	 * Keyed by String.valueOf(id), so id 42 is stored and looked up under "42"; an Integer key
	 * would not match.
	 */
	private static Hashtable items = new Hashtable();

	/**
	 * Set before reading starts, so a repeated or failing load never reads the resource a second
	 * time.
	 */
	private static boolean loaded = false;

	/**
	 * Holds the start time in milliseconds while load runs, then the elapsed milliseconds once
	 * load finishes.
	 */
	private static long loadNanos = 0L;

	private static Class anchorClass;

	public static ItemStats getItem(int id) {
		String key = new StringBuffer(String.valueOf(id)).toString();

		if (!loaded) {
			load();
		}

		return (ItemStats) items.get(key);
	}

	private static ItemStats readItem(DataInputStream dis, int id) {
		try {
			// Field order here is the on-disk order: the description comes second in the stream
			// but fifth in the constructor call, so read order and argument order must be kept
			// apart.
			String itemName = readString(dis);
			String itemDesc = readString(dis);

			int rarity = dis.readInt();

			int classRestriction = dis.readInt();

			int itemType = dis.readInt();
			int baseValue = dis.readInt();
			int priceModifier = dis.readInt();
			int repairCost = dis.readInt();
			int salePrice = dis.readInt();
			int shopPrice = dis.readInt();
			int salePriceExt = dis.readInt();
			int rankRequirement = dis.readInt();
			int sellingRate = dis.readInt();
			int purchaseRate = dis.readInt();
			int durability = dis.readInt();
			int weight = dis.readInt();
			int stackCount = dis.readInt();
			int levelReq = dis.readInt();
			int abilityPower = dis.readInt();

			boolean healOnly = dis.readBoolean();
			int consumableFlag = dis.readInt();

			int spriteIndex = dis.readInt();

			int effectType = dis.readInt();

			boolean personalUse = dis.readBoolean();

			int actorRef = dis.readInt();

			// Each of the three trailing arrays is a count followed by that many ints; a count of
			// zero or less leaves the array null rather than empty.
			int length = dis.readInt();
			int[] somearray = null;
			if (length > 0) {
				somearray = new int[length];
				for (int j = 0; j < somearray.length; j++) {
					somearray[j] = dis.readInt();
				}
			}

			length = dis.readInt();
			int[] list1 = null;
			if (length > 0) {
				list1 = new int[length];
				for (int j = 0; j < list1.length; j++) {
					list1[j] = dis.readInt();
				}
			}

			length = dis.readInt();
			int[] list2 = null;
			if (length > 0) {
				list2 = new int[length];
				for (int j = 0; j < list2.length; j++) {
					list2[j] = dis.readInt();
				}
			}

			return new ItemStats(id, itemName, rarity, classRestriction, itemDesc, itemType, baseValue, priceModifier,
					repairCost, salePrice, shopPrice, salePriceExt, rankRequirement, sellingRate, purchaseRate,
					durability, weight, stackCount, levelReq, abilityPower, healOnly, consumableFlag,
					spriteIndex, effectType, personalUse, actorRef, somearray, list1, list2);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}

	public static void load() {
		if (loaded) {
			return;
		}
		loaded = true;

		items = new Hashtable();

		loadNanos = System.currentTimeMillis();

		Class anchor = anchorClass;
		if (anchor == null) {
			try {
				anchor = Class.forName("unnamed.ItemTable");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			anchorClass = anchor;
		}

		DataInputStream dis = new DataInputStream(anchor.getResourceAsStream("/d_it.dat"));

		try {
			if (dis.available() > 0) {
				for (int max = dis.readInt(); max > 0; max--) {
					int id = dis.readInt();
					dis.readInt(); // record size
					ItemStats item = readItem(dis, id);

					items.put(new StringBuffer(String.valueOf(id)).toString(), item);
				}
			}
			dis.close();
		} catch (Exception e) {

			e.printStackTrace();
		}

		loadNanos = System.currentTimeMillis() - loadNanos;
	}
}
