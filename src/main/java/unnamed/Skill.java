/*
 * Holds one skill's numbers as BattleRules reads them: a targetType of 3 or 4 revives, a negative
 * power heals, and variance, hitRate, critRate and stateChance are percents.
 */
package unnamed;

public final class Skill {
    public int value;
    public String text;
    public String caption;
    public int targetType;
    public int effectId;
    public int mpCost;
    public int power;
    public int variance;
    public int hitRate;
    public int critRate;
    public int stateChance;
    public int[] addStates;
    public int[] removeStates;

    /**
     * The id is kept as value; the eight spare arguments are accepted and dropped.
     */
    public Skill(int id, String text, String caption, int targetType, int effectId, int mpCost, int power,
            int variance, int hitRate, int critRate, int stateChance, int spare9, int spare10, int spare11, int spare12,
            int spare13, int spare14, int spare15, int spare16, int[] addStates, int[] removeStates) {
        this.value = id;
        this.text = text;
        this.caption = caption;
        this.targetType = targetType;
        this.effectId = effectId;
        this.mpCost = mpCost;
        this.power = power;
        this.variance = variance;
        this.hitRate = hitRate;
        this.critRate = critRate;
        this.stateChance = stateChance;
        this.addStates = addStates;
        this.removeStates = removeStates;
    }
}
