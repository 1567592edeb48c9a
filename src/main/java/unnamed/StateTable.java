/*
 * Loads battle state records from the /d_st.dat resource into a static cache once and hands out
 * copies for each use. newState triggers loadAll on first use. loadAll reads a record count and
 * then, for each record, an id, one ignored int and a body parsed by readState. The loaded flag is
 * set before reading, so a failed or partial load is never retried.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class StateTable extends ReaderBase
{
    private static Vector cache;
    private static boolean loaded;
    /**
     * Ends up as the load's duration in milliseconds, not a timestamp.
     */
    private static long loadTime;
    private static Class loaderClass;

    static {
        cache = new Vector();
        loaded = false;
        loadTime = 0L;
    }

    /**
     * Reads two length-prefixed int arrays, the name string, then twelve ints, a boolean, three
     * ints, five booleans and one int. Java evaluates constructor arguments left to right, so that
     * order is the file layout. On any exception null is returned and the stream is left
     * mid-record.
     */
    private static BattleState readState(final DataInputStream dataInputStream, final int ownedId, final int n) {
        BattleState state = null;
        try {
            final int[] requiredIds = new int[dataInputStream.readInt()];
            for (int i = 0; i < requiredIds.length; ++i) {
                requiredIds[i] = dataInputStream.readInt();
            }
            final int[] linkedIds = new int[dataInputStream.readInt()];
            for (int j = 0; j < linkedIds.length; ++j) {
                linkedIds[j] = dataInputStream.readInt();
            }
            final String name = ReaderBase.readString(dataInputStream);
            state = new BattleState(0, ownedId, name, dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readBoolean(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readBoolean(), dataInputStream.readBoolean(), dataInputStream.readBoolean(), dataInputStream.readBoolean(), dataInputStream.readBoolean(), dataInputStream.readInt(), requiredIds, linkedIds);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return state;
    }

    public static void loadAll() {
        if (loaded) {
            return;
        }
        loaded = true;
        loadTime = System.currentTimeMillis();
        Class resourceClass = loaderClass;
        if (resourceClass == null) {
            try {
                resourceClass = Class.forName("unnamed.StateTable");
            }
            catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            loaderClass = resourceClass;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceClass.getResourceAsStream("/d_st.dat"));
        try {
            // An empty resource leaves the cache empty; records are stored in file order.
            if (dataInputStream.available() > 0) {
                int n = dataInputStream.readInt();
                while (n > 0) {
                    final int id = dataInputStream.readInt();
                    // skipped field of each record header
                    dataInputStream.readInt();
                    // A null from readState is still added to the cache.
                    cache.addElement(readState(dataInputStream, id, 0));
                    --n;
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        loadTime = System.currentTimeMillis() - loadTime;
    }

    // returns a copy of the cached state with this id, started in this round
    public static BattleState newState(final int id, final int round) {
        // Loads the table on first use, so callers need not call loadAll first.
        if (!loaded) {
            loadAll();
        }
        // Searches the cache in order and copies the first entry whose ownedId matches; returns
        // null when none does.
        for (int i = 0; i < cache.size(); ++i) {
            final BattleState entry;
            if ((entry = (BattleState)cache.elementAt(i)).ownedId == id) {
                final BattleState source = entry;
                final BattleState copy = new BattleState();
                copy.startRound = source.startRound;
                // The scalar fields are copied, but requiredIds and linkedIds share the cached
                // arrays, so changing their contents affects the cached entry and every copy.
                copy.requiredIds = source.requiredIds;
                copy.linkedIds = source.linkedIds;
                copy.ownedId = source.ownedId;
                copy.name = source.name;
                copy.level = source.level;
                copy.code = source.code;
                copy.strengthPct = source.strengthPct;
                copy.agilityPct = source.agilityPct;
                copy.defensePct = source.defensePct;
                copy.speedPct = source.speedPct;
                copy.hpPct = source.hpPct;
                copy.mpPct = source.mpPct;
                copy.luckPct = source.luckPct;
                copy.critPct = source.critPct;
                copy.dodgePct = source.dodgePct;
                copy.resistPct = source.resistPct;
                copy.flagged = source.flagged;
                copy.stackable = source.stackable;
                copy.duration = source.duration;
                copy.dropRate = source.dropRate;
                copy.useCount = source.useCount;
                copy.active = source.active;
                copy.equipped = source.equipped;
                copy.primary = source.primary;
                copy.primaryValue = source.primaryValue;
                copy.hidden = source.hidden;
                // Overrides the copied start round. Example: newState(7, 3) gives a fresh state
                // for id 7 with startRound 3.
                copy.startRound = round;
                return copy;
            }
        }
        return null;
    }
}
