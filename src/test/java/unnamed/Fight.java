package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.BattleHost;
import main.GameMIDlet;

/**
 * A battle as the game starts it: the real GameMIDlet started by Host, its title menu loop ended, a new game's
 * state made by MainCanvas.resetState, heroes joined by event kind 34 (Action.changeParty), then a FightScene on the
 * game canvas run on its own thread the way Action.runBattle runs it. GameScene.instance stays null (no map here),
 * so the opening shake (Action.fadeOutScreen) is skipped with an exception that FightScene's loop catches.
 */
final class Fight {
    final FightScene scene;
    private final Thread thread;
    /** The battle started last; another game's battle left running would take the soft keys (pending keys are static). */
    private static Fight running;

    private Fight(FightScene scene) {
        this.scene = scene;
        // The battle gets its own thread so that this thread can press keys and read the scene's
        // fields while the battle runs.
        this.thread = new Thread(new Runnable() {
            public void run() {
                Fight.this.scene.run();
            }
        });
    }

    /** Starts the game with music off, ends its menu loop and makes a new game's state with these heroes. */
    static void newGame(int... heroes) throws Exception {
        Host.toMenu(Host.RIGHT);
        MainCanvas canvas = Host.canvas();
        Host.set(canvas, "running", Boolean.FALSE);
        // This gives the title menu loop time to see running false and leave before the state is
        // reset under it.
        Thread.sleep(400);
        // resetState is private, so it is reached by reflection.
        Method reset = MainCanvas.class.getDeclaredMethod("resetState");
        reset.setAccessible(true);
        reset.invoke(canvas);
        Host.join(heroes);
    }

    static Hero hero(int id) {
        return GameMIDlet.instance.screen.findById(id);
    }

    static PlayerState bag() {
        return GameMIDlet.instance.world;
    }

    /** A battle against the troop, as Action.runBattle starts it; the shared Random is seeded first. */
    static Fight start(int troop, long seed) throws Exception {
        // The seed is set before the scene is made, so every roll the battle makes, from its very
        // start, follows from the seed.
        BattleHost.random.setSeed(seed);
        MainCanvas canvas = Host.canvas();
        Fight fight = new Fight(new FightScene(canvas, (Graphics) Host.get(canvas, "graphics"), new int[] { troop }));
        // This is recorded before the thread starts, so end() can still stop this battle if
        // waiting for its load times out.
        running = fight;
        fight.thread.start();
        fight.waitFor("the battle to load", new Host.Check() {
            public boolean holds() throws Exception {
                // The state stays 0 until the battle has loaded.
                return fight.state() != 0;
            }
        });
        return fight;
    }

    int state() throws Exception {
        return ((Byte) Host.get(this.scene, "state")).intValue();
    }

    int subState() throws Exception {
        return ((Byte) Host.get(this.scene, "subState")).intValue();
    }

    int intField(String name) throws Exception {
        return ((Integer) Host.get(this.scene, name)).intValue();
    }

    boolean over() {
        return !this.thread.isAlive();
    }

    void waitFor(String what, Host.Check check) throws Exception {
        Host.waitFor(what, 20000, check);
    }

    /** Waits until a hero may choose a command, or the win messages wait for a key, or the battle has ended. */
    void awaitCommand() throws Exception {
        waitFor("a hero's command", new Host.Check() {
            public boolean holds() throws Exception {
                // A command is state 1 with subState 0; a win message is state 3. inputTick above
                // 6 means keys are read again, and a text page open on the battle thread is not a
                // command.
                return over() || (state() == 1 && subState() == 0 || state() == 3) && intField("inputTick") > 6
                        && !inText();
            }
        });
    }

    /**
     * Presses a key when the battle reads keys and holds it until it has been read: the battle then waits seven
     * frames before it reads keys again. (MainCanvas is a GameCanvas that suppresses key events for game keys, so
     * arrows and FIRE reach it only through getKeyStates; soft keys only through keyPressed.)
     */
    /** Keys in turn, each when the battle reads keys again. */
    void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    void key(int code) throws Exception {
        waitFor("the battle to read keys", new Host.Check() {
            public boolean holds() throws Exception {
                // The battle reads keys again once inputTick passes 6.
                return over() || intField("inputTick") > 6;
            }
        });
        Host.display().keyPressed(code);
        waitFor("the key to be read", new Host.Check() {
            public boolean holds() throws Exception {
                // A read drops inputTick to 6 or below. The key is released only then, so
                // getKeyStates finds it down at that read.
                return over() || intField("inputTick") <= 6;
            }
        });
        Host.display().keyReleased(code);
    }

    /** Whether the battle shows a text page of a battle event (GameEffect.showPagedText waits for FIRE). */
    boolean inText() {
        // This is a snapshot of the battle thread's stack. It is true only while that thread is
        // inside showPagedText.
        StackTraceElement[] stack = this.thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getMethodName().equals("showPagedText")) {
                return true;
            }
        }
        return false;
    }

    /** How many battle event texts are still to be shown. */
    private int textsLeft() throws Exception {
        Vector events = (Vector) Host.get(this.scene, "battleEvents");
        int n = 0;
        for (int i = 0; i < events.size(); i++) {
            Vector actions = ((BattleEvent) events.elementAt(i)).actions;
            for (int j = 0; j < actions.size(); j++) {
                GameEffect effect = (GameEffect) actions.elementAt(j);
                // An active effect of code 1 is a text not yet shown.
                if (effect.getCode() == 1 && effect.isActive()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Waits for a battle event's text and turns its page with FIRE, held until that text is done. */
    void dismissText() throws Exception {
        waitFor("a battle event's text", new Host.Check() {
            public boolean holds() {
                return inText();
            }
        });
        // This is counted before FIRE, so the wait below ends when this text is done, not on an
        // earlier count.
        final int left = textsLeft();
        Host.display().keyPressed(Host.FIRE);
        waitFor("the text to close", new Host.Check() {
            public boolean holds() throws Exception {
                return textsLeft() < left;
            }
        });
        // FIRE is held until the count drops, so the page turn cannot fall between two reads.
        Host.display().keyReleased(Host.FIRE);
    }

    /** Every hero attacks the first monster standing, round after round, and every message is read, to the end. */
    void attackToTheEnd() throws Exception {
        while (!over()) {
            awaitCommand();
            if (state() == 1) {
                // A command takes two FIREs, one for the command and one at the target cursor. A
                // win message in state 3 takes one.
                key(Host.FIRE);
                key(Host.FIRE);
            } else if (state() == 3) {
                key(Host.FIRE);
            }
        }
    }

    /**
     * Waits until the round the heroes have chosen has been fought, up to the next command or the end, and returns
     * the numbers shown on the way, each {side of the actor (0 heroes, 1 monsters), its index, the amount, 1 if drawn
     * as a number (0: miss), 1 if it was damage over time at the end of the actor's turn}.
     */
    Vector fightRound() throws Exception {
        waitFor("the round to start", new Host.Check() {
            public boolean holds() throws Exception {
                // The round has started once the state leaves 1 (the commands).
                return over() || state() != 1;
            }
        });
        Vector shown = new Vector();
        String last = "";
        while (!over() && state() == 2) {
            if (((Boolean) Host.get(this.scene, "showingDamage")).booleanValue()) {
                int count = intField("damageCount");
                int turn = this.scene.turnIndex;
                boolean dot = ((ActorView) Host.get(this.scene, "currentActor")).enabled;
                // One showing of damage numbers lasts several polls. The round, the turn and the
                // over-time flag together tell showings apart, so each is recorded once. A turn's
                // damage over time then counts apart from its action.
                String now = this.scene.roundCounter + "/" + turn + "/" + dot;
                if (count > 0 && !now.equals(last)) {
                    last = now;
                    int[][] numbers = (int[][]) Host.get(this.scene, "damageNumberPos");
                    boolean[] drawn = (boolean[]) Host.get(this.scene, "critFlags");
                    for (int k = 0; k < count; k++) {
                        shown.addElement(new int[] { this.scene.turnOrder[turn][0], this.scene.turnOrder[turn][1],
                                numbers[k][0], drawn[k] ? 1 : 0, dot ? 1 : 0 });
                    }
                }
            }
            // The loop polls only while the round is fought (state 2).
            Thread.sleep(5);
        }
        // This waits for the next command or the end, so keys sent after this return are not taken
        // by the round.
        awaitCommand();
        return shown;
    }

    void join() throws Exception {
        // The join returns after 20 s even if the thread still runs.
        this.thread.join(20000);
    }

    /** Ends the battle started last, if it still runs. */
    static void end() throws Exception {
        if (running != null) {
            // stopGame ends the battle loop; the join then waits for its thread.
            running.scene.stopGame();
            running.join();
            running = null;
        }
    }
}
