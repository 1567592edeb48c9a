package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import main.BattleHost;

/**
 * The battle maths: hit, damage and healing per target, escape chances, level-ups.
 * A positive amount is damage, a negative one healing. Attack is the actor's attack (base and weapon) plus its
 * level's strength, defence the target's defence (base and armour) plus its level's defence, each times the states'
 * percent: sumStats [2] attack, [3] defence.
 */
public final class BattleRules {
    /** per target of the action being prepared: {Integer amount, int[] states added, int[] states removed} */
    private Hashtable results = new Hashtable();
    private boolean hit;
    private boolean crit;
    private int damage;

    /**
     * A miss drops any result stored earlier for this target. A revival stores nothing, so apply
     * then leaves the target alone.
     */
    final void prepare(ActorView actor, ActorView target, FightScene fight) {
        int targetType, power, variance, hitRate, critRate, stateChance;
        int[] addStates, removeStates;
        // Items always hit, never crit and always carry their states.
        if (actor.defaultKind == 2) {
            ItemStats item = fight.currentItem;
            targetType = item.targetType;
            power = item.power;
            variance = item.variance;
            hitRate = 100;
            critRate = 0;
            stateChance = 100;
            addStates = item.addStates;
            removeStates = item.removeStates;
        } else {
            Skill skill = fight.currentSkill;
            targetType = skill.targetType;
            power = skill.power;
            variance = skill.variance;
            hitRate = skill.hitRate;
            critRate = skill.critRate;
            stateChance = skill.stateChance;
            addStates = skill.addStates;
            removeStates = skill.removeStates;
        }
        boolean revive = targetType == 3 || targetType == 4;
        this.hit = roll(100) < hitRate;
        if (revive) {
            // only the fallen are revived
            this.hit = target.getFrameState() == 2;
        }
        this.crit = false;
        this.damage = 0;
        if (!this.hit) {
            this.results.remove(target);
            return;
        }
        // Negative power heals without attack or defence. Power 0 yields no amount unless the
        // actor's defaultKind is 0.
        if (power < 0) {
            this.damage = vary(power, variance);
        } else if (power > 0 || actor.defaultKind == 0) {
            int attack = (actor.playerData.getTotalAttack() + actor.playerData.getTotalMp())
                    * BattleState.sumStats(actor.getEntries())[2] / 100;
            int defence = (target.playerData.getTotalDefense() + target.playerData.getMaxMp())
                    * BattleState.sumStats(target.getEntries())[3] / 100;
            // The base is never below 1 before variance. Power 10, attack 30 and defence 20 give
            // 10 + 30 - 10 = 30.
            this.damage = vary(Math.max(power + attack - defence / 2, 1), variance);
            this.crit = roll(100) < critRate;
            if (this.crit) {
                this.damage *= 2;
            }
            if (target.defaultKind == 3) {
                this.damage /= 2;
            }
        }
        // Kept within -9999 to 9999 after crit and halving.
        this.damage = Math.max(Math.min(this.damage, 9999), -9999);
        if (revive) {
            // FightScene never applies a revival: it happens here, and applyAction shows the risen hero
            target.playerData.setHp(Math.max(-this.damage, 1));
            return;
        }
        // A failed state roll drops only the added states; removals still apply.
        if (addStates != null && addStates.length > 0 && roll(100) >= stateChance) {
            addStates = null;
        }
        this.results.put(target, new Object[] { new Integer(this.damage), addStates, removeStates });
    }

    final boolean isHit() {
        return this.hit;
    }

    final boolean isCrit() {
        return this.crit;
    }

    final boolean isMiss() {
        return !this.hit;
    }

    final int getDamage() {
        return this.damage;
    }

    final void apply(ActorView actor, ActorView target, FightScene fight) {
        Object[] result = (Object[]) this.results.remove(target);
        if (result == null) {
            return;
        }
        target.playerData.setHp(target.playerData.getHp() - ((Integer) result[0]).intValue());
        // changeStates removes before it adds.
        BattleState.changeStates(target.getEntries(), (int[]) result[2], (int[]) result[1], fight);
    }

    /** The party's chance to flee is its share of the speed of both sides. */
    static boolean rollEscape(ActorView[] heroes, ActorView[] monsters) {
        int party = speedOf(heroes);
        // Party speed 30 against 70 gives a 30 percent chance. Fallen or hidden actors don't
        // count, and when both sides total 0, escape always fails.
        return roll(100) < party * 100 / Math.max(party + speedOf(monsters), 1);
    }

    private static int speedOf(ActorView[] side) {
        int speed = 0;
        for (int i = 0; i < side.length; ++i) {
            if (side[i].getFrameState() != 2 && side[i].isSpriteVisible()) {
                speed += side[i].getSpeed();
            }
        }
        return speed;
    }

    /** Raises the hero one level at a time while its EXP reaches the next level's, with a message for each. */
    static void applyExp(Hero hero, Vector messages, FightScene fight) {
        int level = hero.getLevel();
        while (level < hero.getMaxLevel() && hero.getExp() >= hero.getNextLevelExp()) {
            UnitDataLoader.applyLevelStats(hero, level + 1);
            // Stops if applyLevelStats left the level unchanged, which would otherwise loop
            // forever.
            if (hero.getLevel() == level) {
                return;
            }
            level = hero.getLevel();
            messages.addElement(new StringBuffer().append(hero.getLabel()).append(Text.texts[16]).append(level).toString());
        }
    }

    private static int roll(int n) {
        // The unsigned shift keeps the value at 0 to 65535, so the remainder is never negative. n
        // must be above 0.
        return (BattleHost.random.nextInt() >>> 16) % n;
    }

    private static int vary(int amount, int percent) {
        if (percent <= 0) {
            return amount;
        }
        // Spreads by up to percent either way: 100 at 10 gives 90 to 110.
        return amount + amount * (roll(percent * 2 + 1) - percent) / 100;
    }
}
