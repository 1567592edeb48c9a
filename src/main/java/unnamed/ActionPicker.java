package unnamed;

import java.util.Vector;

/** The battle maths: hit, damage and healing per target, escape chances, level-ups. */
public final class ActionPicker {

    final void prepare(ActorView actor, ActorView target, FightScene fight) {
    }

    final boolean isHit() {
        return false;
    }

    final boolean isCrit() {
        return false;
    }

    final boolean isMiss() {
        return true;
    }

    final int getDamage() {
        return 0;
    }

    final void apply(ActorView actor, ActorView target, FightScene fight) {
    }

    static boolean rollSuccess(ActorView[] heroes, ActorView[] monsters) {
        return false;
    }

    static void applyExp(Hero hero, Vector messages, FightScene fight) {
    }
}
