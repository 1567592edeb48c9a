/*
 * Holds one party member's stats, equipment and lists, and derives combined stats from equipped
 * items. Each total getter walks the five entries of equipSlots and looks each id up through
 * ItemTable.getItem. It adds one bonus field from each found ItemStats, with a null lookup adding
 * 0, then adds one base field and, for six of the eight totals, clamps the sum. setEquipSlot
 * changes a slot and then pulls hp and mp down to the new totals; writing through the array from
 * getEquipSlots skips that step. The tag, skill, item and equip lists are Vectors that their
 * getters recreate when the field is null.
 */
package unnamed;

import java.util.Vector;

public final class Hero {
    /**
     * Read and written only through getDepth and setDepth; starts at 0.
     */
    private int face = 0;
    private String label;
    private String title = "";
    private String subLabel;
    public String faceName = "none_face";
    /**
     * The seven fields levelA to levelG all start at 1 and are only stored and returned by their
     * own getters and setters.
     */
    private int levelA = 1;
    public String portrait = "";
    private int levelB = 1;
    public String animation = "";
    private int levelC = 1;
    public String icon = "";
    private int levelD = 1;
    public String sound= "";
    private int levelE = 1;
    public String description = "";
    private int levelF = 1;
    public String tip = "";
    public String image = "";
    private int levelG = 1;

    public String model = "";
    private int hp;
    private int baseWisdom;
    private int exp;
    private int baseDefense;
    private int baseMp;
    private int baseLuck;
    private int mp;
    private int baseStrength;
    private int nextLevelExp;

    private int maxLevel;
    private int maxExp;
    private int maxMp;
    private int maxHp;
    private int rank;
    private int baseAttack;
    private int expMax;
    private int level;
    private int extraA;
    private boolean inParty;
    /**
     * Created here, while the other three lists are created in the constructor; every list getter
     * also recreates its list if the field is null.
     */
    private Vector equipList = new Vector();
    private Vector tagList;
    private Vector skillList;
    private Vector itemList;
    /**
     * Has no default array and stays null until setSlots, which stores the caller's array itself,
     * so later changes by either side are shared.
     */
    private int[] slots;
    /**
     * Five item ids, all 0 at start, with each index 0..4 being one equipment slot; every
     * total-stat loop covers all five.
     */
    private int[] equipSlots;
    private int extraC;
    private int extraB;
    public String name = "";
    public int[] levelStats;
    public int[] levelCaps;
    public int[] statMods;

    /**
     * Leaves slots, levelStats and levelCaps null; statMods gets four zeroed entries.
     */
    public Hero() {
        super();
        this.tagList = new Vector();
        this.skillList = new Vector();
        this.itemList = new Vector();
        this.equipSlots = new int[5];
        this.statMods = new int[4];
    }

    public final String getTitle() { return this.title; }
    public final void setTitle(final String title) { this.title = title; }
    public final int[] getSlots() { return this.slots; }
    public final void setSlots(final int[] skillIds) { this.slots = skillIds; }
    /**
     * Creates the list when the field is null, so callers never get null back; setSkillList may
     * store null, which the next get replaces with an empty Vector.
     */
    public final Vector getSkillList() { if (this.skillList == null) this.skillList = new Vector(); return this.skillList; }
    public final void setSkillList(final Vector skillList) { this.skillList = skillList; }

    public final int getLevelA() { return this.levelA; }
    public final void setLevelA(final int levelA) { this.levelA = levelA; }
    public final int getLevelB() { return this.levelB; }
    public final void setLevelB(final int levelB) { this.levelB = levelB; }
    public final int getLevelC() { return this.levelC; }
    public final void setLevelC(final int levelC) { this.levelC = levelC; }
    public final int getLevelD() { return this.levelD; }
    public final void setLevelD(final int levelD) { this.levelD = levelD; }
    public final int getLevelE() { return this.levelE; }
    public final void setLevelE(final int levelE) { this.levelE = levelE; }
    public final int getLevelF() { return this.levelF; }
    public final void setLevelF(final int levelF) { this.levelF = levelF; }
    public final int getLevelG() { return this.levelG; }
    public final void setLevelG(final int levelG) { this.levelG = levelG; }
    public final void setExtraA(final int a) { this.extraA = a; }
    public final int getExtraA() { return this.extraA; }
    public final void setExtraB(final int b) { this.extraB = b; }
    public final int getExtraB() { return this.extraB; }

    public final Vector getItemList() { if (this.itemList == null) this.itemList = new Vector(); return this.itemList; }
    public final Vector getEquipList() { if (this.equipList == null) this.equipList = new Vector(); return this.equipList; }
    public final void setExtraC(final int c) { this.extraC = c; }
    public final int getExtraC() { return this.extraC; }
    public final void setInParty(final boolean inParty) { this.inParty = inParty; }
    public final boolean isInParty() { return this.inParty; }
    /**
     * The face field is only exposed under the depth name.
     */
    public final int getDepth() { return this.face; }
    public final void setDepth(final int depth) { this.face = depth; }
    public final String getLabel() { return this.label; }
    public final String getSubLabel() { return this.subLabel; }
    public final void setSubLabel(final String subLabel) { this.subLabel = subLabel; }
    public final void setLabel(final String label) { this.label = label; }
    public final int getBaseAttack() { return this.baseAttack; }

    /**
     * The sum is returned as is, with no clamp, unlike the totals below. Example: item bonuses 5
     * and 3, with the other three slots adding 0, plus baseAttack 10 give 18.
     */
    public final int getTotalAttack() {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.attackBonus : 0);
        }
        return n + this.baseAttack;
    }

    /**
     * Same walk as getTotalAttack over defenseBonus plus baseDefense, also unclamped.
     */
    public final int getTotalDefense() {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.defenseBonus : 0);
        }
        return n + this.baseDefense;
    }

    // mode 0 caps the total at 9999, any other mode at 99999
    public final int getTotalMaxHp(final int mode) {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            // Reads speedBonus of each item, and the base added after the loop is baseWisdom, so
            // changing either field changes this total.
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.speedBonus : 0);
        }
        // Clamped to at least 1. Example: bonuses totalling 200 with baseWisdom 9900 give 10100,
        // which mode 0 cuts to 9999 and any other mode keeps; a sum of -5 becomes 1.
        if (mode == 0) return Math.min(Math.max(n + this.baseWisdom, 1), 9999);
        else return Math.min(Math.max(n + this.baseWisdom, 1), 99999);
    }

    public final int getTotalMaxMp() {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.hpBonus : 0);
        }
        // Sums hpBonus with baseStrength and clamps to 1..9999; setEquipSlot uses this value as
        // the ceiling for mp.
        return Math.min(Math.max(n + this.baseStrength, 1), 9999);
    }

    public final int getTotalMp() {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.mpBonus : 0);
        }
        // Sums mpBonus with the maxExp field and clamps to 1..999, so 1200 becomes 999.
        return Math.min(Math.max(n + this.maxExp, 1), 999);
    }

    public final int getTotalLuck() {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.luckBonus : 0);
        }
        // The base here is the maxHp field, added to the luckBonus total and clamped to 1..999.
        return Math.min(Math.max(n + this.maxHp, 1), 999);
    }

    public final int getTotalWisdom() {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.wisdomBonus : 0);
        }
        // The base here is baseLuck, clamped to 1..999.
        return Math.min(Math.max(n + this.baseLuck, 1), 999);
    }

    public final int getTotalCharm() {
        int n = 0;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            final ItemStats stats;
            n += (((stats = ItemTable.getItem(this.equipSlots[i])) != null) ? stats.charmBonus : 0);
        }
        // The base here is baseMp, clamped to 1..999.
        return Math.min(Math.max(n + this.baseMp, 1), 999);
    }

    public final void setBaseAttack(final int baseAttack) { this.baseAttack = baseAttack; }
    public final int getExpMax() { return this.expMax; }
    public final void setExpMax(final int expMax) { this.expMax = expMax; }
    public final int getBaseDefense() { return this.baseDefense; }
    public final void setBaseDefense(final int baseDefense) { this.baseDefense = baseDefense; }
    public final int getBaseMp() { return this.baseMp; }
    public final void setBaseMp(final int baseMp) { this.baseMp = baseMp; }
    public final int getExp() { return this.exp; }
    public final void setExp(final int exp) { this.exp = exp; }
    public final int getBaseLuck() { return this.baseLuck; }
    public final void setBaseLuck(final int baseLuck) { this.baseLuck = baseLuck; }
    public final int getHp() { return this.hp; }
    public final void setHp(final int hp) { this.hp = hp; }
    public final int getLevel() { return this.level; }
    public final void setLevel(final int level) { this.level = level; }
    public final int getNextLevelExp() { return this.nextLevelExp; }
    public final void setNextLevelExp(final int nextLevelExp) { this.nextLevelExp = nextLevelExp; }
    public final int getBaseWisdom() { return this.baseWisdom; }
    public final void setBaseWisdom(final int baseWisdom) { this.baseWisdom = baseWisdom; }
    public final int getMaxLevel() { return this.maxLevel; }
    public final void setMaxLevel(final int maxLevel) { this.maxLevel = maxLevel; }
    public final int getBaseStrength() { return this.baseStrength; }
    public final void setBaseStrength(final int baseStrength) { this.baseStrength = baseStrength; }
    public final int getMp() { return this.mp; }
    public final void setMp(final int mp) { this.mp = mp; }
    public final int getMaxHp() { return this.maxHp; }
    public final void setMaxHp(final int maxHp) { this.maxHp = maxHp; }
    public final int getMaxMp() { return this.maxMp; }
    public final void setMaxMp(final int maxMp) { this.maxMp = maxMp; }
    public final int getMaxExp() { return this.maxExp; }
    public final void setMaxExp(final int maxExp) { this.maxExp = maxExp; }

    public final Vector getTagList() { if (this.tagList == null) this.tagList = new Vector(); return this.tagList; }
    public final void setTagList(final Vector tagList) { this.tagList = tagList; }

    /**
     * Appends s only if no equal string is present, so each tag is kept once. Works on the field
     * directly rather than through getTagList, so tagList must be non-null, and every element is
     * cast to String, so the list must hold only strings.
     */
    public final void addTag(final String s) {
        for (int i = 0; i < this.tagList.size(); ++i) {
            if  (((String)this.tagList.elementAt(i)).equals(s)) return;
        }
        this.tagList.addElement(s);
    }

    /**
     * Removes the first equal tag and stops; a missing tag leaves the list unchanged. Because
     * addTag never adds a duplicate, one removal clears the tag unless a list with repeats came in
     * through setTagList.
     */
    public final void removeTag(final String s) {
        for (int i = 0; i < this.tagList.size(); ++i) {
            if (((String)this.tagList.elementAt(i)).equals(s)) {
                this.tagList.removeElementAt(i);
                return;
            }
        }
    }

    public final int getRank() { return this.rank; }
    public final void setRank(final int rank) { this.rank = rank; }

    /**
     * Returns the live array; writes into it bypass the hp and mp clamping in setEquipSlot.
     */
    public final int[] getEquipSlots() { return this.equipSlots; }

    /**
     * Checks only the five equipSlots, not itemList. Slots start at 0, so hasItem(0) is true while
     * any slot keeps its start value.
     */
    public final boolean hasItem(final int itemId) {
        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (this.equipSlots[i] == itemId) return true;
        }
        return false;
    }

    /**
     * slot must be 0..4 or the array access throws; the result is whatever ItemTable.getItem gives
     * for that slot's id, possibly null.
     */
    public final ItemStats getItemStats(final int slot) {
        final ItemStats stats;
        return (stats = ItemTable.getItem(this.equipSlots[slot]));
    }

    public final void setEquipSlot(final int slot, final int itemId) {
        // The id is stored before the clamps below, so the new totals already include the new
        // item.
        this.equipSlots[slot] = itemId;
        // keep the current values within the new totals
        if (this.hp > this.getTotalMaxHp(0)) this.hp = this.getTotalMaxHp(0);
        if (this.mp > this.getTotalMaxMp()) this.mp = this.getTotalMaxMp();
    }
}
