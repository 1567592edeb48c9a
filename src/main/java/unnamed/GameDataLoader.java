/*
 * Reads the resource /d_ds.dat once into static Settings fields and the shared data instance. The
 * loaded guard makes later calls return at once, and the elapsed read time is kept in loadTimeMs.
 * Fields are read in a fixed order that must match the file exactly, since each read consumes
 * bytes and nothing marks the fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class GameDataLoader extends ReaderBase {
    public static boolean loaded = false;
    public static Settings data = new Settings();
    private static long loadTimeMs;
    private static Class anchorClass;

    public GameDataLoader() {
        new Hashtable();
    }

    public static void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a load that throws is not retried.
        loaded = true;
        loadTimeMs = System.currentTimeMillis();
        // The Class object is looked up once and cached in anchorClass; the leading slash makes
        // the resource path absolute.
        Class anchor = anchorClass;
        if (anchor == null) {
            try {
                anchor = Class.forName("unnamed.GameDataLoader");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            anchorClass = anchor;
        }
        DataInputStream stream = new DataInputStream(anchor.getResourceAsStream("/d_ds.dat"));
        data = new Settings();
        try {
            // With no bytes available, data stays a fresh empty Settings.
            if (stream.available() > 0) {
                Settings.screenWidth = stream.readInt();
                Settings.screenHeight = stream.readInt();
                Settings.maxGold = stream.readInt();
                // The stored value must still be read to keep the stream aligned, but it is
                // replaced by a fixed cap. testMode below is likewise read and then forced off.
                Settings.maxGold = 999999;
                Settings.randomEncounters = stream.readBoolean();
                Settings.testMode = stream.readBoolean();
                Settings.testMode = false;
                Settings.soundPrompt = stream.readBoolean();
                Settings.prefix = ReaderBase.readString(stream);
                Settings.suffix = ReaderBase.readString(stream);
                data.name = ReaderBase.readString(stream);
                // A leading boolean marks whether six layout ints follow.
                if (stream.readBoolean()) {
                    data.index = stream.readInt();
                    data.lineHeight = stream.readInt();
                    data.charWidth = stream.readInt();
                    data.padding = stream.readInt();
                    data.spacing = stream.readInt();
                    data.margin = stream.readInt();
                }
                // flags and offsets are only sized from the stream. sizes and widths are filled
                // from counted lists of ints.
                data.flags = new boolean[stream.readInt()];
                data.sizes = new int[stream.readInt()];
                for (int i = 0; i < data.sizes.length; i++) {
                    data.sizes[i] = stream.readInt();
                }
                data.offsets = new int[stream.readInt()];
                data.widths = new int[stream.readInt()];
                for (int i = 0; i < data.widths.length; i++) {
                    data.widths[i] = stream.readInt();
                }
                for (int count = stream.readInt(); count > 0; count--) {
                    int id = stream.readInt();
                    // Each record holds an id and a length, and stores a zero-filled array keyed
                    // by the id's decimal string.
                    data.intArrays.put(new StringBuffer(String.valueOf(id)).toString(), new int[stream.readInt()]);
                }
                Settings.instances = stream.readInt();
                for (int count = stream.readInt(); count > 0; count--) {
                    int id = stream.readInt();
                    SpriteData entry = readEntry(stream);
                    // Hashtable rejects null values, so a null from readEntry makes put throw; the
                    // outer catch then ends the load.
                    data.objects.put(new StringBuffer().append(id).toString(), entry);
                }
            }
            stream.close();
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
        }
        // Before this line loadTimeMs holds the start time; afterwards it holds the duration in
        // milliseconds.
        loadTimeMs = System.currentTimeMillis() - loadTimeMs;
    }

    /**
     * Reads one record: a string, three ints, and a list of ints preceded by its count. Any read
     * failure returns null.
     */
    private static SpriteData readEntry(DataInputStream stream) {
        try {
            String name = ReaderBase.readString(stream);
            int first = stream.readInt();
            int second = stream.readInt();
            int third = stream.readInt();
            int[] values = new int[stream.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = stream.readInt();
            }
            return new SpriteData(name, first, second, third, values);
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
            return null;
        }
    }
}
