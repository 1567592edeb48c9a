/*
 * Holds an int array and a string array that callers set; getName reads the string array by index.
 */
package unnamed;

public final class EffectData {
    private int[] values;
    private String[] names;

    public final void setValues(int[] values) {
        this.values = values;
    }

    public final int[] getValues() {
        return this.values;
    }

    public final void setNames(String[] names) {
        this.names = names;
    }

    public final String getName(int index) {
        // An index at or past the end gives an empty string, while a negative index still throws
        // and names must be set first.
        if (index < this.names.length) {
            return this.names[index];
        }
        return "";
    }
}
