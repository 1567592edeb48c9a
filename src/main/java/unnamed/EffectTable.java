/*
 * Reads effect entries from the bundled resource /d_fed.dat in one of two ways: one entry at a
 * time by scanning the file, or all entries at once into a static cache keyed by the id's decimal
 * string. The file holds an entry count, then for each entry an id, a body length and a body. The
 * body is nine ints, a name count and that many strings read by ReaderBase.readString. Both
 * loaders resolve and cache the class reference before opening the stream, and both catch read
 * errors and print the stack trace instead of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public class EffectTable extends ReaderBase {

    /**
     * Maps String.valueOf(id) to the EffectData parsed for that id; only preload fills it.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Set before any reading starts, so a preload that fails part way is not attempted again.
     */
    private static boolean loaded = false;
    /**
     * Holds the start timestamp while preload runs and the elapsed milliseconds once it finishes.
     */
    private static long loadMillis = 0;
    private static Class ownerClass;

    /**
     * Parses one entry body from the current stream position. On any read error it prints the
     * trace and returns null, leaving the stream somewhere inside the body.
     */
    private static EffectData readEntry(DataInputStream in, int expectedId) {
        try {
            EffectData entry = new EffectData();
            int[] values = new int[9];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            entry.setValues(values);
            int nameCount = in.readInt();
            String[] names = new String[nameCount];
            for (int i = 0; i < nameCount; i++) {
                names[i] = ReaderBase.readString(in);
            }
            entry.setNames(names);
            return entry;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Scans entries in file order and returns the first whose id equals targetId, skipping every
     * other body by its stored length. Returns null if no id matches, the stream reports nothing
     * available, or reading fails. Each call reopens and rereads the file and does not consult the
     * cache.
     */
    public static EffectData findEntry(int targetId) {
        Class ref = ownerClass;
        if (ref == null) {
            try {
                ref = Class.forName("unnamed.EffectTable");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            ownerClass = ref;
        }
        DataInputStream in = new DataInputStream(ref.getResourceAsStream("/d_fed.dat"));
        try {
            if (in.available() > 0) {
                int count = in.readInt();
                // A stored count of zero or less reads no entries.
                for (int i = count; i > 0; i--) {
                    int id = in.readInt();
                    int dataSize = in.readInt();
                    if (id == targetId) {
                        EffectData entry;
                        entry = readEntry(in, id);
                        return entry;
                    }
                    // dataSize is treated as the byte length of the body that follows it, so
                    // skipping it lands on the next entry's id.
                    in.skipBytes(dataSize);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public static void preload() {
        if (loaded) return;
        loaded = true;
        loadMillis = System.currentTimeMillis();
        Class ref = ownerClass;
        if (ref == null) {
            try {
                ref = Class.forName("unnamed.EffectTable");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            ownerClass = ref;
        }
        DataInputStream in = new DataInputStream(ref.getResourceAsStream("/d_fed.dat"));
        try {
            if (in.available() > 0) {
                int count = in.readInt();
                for (int i = count; i > 0; i--) {
                    int id = in.readInt();
                    in.readInt(); // dataSize (unused in preload)
                    EffectData entry = readEntry(in, id);
                    cache.put(String.valueOf(id), entry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Turns the saved start timestamp into the load duration.
        loadMillis = System.currentTimeMillis() - loadMillis;
    }
}
