/*
 * Holds one immutable encounter group: parallel per-slot arrays for monster id, position, undying
 * and hidden, plus the background and music names. count is stored as given and not checked
 * against the array lengths.
 */
package unnamed;

public final class Troop {
    private int count;
    private int[] values;
    private int[] defaults;
    private boolean[] flags;
    private boolean[] altFlags;
    private boolean looping;
    private String name;
    private String label;

    public Troop(int id, int count, int[] values, int[] defaults, boolean[] flags, boolean[] altFlags, boolean looping, String name, String label) {
        this.count = count;
        this.values = values;
        this.defaults = defaults;
        this.flags = flags;
        this.altFlags = altFlags;
        this.looping = looping;
        this.name = name;
        this.label = label;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * A null array or an index past its end returns -1 here, 0 from getPosition and false from the
     * flag getters. A negative index still throws.
     */
    public final int getMonsterId(int index) {
        if (this.values != null && index < this.values.length) {
            return this.values[index];
        }
        return -1;
    }

    public final int getPosition(int index) {
        if (this.defaults != null && index < this.defaults.length) {
            return this.defaults[index];
        }
        return 0;
    }

    public final boolean isUndying(int index) {
        if (this.flags != null && index < this.flags.length) {
            return this.flags[index];
        }
        return false;
    }

    public final boolean isHidden(int index) {
        if (this.altFlags != null && index < this.altFlags.length) {
            return this.altFlags[index];
        }
        return false;
    }

    public final boolean isNoEscape() {
        return this.looping;
    }

    public final String getBackground() {
        return this.name;
    }

    public final String getMusic() {
        return this.label;
    }
}
