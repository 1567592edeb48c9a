/*
 * Checks BattleRules against the shipped game data by running prepare, apply, applyExp and
 * rollEscape on real heroes and monsters. The shared random source is reseeded before each
 * prepared attack. Two attacks with the same seed therefore make the same rolls and differ only by
 * what the test changed between them. One FightScene, built before the tests, carries the current
 * skill into prepare.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import main.BattleHost;

/** The rules BattleRules's maths rests on, with the shipped heroes, monsters, skills and states. */
public class BattleRulesTest {
    private static FightScene fight;
    private final BattleRules picker = new BattleRules();

    @BeforeClass
    public static void newGame() throws Exception {
        Fight.newGame(1, 2);
        MainCanvas canvas = Host.canvas();
        fight = new FightScene(canvas, (Graphics) Host.get(canvas, "graphics"), new int[] { 1 });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * Mode 0 makes a hero and mode 1 a monster; attack uses the mode to pick the normal skill.
     */
    private static ActorView actor(Hero data, int mode) {
        ActorView actor = new ActorView();
        actor.playerData = data;
        actor.setMode(mode);
        actor.updateSprite();
        return actor;
    }

    private static ActorView hero(int id) {
        return actor(Fight.hero(id), 0);
    }

    private static ActorView monster(int id) {
        return actor(MonsterTable.getMonster(id), 1);
    }

    /** Prepares the actor's normal attack (skill 1 for heroes, 2 for monsters) on the target with the seed. */
    private int attack(ActorView actor, ActorView target, long seed) {
        fight.currentSkill = SkillTable.getById(actor.getMode() == 0 ? 1 : 2);
        // Kind 0 keeps prepare on the skill branch and makes it compute damage even for a skill
        // with zero power.
        actor.defaultKind = 0;
        // Seeding here fixes the hit, variance and critical rolls that prepare makes.
        BattleHost.random.setSeed(seed);
        this.picker.prepare(actor, target, fight);
        return this.picker.getDamage();
    }

    @Test
    public void aMissDealsNothing() {
        ActorView aren = hero(1);
        ActorView slime = monster(1);
        int misses = 0;
        for (int seed = 0; seed < 200; seed++) {
            int damage = attack(aren, slime, seed);
            if (!this.picker.isHit()) {
                misses++;
                assertEquals(0, damage);
                // A miss removes the target's result, so apply changes nothing and the slime keeps
                // its 30 HP.
                this.picker.apply(aren, slime, fight);
                assertEquals(30, slime.playerData.getHp());
            } else {
                assertTrue(damage > 0);
            }
        }
        // With 95 hits in 100, about 10 of 200 attacks miss; the bounds leave room for chance.
        assertTrue("Attack hits 95 times in 100", misses > 0 && misses < 30);
    }

    @Test
    public void defendingHalvesTheDamage() {
        ActorView aren = hero(1);
        ActorView slime = monster(1);
        for (int seed = 0; seed < 20; seed++) {
            // Any kind but 3 leaves the damage whole.
            aren.defaultKind = 5;
            int damage = attack(slime, aren, seed);
            aren.defaultKind = 3;
            // Halving comes after variance and criticals and uses integer division, so 7 becomes 3
            // on the same seed.
            assertEquals(damage / 2, attack(slime, aren, seed));
        }
    }

    @Test
    public void aStatesPercentApplies() {
        ActorView aren = hero(1);
        ActorView guardian = monster(3);
        for (int seed = 0; seed < 20; seed++) {
            guardian.getEntries().removeAllElements();
            int awake = attack(aren, guardian, seed);
            // Adds state 2, since the third argument of changeStates holds the states added. The
            // same seed keeps the hit roll equal, so a hit on one attack is a hit on both.
            BattleState.changeStates(guardian.getEntries(), null, new int[] { 2 }, fight);
            int asleep = attack(aren, guardian, seed);
            assertTrue("Sleep halves defence", this.picker.isHit() ? asleep > awake : asleep == 0);
        }
    }

    @Test
    public void criticalsDoubleTheDamage() {
        ActorView aren = hero(1);
        ActorView slime = monster(1);
        int[] normal = { 9999, 0 };
        int[] critical = { 9999, 0 };
        for (int seed = 0; seed < 500; seed++) {
            int damage = attack(aren, slime, seed);
            if (this.picker.isHit()) {
                int[] range = this.picker.isCrit() ? critical : normal;
                range[0] = Math.min(range[0], damage);
                range[1] = Math.max(range[1], damage);
            }
        }
        assertTrue("Attack is critical 10 times in 100", critical[1] > 0);
        // Doubling comes after variance, so every critical lies between twice the lowest and twice
        // the highest normal damage.
        assertTrue(critical[0] >= 2 * normal[0] && critical[1] <= 2 * normal[1]);
    }

    @Test
    public void aLevelIsReachedAtItsExp() {
        Hero mira = Fight.hero(2);
        Vector messages = new Vector();
        mira.setExp(19);
        BattleRules.applyExp(mira, messages, fight);
        assertEquals(1, mira.getLevel());
        assertEquals(0, messages.size());
        // Setting HP to 1 shows the level-up refilling it.
        mira.setHp(1);
        mira.setExp(20);
        BattleRules.applyExp(mira, messages, fight);
        assertEquals(2, mira.getLevel());
        assertEquals("Mira reached level 2", messages.elementAt(0));
        assertEquals("HP refilled to level 2's", 52, mira.getHp());
        assertTrue("Fire learnt at level 2", mira.getTagList().contains("3"));
        mira.setExp(100000);
        BattleRules.applyExp(mira, messages, fight);
        // Levels 2, 3, 4 and 5 give one message each, and the loop stops at the top level.
        assertEquals("one message a level, up to the top level", 4, messages.size());
        assertEquals(5, mira.getLevel());
    }

    @Test
    public void escapeChanceIsThePartysShareOfSpeed() {
        ActorView[] party = { hero(1) };
        ActorView[] slime = { monster(1) };
        ActorView[] viper = { monster(2) };
        BattleHost.random.setSeed(1);
        int fromSlime = 0;
        int fromViper = 0;
        for (int i = 0; i < 2000; i++) {
            fromSlime += BattleRules.rollEscape(party, slime) ? 1 : 0;
            fromViper += BattleRules.rollEscape(party, viper) ? 1 : 0;
        }
        // Dividing the 2000 tries by 20 gives a percent: 10 * 100 / 15 = 66 and 10 * 100 / 40 =
        // 25.
        assertEquals("speed 10 against 5", 66.0, fromSlime / 20.0, 4.0);
        assertEquals("speed 10 against 30", 25.0, fromViper / 20.0, 4.0);
    }
}
