package unnamed;

import java.util.Vector;

/** One page of a map event: its conditions, its graphic and its command list. */
public final class DialogOption {
    static boolean paused;

    ActionList owner;
    Vector items;
    Vector list = new Vector();
    int mode;
    int targetA;
    int targetB;
    int param1;
    int param2;
    int param3;
    int index;
    int textId;
    int textId2;
    int choiceCount;
    boolean flagA;
    boolean flagB;
    String label;
    int labelIndex;
    boolean flagC;
    boolean flagD;
    boolean flagE;
    boolean flagF;
    boolean flagG;
    boolean flagH;
    int extraA;
    int extraB;

    public DialogOption() {
    }

    public DialogOption(int mode, int targetA) {
        this.mode = mode;
        this.targetA = targetA;
    }

    final boolean update(boolean running) {
        return false;
    }

    final void runList(Vector actions) {
    }
}
