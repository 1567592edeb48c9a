/*
 * Groups one item's stats as public, mutable fields: its identity and texts, category codes,
 * target, price and icon, effect and power with variance, seven stat bonuses, a minimum count, two
 * flags and three id lists. The constructor copies its arguments into the matching fields and
 * checks none of them, so any value, including null arrays, is kept as given.
 */
package unnamed;

public final class ItemStats {
    public int id;
    public String name;
    public String description;
    public int type;
    public int subType;
    public int targetType;
    public int price;
    public int iconIndex;
    public int effectId;
    public int power;
    public int variance;
    public int attackBonus;
    public int defenseBonus;
    public int speedBonus;
    public int hpBonus;
    public int mpBonus;
    public int luckBonus;
    public int wisdomBonus;
    public int charmBonus;
    public int minCount;
    public boolean sellable;
    public boolean locked;
    public int[] equippableBy;
    public int[] addStates;
    public int[] removeStates;

    /**
     * Arguments follow a fixed positional order that differs from the field order: type and
     * subType come before description, and callers must match it exactly, since several
     * neighbouring ints share a type and a swap still compiles.
     */
    public ItemStats(int id, String name, int type, int subType, String description, int targetType, int price,
            int iconIndex, int effectId, int power, int variance, int attackBonus, int defenseBonus, int speedBonus,
            int hpBonus, int mpBonus, int luckBonus, int wisdomBonus, int charmBonus, int minCount, boolean sellable,
            int spare1, int spare2, int spare3, boolean locked, int spare4, int[] equippableBy, int[] addStates,
            int[] removeStates) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.subType = subType;
        this.targetType = targetType;
        this.price = price;
        this.iconIndex = iconIndex;
        this.effectId = effectId;
        this.power = power;
        this.variance = variance;
        this.attackBonus = attackBonus;
        this.defenseBonus = defenseBonus;
        this.speedBonus = speedBonus;
        this.hpBonus = hpBonus;
        this.mpBonus = mpBonus;
        this.luckBonus = luckBonus;
        this.wisdomBonus = wisdomBonus;
        this.charmBonus = charmBonus;
        this.minCount = minCount;
        this.sellable = sellable;
        this.locked = locked;
        // The three arrays are kept by reference, so later changes to the caller's arrays show
        // through in this object.
        this.equippableBy = equippableBy;
        this.addStates = addStates;
        this.removeStates = removeStates;
    }
}
