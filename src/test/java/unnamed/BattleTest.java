/*
 * Drives battles end to end through the Fight helper. Each test builds a new game's party, starts
 * a troop with the shared Random seeded, and sends keys only when the battle reads them. It then
 * checks the scene's fields, the heroes, the bag and the numbers shown during a round. The order
 * is newGame, then start, then awaitCommand before the first keys. tearDown ends the battle and
 * the host after each test, so the next one starts from a fresh game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Battles as the game starts them, from the shipped data, driven with keys. Troop 1 is a Slime, troop 2 a Slime and
 * a Viper, troop 3 the Guardian with battle events. Heroes: 1 Aren, 2 Mira, 3 Dov.
 */
public class BattleTest {

    @After
    public void tearDown() throws Exception {
        // The battle thread is ended before the host stops, because a battle left running would
        // take the next game's soft keys.
        Fight.end();
        Host.stop();
    }

    private static ActorView[] monsters(Fight fight) {
        return fight.scene.monsters;
    }

    private static int hp(ActorView actor) {
        return actor.playerData.getHp();
    }

    private static int[] stats(Hero hero) {
        // Index order is strength, max exp, max mp, max hp, rank; the battle event test adds 5 to
        // index 0 of Aren and 7 to index 1 of the Guardian.
        return new int[] { hero.getBaseStrength(), hero.getMaxExp(), hero.getMaxMp(), hero.getMaxHp(), hero.getRank() };
    }

    /** The sum of the amounts shown for actions of one side. */
    private static int shownBy(Vector numbers, int side) {
        int sum = 0;
        for (int i = 0; i < numbers.size(); i++) {
            int[] n = (int[]) numbers.elementAt(i);
            // Records from fightRound are {side, index, amount, drawn, damage over time}. A record
            // {0,0,12,1,0} adds 12 for the heroes, while a miss (drawn 0) or a poison tick (last
            // field 1) is skipped.
            if (n[0] == side && n[4] == 0 && n[3] == 1) {
                sum += n[2];
            }
        }
        return sum;
    }

    @Test
    public void commandMenuChoosesTargetsAndGoesBack() throws Exception {
        Fight.newGame(1, 2);
        // Troop 2 puts two monsters on the field, so DOWN can move the target from the Slime to
        // the Viper.
        Fight fight = Fight.start(2, 3);
        fight.awaitCommand();
        fight.key(Host.FIRE);
        // subState 0 is the command list, 1 the target choice and 2 the skill list, as these
        // assertions read them.
        assertEquals("attack asks for a monster", 1, fight.subState());
        fight.key(Host.DOWN);
        assertEquals(1, fight.intField("selectedTarget"));
        fight.key(Host.SOFT_RIGHT);
        assertEquals("back to the commands", 0, fight.subState());
        fight.keys(Host.LEFT, Host.FIRE);
        assertEquals("the skill list", 2, fight.subState());
        fight.key(Host.SOFT_RIGHT);
        assertEquals(0, fight.subState());
        // UP then FIRE picks defend, which stores kind 3 for Aren and hands the choice to Mira;
        // SOFT_RIGHT then undoes it.
        fight.keys(Host.UP, Host.FIRE);
        assertEquals("Aren defends, Mira chooses", 1, fight.intField("currentHero"));
        assertEquals(3, fight.scene.heroes[0].defaultKind);
        fight.key(Host.SOFT_RIGHT);
        assertEquals("back to Aren", 0, fight.intField("currentHero"));
        // Aren picks attack, moves down to the Viper and confirms; Mira's two FIREs attack the
        // first monster, and then the round is fought.
        fight.keys(Host.FIRE, Host.DOWN, Host.FIRE, Host.FIRE, Host.FIRE);
        fight.fightRound();
        assertEquals("Aren attacked the Viper", 0, fight.scene.heroes[0].defaultKind);
        assertEquals(1, fight.scene.heroes[0].rangeMax);
    }

    @Test
    public void attacksShowTheDamageDoneInTurnsBySpeed() throws Exception {
        Fight.newGame(1);
        Fight fight = Fight.start(1, 5);
        fight.awaitCommand();
        ActorView aren = fight.scene.heroes[0];
        ActorView slime = monsters(fight)[0];
        fight.keys(Host.FIRE, Host.FIRE);
        Vector shown = fight.fightRound();
        // Two records only, the hero's first, since the Slime is slower.
        assertEquals("Aren (speed 10) acts before the Slime (speed 5)", 2, shown.size());
        assertEquals(0, ((int[]) shown.elementAt(0))[0]);
        assertEquals(1, ((int[]) shown.elementAt(1))[0]);
        // The Slime starts at 30 HP and Aren at 60, so what remains is the start minus every
        // amount shown against them.
        assertEquals(30 - shownBy(shown, 0), hp(slime));
        assertEquals(60 - shownBy(shown, 1), hp(aren));
        assertTrue(shownBy(shown, 0) > 0 && shownBy(shown, 1) > 0);
    }

    @Test
    public void aSkillCostsItsMp() throws Exception {
        Fight.newGame(1);
        Fight fight = Fight.start(1, 5);
        fight.awaitCommand();
        // LEFT moves to the skill command, FIRE opens the list and FIRE picks its first skill,
        // which still needs a target.
        fight.keys(Host.LEFT, Host.FIRE, Host.FIRE);
        assertEquals("Fire asks for a monster", 1, fight.subState());
        fight.key(Host.FIRE);
        Vector shown = fight.fightRound();
        // Aren starts with 10 MP and the skill costs 4.
        assertEquals(10 - 4, fight.scene.heroes[0].playerData.getMp());
        assertTrue(shownBy(shown, 0) > 0);
        assertEquals(30 - shownBy(shown, 0), hp(monsters(fight)[0]));
    }

    @Test
    public void aPotionHealsAndIsUsedUp() throws Exception {
        Fight.newGame(1, 2);
        Fight.hero(1).setHp(5);
        Fight.bag().addItem(1, 2);
        Fight fight = Fight.start(1, 5);
        fight.awaitCommand();
        // Aren chooses an item, picks the potion and targets himself; the battle then waits for
        // Mira's command.
        fight.keys(Host.DOWN, Host.FIRE, Host.FIRE, Host.FIRE);
        fight.awaitCommand();
        // Mira, faster, casts Sleep (a skill of power 0) on the Slime before Aren drinks the potion
        fight.keys(Host.LEFT, Host.FIRE, Host.DOWN, Host.FIRE, Host.FIRE);
        Vector shown = fight.fightRound();
        // The heal counts as -50 in the heroes' sum; the power-0 Sleep adds nothing to it. So 5 HP
        // becomes 55 and two potions become one.
        assertEquals("a heal is shown as a negative number", -50, shownBy(shown, 0));
        assertEquals(55, hp(fight.scene.heroes[0]));
        assertEquals(1, Fight.bag().findItem(1)[1]);
    }

    @Test
    public void aReviveRaisesAFallenHero() throws Exception {
        Fight.newGame(1, 2);
        Fight.hero(2).setHp(0);
        Fight.bag().addItem(2, 1);
        Fight fight = Fight.start(1, 5);
        fight.awaitCommand();
        ActorView mira = fight.scene.heroes[1];
        // Frame state 2 marks a fallen hero.
        assertEquals("Mira has fallen", 2, mira.getFrameState());
        fight.keys(Host.DOWN, Host.FIRE, Host.FIRE, Host.FIRE);
        // FIRE on the standing Aren does not confirm, so the target choice stays open until DOWN
        // reaches Mira.
        assertEquals("Aren is no target for a revive", 1, fight.subState());
        fight.keys(Host.DOWN, Host.FIRE);
        fight.fightRound();
        assertTrue(mira.getFrameState() != 2);
        assertTrue(hp(mira) > 0 && hp(mira) <= 30);
        // The only revive is used up, so the bag no longer lists the item.
        assertEquals(null, Fight.bag().findItem(2));
    }

    /** A seed whose first roll of (nextInt() >>> 16) % 100 is the given value. */
    private static long seedRolling(int roll) {
        // Tries seeds from 0 upward and returns the first match. The shifted value is
        // non-negative, so the roll lies in 0..99 and a match exists for each such value.
        for (long seed = 0;; seed++) {
            if ((new Random(seed).nextInt() >>> 16) % 100 == roll) {
                return seed;
            }
        }
    }

    @Test
    public void aSuccessfulEscapeEndsTheBattle() throws Exception {
        Fight.newGame(1);
        Fight fight = Fight.start(1, 5);
        fight.awaitCommand();
        fight.key(Host.RIGHT);
        // Reseeding between choosing escape and confirming it gives the escape the chosen roll;
        // roll 0 succeeds here and 99 fails below.
        main.BattleHost.random.setSeed(seedRolling(0));
        fight.key(Host.FIRE);
        fight.join();
        assertTrue(fight.over());
        assertTrue(fight.scene.escaped);
        // The monster was never hit, so it keeps its full 30 HP.
        assertEquals(30, hp(monsters(fight)[0]));
    }

    @Test
    public void aFailedEscapeLosesTheTurn() throws Exception {
        Fight.newGame(1);
        Fight fight = Fight.start(1, 5);
        fight.awaitCommand();
        fight.key(Host.RIGHT);
        main.BattleHost.random.setSeed(seedRolling(99));
        fight.key(Host.FIRE);
        Vector shown = fight.fightRound();
        assertFalse(fight.scene.escaped);
        // A failed escape uses up round 1: state 1 is the command of round 2, and the only record
        // comes from the Slime.
        assertEquals("the next round's command", 1, fight.state());
        assertEquals(2, fight.scene.roundCounter);
        assertEquals("the heroes did nothing", 0, shownBy(shown, 0));
        assertEquals(30, hp(monsters(fight)[0]));
        assertEquals("the Slime acted", 1, shown.size());
    }

    @Test
    public void winningGivesExpGoldDropsAndLevelUps() throws Exception {
        Fight.newGame(1, 2);
        // 10 exp plus the 14 won gives 24 and level 2 with 72 HP. Mira goes from 0 to 14 and stays
        // at level 1.
        Fight.hero(1).setExp(10);
        Fight fight = Fight.start(2, 7);
        fight.attackToTheEnd();
        fight.join();
        assertTrue(fight.scene.won);
        assertFalse(fight.scene.escaped);
        Vector messages = (Vector) Host.get(fight.scene, "messages");
        assertEquals("Victory!", messages.elementAt(0));
        assertTrue(messages.toString(), messages.contains("Got Antidote"));
        assertTrue(messages.contains("Got EXP 14"));
        assertTrue(messages.contains("Got Gold 12"));
        assertEquals("Aren reached level 2", messages.lastElement());
        assertEquals(2, Fight.hero(1).getLevel());
        assertEquals(24, Fight.hero(1).getExp());
        assertEquals(72, Fight.hero(1).getHp());
        assertEquals(1, Fight.hero(2).getLevel());
        assertEquals(14, Fight.hero(2).getExp());
        assertEquals(1200 + 12, Fight.bag().getGold());
        // Item 3, the Antidote the messages report, was dropped once.
        assertEquals(1, Fight.bag().findItem(3)[1]);
    }

    @Test
    public void defeatGivesTheLoseResult() throws Exception {
        Fight.newGame(2);
        Fight.hero(2).setHp(1);
        Fight fight = Fight.start(2, 5);
        // The lone Mira with 1 HP defends each round until the battle thread ends; awaitCommand
        // also returns once the battle is over.
        while (!fight.over()) {
            fight.awaitCommand();
            if (fight.state() == 1) {
                fight.keys(Host.UP, Host.FIRE);
            }
        }
        assertFalse(fight.scene.won);
        assertFalse(fight.scene.escaped);
        assertEquals("The party was defeated...", ((Vector) Host.get(fight.scene, "messages")).lastElement());
        assertEquals("fallen heroes get up with 1 HP", 1, Fight.hero(2).getHp());
    }

    private static boolean has(ActorView actor, int state) {
        Vector entries = actor.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            // Entry ids 1 and 2 are read here as poison and sleep.
            if (((BattleState) entries.elementAt(i)).ownedId == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void statesActUntilTheyExpire() throws Exception {
        Fight.newGame(1, 2);
        Fight fight = Fight.start(1, 11);
        ActorView slime = monsters(fight)[0];
        fight.awaitCommand();
        // Each hero opens the skills, moves to the second entry and casts it on the Slime; between
        // them these are Venom and Sleep.
        fight.keys(Host.LEFT, Host.FIRE, Host.DOWN, Host.FIRE, Host.FIRE);
        fight.awaitCommand();
        fight.keys(Host.LEFT, Host.FIRE, Host.DOWN, Host.FIRE, Host.FIRE);
        Vector shown = fight.fightRound();
        assertTrue("Venom poisoned the Slime", has(slime, 1));
        assertTrue("Sleep put it to sleep", has(slime, 2));
        assertEquals("it slept instead of acting, and lost 10% of 30 HP to poison", 1, shown.size());
        // Poison takes 10% of 30, so 3 HP, leaving 27.
        assertEquals(3, ((int[]) shown.elementAt(0))[2]);
        assertEquals(27, hp(slime));
        // Both heroes defend in rounds 2 to 4. Sleep is gone after round 3 and poison after round
        // 4, and four ticks of 3 leave 18 HP.
        for (int round = 2; round <= 4; round++) {
            fight.keys(Host.UP, Host.FIRE);
            fight.awaitCommand();
            fight.keys(Host.UP, Host.FIRE);
            fight.fightRound();
            assertEquals("asleep for two rounds", round < 3, has(slime, 2));
            assertEquals("poisoned for three rounds", round < 4, has(slime, 1));
        }
        assertEquals(30 - 4 * 3, hp(slime));
    }

    @Test
    public void battleEventsShowTextHealAndEndTheBattle() throws Exception {
        Fight.newGame(1, 2);
        Fight.hero(1).setHp(6);
        int[] aren = stats(Fight.hero(1));
        // The Guardian's table stats are taken before the battle so the event's change can be
        // measured against them.
        int[] guardian = stats(MonsterTable.getMonster(3));
        Fight fight = Fight.start(3, 5);
        // Two event texts are shown before the first command can be chosen.
        fight.dismissText();
        fight.dismissText();
        fight.awaitCommand();
        // 6 of 60 HP is the 10% that triggers the heal back to 60.
        assertEquals("Aren at 10% HP was healed", 60, Fight.hero(1).getHp());
        aren[0] += 5;
        guardian[1] += 7;
        assertArrayEquals("each stat change changes its one stat", aren, stats(Fight.hero(1)));
        assertArrayEquals(guardian, stats(monsters(fight)[0].playerData));
        // Round 1 is defended and fought; in round 2 the event's text comes up and ends the
        // battle, so there is no next command to wait for.
        for (int round = 1; round <= 2; round++) {
            fight.keys(Host.UP, Host.FIRE);
            fight.awaitCommand();
            fight.keys(Host.UP, Host.FIRE);
            if (round == 1) {
                fight.fightRound();
            }
        }
        // Closing the last text lets the battle thread end, which join then waits for, up to 20
        // seconds.
        fight.dismissText();
        fight.join();
        assertTrue(fight.over());
        assertTrue("the event ends the battle as won", fight.scene.won);
        assertFalse(fight.scene.escaped);
    }
}
