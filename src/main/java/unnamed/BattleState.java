/*
 * Holds one battle status entry with its stat multipliers, lifetime and link lists, plus static
 * helpers that scan, expire, combine and update a Vector of such entries. Every helper casts each
 * element to BattleState, so the vector must hold only these. changeStates adds entries built by
 * StateTable.newState at the scene's current round. expireStates later compares that round against
 * each entry's duration, and sumStats folds the percentage fields of all entries into ten
 * multipliers. Entries are matched by ownedId when added or removed, and by code in hasCode.
 */
package unnamed;

import java.util.Vector;

import main.BattleHost;

public final class BattleState {

    /**
     * Round the entry counts its duration from; expireStates compares the current round minus this
     * value with duration.
     */
    public int startRound;
	/**
	 * When changeStates adds this entry, it then removes each linkedIds entry and adds each
	 * requiredIds entry; either array may be null.
	 */
	public int[] requiredIds, linkedIds;

    /**
     * Identity used by changeStates: an id already in the vector is not added again, and removal
     * matches on it.
     */
    public int ownedId;

    public String name;

    public int level;

    public int code;

    /**
     * Each of the ten Pct fields is a percentage multiplier in sumStats, where 100 leaves the stat
     * unchanged.
     */
    public int strengthPct;

    public int agilityPct;

    public int defensePct;

    public int speedPct;

    public int hpPct;

    public int mpPct;

    public int luckPct;

    public int critPct;

    public int dodgePct;

    public int resistPct;

    public boolean stackable;

    public int duration;

    /**
     * Percent chance from 0 to 100 that an expired entry is removed on each expireStates call; 0
     * keeps it, 100 or more always removes it.
     */
    public int dropRate;

    public int useCount;

    public boolean active;

    public boolean equipped;

    public boolean primary;

    public int primaryValue;

	public boolean flagged;

    public boolean hidden;

    /**
     * Arguments go into the same-named fields, and both arrays are kept as passed; the flag order
     * flagged, active, hidden, equipped, primary differs from the field order, so callers must
     * follow the parameter list.
     */
    public BattleState(int startRound, int ownedId, String name, int level, int code, int strengthPct, int agilityPct, int defensePct, int speedPct, int hpPct, int mpPct, int luckPct, int critPct, int dodgePct, int resistPct, boolean stackable, int duration, int dropRate, int useCount, boolean flagged, boolean active, boolean hidden, boolean equipped, boolean primary, int primaryValue, int[] requiredIds, int[] linkedIds) {
    	this.startRound = startRound;
    	this.requiredIds = requiredIds;
        this.linkedIds = linkedIds;
        this.ownedId = ownedId;
        this.name = name;
        this.level = level;
        this.code = code;
        this.strengthPct = strengthPct;
        this.agilityPct = agilityPct;
        this.defensePct = defensePct;
        this.speedPct = speedPct;
        this.hpPct = hpPct;
        this.mpPct = mpPct;
        this.luckPct = luckPct;
        this.critPct = critPct;
        this.dodgePct = dodgePct;
        this.resistPct = resistPct;
        this.flagged = flagged;
		this.stackable = stackable;
		this.duration = duration;
        this.dropRate = dropRate;
		this.useCount = useCount;
        this.hidden = hidden;
        this.active = active;
        this.equipped = equipped;
		this.primary = primary;
        this.primaryValue = primaryValue;
	}

    public BattleState() {
	}

    public static boolean hasActive(Vector vector) {
        if (vector != null && vector.size() > 0) {
            for (int i = 0; i < vector.size(); ++i) {
                BattleState item = (BattleState) vector.elementAt(i);
                if (item.active)
                    return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns primaryValue of the first entry with primary set, so the earliest in vector order
     * wins; a null, empty or no-match vector gives 0, which callers cannot tell from a stored 0.
     */
    public static int primaryValueOf(Vector vector) {
        if (vector != null && vector.size() > 0) {
            for (int i = 0; i < vector.size(); ++i) {
                BattleState item = (BattleState) vector.elementAt(i);
                if (item.primary)
                    return item.primaryValue;
            }

            return 0;
        } else {
            return 0;
        }
    }

    public static void expireStates(Vector vector, int round) {
        if (vector != null && vector.size() > 0) {
            for (int i = 0; i < vector.size(); ++i) {
                BattleState item = (BattleState) vector.elementAt(i);
				// once its duration has passed, an entry is dropped with a dropRate percent chance
				if (round - item.startRound >= item.duration) {
					// The unsigned shift keeps the roll non-negative, so it runs from 1 to 100
					// before being compared with dropRate.
					if (((BattleHost.random.nextInt() >>> 16) % 100 + 1) <= item.dropRate) {
						// Stepping i back after removal keeps the element that shifted into slot i
						// from being skipped.
						vector.removeElementAt(i--);
					}
				}
            }
        }
    }

    public static boolean hasCode(Vector vector, int id) {
        if (vector != null && vector.size() > 0) {
            for (int i = 0; i < vector.size(); ++i) {
                BattleState item = (BattleState) vector.elementAt(i);
                if (item.code == id)
                    return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Multiplies the percentages of all entries in turn, starting from 100 per stat and never
     * going below 1; strengthPct 150 then 50 gives 150 and then 75, with each step truncating. The
     * result order is strength, agility, defense, speed, hp, mp, luck, crit, dodge, resist.
     */
    public static int[] sumStats(Vector vector) {
        int strength = 100;
        int agility = 100;
        int defense = 100;
        int speed = 100;
        int hp = 100;
        int mp = 100;
        int luck = 100;
        int crit = 100;
        int dodge = 100;
        int resist = 100;
        if (vector != null && vector.size() > 0) {
            for (int j = 0; j < vector.size(); ++j) {
                BattleState item = (BattleState) vector.elementAt(j);
                strength = Math.max(item.strengthPct * strength / 100, 1);
                agility = Math.max(item.agilityPct * agility / 100, 1);
                defense = Math.max(item.defensePct * defense / 100, 1);
                speed = Math.max(item.speedPct * speed / 100, 1);
				hp = Math.max(item.hpPct * hp / 100, 1);
                mp = Math.max(item.mpPct * mp / 100, 1);
                luck = Math.max(item.luckPct * luck / 100, 1);
                crit = Math.max(item.critPct * crit / 100, 1);
                dodge = Math.max(item.dodgePct * dodge / 100, 1);
                resist = Math.max(item.resistPct * resist / 100, 1);
            }
        }
        return new int[] {strength, agility, defense, speed, hp, mp, luck, crit, dodge, resist};
    }

    /**
     * vector must not be null. Each removeIds value removes at most one entry, the first match.
     * Each addIds value not already present by ownedId is created at the scene's current round and
     * appended. The call then recurses with that entry's linkedIds as removals and its requiredIds
     * as additions.
     */
    public static void changeStates(Vector vector, int[] removeIds, int[] addIds, FightScene fightScene) {
        int round = fightScene.roundCounter;
        int k;
        if (removeIds != null) {
            // The outer loop also ends once the vector is empty, since nothing more can match.
            for (k = 0; k < removeIds.length && vector.size() != 0; ++k) {
                for (int j = 0; j < vector.size(); ++j) {
                    BattleState item = (BattleState) vector.elementAt(j);
                    if (item.ownedId == removeIds[k]) {
                        vector.removeElementAt(j);
                        break;
                    }
                }
            }
        }
        if (addIds != null) {
            for (k = 0; k < addIds.length; ++k) {
                boolean mightAlreadyExist = false;
                int j;
                if (vector.size() != 0) {
                    for (j = 0; j < vector.size(); ++j) {
                        BattleState item = (BattleState) vector.elementAt(j);
                        if (item.ownedId == addIds[k]) {
                            mightAlreadyExist = true;
                            break;
                        }
                    }
                } else {
                    mightAlreadyExist = false;
                }

                if (!mightAlreadyExist) {
                    BattleState item = StateTable.newState(addIds[k], round);
                    vector.addElement(item);
                    changeStates(vector, item.linkedIds, item.requiredIds, fightScene);
                }
            }

        }
    }

    /**
     * Unlike the other helpers this one has no null test, so the vector must not be null.
     */
    public static boolean hasFlagged(Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            BattleState item = (BattleState) vector.elementAt(i);
            if (item.flagged) {
                return true;
            }
        }

        return false;
    }
}
