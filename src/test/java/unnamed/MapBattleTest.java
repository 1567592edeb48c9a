package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

import main.BattleHost;
import main.GameMIDlet;

/**
 * Battles as the maps start them (tools/Maps.java): the two people south of the field's road (field 5 with win, lose
 * and escape branches, field 6 with none) and the forest's random encounters. The battles run on the game's thread,
 * driven with keys; the shared Random is seeded so that each ends the same way every time.
 */
public class MapBattleTest {
    static final int ESCAPE = 0xC0A020, ESCAPE_CHOSEN = 0x56480E, VIPER = 0x8040A0, GAME_OVER = 0x800000;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** Whether a battle runs (on the game's thread). */
    static boolean inBattle() {
        // Any thread may be searched: the battle runs on the game's thread, which this code holds
        // no handle to.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("unnamed.FightScene")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A seed whose first roll of (nextInt() >>> 16) % n is the given value. */
    static long seed(int n, int roll) {
        for (long seed = 0;; seed++) {
            // >>> 16 keeps the top 16 bits, never negative. The search starts at 0 and ends only
            // if 0 <= roll < n.
            if ((new Random(seed).nextInt() >>> 16) % n == roll) {
                return seed;
            }
        }
    }

    /** From the town's start along the road to the field (its breeze read, Aren joined at it), then the steps. */
    static void toField(int... steps) throws Exception {
        for (int i = 0; i < 10; i++) {
            Host.step(Host.LEFT);
        }
        // Ten LEFT steps from the town's start lead to the field, map 1.
        Host.waitFor("the field", 5000, () -> GameScene.instance.map != null && GameScene.instance.map.mapId == 1);
        // FIRE is tapped until bit 0 of the second value of int array 1 is set: the breeze has
        // been read.
        Host.fireUntil("the breeze", () -> (GameScene.instance.ds.getIntArray(1)[1] & 1) == 1);
        // Column and row are packed as col * 100 + row: column 17, row 10 gives 1710.
        assertEquals("arrived in the field", 17 * 100 + 10, GameScene.instance.hero.col * 100 + GameScene.instance.hero.row);
        Host.walk(steps);
    }

    /** Chooses escape, RIGHT held until its icon shows it chosen, and flees with FIRE: the roll seeded to succeed. */
    static void escape() throws Exception {
        Host.waitFor("the commands", 20000, () -> Host.count(ESCAPE) > 200);
        Host.display().keyPressed(Host.RIGHT);
        Host.waitFor("escape chosen", 5000, () -> Host.count(ESCAPE_CHOSEN) > 200);
        Host.display().keyReleased(Host.RIGHT);
        // The seed is set after the commands are shown and just before FIRE, so the escape roll is
        // the first roll of seed(100, 0), which is 0.
        BattleHost.random.setSeed(seed(100, 0));
        Host.fireUntil("the battle to end", () -> !inBattle());
    }

    @Test
    public void aFieldBattleRunsTheBranchOfItsEndOnly() throws Exception {
        final GameScene scene = Host.play();
        toField(Host.LEFT, Host.DOWN, Host.DOWN);
        // With this seed, the battle ends in the win branch.
        BattleHost.random.setSeed(5);
        Host.talk();
        Host.fireUntil("the win branch", () -> Host.var(14) == 1);
        assertEquals(0, Host.var(15) + Host.var(16));
        // The win variable is cleared so that the next check sees only the next branch.
        scene.ds.offsets[14] = 0;
        Host.talk();
        escape();
        Host.fireUntil("the escape branch", () -> Host.var(15) == 1);
        assertEquals("the escape branch only", 0, Host.var(14) + Host.var(16));
        scene.ds.offsets[15] = 0;
        // With Aren at 1 HP and the same seed, the battle is lost.
        GameMIDlet.instance.screen.findById(1).setHp(1);
        BattleHost.random.setSeed(5);
        Host.talk();
        Host.fireUntil("the lose branch", () -> Host.var(16) == 1);
        assertEquals(0, Host.var(14) + Host.var(15));
        Host.step(Host.UP);
        assertEquals("the game goes on", 10, scene.hero.row);
    }

    @Test
    public void aLostBattleWithoutALoseBranchEndsTheGameAndItsList() throws Exception {
        GameScene scene = Host.newGame();
        toField(Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.DOWN, Host.DOWN);
        GameMIDlet.instance.screen.findById(1).setHp(1);
        BattleHost.random.setSeed(5);
        Host.talk();
        Host.waitFor("the battle", 5000, MapBattleTest::inBattle);
        Host.fireUntil("the battle to end", () -> !inBattle());
        Host.waitFor("the game over screen", 10000, () -> Host.count(GAME_OVER) > 9000);
        Host.tap(Host.FIRE);
        Host.waitFor("the title menu", 10000, () -> Host.count(Host.COVER) > 240 * 160);
        assertEquals("the rest of the list did not run", 0, scene.ds.offsets[17]);
    }

    @Test
    public void theForestsTroopsComeOutAfterItsStepsAndNoneInTheField() throws Exception {
        final GameScene scene = Host.play();
        toField(Host.LEFT, Host.LEFT, Host.LEFT);
        for (int i = 0; i < 7; i++) {
            Host.step(Host.DOWN);
            assertFalse("no encounters in the field", inBattle());
        }
        Host.step(Host.DOWN);
        Host.waitFor("the forest", 10000, () -> scene.map != null && scene.map.mapId == 2 && !EventPage.eventRunning);
        // The encounter comes on step encounterSteps + 1 in the forest.
        int steps = ((Integer) Host.get(scene.hero, "encounterSteps")).intValue() + 1;
        // troops 1 and 2 weigh 3 and 1: a roll of 3 of 4 picks troop 2
        BattleHost.random.setSeed(seed(4, 3));
        for (int i = 1; i < steps; i++) {
            // The hero steps down and up in turn, staying in the forest's first rows.
            Host.step(i % 2 == 1 ? Host.DOWN : Host.UP);
            assertFalse("no encounter before step " + steps, inBattle());
        }
        Host.step(steps % 2 == 1 ? Host.DOWN : Host.UP);
        Host.waitFor("an encounter", 5000, MapBattleTest::inBattle);
        Host.waitFor("the Viper of troop 2", 10000, () -> Host.count(VIPER) > 500);
        escape();
        int row = scene.hero.row;
        // Stepping away from row 2 or back to it shows that the hero walks on after the escape.
        Host.step(row == 2 ? Host.DOWN : Host.UP);
        assertEquals("the hero walks on", row == 2 ? 3 : 2, scene.hero.row);
    }
}
