package unnamed;

import java.util.Vector;

/**
 * One page of a map event: its conditions, its graphic, its trigger and its command list.
 * Conditions (-1 = none): switches targetA and targetB on, variable param1 at least param2, self-switch param3 on.
 * Trigger (mode): 0 the action key with the hero facing the event, 1 the hero stepping on it, 2 autorun.
 * Graphic: label (an /img_eidat sheet, none if empty) at frame labelIndex; flagA walk animation,
 * flagC through (the event does not block its tile), flagD can be pushed and pulled.
 */
public final class EventPage {
    /**
     * Only one command list runs at a time across all pages. While a list runs, fires() is not
     * called, so a step-on page does not record the hero's position during that time.
     */
    static boolean eventRunning;

    MapEvent owner;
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

    public EventPage() {
    }

    public EventPage(int mode, int targetA) {
        this.mode = mode;
        this.targetA = targetA;
    }

    private boolean touched;

    /**
     * Returns false when a condition fails, so the owner tries the next lower page. True means
     * this page is the active one, even if nothing ran. Commands run only when running is true.
     */
    final boolean update(boolean running) {
        Settings ds = GameScene.instance.ds;
        Actor view = this.owner.view;
        // Each self-switch takes three bits, and only the lowest is tested. For example, param3 =
        // 2 tests bit 6 of the event's entry.
        if (this.targetA >= 0 && !ds.flags[this.targetA] || this.targetB >= 0 && !ds.flags[this.targetB]
                || this.param1 >= 0 && ds.offsets[this.param1] < this.param2 || this.param3 >= 0
                && (GameScene.instance.map.selfSwitches[this.owner.index] >> 3 * this.param3 & 1) == 0) {
            return false;
        }
        // The graphic is applied only when a different page becomes active. Page index values must
        // therefore differ within one event.
        if (this.owner.lastIndex != this.index) {
            this.owner.lastIndex = this.index;
            view.text = this.label;
            view.loadSheet(this.label, 3, 4);
            view.face(this.labelIndex);
            view.animating = this.flagA;
            view.force = this.flagC || view.text == null || view.text.equals("");
            view.pushable = this.flagD;
            // Keeps the tile grid in step with the graphic: 0 when the event lets the hero
            // through, 1 when it blocks its tile.
            view.map.baseLayer[view.row][view.col] = view.force ? 0 : 1;
        }
        if (running && !eventRunning && this.fires(GameScene.instance.hero, view)) {
            eventRunning = true;
            this.runList(this.list);
            eventRunning = false;
            GameScene.instance.repeatUpdate = true;
        }
        return true;
    }

    private boolean fires(PieceMover hero, Actor view) {
        switch (this.mode) {
            case 0:
                // The event must be on the tile ahead of the hero. With direction 9 and the hero
                // at col 5, row 5, that tile is col 6, row 5. Direction 0 looks at row + 1.
                int dx = hero.direction == 6 ? -1 : hero.direction == 9 ? 1 : 0;
                int dy = hero.direction == 0 ? 1 : hero.direction == 3 ? -1 : 0;
                if (hero.actionPressed && view.col == hero.col + dx && view.row == hero.row + dy) {
                    // Consumed here so that one press starts only one page.
                    hero.actionPressed = false;
                    return true;
                }
                return false;
            case 1:
                // Fires only once the hero has finished moving onto the tile, and once per
                // arrival. Leaving the tile re-arms it.
                boolean on = hero.remaining <= 0 && view.col == hero.col && view.row == hero.row;
                boolean arrived = on && !this.touched;
                this.touched = on;
                return arrived;
            case 2:
                // Runs its list on every update where this page is active and running is true.
                return true;
            default:
                return false;
        }
    }

    /** Set when a battle ends in a game over: every list of this page stops. */
    private boolean over;

    /**
     * Runs the commands in order, each through the Action method for its kind, and waits for the keys to be
     * let go after each; branches come back here.
     * Kinds 30, 33, 35, 36 and 42 have no method that is sure to be theirs and do nothing.
     */
    final void runList(Vector actions) {
        // Branch commands run their lists through this method too, so a game over stops them and
        // every enclosing list. over is only ever set, so this page runs no further commands after
        // it.
        for (int i = 0; i < actions.size() && !this.over; i++) {
            Action action = (Action) actions.elementAt(i);
            switch (action.kind) {
                case 0:
                    action.switchMap();
                    break;
                case 1:
                    action.typeTextWithWidth();
                    break;
                case 2:
                    this.over = action.runBattle(this);
                    break;
                case 3:
                    action.startTrade();
                    break;
                case 4:
                    action.playBgm();
                    break;
                case 5:
                    action.showMenu();
                    break;
                case 6:
                    // Self-switches belong to the event, so the owner is passed.
                    action.setSelfSwitch(this.owner);
                    break;
                case 7:
                    action.setVariable();
                    break;
                case 8:
                    action.setSwitch();
                    break;
                case 9:
                    action.moveEvent();
                    break;
                case 10:
                    Action.healParty();
                    break;
                case 11:
                    action.setTalkBox();
                    break;
                case 12:
                    action.playSound();
                    break;
                case 13:
                    action.showAnimation();
                    break;
                case 14:
                    action.setGraphic();
                    break;
                case 15:
                    action.changeItems();
                    break;
                case 16:
                    action.changeGold();
                    break;
                case 17:
                    action.showPicture();
                    break;
                case 18:
                    action.playDirectionFrames(this.owner.view);
                    break;
                case 19:
                    // The page is passed so the chosen branch can run through runList.
                    action.showChoice(this);
                    break;
                case 20:
                    action.setMenuEnabled();
                    break;
                case 21:
                    action.vibrate();
                    break;
                case 22:
                    action.turnPicture();
                    break;
                case 23:
                    action.initWeather();
                    break;
                case 24:
                    action.shakeScreen();
                    break;
                case 25:
                    action.flashScreen();
                    break;
                case 26:
                    action.tintScreen();
                    break;
                case 27:
                    action.showRollImage();
                    break;
                case 28:
                    Action.eraseAnimation();
                    break;
                case 29:
                    Action.clearTint();
                    break;
                case 31:
                    Action.eraseRollImage();
                    break;
                case 32:
                    Action.erasePicture();
                    break;
                case 34:
                    action.changeParty();
                    break;
                case 37:
                    // The page is passed so the branch taken can run through runList.
                    action.evaluate(this);
                    break;
                case 38:
                    Action.saveGame();
                    break;
                case 39:
                    action.setFlush();
                    break;
                case 40:
                    action.showTheEnd();
                    break;
                case 41:
                    action.setAutoText();
                    break;
                case 43:
                    action.fadeOutIn();
                    break;
                case 44:
                    action.waitMillis();
                    break;
                case 45:
                    action.typeText();
                    break;
                case 46:
                    action.setNumberText();
                    break;
                case 47:
                    action.setHeroLevel();
                    break;
                case 48:
                    action.setPartyFlag();
                    break;
                default:
                    break;
            }
            // a key still down stays latched: it must not answer the next command or talk to the event again
            GameScene.instance.waitForKeyRelease();
        }
    }
}
