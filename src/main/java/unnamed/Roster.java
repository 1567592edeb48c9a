/*
 * Loads every unit through UnitDataLoader into objects and derives visible, the party members
 * ordered by getDepth(). findById and refreshVisible both scan objects linearly.
 */
package unnamed;

import java.util.Vector;

public final class Roster {

    public Vector objects = new Vector();
    public Vector visible = new Vector();

    public Roster() {
        // Clearing the flag makes load read the unit data again for each new Roster.
        UnitDataLoader.loaded = false;
        UnitDataLoader.load();
        UnitDataLoader.fillSortedList(this.objects);
    }

    /**
     * Returns the first Hero whose getDepth() equals id, or null.
     */
    public final Hero findById(int id) {
        if (this.objects.size() <= 0) {
            return null;
        }
        for (int i = 0; i < this.objects.size(); i++) {
            Hero obj = (Hero) this.objects.elementAt(i);
            if (obj.getDepth() == id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Rebuilds visible from heroes whose isInParty() is true, ordered ascending by getDepth();
     * equal values keep their order from objects. Depths 3, 1, 2 become 1, 2, 3. The old Vector is
     * emptied before being replaced, so references taken earlier end up empty.
     */
    public final void refreshVisible() {
        this.visible.removeAllElements();
        Vector sorted = new Vector();
        for (int i = 0; i < this.objects.size(); i++) {
            Hero obj = (Hero) this.objects.elementAt(i);
            if (obj.isInParty()) {
                boolean inserted = false;
                int insertPos = 0;
                for (int j = 0; j < sorted.size(); j++) {
                    Hero existing = (Hero) sorted.elementAt(j);
                    if (obj.getDepth() < existing.getDepth()) {
                        insertPos = j;
                        inserted = true;
                        break;
                    }
                }
                if (inserted) {
                    sorted.insertElementAt(obj, insertPos);
                } else {
                    sorted.addElement(obj);
                }
            }
        }
        this.visible = sorted;
    }
}
