/*
 * Holds up to three battle trigger conditions, tests them against a FightScene, and keeps a list
 * of GameEffect actions that is created on first use. The constructor turns on each condition
 * whose argument is not -1. matches then requires every enabled condition to hold, and anyActive
 * scans a Vector of events for one with any condition enabled.
 */
package unnamed;

import java.util.Vector;

public final class BattleEvent {

    private boolean checkType = false;
    private boolean checkLevel = false;
    private boolean checkHp = false;

    private int requiredType;
    private int requiredLevel;
    private int hpIndex;
    private int maxLevelHpPercent;
    private int maxHpPercent;
    boolean active = false;
    Vector actions;

    /**
     * A -1 in n, n2 or n4 leaves that condition off, and n3 and n5 are kept only alongside n2 and
     * n4. With all three at -1, active stays false and matches always returns false.
     */
    public BattleEvent(int n, int n2, int n3, int n4, int n5) {
        if (n != -1) {
            this.checkType = true;
            this.active = true;
            this.requiredType = n;
        }
        if (n2 != -1) {
            this.checkLevel = true;
            this.active = true;
            this.requiredLevel = n2;
            this.maxLevelHpPercent = n3;
        }
        if (n4 != -1) {
            this.checkHp = true;
            this.active = true;
            this.hpIndex = n4;
            this.maxHpPercent = n5;
        }
    }

    public final boolean matches(FightScene fs) {
        if (!this.active) {
            return false;
        }

        boolean typeOk = false;
        boolean levelOk = false;
        boolean hpOk = false;

        // ---- round type ----
        if (this.checkType && fs.roundCounter == this.requiredType) {
            typeOk = true;
        }

        // ---- level check: at least one hero with same level and low enough HP ----
        if (this.checkLevel) {
            ActorView[] heroes = fs.heroes;
            for (int i = 0; i < heroes.length; i++) {
                Hero pd = heroes[i].playerData;
                // The percent uses integer division: 37 HP of 120 gives 3700 / 120 = 30, which
                // passes a limit of 30.
                if (pd.getDepth() == this.requiredLevel && pd.getHp() * 100 / heroes[i].getMaxHealth() <= this.maxLevelHpPercent) {
                    levelOk = true;
                }
            }
        }

        // ---- monster HP check ----
        if (this.checkHp) {
            ActorView[] monsters = fs.monsters;
            if (monsters[this.hpIndex].playerData.getHp() * 100 / monsters[this.hpIndex].getMaxHealth() <= this.maxHpPercent) {
                hpOk = true;
            }
        }

        // A disabled check counts as passed, so the result is the AND of only the enabled checks.
        return (!this.checkType || typeOk) & (!this.checkLevel || levelOk) & (!this.checkHp || hpOk);
    }

    public final void addAction(GameEffect a) {
        if (this.actions == null) {
            this.actions = new Vector();
        }
        this.actions.addElement(a);
    }

    /**
     * A null Vector gives false, and every element must be a BattleEvent.
     */
    public static boolean anyActive(Vector c) {
        if (c == null) {
            return false;
        }
        for (int i = 0; i < c.size(); i++) {
            BattleEvent a = (BattleEvent) c.elementAt(i);
            if (a.active) {
                return true;
            }
        }
        return false;
    }
}
