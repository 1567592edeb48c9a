/*
 * Holds the player's gold, item stacks and a sorted set of ids. Gold is clamped between 0 and
 * Settings.maxGold after every change except setGold. Items are int pairs {id, count} kept in
 * insertion order, found by linear search and changed in place. Ids are Integer values kept unique
 * and ascending, rebuilt into a new Vector after each change.
 */
package unnamed;

import java.util.Vector;

public final class PlayerState {

    private int gold;
    /**
     * Each element is an int[2]: index 0 is the item id, index 1 its count.
     */
    private Vector items;
    private Vector ids;

    public PlayerState() {
        // Loads the item table that removeItem consults for minimum counts.
        ItemTable.load();
        this.items = new Vector();
        this.ids = new Vector();
        this.gold = 1200;
    }

    public final int getGold() { return this.gold; }
    public final void setGold(int value) { this.gold = value; }
    /**
     * Adds a signed amount, then clamps: 100 plus -150 becomes 0.
     */
    public final void addGold(int amount) { this.gold += amount; this.clampGold(); }

    /**
     * Either sign raises gold by the magnitude: adjustGold(-50) on 100 gives 150.
     */
    public final void adjustGold(int amount) {
        if (amount >= 0) {
            this.gold += amount;
        } else {
            this.gold -= amount;
        }
        this.clampGold();
    }

    /**
     * Either sign lowers gold by the magnitude, floored at 0: subtractGold(-30) on 20 gives 0.
     */
    public final void subtractGold(int amount) {
        if (amount >= 0) {
            this.gold -= amount;
        } else {
            this.gold += amount;
        }
        this.clampGold();
    }

    private void clampGold() {
        if (this.gold > Settings.maxGold) {
            this.gold = Settings.maxGold;
        }
        if (this.gold < 0) {
            this.gold = 0;
        }
    }

    public final Vector getItems() {
        if (this.items == null) {
            this.items = new Vector();
        }
        return this.items;
    }

    public final void setItems(Vector v) { this.items = v; }

    /**
     * Returns true when the full count was added; a count of zero or less is refused. An existing
     * stack is capped at 99 and returns false when the cap applies: 95 plus 10 stores 99 and
     * returns false.
     */
    public final boolean addItem(int itemId, int count) {
        if (count > 0) {
            int[] entry = this.findItem(itemId);
            if (entry == null) {
                this.items.addElement(new int[]{itemId, count});
                return true;
            }
            if (entry[1] + count > 99) {
                entry[1] = 99;
                return false;
            }
            entry[1] += count;
            return true;
        }
        return false;
    }

    /**
     * Lowers the stack by count but never below the item's minCount. Returns true only when the
     * stack reaches zero or less and is removed. With minCount 0, removing 5 from 3 drops the
     * entry; with minCount 1 the count stops at 1 and false is returned. An absent entry or
     * missing item data returns false and changes nothing.
     */
    public final boolean removeItem(int itemId, int count) {
        int[] entry = this.findItem(itemId);
        if (entry != null) {
            ItemStats item = ItemTable.getItem(entry[0]);
            if (item == null) {
                return false;
            }
            int min = item.minCount;
            entry[1] -= count;
            if (entry[1] < min) {
                entry[1] = min;
            }
            if (entry[1] <= 0) {
                this.items.removeElement(entry);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the stored array itself, so writing to it changes the inventory.
     */
    public final int[] findItem(int itemId) {
        for (int i = 0; i < this.items.size(); i++) {
            int[] entry = (int[]) this.items.elementAt(i);
            if (entry[0] == itemId) {
                return entry;
            }
        }
        return null;
    }

    public final Vector getIds() {
        if (this.ids == null) {
            this.ids = new Vector();
        }
        return this.ids;
    }

    /**
     * Ignores an id already present; otherwise appends it and re-sorts.
     */
    public final void addId(int id) {
        for (int i = 0; i < this.ids.size(); i++) {
            Integer existing = (Integer) this.ids.elementAt(i);
            if (existing.intValue() == id) {
                return;
            }
        }
        this.getIds().addElement(new Integer(id));
        this.sortIds();
    }

    /**
     * Removes the first matching id, if there is one, then re-sorts.
     */
    public final void removeId(int id) {
        for (int i = 0; i < this.ids.size(); i++) {
            Integer existing = (Integer) this.ids.elementAt(i);
            if (existing.intValue() == id) {
                this.ids.removeElementAt(i);
                break;
            }
        }
        this.sortIds();
    }

    /**
     * Insertion sort into a fresh Vector, placing each id before the first larger one, so {5, 2,
     * 9} becomes {2, 5, 9}. Because the field is replaced, a Vector returned earlier by getIds no
     * longer reflects later changes.
     */
    private void sortIds() {
        Vector sorted = new Vector();
        for (int i = 0; i < this.ids.size(); i++) {
            Integer entry = (Integer) this.ids.elementAt(i);
            int insertPos = sorted.size();
            for (int j = 0; j < sorted.size(); j++) {
                Integer existing = (Integer) sorted.elementAt(j);
                if (entry.intValue() < existing.intValue()) {
                    insertPos = j;
                    break;
                }
            }
            sorted.insertElementAt(entry, insertPos);
        }
        this.ids = sorted;
    }
}
