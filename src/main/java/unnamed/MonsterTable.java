/*
 * Reads monster data from the resource /d_m.dat, laid out as a record count followed by records of
 * id, byte size and body. getCount reads only the count and caches it. getMonster rescans the file
 * on each call, skips non-matching bodies by their size, and hands the matching body to
 * readMonster, which fills a Hero field by field in stream order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class MonsterTable extends ReaderBase {
	/**
	 * -1 means not yet read; an empty resource caches 0, while an IOException leaves -1 so the
	 * next call reads again.
	 */
	private static int count = -1;

	private static Class loaderClass;
	private static Class monsterLoaderClass;

	static {
		new Hashtable();
		new Vector();
	}

	public static int getCount() {
		if (count == -1) {
			if (count == -1) {
				Class loader = loaderClass;
				if (loader == null) {
					try {
						loader = Class.forName("unnamed.MonsterTable");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					loaderClass = loader;
				}
				DataInputStream dis = new DataInputStream(loader.getResourceAsStream("/d_m.dat"));
				try {
					if (dis.available() > 0) {
						count = dis.readInt();
						dis.close();
					} else {
						count = 0;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	public static Hero getMonster(int id) {
		Class monsterLoader = monsterLoaderClass;
		if (monsterLoader == null) {
			try {
				monsterLoader = Class.forName("unnamed.MonsterTable");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			monsterLoaderClass = monsterLoader;
		}
		Hero v = null;
		InputStream dis;
		// Ids of zero or less, and a missing resource, skip the scan entirely.
		if (id > 0 && (dis = monsterLoader.getResourceAsStream("/d_m.dat")) != null) {
			DataInputStream dataInputStream = new DataInputStream(dis);
			try {
				if (dataInputStream.available() > 0) {
					for (int max = dataInputStream.readInt(); max > 0; max--) {
						int id2 = dataInputStream.readInt();
						int size = dataInputStream.readInt();

						if (id2 == id) {
							v = readMonster(dataInputStream, id2);
							break;
						}
						dataInputStream.skipBytes(size);
					}
				}
			} catch (IOException e) {
				System.err.println(new StringBuffer("searchMonster(").append(id).append(") read data err!!!")
						.toString());
				e.printStackTrace();
			} finally {
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Callers never get null: an unmatched id or a read error yields a freshly constructed
		// Hero.
		if (v == null) {
			v = new Hero();
		}
		return v;
	}

	private static Hero readMonster(DataInputStream dis, int id) {
		Hero h = new Hero();
		try {
			// Every read below must stay in this order; if the stream ends early the partly filled
			// Hero is returned, with the remaining fields as new Hero() left them.
			h.setLevelG(dis.readInt());

			h.name = readString(dis);

			h.setLabel(readString(dis));
			h.setTitle(readString(dis));
			h.setDepth(id);
			h.setLevel(dis.readInt());

			h.setBaseWisdom(dis.readInt());
			h.setHp(dis.readInt());
			h.setBaseStrength(dis.readInt());
			h.setMp(dis.readInt());

			h.setMaxExp(dis.readInt());
			h.setMaxMp(dis.readInt());
			h.setMaxHp(dis.readInt());

			h.setRank(dis.readInt());
			h.setBaseAttack(dis.readInt());
			h.setBaseDefense(dis.readInt());

			h.setExpMax(dis.readInt());
			h.setExtraA(dis.readInt());

			h.setBaseLuck(dis.readInt());

			h.setBaseMp(dis.readInt());
			h.setExp(dis.readInt());

			h.setExtraB(dis.readInt());
			h.statMods = (new int[] { dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt() });

			// Each pair adds the id as a decimal string to the tag list and the second int, boxed,
			// to the item list at the same index; the first pair's id is also passed to setExtraC.
			int max = dis.readInt();
			for (int j = 0; j < max; j++) {
				int id2 = dis.readInt();
				int size = dis.readInt();
				h.getTagList().addElement(new StringBuffer(String.valueOf(id2)).toString());
				h.getItemList().addElement(new Integer(size));
				if (j == 0) {
					h.setExtraC(id2);
				}
			}

			max = dis.readInt();
			for (int j = 0; j < max; j++) {
				int[] v = new int[] { dis.readInt(), dis.readInt() };
				h.getEquipList().addElement(v);
			}

			// Slot values are stored one signed byte each, so a stored 0xFF reads back as -1.
			int[] slots = new int[dis.readInt()];
			for (int j = 0; j < slots.length; j++) {
				slots[j] = dis.readByte();
			}
			h.setSlots(slots);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return h;
	}
}
