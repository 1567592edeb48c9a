/*
 * Runs one turn-based battle between the party and a monster troop on a fixed-rate loop: run()
 * calls update() for logic, then handles keys, renders and sleeps 33 ms per frame until stopGame()
 * sets stopped. Control moves through setState: state 0 loads data and sprites one step per frame,
 * state 1 collects a command from each ready hero, state 2 plays every actor's turn through the
 * phases of updateFight, and states 3 and 4 show reward or defeat messages before stopping. The
 * turn order, the per-target hit and damage arrays, the effect sprites and the monster pixel
 * buffers are fields shared by the update, input and render code, so each phase leaves them ready
 * for the next. Battle events from the troop are checked before every actor's turn and can change
 * heroes, monsters, music or the exit flags.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import main.BattleHost;
import main.GameMIDlet;

/**
 * Acts as the BattleHost passed to rules.prepare and rules.apply, BattleEvent.matches and
 * TroopTable.getBattleEvents, so those calls see this scene's package and public fields such as
 * heroes, monsters, won and pendingExit.
 */
public final class FightScene implements BattleHost {

    /**
     * Starting slide of the background on each switch between states 1 and 2. update halves
     * screenShift every frame and render applies it, so 16 moves the background 16+8+4+2+1 = 31
     * pixels: up for state 1, down for state 2.
     */
    private static int SHIFT_STEP = 16;

    private boolean initialized = false;

    /**
     * Set by stopGame; run() checks it before each frame and returns once it is true.
     */
    private boolean stopped;

    /**
     * Candidate troop numbers; a constructor picks one and keeps it in teamNo.
     */
    private int[] teamIds;

    /**
     * Weights parallel to teamIds, read only by pickTeam.
     */
    private int[] teamWeights;

    /**
     * Frames since input was last taken; run() reads keys only after it passes 6 and resets it
     * whenever a key is pending.
     */
    private int inputTick;

    /**
     * Battle state set through setState: 0 loading, 1 command input, 2 turn playback, 3 victory
     * messages, 4 defeat fade.
     */
    private byte state;

    /**
     * Step of command input in state 1: 0 action wheel, 1 target choice, 2 skill list, 3 item
     * list.
     */
    private byte subState;

    /**
     * Sub-state that was confirmed into target choice, so the back key can return to the wheel or
     * to the skill or item list.
     */
    private byte lastSubState;

    /**
     * Step of updateFight in state 2: 4 runs events, 0 picks the actor, 1 starts the action, 2
     * plays effect and numbers, 3 moves to the next turn, 5 waits on an escape message.
     */
    byte phase;

    /**
     * Usable items shown in the item list; itemCounts holds the matching counts at the same
     * indexes.
     */
    private Vector canUseItems;

    private Vector itemCounts;

    /**
     * Skills of the current hero, rebuilt from its tag list each time the skill list opens.
     */
    private Vector skillList;

    /**
     * True while any battle event still has an active action; phase 4 recomputes it after running
     * them, so the scan stops once every event is spent.
     */
    private boolean hasPendingEvents;

    /**
     * When set, render clears the screen first; only the state 1 branch of render resets it.
     */
    boolean needRedraw;

    /**
     * Panel drawn in state 1: 0 the hero status panel, 2 the skill list, 3 the item list; other
     * values draw no panel.
     */
    private byte drawMode;

    /**
     * Sizes of heroes and monsters; the per-target arrays are sized by the larger of the two.
     */
    int heroCount;

    int monsterCount;

    /**
     * Troop number chosen for this battle, used to load the troop and its events.
     */
    private int teamNo;

    private Vector battleEvents;

    /**
     * Computes hit, damage and escape outcomes; created in loading step 9.
     */
    private BattleRules rules;

    ActorView[] heroes;

    ActorView[] monsters;

    /**
     * Actor whose turn updateFight is playing; its enabled flag is false while the action's damage
     * and the end-of-action status step are pending and true once that step ran.
     */
    private ActorView currentActor;

    /**
     * Inventory and gold holder taken from GameMIDlet.instance.world in loading step 9; item
     * selection, item use, refunds and rewards all change its counts.
     */
    PlayerState bag;

    /**
     * Back plate of the action wheel drawn at the current hero; dropped in state 2 and reloaded in
     * state 1.
     */
    private Sprite fightIconBg;

    /**
     * Five-frame sheet indexed by selectedAction; the same frames are also painted at their own
     * slots to mark an action that is not allowed.
     */
    private Sprite fightIcon;

    /**
     * Two-frame pointer: frame 0 marks heroes and list rows, frame 1 marks monsters during target
     * choice.
     */
    private Sprite fingerSprite;

    /**
     * Troop background; its position carries the screenShift slide, and setState(1) resets it to
     * the origin when no hero can act.
     */
    Sprite background;

    /**
     * Three-frame gauge pieces that drawGauge paints one pixel column at a time.
     */
    private Sprite mpBarSprite;

    private Sprite hpBarSprite;

    /**
     * Ten-frame digit sheet for drawNumber; the alternate sheet below shows the MP cost of a skill
     * the hero cannot pay for.
     */
    private Sprite numberSprite;

    private Sprite numberSpriteAlt;

    /**
     * Digit sheets for floating damage numbers: the first for values of zero or more, the second
     * for negative values, the third for critical hits.
     */
    private Sprite digitSprite1;

    private Sprite digitSprite2;

    private Sprite digitSprite3;

    /**
     * Drawn 20 pixels up and left of a critical number's anchor.
     */
    private Sprite criSprite;

    /**
     * Shown instead of digits for a damage slot whose target was not hit.
     */
    private Sprite missSprite;

    /**
     * Status panel behind the current hero's face, numbers and gauges in drawMode 0.
     */
    private Sprite dataPanel1;

    /**
     * Footer bar; the OK and back buttons sit just above it.
     */
    private Sprite footerSprite;

    private Sprite dataPanel2;

    private Sprite topBar;

    private Sprite itemIcon;

    private Sprite skillIcon;

    /**
     * Status icon sheet; the frame shown is the level of a BattleState entry.
     */
    private Sprite stateIcon;

    /**
     * Page markers shown when an earlier or a later row or page of the skill or item list exists.
     */
    private Sprite button3;

    private Sprite button9;

    private Sprite okButton;

    private Sprite backButton;

    /**
     * Effect sheet of the current action, loaded by loadEffect and released when effectFrames
     * reaches zero.
     */
    private Sprite effectSprite;

    /**
     * Target sheet used by the renderer when a hero acts.
     */
    private Sprite effectSpriteTarget;

    /**
     * One sheet per hero, used when a monster acts: filled at index 0 for a single hero target or
     * at every index for all heroes.
     */
    private Sprite[] effectSprites;

    /**
     * Frames left of the current effect; the effect ends at exactly zero and the count keeps going
     * negative afterwards, which phase 2 waits for.
     */
    private int effectFrames;

    /**
     * Option on the action wheel: 0 attack, 1 skill, 2 item, 3 pass, 4 escape; the first three
     * become the hero's command kind.
     */
    private int selectedAction;

    /**
     * Hero whose command is being chosen; the status panel and action wheel follow it.
     */
    private int currentHero;

    /**
     * Target index under the pointer, into heroes or monsters depending on targetType.
     */
    private int selectedTarget;

    /**
     * Target type of the chosen or running action: 1 and 3 one hero, 2 and 4 all heroes, 5 one
     * monster, 6 all monsters, 7 the acting hero.
     */
    private int targetType;

    /**
     * Side of the current actor: 0 hero, 1 monster.
     */
    private int currentSide;

    /**
     * Text drawn in the top message area; clearMessage sets it to null in every command sub-state.
     */
    private String message;

    /**
     * False when the troop is marked no-escape; it blocks option 4 on the wheel and marks it as
     * not allowed.
     */
    private boolean canEscape;

    /**
     * Result of the party's escape roll, rolled when escape is confirmed.
     */
    public boolean escaped;

    private boolean monsterEscaped;

    /**
     * True from confirming escape until phase 5 finishes waiting after a failed attempt.
     */
    private boolean escaping;

    /**
     * Start of the 500 ms escape message wait; nowTime is the latest reading, also used by render
     * to time the message.
     */
    private long startTime;

    private long nowTime;

    /**
     * Set to 2 after a failed party escape so phase 0 skips every hero's turn that round; 1 would
     * skip monsters instead. Reset to 0 on setState(0) and when a round ends into command input.
     */
    private byte subAction;

    /**
     * Current MMAPI player, replaced by playMusic and released by stopMusic.
     */
    Player music;

    private int barX;

    private int barY;

    /**
     * Index into canUseItems; the cursor keys keep itemPage equal to itemCursor / itemsPerPage.
     */
    private int itemCursor;

    private int itemTotal;

    private int itemsPerPage;

    /**
     * Page of the item list on screen, 0 up to itemPageCount - 1.
     */
    private int itemPage;

    /**
     * Number of item pages, rounded up.
     */
    private int itemPageCount;

    /**
     * Index into skillList; skillRow is the row of three that holds it.
     */
    private int skillCursor;

    private int skillTotal;

    private int skillsPerRow;

    private int skillRow;

    private int skillRowCount;

    /**
     * Item chosen in the menu or running in updateFight; confirming a target copies its id into
     * the hero's actionId and clears this field.
     */
    ItemStats currentItem;

    /**
     * Skill chosen in the menu or running in updateFight; confirming a target copies its value
     * into actionId and clears this field.
     */
    Skill currentSkill;

    /**
     * Row of turnOrder being played; it reaches turnCount at the end of each round.
     */
    int turnIndex;

    /**
     * One turn per actor: heroCount + monsterCount.
     */
    private int turnCount;

    /**
     * Rows of {side, index, speed}, side 0 for a hero and 1 for a monster, in playing order.
     */
    int[][] turnOrder;

    /**
     * Ticks left of a death or escape fade; phase 2 counts it down and clears every damageShown
     * flag at zero.
     */
    private int effectTimer;

    /**
     * True while a fade is running; phase 2 waits for it before moving to the next turn.
     */
    private boolean effectActive;

    /**
     * Per monster, whether its flash pixels are being faded and drawn over it.
     */
    private boolean[] damageShown;

    /**
     * Per target index, whether the target was hit; applyAction only applies the action where this
     * is set.
     */
    private boolean[] hitFlags;

    /**
     * Per damage-number slot, whether that slot's target was hit; render draws digits for set
     * slots and the miss sprite otherwise.
     */
    private boolean[] critFlags;

    private boolean[] missFlags;

    /**
     * Critical result of the last target prepared; render uses it for every number of the action.
     */
    private boolean isCrit;

    /**
     * Per slot {value, x, y, digit count, countdown}; the countdown is decremented each frame
     * while the numbers show.
     */
    private int[][] damageNumberPos;

    /**
     * Per slot the decimal digits of the value, least significant at index 1; index 0 is not used.
     */
    private int[][] damageDigits;

    /**
     * True while damage numbers are on screen; set when the effect ends and cleared when every
     * countdown reaches zero.
     */
    private boolean showingDamage;

    /**
     * Number of damage slots filled for the current action.
     */
    private int damageCount;

    /**
     * Per monster ARGB pixels of its first frame: tinted for the effect renderer, or plain for the
     * death and escape fades.
     */
    int[][] flashPixels;

    /**
     * Rounds played; 0 only during the opening pass after loading. It is passed to
     * BattleState.expireStates.
     */
    public int roundCounter;

    /**
     * Index of the reward or defeat message on screen; messages holds the queue.
     */
    private int messageIndex;

    private Vector messages;

    /**
     * animTick counts 15 down to 1 and then animFrame steps through 0 to 8; both time the status
     * icons.
     */
    private int animTick;

    private int animFrame;

    /**
     * Effect played by the current action, from its skill or item entry.
     */
    private int effectId;

    /**
     * Set by event action 23 and cleared by 24; while set, playback skips win, loss and status
     * checks after actions and starts another playback round instead of asking for commands.
     */
    public boolean pendingExit;

    /**
     * Starts true; defeat sets it false and event action 0 sets it true.
     */
    public boolean won;

    MainCanvas view;

    Graphics graphics;

    /**
     * Loading step run by update in state 0, 0 to 10.
     */
    private int initStep;

    private int speedStep;

    /**
     * Full-screen pixel array drawn over the last frame during the defeat fade; allocated on the
     * first defeat only.
     */
    private int[] offscreen;

    public int shakeOffset;

    /**
     * Update ticks since defeat; at 8 render is replaced by the overlay and after 40 the battle
     * stops.
     */
    private int idleTick;

    /**
     * Character width from TextRenderer, used to offset the scrolling text.
     */
    private int charSpacing;

    /**
     * Incremented once per loop pass; drives the blinking wheel icon and the text scroll clock.
     */
    private int frameCount;

    /**
     * Cached panel values of the current hero: {HP, max HP, HP percent, MP, max MP, MP percent}.
     */
    private int[] statValues;

    /**
     * Background slide applied per rendered frame; halved by update until it reaches 0.
     */
    private int screenShift;

    private SceneScriptRenderer effectRenderer;

    /**
     * Track name of the troop, started looping at the end of loading.
     */
    private String battleMusic;

    private Troop teamData;

    /**
     * scrollOffset is the first character shown and scrollSub a partial step; lastScrollTime and
     * scrollTime are frame counts used to time each step.
     */
    private int scrollOffset;

    private long lastScrollTime;

    private long scrollTime;

    private int scrollSub;

    /**
     * Cursor seen on the last render, so moving to another entry restarts the scroll.
     */
    private int lastCursor;

    /**
     * Indexed by getDigitBounce: entries 0 to 2 hold one offset, 3 to 9 two, 10 to 18 three and 19
     * to 27 four, one per digit; render lifts each digit three pixels per unit.
     */
    private int[][] skillPatterns;

    /**
     * Picks the troop uniformly from teamIds. Actors, sprites and tables are built later by
     * update() in state 0, one step per frame.
     */
    public FightScene(MainCanvas view, Graphics graphics, int[] teamIds) {
        this.inputTick = 0;
        this.barX = 73;
        this.barY = 16;
        this.itemsPerPage = 3;
        this.skillsPerRow = 3;
        this.won = true;
        this.initStep = 0;
        this.shakeOffset = 0;
        this.idleTick = 0;
        this.frameCount = 0;
        this.statValues = new int[6];
        this.effectRenderer = new SceneScriptRenderer();
        // vertical bounce offsets for the digits of a damage number
        this.skillPatterns = new int[28][];
        // Arrays made with new int[k] hold only zeros, giving a flat row for that digit count.
        this.skillPatterns[0] = new int[1];
        this.skillPatterns[1] = new int[] { 1 };
        this.skillPatterns[2] = new int[] { 2 };
        this.skillPatterns[3] = new int[2];
        this.skillPatterns[4] = new int[] { 0, 1 };
        this.skillPatterns[5] = new int[] { 1, 0 };
        this.skillPatterns[6] = new int[] { 1, 2 };
        this.skillPatterns[7] = new int[] { 2, 1 };
        this.skillPatterns[8] = new int[] { 2, 3 };
        this.skillPatterns[9] = new int[] { 3, 2 };
        this.skillPatterns[10] = new int[3];
        this.skillPatterns[11] = new int[] { 0, 1, 2 };
        this.skillPatterns[12] = new int[] { 1, 2, 3 };
        this.skillPatterns[13] = new int[] { 2, 3, 2 };
        this.skillPatterns[14] = new int[] { 3, 2, 1 };
        this.skillPatterns[15] = new int[] { 2, 1, 0 };
        this.skillPatterns[16] = new int[] { 1, 0, 1 };
        this.skillPatterns[17] = new int[] { 0, 1, 0 };
        this.skillPatterns[18] = new int[] { 1, 0, 0 };
        this.skillPatterns[19] = new int[4];
        this.skillPatterns[20] = new int[] { 0, 1, 2, 3 };
        this.skillPatterns[21] = new int[] { 1, 2, 3, 2 };
        this.skillPatterns[22] = new int[] { 2, 3, 2, 1 };
        this.skillPatterns[23] = new int[] { 3, 2, 1, 0 };
        this.skillPatterns[24] = new int[] { 2, 1, 0, 1 };
        this.skillPatterns[25] = new int[] { 1, 0, 1, 0 };
        this.skillPatterns[26] = new int[] { 0, 1, 0, 0 };
        this.skillPatterns[27] = new int[] { 1, 0, 0, 0 };
        this.view = view;
        this.graphics = graphics;
        this.teamIds = teamIds;
        this.speedStep = 2;
        // The top 16 bits of nextInt() give 0 to 65535, never negative, so the remainder is a
        // valid index: with three ids, 40000 picks 40000 % 3 = 1.
        this.teamNo = teamIds[(BattleHost.random.nextInt() >>> 16) % teamIds.length];
        this.charSpacing = TextRenderer.getCharWidth();
    }

    /**
     * Same defaults as the other constructor, but the troop is chosen by teamWeights through
     * pickTeam.
     */
    public FightScene(MainCanvas view, Graphics graphics, int[] teamIds, int[] teamWeights) {
        this.inputTick = 0;
        this.barX = 73;
        this.barY = 16;
        this.itemsPerPage = 3;
        this.skillsPerRow = 3;
        this.won = true;
        this.initStep = 0;
        this.shakeOffset = 0;
        this.idleTick = 0;
        this.frameCount = 0;
        this.statValues = new int[6];
        this.effectRenderer = new SceneScriptRenderer();
        // vertical bounce offsets for the digits of a damage number
        this.skillPatterns = new int[28][];
        this.skillPatterns[0] = new int[1];
        this.skillPatterns[1] = new int[] { 1 };
        this.skillPatterns[2] = new int[] { 2 };
        this.skillPatterns[3] = new int[2];
        this.skillPatterns[4] = new int[] { 0, 1 };
        this.skillPatterns[5] = new int[] { 1, 0 };
        this.skillPatterns[6] = new int[] { 1, 2 };
        this.skillPatterns[7] = new int[] { 2, 1 };
        this.skillPatterns[8] = new int[] { 2, 3 };
        this.skillPatterns[9] = new int[] { 3, 2 };
        this.skillPatterns[10] = new int[3];
        this.skillPatterns[11] = new int[] { 0, 1, 2 };
        this.skillPatterns[12] = new int[] { 1, 2, 3 };
        this.skillPatterns[13] = new int[] { 2, 3, 2 };
        this.skillPatterns[14] = new int[] { 3, 2, 1 };
        this.skillPatterns[15] = new int[] { 2, 1, 0 };
        this.skillPatterns[16] = new int[] { 1, 0, 1 };
        this.skillPatterns[17] = new int[] { 0, 1, 0 };
        this.skillPatterns[18] = new int[] { 1, 0, 0 };
        this.skillPatterns[19] = new int[4];
        this.skillPatterns[20] = new int[] { 0, 1, 2, 3 };
        this.skillPatterns[21] = new int[] { 1, 2, 3, 2 };
        this.skillPatterns[22] = new int[] { 2, 3, 2, 1 };
        this.skillPatterns[23] = new int[] { 3, 2, 1, 0 };
        this.skillPatterns[24] = new int[] { 2, 1, 0, 1 };
        this.skillPatterns[25] = new int[] { 1, 0, 1, 0 };
        this.skillPatterns[26] = new int[] { 0, 1, 0, 0 };
        this.skillPatterns[27] = new int[] { 1, 0, 0, 0 };
        this.view = view;
        this.graphics = graphics;
        this.teamIds = teamIds;
        this.teamWeights = teamWeights;
        this.speedStep = 2;
        // pickTeam reads teamIds and teamWeights, so both must be assigned before this call.
        this.teamNo = this.pickTeam();
        this.charSpacing = TextRenderer.getCharWidth();
    }

    // weighted random choice of the monster team
    private int pickTeam() {
        // Uses cumulative intervals: with weights {3, 1} the total is 4 and the roll 0 to 3; rolls
        // 0 to 2 fall in [0, 3) and pick the first id, roll 3 falls in [3, 4) and picks the
        // second.
        int n = 0;
        if (this.teamIds.length == 1) {
            return this.teamIds[0];
        }
        for (int i = 0; i < this.teamWeights.length; ++i) {
            n += this.teamWeights[i];
        }
        // A zero total would make the remainder divide by zero, so the first id is used.
        if (n == 0) {
            return this.teamIds[0];
        }
        final int n2 = (BattleHost.random.nextInt() >>> 16) % n;
        int i = 0;
        int n3 = 0;
        for (int j = 0; j < this.teamWeights.length; ++j) {
            n3 += this.teamWeights[j];
            if (i <= n2 && n2 < n3) {
                return this.teamIds[j];
            }
            i = n3;
        }
        // Fallback when the loop ends without a matching interval.
        return this.teamIds[0];
    }

    /**
     * Switches the battle state and runs that state's entry work once; update, updateFight,
     * advanceTurn and the input code rely on these side effects, so assigning state directly would
     * skip them.
     */
    private void setState(byte nowState) {
        this.state = nowState;
        switch (this.state) {
            // Builds a first turn order, heroes listed first with jittered speeds and then sorted
            // fastest first; it runs at loading step 3, before any command.
            case 0: {
                this.subAction = 0;
                this.orderTurns((byte)2);
                this.orderTurns((byte)0);
                this.needRedraw = true;
                this.drawMode = 0;
                return;
            }
            case 1: {
                // Drops keys pressed during playback so they do not act as commands.
                MainCanvas.clearKeys();
                // A negative start slides the background up while commands are chosen.
                this.screenShift = -SHIFT_STEP;
                // Reloads the command sprites and face sheets that clearFightSprites dropped when
                // playback began.
                this.fightIconBg = ImageLoader.loadSprite("", "fight-icon-bg.png", 1, 1);
                this.fightIcon = ImageLoader.loadSprite("", "fight-icon.png", 5, 1);
                this.hpBarSprite = ImageLoader.loadSprite("", "fight_hp.png", 3, 1);
                this.mpBarSprite = ImageLoader.loadSprite("", "fight_mp.png", 3, 1);
                this.dataPanel1 = ImageLoader.loadSprite("", "fight_data1.png", 1, 1);
                this.dataPanel1.setPosition(BattleHost.panelPositions[0], BattleHost.panelPositions[1]);
                this.dataPanel2 = ImageLoader.loadSprite("", "fight_data2.png", 1, 1);
                this.dataPanel2.setPosition(BattleHost.panelPositions[0], BattleHost.panelPositions[1]);
                this.footerSprite = ImageLoader.loadSprite("", "fight_fotter.png", 1, 1);
                this.footerSprite.setPosition(0, BattleHost.footerY);
                this.okButton = ImageLoader.loadSprite("", "button_ok.png", 1, 1);
                this.okButton.setPosition(0, BattleHost.footerY - this.okButton.getHeight());
                this.backButton = ImageLoader.loadSprite("", "button_back.png", 1, 1);
                this.backButton.setPosition(Settings.getScreenWidth() - this.backButton.getWidth(), BattleHost.footerY - this.backButton.getHeight());
                for (int i = 0; i < this.heroCount; ++i) {
                    this.heroes[i].setOverlay(ImageLoader.loadSpriteGrid("/img_hdat", this.heroes[i].playerData.faceName, 4, 1));
                }
                this.selectedAction = 0;
                this.subState = 0;
                int n2;
                // An actor with a status entry of code 4 becomes inactive, so isReady fails and
                // its prompt and turn are skipped; heroes also refresh confusion and the skill and
                // item permissions that gate the wheel.
                for (int j = 0; j < this.heroCount; ++j) {
                    n2 = j;
                    this.heroes[n2].setActive(!BattleState.hasCode(this.heroes[n2].getEntries(), 4));
                    this.heroes[j].updateConfused();
                    this.heroes[j].updateSkillAllowed();
                    this.heroes[j].updateItemAllowed();
                }
                for (int k = 0; k < this.monsterCount; ++k) {
                    n2 = k;
                    this.monsters[n2].setActive(!BattleState.hasCode(this.monsters[n2].getEntries(), 4));
                }
                // Finds the first hero who is active and alive; if even the last one cannot act,
                // command input is skipped and playback starts at once.
                this.currentHero = 0;
                this.refreshStats();
                while (!isReady(this.heroes[this.currentHero]) || isDead(this.heroes[this.currentHero])) {
                    System.out.println(new StringBuffer().append("iCurrHeroIndex = ").append(this.currentHero).toString());
                    if (this.currentHero == this.heroCount - 1) {
                        // The background sits 31 pixels down after playback; resetting it here
                        // lets the state 2 slide bring it back to 31 instead of 62, since the
                        // upward slide of state 1 is skipped.
                        this.background.setPosition(0, 0);
                        this.setState((byte)2);
                        break;
                    }
                    ++this.currentHero;
                }
                this.clearMessage();
                this.needRedraw = true;
                this.drawMode = 0;
                // Read again because the loop may have moved currentHero.
                this.refreshStats();
                return;
            }
            case 2: {
                // A positive start slides the background back down during playback.
                this.screenShift = SHIFT_STEP;
                // Frees the command sprites while the effect sheets load.
                this.clearFightSprites();
                int n2;
                for (int l = 0; l < this.heroCount; ++l) {
                    n2 = l;
                    this.heroes[n2].setActive(!BattleState.hasCode(this.heroes[n2].getEntries(), 4));
                    // an item chosen for a hero that can no longer act goes back to the bag
                    if (this.heroes[l].getFrameState() != 2 && this.heroes[l].defaultKind == 2) {
                        // Picking the item already took one from the bag and phase 1 takes another
                        // when the action runs, so this refund keeps the cost of a used item at
                        // one; an inactive hero, whose turn is skipped, ends with the item back.
                        final ItemStats item = ItemTable.getItem(this.heroes[l].actionId);
                        this.bag.addItem(item.id, 1);
                    }
                }
                for (int n3 = 0; n3 < this.monsterCount; ++n3) {
                    n2 = n3;
                    this.monsters[n2].setActive(!BattleState.hasCode(this.monsters[n2].getEntries(), 4));
                }
                // Playback starts from the first row of the new order.
                this.turnIndex = 0;
                int n4 = 0;
                try {
                    // Monsters choose their commands now, after the heroes, so HP-based targeting
                    // sees current values.
                    for (; n4 < this.monsterCount; ++n4) {
                        this.decideAction(this.monsters, n4, this.heroes);
                    }
                    // Roll 1 to 100: 1 to 49 lists heroes first, 50 to 100 monsters first, and 1
                    // to 9 shuffle instead of sorting. The speed sort is stable, so the listing
                    // decides who goes first among equal speeds.
                    final int n5 = (BattleHost.random.nextInt() >>> 16) % 100 + 1;
                    if (n5 < 50) {
                        this.orderTurns((byte)2);
                    }
                    else {
                        this.orderTurns((byte)3);
                    }
                    if (n5 < 10) {
                        this.orderTurns((byte)1);
                    }
                    else {
                        this.orderTurns((byte)0);
                    }
                }
                catch (Exception ex) {
                    System.err.println("init fight action err!");
                    ex.printStackTrace();
                }
                // Phase 4 first, so battle events are checked before the first actor.
                this.phase = 4;
                // A party escape skips turn playback: phase 5 shows the result for 500 ms, then
                // either ends the battle or resumes at phase 4.
                if (this.escaping) {
                    this.startTime = System.currentTimeMillis();
                    this.phase = 5;
                    if (this.escaped) {
                        this.message = Text.texts[14];
                        return;
                    }
                    this.message = Text.texts[13];
                    // Heroes lose their turns this round after a failed escape.
                    this.subAction = 2;
                    return;
                }
                break;
            }
            // Victory: fallen heroes come back with 1 HP before rewards are shared.
            case 3: {
                for (int n6 = 0; n6 < this.heroCount; ++n6) {
                    if (isDead(this.heroes[n6])) {
                        this.heroes[n6].playerData.setHp(1);
                    }
                }
                this.distributeRewards();
                // Every hero sprite is released and collected before the new sheets load, so the
                // old and new images are not held together.
                for (int n7 = 0; n7 < this.heroCount; ++n7) {
                    this.heroes[n7].setSprite((Sprite)null);
                }
                System.gc();
                for (int n8 = 0; n8 < this.heroCount; ++n8) {
                    if (!isDead(this.heroes[n8])) {
                        // Living heroes get the sheet named by tip, with getLevelF() frames, at
                        // their battle position.
                        this.heroes[n8].setSprite(ImageLoader.loadSpriteGrid("/img_hdat", this.heroes[n8].playerData.tip, this.heroes[n8].playerData.getLevelF(), 1));
                        this.heroes[n8].getSprite().setPosition(this.heroes[n8].getPosX(), this.heroes[n8].getPosY());
                    }
                }
                // A loop count of 1 plays the track once.
                this.playMusic("Fight_Win.mid", 1);
                this.won = true;
                return;
            }
            // Defeat: plays the defeat track once, queues one message, revives fallen heroes at 1
            // HP and prepares the overlay; update stops the battle after 40 idle ticks.
            case 4: {
                this.playMusic("Fight_Lose.mid", 1);
                if (this.messages == null) {
                    this.messages = new Vector();
                }
                this.messages.addElement(Text.texts[15]);
                this.messageIndex = 0;
                this.idleTick = 0;
                for (int n9 = 0; n9 < this.heroCount; ++n9) {
                    if (isDead(this.heroes[n9])) {
                        this.heroes[n9].playerData.setHp(1);
                    }
                }
                if (this.offscreen == null) {
                    // SCREEN_WIDTH by SCREEN_HEIGHT pixels of one ARGB value, which run() draws
                    // with alpha processing on every third idle tick.
                    this.offscreen = newFilledArray(SCREEN_WIDTH, SCREEN_HEIGHT, 1426063360);
                }
                this.won = false;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Advances turn playback by one step per frame in state 2, using phase as a small state
     * machine. Each case either sets the next phase and returns, returns to repeat itself, or
     * breaks out of the switch to continue with phase 2.
     */
    private void updateFight() {
        switch (this.phase) {
            case 0: {
                // The side column of the current row decides whether the index points into heroes
                // or monsters.
                if (this.turnOrder[this.turnIndex][0] == 0) {
                    this.currentActor = this.heroes[this.turnOrder[this.turnIndex][1]];
                    this.currentSide = 0;
                }
                else if (this.turnOrder[this.turnIndex][0] == 1) {
                    this.currentActor = this.monsters[this.turnOrder[this.turnIndex][1]];
                    this.currentSide = 1;
                }
                // Only an active actor is rechecked, so one made inactive stays inactive until the
                // next setState refresh.
                if (this.currentActor.isActive()) {
                    this.currentActor.setActive(!BattleState.hasCode(this.currentActor.getEntries(), 4));
                }
                // Dead or hidden actors lose their turn and go straight to phase 3, without the
                // end-of-action status step.
                if (isDead(this.currentActor) || !this.currentActor.isSpriteVisible()) {
                    this.currentActor.enabled = false;
                    this.phase = 3;
                    return;
                }
                // Inactive actors, and heroes while subAction is 2, go to phase 2 with enabled
                // false, so their status damage and state expiry still run.
                if (!isReady(this.currentActor) || ((this.currentSide == 0) ? (this.subAction == 2) : (this.subAction == 1))) {
                    this.currentActor.enabled = false;
                    this.phase = 2;
                    return;
                }
                // enabled false marks that the action's damage and the status step are still
                // pending; phase 2 depends on it.
                this.currentActor.enabled = false;
                this.phase = 1;
                // Basic attacks (kind 0) and skills (kind 1) both come from SkillTable by
                // actionId.
                if (this.currentActor.defaultKind == 1 || this.currentActor.defaultKind == 0) {
                    this.currentSkill = SkillTable.getById(this.currentActor.actionId);
                    this.targetType = this.currentSkill.targetType;
                    this.effectId = this.currentSkill.effectId;
                    // The stored target may have fallen since it was chosen, so the index steps
                    // forward, wrapping, to the next living hero or living visible monster; with
                    // three heroes and hero 1 fallen, a target of 1 becomes 2.
                    switch (this.targetType) {
                        case 1: {
                            while (isDead(this.heroes[this.currentActor.rangeMax])) {
                                this.currentActor.rangeMax = (this.currentActor.rangeMax + 1) % this.heroCount;
                            }
                            break;
                        }
                        case 5: {
                            while (isDead(this.monsters[this.currentActor.rangeMax]) || !this.monsters[this.currentActor.rangeMax].isSpriteVisible()) {
                                this.currentActor.rangeMax = (this.currentActor.rangeMax + 1) % this.monsterCount;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (this.currentSkill == null) {
                        this.phase = 2;
                        return;
                    }
                    return;
                }
                else if (this.currentActor.defaultKind == 2) {
                    // The item was taken from the menu; its table entry supplies target type and
                    // effect.
                    this.currentItem = ItemTable.getItem(this.currentActor.actionId);
                    this.targetType = this.currentItem.targetType;
                    this.effectId = this.currentItem.effectId;
                    switch (this.targetType) {
                        case 1: {
                            while (isDead(this.heroes[this.currentActor.rangeMax])) {
                                this.currentActor.rangeMax = (this.currentActor.rangeMax + 1) % this.heroCount;
                            }
                            break;
                        }
                        case 5: {
                            while (isDead(this.monsters[this.currentActor.rangeMax]) || !this.monsters[this.currentActor.rangeMax].isSpriteVisible()) {
                                this.currentActor.rangeMax = (this.currentActor.rangeMax + 1) % this.monsterCount;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (this.currentItem == null) {
                        this.phase = 2;
                        return;
                    }
                    return;
                }
                else if (this.currentActor.defaultKind == 4) {
                    // A hero with kind 4 was part of the party escape already settled in
                    // setState(2), so only monsters roll here.
                    if (this.currentSide == 0) {
                        this.phase = 2;
                        return;
                    }
                    if (this.currentSide == 1) {
                        // a monster tries to run away
                        this.startTime = System.currentTimeMillis();
                        // A success starts the same 5-tick fade used for a death, from untinted
                        // pixels, and phase 5 hides the sprite after 500 ms.
                        this.monsterEscaped = BattleRules.rollEscape(this.heroes, this.monsters);
                        this.phase = 5;
                        if (this.monsterEscaped) {
                            this.message = new StringBuffer().append(this.currentActor.playerData.getLabel()).append(Text.texts[14]).toString();
                            this.flashPixels[this.turnOrder[this.turnIndex][1]] = this.loadMonsterPixels(this.currentActor.playerData.name, this.currentActor.playerData.getLevelG(), 0);
                            this.effectTimer = 5;
                            this.damageShown[this.turnOrder[this.turnIndex][1]] = true;
                            this.effectActive = true;
                            return;
                        }
                        this.message = new StringBuffer().append(this.currentActor.playerData.getLabel()).append(Text.texts[13]).toString();
                        return;
                    }
                    return;
                }
                else if (this.currentActor.defaultKind == 5) {
                    this.phase = 2;
                    return;
                }
                else if (this.currentActor.defaultKind == 3) {
                    this.phase = 2;
                    return;
                }
                return;
            }
            // Runs once per action: pays its cost, loads the effect and computes the outcome for
            // each target, then falls through to phase 2.
            case 1: {
                if (this.currentActor.defaultKind == 1) {
                    // MP never drops below zero: 5 MP paying a cost of 8 leaves 0.
                    final int n2 = this.currentActor.playerData.getMp() - this.currentSkill.mpCost;
                    this.currentActor.playerData.setMp((n2 < 0) ? 0 : n2);
                    // A hero casting a skill switches to frame state 3 and the status panel is
                    // redrawn.
                    if (this.turnOrder[this.turnIndex][0] == 0) {
                        this.currentActor.setFrameState((byte)3);
                        this.needRedraw = true;
                        this.drawMode = 0;
                    }
                }
                else if (this.currentActor.defaultKind == 2) {
                    this.bag.removeItem(this.currentItem.id, 1);
                }
                try {
                    // A failure while loading the effect is printed and playback goes on, so
                    // targets and numbers are still prepared.
                    this.loadEffect();
                }
                catch (Exception ex) {
                    System.err.println("load effect err!!");
                    ex.printStackTrace();
                }
                this.prepareTargets();
                // Numbers stay hidden until the effect frames run out.
                this.showingDamage = false;
                break;
            }
            case 2: {
                // Counts down a running fade; after 5 ticks every damageShown flag is cleared and
                // effectActive ends false.
                if (this.effectActive && --this.effectTimer == 0) {
                    for (int k = 0; k < this.damageShown.length; ++k) {
                        this.damageShown[k] = false;
                        this.effectActive = this.damageShown[k];
                    }
                }
                // Each number counts down its own column 4, and only when all reach zero is
                // anything applied, so the numbers show before HP changes.
                if (this.showingDamage) {
                    boolean b = true;
                    for (int l = 0; l < this.damageCount; ++l) {
                        final int[] array = this.damageNumberPos[l];
                        final int n3 = 4;
                        if (--array[n3] > 0) {
                            b = false;
                        }
                    }
                    if (b) {
                        this.damageCount = 0;
                        // enabled false means these were the action's numbers, so the action is
                        // applied now; enabled true means they were status damage already taken
                        // from HP, so only the sprite and a possible monster death fade remain.
                        if (!this.currentActor.enabled) {
                            this.applyAction();
                        }
                        else {
                            this.currentActor.updateSprite();
                            if (this.currentActor.getMode() == 1 && isDead(this.currentActor)) {
                                this.flashPixels[this.turnOrder[this.turnIndex][1]] = this.loadMonsterPixels(this.currentActor.playerData.name, this.currentActor.playerData.getLevelG(), 0);
                                this.effectTimer = 5;
                                this.damageShown[this.turnOrder[this.turnIndex][1]] = true;
                                this.effectActive = true;
                            }
                        }
                        this.showingDamage = false;
                        this.needRedraw = true;
                        this.drawMode = 0;
                    }
                }
                // Reaching exactly zero ends the effect animation; numbers appear from the next
                // render on.
                if (--this.effectFrames == 0) {
                    this.showingDamage = true;
                    // Items with zero power and variance, and skills with zero power, show no
                    // numbers.
                    if (this.currentActor.defaultKind == 2 && this.currentItem.power == 0 && this.currentItem.variance == 0) {
                        this.damageCount = 0;
                    }
                    if (this.currentActor.defaultKind == 1 && this.currentSkill.power == 0) {
                        this.damageCount = 0;
                        System.out.println("UsingSkill.iSkillPower == 0");
                    }
                    // Effect sheets and the renderer's command list are released and collected
                    // once the animation is over.
                    this.effectSprite = null;
                    this.effectSpriteTarget = null;
                    this.effectSprites = null;
                    SceneScriptRenderer.commands = null;
                    System.gc();
                    this.currentActor.updateSprite();
                }
                // Resolution waits until the effect is done and no numbers or fades are showing;
                // win and loss are checked after every action, before the status step.
                if (this.effectFrames < 0 && !this.showingDamage && !this.effectActive) {
                    // While pendingExit is set the checks and the status step are skipped.
                    if (this.pendingExit) {
                        this.phase = 3;
                        return;
                    }
                    if (this.allMonstersDead()) {
                        this.setState((byte)3);
                        return;
                    }
                    if (this.allHeroesDead()) {
                        this.setState((byte)4);
                        return;
                    }
                    if (!this.currentActor.enabled) {
                        // end of the actor's action: apply damage-over-time states
                        this.currentActor.enabled = true;
                        final ActorView currentActor = this.currentActor;
                        final int primaryValueOf = BattleState.primaryValueOf(currentActor.entries);
                        if (primaryValueOf != 0) {
                            // primaryValueOf is a percentage of maximum HP: 10 on a 250 HP actor
                            // takes 250 * 10 / 100 = 25 HP and shows 25 as a hit number.
                            final int n4 = currentActor.getMaxHealth() * primaryValueOf / 100;
                            currentActor.playerData.setHp(currentActor.playerData.getHp() - n4);
                            this.showingDamage = true;
                            this.damageCount = 1;
                            this.hitFlags[0] = true;
                            this.critFlags[0] = true;
                            this.isCrit = false;
                            this.addDamageNumber(0, n4, currentActor.getSprite(), currentActor.getMode());
                        }
                        // States are expired with the round count after any damage they caused
                        // this turn.
                        BattleState.expireStates(currentActor.entries, this.roundCounter);
                        if (primaryValueOf == 0) {
                            currentActor.updateSprite();
                        }
                        return;
                    }
                    this.phase = 3;
                    return;
                }
                return;
            }
            case 3: {
                // After the last row the round ends: roundCounter grows and either commands are
                // asked for again or, while pendingExit is set, another playback round starts with
                // the commands already stored.
                if (++this.turnIndex == this.turnCount) {
                    ++this.roundCounter;
                    if (this.pendingExit) {
                        this.setState((byte)2);
                        return;
                    }
                    this.setState((byte)1);
                    this.subAction = 0;
                    return;
                }
                // Events are checked before every actor's turn.
                this.phase = 4;
                return;
            }
            case 4: {
                // Each action of a matching event runs once and is then deactivated; an event
                // whose actions are all inactive is switched off.
                if (this.hasPendingEvents) {
                    for (int n5 = 0; n5 < this.battleEvents.size(); ++n5) {
                        final BattleEvent battleEvent = (BattleEvent)this.battleEvents.elementAt(n5);
                        if (battleEvent.matches(this)) {
                            boolean b2 = false;
                            for (int n6 = 0; n6 < battleEvent.actions.size(); ++n6) {
                                final GameEffect gameEffect = (GameEffect)battleEvent.actions.elementAt(n6);
                                if (gameEffect.isActive()) {
                                    // Codes 0, 23 and 24 act on the scene through
                                    // gameEffect.screen: 0 marks a win and stops the battle, 23
                                    // and 24 set and clear pendingExit. The other codes call
                                    // GameEffect methods.
                                    switch (gameEffect.getCode()) {
                                        case 0: {
                                            gameEffect.screen.won = true;
                                            gameEffect.screen.stopGame();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 1: {
                                            gameEffect.showText();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 2: {
                                            gameEffect.playMusic();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 3: {
                                            gameEffect.reloadBackground();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 4: {
                                            gameEffect.changeHeroStat();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 5: {
                                            gameEffect.changeHeroStates();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 6: {
                                            gameEffect.changeHeroHp();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 7: {
                                            gameEffect.changeHeroMp();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 8: {
                                            gameEffect.transformMonster();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 9: {
                                            gameEffect.unequipFirstSlot();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 10: {
                                            gameEffect.changeMonsterHp();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 11: {
                                            gameEffect.changeMonsterMp();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 12: {
                                            gameEffect.changeHeroSkill();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 13: {
                                            gameEffect.changeMonsterStat();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 15: {
                                            gameEffect.showHiddenMonster();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 16: {
                                            gameEffect.changeMonsterStates();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 17: {
                                            gameEffect.recoverHeroes();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 18: {
                                            gameEffect.recoverMonsters();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 19: {
                                            gameEffect.replaceHero();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 20: {
                                            gameEffect.playAnimation();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 21: {
                                            gameEffect.shakeBackground();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 22: {
                                            gameEffect.forceAction();
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 23: {
                                            gameEffect.screen.pendingExit = true;
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        case 24: {
                                            gameEffect.screen.pendingExit = false;
                                            gameEffect.deactivate(false);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                // b2 becomes true if any action of this event is still active
                                // after the pass.
                                b2 |= gameEffect.isActive();
                            }
                            if (!b2) {
                                battleEvent.active = false;
                            }
                        }
                    }
                    // Recomputed so later turns skip the scan once no event is left active.
                    this.hasPendingEvents = BattleEvent.anyActive(this.battleEvents);
                    this.needRedraw = true;
                    this.drawMode = 0;
                }
                this.phase = 0;
                // Round 0 is the opening pass made when loading ends: after events run, turnIndex
                // jumps to the last row so phase 3 ends the round at once and commands start with
                // roundCounter 1.
                if (this.roundCounter == 0) {
                    this.turnIndex = this.turnCount - 1;
                    this.phase = 3;
                    return;
                }
                return;
            }
            case 5: {
                // Holds the escape message on screen for 500 ms of wall time.
                this.nowTime = System.currentTimeMillis();
                if (this.nowTime - this.startTime > 500L) {
                    if (this.escaping) {
                        // A successful party escape revives fallen heroes at 1 HP and stops the
                        // battle without rewards; escaped stays true for the caller.
                        if (this.escaped) {
                            for (int n7 = 0; n7 < this.heroCount; ++n7) {
                                if (isDead(this.heroes[n7])) {
                                    this.heroes[n7].playerData.setHp(1);
                                }
                            }
                            this.stopGame();
                            System.gc();
                            return;
                        }
                        // A failed escape resumes at phase 4 and the round plays with heroes
                        // skipped.
                        this.phase = 4;
                        this.escaping = false;
                        return;
                    }
                    // A monster that escaped is hidden, so allMonstersDead counts it as gone and
                    // hero target choice and phase 0's target correction pass over it.
                    if (this.monsterEscaped) {
                        this.currentActor.setSpriteVisible(false);
                    }
                    break;
                }
                return;
            }
            default: {
                return;
            }
        }
        // Phase 1 and a finished monster escape wait reach this line and continue with phase 2.
        this.phase = 2;
    }

    /**
     * Drops the command-phase sprites and face sheets when playback begins. It must only clear
     * sprites that setState(1) reloads, because render paints dataPanel1 and fightIconBg in state
     * 1 without null checks.
     */
    private void clearFightSprites() {
        this.okButton = null;
        this.backButton = null;
        this.dataPanel1 = null;
        this.dataPanel2 = null;
        this.fightIconBg = null;
        this.fightIcon = null;
        this.hpBarSprite = null;
        this.mpBarSprite = null;
        this.dataPanel2 = null;
        this.footerSprite = null;
        for (int i = 0; i < this.heroCount; ++i) {
            this.heroes[i].setOverlay((Sprite)null);
        }
        System.gc();
    }

    private void buildHeroes() {
        // The party comes from GameMIDlet.instance.screen.visible; only heroes with isInParty are
        // kept, in list order.
        final Vector party = GameMIDlet.instance.screen.visible;
        final Vector vector = new Vector();
        this.heroCount = 0;
        for (int i = 0; i < party.size(); ++i) {
            final Hero hero = (Hero)party.elementAt(i);
            if (hero.isInParty()) {
                vector.addElement(hero);
            }
        }
        this.heroCount = vector.size();
        int[] array;
        // Position tables exist only for parties of one, two or three heroes; they hold x,y pairs,
        // so hero j reads entries 2j and 2j+1.
        switch (this.heroCount) {
            case 1: {
                array = new int[] { 122, 55 };
                break;
            }
            case 2: {
                array = new int[] { 118, 33, 131, 78 };
                break;
            }
            case 3: {
                array = new int[] { 125, 15, 135, 80, 140, 145 };
                break;
            }
            default: {
                array = null;
                break;
            }
        }
        this.heroes = new ActorView[this.heroCount];
        for (int j = 0; j < this.heroCount; ++j) {
            this.heroes[j] = new ActorView();
            this.heroes[j].playerData = (Hero)vector.elementAt(j);
            this.heroes[j].setMode(0);
            this.heroes[j].setPosX(array[j * 2]);
            this.heroes[j].setPosY(array[j * 2 + 1]);
            // Copies the hero's stat modifiers into the view, then builds its sprite and loads its
            // four-frame face sheet for the status panel.
            this.heroes[j].setSlotValues(this.heroes[j].playerData.statMods);
            this.heroes[j].updateSprite();
            this.heroes[j].setOverlay(ImageLoader.loadSpriteGrid("/img_hdat", this.heroes[j].playerData.faceName, 4, 1));
        }
    }

    /**
     * Rebuilds the usable item list from the bag: only type 5 items of subtype 0 or 1, with their
     * counts in the parallel itemCounts vector.
     */
    private void loadItemList() {
        try {
            final Vector items = this.bag.getItems();
            this.canUseItems.removeAllElements();
            this.itemCounts.removeAllElements();
            for (int i = 0; i < items.size(); ++i) {
                final int[] array = (int[])items.elementAt(i);
                final ItemStats item = ItemTable.getItem(array[0]);
                if (item.type == 5 && (item.subType == 0 || item.subType == 1)) {
                    this.canUseItems.addElement(item);
                    this.itemCounts.addElement(new Integer(array[1]));
                }
            }
            // With no usable item the cursor and page fields keep their old values; render and the
            // confirm key both check the list size first.
            if (this.canUseItems.size() > 0) {
                this.itemCursor = 0;
                this.itemTotal = this.canUseItems.size();
                this.itemPage = 0;
                // The page count rounds up: 7 items at 3 per page give 7 / 3 = 2, plus one for the
                // remainder, 3 pages.
                this.itemPageCount = this.canUseItems.size() / this.itemsPerPage;
                if (this.canUseItems.size() % this.itemsPerPage > 0) {
                    ++this.itemPageCount;
                }
            }
        }
        catch (Exception ex) {
            for (int j = 0; j < this.canUseItems.size(); ++j) {
                System.err.println(new StringBuffer().append("vCanUseItem.elementAt(").append(j).append(") = ").append(((ItemStats)this.canUseItems.elementAt(j)).name).toString());
            }
            System.err.println(new StringBuffer().append("iSelectItemIndex = ").append(this.itemCursor).toString());
            System.err.println(new StringBuffer().append("iSelectItemMax = ").append(this.itemTotal).toString());
            System.err.println(new StringBuffer().append("iCurrItemPageNo = ").append(this.itemPage).toString());
            System.err.println(new StringBuffer().append("iMaxItemPageNum = ").append(this.itemPageCount).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Loads what the current action's effect needs from its EffectData: values[0] becomes
     * effectFrames, 1 and 2 go with the effect sheet, 3 and 4 with the target sheet, 5 and 6 form
     * the actor's frame table, 7 its step index and 8 the monster tint.
     */
    private void loadEffect() {
        System.out.println(new StringBuffer().append("loadEffect() :: id = ").append(this.effectId).toString());
        final EffectData entry = EffectTable.findEntry(this.effectId);
        final int[] values = entry.getValues();
        this.effectFrames = values[0];
        this.currentActor.setFrameTable(new int[] { values[5], values[6] });
        this.currentActor.setStepIndex(values[7]);
        System.out.println("spEffect s");
        this.effectSprite = ImageLoader.loadSpriteSized("/img_fedat", entry.getName(0), values[1], values[2]);
        System.out.println("spEffect e");
        // A hero actor loads one target sheet: for an item its own description sheet with
        // getLevelE() frames, otherwise the effect's second name if that is not empty.
        if (this.currentActor.getMode() == 0) {
            if (this.currentActor.defaultKind == 2) {
                this.effectSpriteTarget = ImageLoader.loadSpriteGrid("/img_hdat", this.currentActor.playerData.description, this.currentActor.playerData.getLevelE(), 1);
            }
            else {
                final String name = entry.getName(1);
                if (!name.equals("")) {
                    System.out.println(new StringBuffer().append("sTemp(").append(name).append(")(").append(values[3]).append(",").append(values[4]).append(")").toString());
                    this.effectSpriteTarget = ImageLoader.loadSpriteSized("/img_hdat", name, values[3], values[4]);
                }
            }
        }
        else if (this.currentActor.getMode() == 1) {
            // A monster actor loads hero sheets named by sound: the target hero's for type 1,
            // every hero's for type 2; other target types load none.
            this.effectSprites = new Sprite[this.heroCount];
            switch (this.targetType) {
                case 1: {
                    System.out.println(this.heroes[this.currentActor.rangeMax].playerData.sound);
                    this.effectSprites[0] = ImageLoader.loadSpriteGrid("/img_hdat", this.heroes[this.currentActor.rangeMax].playerData.sound, this.heroes[this.currentActor.rangeMax].playerData.getLevelD(), 1);
                    break;
                }
                case 2: {
                    for (int i = 0; i < this.effectSprites.length; ++i) {
                        this.effectSprites[i] = ImageLoader.loadSpriteGrid("/img_hdat", this.heroes[i].playerData.sound, this.heroes[i].playerData.getLevelD(), 1);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Each living monster gets its first frame tinted by values[8], plain when that value is
        // 0, for the renderer to flash.
        for (int j = 0; j < this.monsterCount; ++j) {
            if (!isDead(this.monsters[j])) {
                this.flashPixels[j] = this.loadMonsterPixels(this.monsters[j].playerData.name, this.monsters[j].playerData.getLevelG(), values[8]);
            }
        }
        // Loads the effect script for effectId; phase 2 clears SceneScriptRenderer.commands when
        // the effect ends.
        FightEffectLoader.loadFightEffect(this.effectId);
    }

    private void prepareTargets() {
        // Resets the flags of the last action, then asks BattleRules for the outcome against each
        // target; hitFlags is filled by target index and critFlags by damage slot, and damageCount
        // counts the slots used.
        for (int i = 0; i < this.hitFlags.length; ++i) {
            this.hitFlags[i] = false;
        }
        for (int j = 0; j < this.critFlags.length; ++j) {
            this.critFlags[j] = false;
        }
        this.damageCount = 0;
        // Target types name absolute sides: 1 and 3 one hero, 2 and 4 all heroes, 5 one monster, 6
        // all visible monsters, whichever side acts.
        switch (this.targetType) {
            case 1:
            case 3: {
                this.rules.prepare(this.currentActor, this.heroes[this.currentActor.rangeMax], this);
                this.hitFlags[this.damageCount] = this.rules.isHit();
                this.critFlags[this.damageCount] = this.rules.isHit();
                this.isCrit = this.rules.isCrit();
                this.missFlags[this.damageCount] = this.rules.isMiss();
                this.addDamageNumber(this.damageCount, this.rules.getDamage(), this.heroes[this.currentActor.rangeMax].getSprite(), 0);
                this.damageCount = 1;
                break;
            }
            case 2:
            case 4: {
                for (int l = 0; l < this.heroCount; ++l) {
                    this.rules.prepare(this.currentActor, this.heroes[l], this);
                    this.hitFlags[l] = this.rules.isHit();
                    this.critFlags[this.damageCount] = this.rules.isHit();
                    this.isCrit = this.rules.isCrit();
                    this.missFlags[l] = this.rules.isMiss();
                    // Type 2 shows numbers only over living heroes while type 4 shows one over
                    // every hero, so for type 2 slot k and hero k can differ.
                    if (this.targetType == 2) {
                        if (!isDead(this.heroes[l])) {
                            this.addDamageNumber(this.damageCount, this.rules.getDamage(), this.heroes[l].getSprite(), 0);
                            ++this.damageCount;
                        }
                    }
                    else if (this.targetType == 4) {
                        this.addDamageNumber(this.damageCount, this.rules.getDamage(), this.heroes[l].getSprite(), 0);
                        ++this.damageCount;
                    }
                }
                break;
            }
            case 5: {
                this.rules.prepare(this.currentActor, this.monsters[this.currentActor.rangeMax], this);
                this.hitFlags[this.damageCount] = this.rules.isHit();
                this.critFlags[this.damageCount] = this.rules.isHit();
                this.isCrit = this.rules.isCrit();
                this.missFlags[this.damageCount] = this.rules.isMiss();
                this.addDamageNumber(this.damageCount, this.rules.getDamage(), this.monsters[this.currentActor.rangeMax].getSprite(), 1);
                this.damageCount = 1;
                break;
            }
            case 6: {
                for (int n = 0; n < this.monsterCount; ++n) {
                    // Hidden monsters get no outcome and no number.
                    if (this.monsters[n].isSpriteVisible()) {
                        this.rules.prepare(this.currentActor, this.monsters[n], this);
                        this.hitFlags[n] = this.rules.isHit();
                        this.critFlags[this.damageCount] = this.rules.isHit();
                        this.isCrit = this.rules.isCrit();
                        this.missFlags[n] = this.rules.isMiss();
                        this.addDamageNumber(this.damageCount, this.rules.getDamage(), this.monsters[n].getSprite(), 1);
                        ++this.damageCount;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // A basic attack shows no caption; a skill shows its text while its effect plays.
        if (this.currentActor.defaultKind == 0) {
            this.message = null;
            return;
        }
        if (this.currentActor.defaultKind == 1) {
            this.message = SkillTable.getById(this.currentActor.actionId).text;
        }
    }

    // position and digits of a floating damage number
    private void addDamageNumber(final int n, final int n2, final Sprite sprite, final int n3) {
        // The anchor starts at the target's horizontal centre, a third of the way down its sprite.
        final int n4 = sprite.getX() + sprite.getWidth() / 2;
        final int n5 = sprite.getY() + sprite.getHeight() / 3;
        this.damageNumberPos[n][0] = n2;
        this.damageNumberPos[n][1] = n4;
        this.damageNumberPos[n][2] = n5;
        this.damageNumberPos[n][3] = 0;
        // Digits are stored from index 1, least significant first: 305 gives a count of 3 and
        // digits 5, 0, 3. A value of 0 still stores one digit.
        int n6 = Math.abs(n2);
        do {
            final int[] array = this.damageNumberPos[n];
            final int n7 = 3;
            ++array[n7];
            this.damageDigits[n][this.damageNumberPos[n][3]] = n6 % 10;
        } while ((n6 /= 10) > 0);
        // A hit with one or two digits waits 12 steps and one with three or four waits 14; a miss
        // waits 12.
        if (this.critFlags[n]) {
            switch (this.damageNumberPos[n][3]) {
                case 1: {
                    this.damageNumberPos[n][4] = 12;
                    break;
                }
                case 2: {
                    this.damageNumberPos[n][4] = 12;
                    break;
                }
                case 3: {
                    this.damageNumberPos[n][4] = 14;
                    break;
                }
                case 4: {
                    this.damageNumberPos[n][4] = 14;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            this.damageNumberPos[n][4] = 12;
        }
        final int[] array2 = this.damageNumberPos[n];
        final int n8 = 1;
        // The anchor moves right by 3.5 pixels per digit, rounded down, 10 for three digits,
        // because render places the digits to the left of it.
        array2[n8] += this.damageNumberPos[n][3] * 7 / 2;
        // Numbers over heroes sit 15 pixels lower; over monsters they rise 10 pixels, or 13 for a
        // critical hit.
        if (n3 == 0) {
            final int[] array3 = this.damageNumberPos[n];
            final int n9 = 2;
            array3[n9] += 15;
            return;
        }
        if (n3 == 1) {
            final int[] array4 = this.damageNumberPos[n];
            final int n10 = 2;
            array4[n10] -= (this.isCrit ? 13 : 10);
        }
    }

    /**
     * Applies the prepared action once its numbers finish, only to targets whose hitFlags entry is
     * set, and refreshes their sprites. Types 3 and 4 make no apply call here and refresh only
     * heroes in frame state 2. A monster that falls to type 5 or 6 starts the 5-tick fade from
     * untinted pixels.
     */
    private void applyAction() {
        switch (this.targetType) {
            case 1: {
                if (this.hitFlags[0]) {
                    this.rules.apply(this.currentActor, this.heroes[this.currentActor.rangeMax], this);
                }
                this.heroes[this.currentActor.rangeMax].updateSprite();
                return;
            }
            case 2: {
                // For all-hero actions hitFlags is indexed by hero, matching prepareTargets.
                for (int i = 0; i < this.heroCount; ++i) {
                    if (!isDead(this.heroes[i])) {
                        if (this.hitFlags[i]) {
                            this.rules.apply(this.currentActor, this.heroes[i], this);
                        }
                        this.heroes[i].updateSprite();
                    }
                }
                return;
            }
            case 3: {
                if (isDead(this.heroes[this.currentActor.rangeMax])) {
                    this.heroes[this.currentActor.rangeMax].updateSprite();
                    return;
                }
                break;
            }
            case 4: {
                for (int j = 0; j < this.heroCount; ++j) {
                    if (isDead(this.heroes[j])) {
                        this.heroes[j].updateSprite();
                    }
                }
                return;
            }
            case 5: {
                if (this.hitFlags[0]) {
                    this.rules.apply(this.currentActor, this.monsters[this.currentActor.rangeMax], this);
                }
                this.monsters[this.currentActor.rangeMax].updateSprite();
                if (isDead(this.monsters[this.currentActor.rangeMax])) {
                    this.flashPixels[this.currentActor.rangeMax] = this.loadMonsterPixels(this.monsters[this.currentActor.rangeMax].playerData.name, this.monsters[this.currentActor.rangeMax].playerData.getLevelG(), 0);
                    this.effectTimer = 5;
                    this.damageShown[this.currentActor.rangeMax] = true;
                    this.effectActive = true;
                    return;
                }
                break;
            }
            case 6: {
                for (int k = 0; k < this.monsterCount; ++k) {
                    if (!isDead(this.monsters[k])) {
                        if (this.hitFlags[k]) {
                            this.rules.apply(this.currentActor, this.monsters[k], this);
                        }
                        this.monsters[k].updateSprite();
                        if (isDead(this.monsters[k])) {
                            this.flashPixels[k] = this.loadMonsterPixels(this.monsters[k].playerData.name, this.monsters[k].playerData.getLevelG(), 0);
                            this.effectTimer = 5;
                            this.damageShown[k] = true;
                            this.effectActive = true;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A monster counts as gone when its sprite is not visible; HP is not read, so hidden and
     * escaped monsters count as gone too.
     */
    private boolean allMonstersDead() {
        for (int i = 0; i < this.monsterCount; ++i) {
            if (this.monsters[i].isSpriteVisible()) {
                return false;
            }
        }
        return true;
    }

    private void distributeRewards() {
        // Queues the victory messages and pays out: drops, experience and gold come only from
        // monsters in frame state 2, then every hero below max level gains the experience total
        // and applyExp may add more messages.
        if (this.messages == null) {
            this.messages = new Vector();
        }
        this.messages.addElement(Text.texts[17]);
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < this.monsterCount; ++i) {
            if (isDead(this.monsters[i])) {
                // drop list holds {item id, chance per mille}
                for (int j = 0; j < this.monsters[i].playerData.getEquipList().size(); ++j) {
                    final int[] array = (int[])this.monsters[i].playerData.getEquipList().elementAt(j);
                    final int n3 = array[0];
                    final int n4 = array[1];
                    // The roll of 1 to 1000 must be below the per-mille chance: a chance of 250
                    // succeeds on 1 to 249, 249 times in 1000, and each success adds one item.
                    if ((BattleHost.random.nextInt() >>> 16) % 1000 + 1 < n4) {
                        this.messages.addElement(new StringBuffer().append(Text.texts[18]).append(ItemTable.getItem(n3).name).toString());
                        this.bag.addItem(n3, 1);
                    }
                }
                n += this.monsters[i].playerData.getExp();
                n2 += this.monsters[i].playerData.getExtraB();
                // Records the fallen monster's getDepth() value in the bag.
                this.bag.addId(this.monsters[i].playerData.getDepth());
            }
        }
        this.messages.addElement(new StringBuffer().append(Text.texts[18]).append(Text.texts[19]).append(n).toString());
        this.messages.addElement(new StringBuffer().append(Text.texts[18]).append(Text.texts[20]).append(n2).toString());
        for (int k = 0; k < this.heroCount; ++k) {
            if (this.heroes[k].playerData.getLevel() < this.heroes[k].playerData.getMaxLevel()) {
                this.heroes[k].playerData.setExp(this.heroes[k].playerData.getExp() + n);
            }
            BattleRules.applyExp(this.heroes[k].playerData, this.messages, this);
        }
        // The getExtraB() total is added as gold and shown in the third message.
        this.bag.addGold(n2);
        this.messageIndex = 0;
    }

    private boolean allHeroesDead() {
        // True when every hero is in frame state 2; an empty party also counts.
        for (int i = 0; i < this.heroCount; ++i) {
            if (!isDead(this.heroes[i])) {
                return false;
            }
        }
        return true;
    }

    private void tickAnim() {
        // Runs in states 1 and 2, so a monster's status icon changes every 15 frames.
        if (--this.animTick == 0) {
            this.animTick = 15;
            this.animFrame = (this.animFrame + 1) % 9;
        }
    }

    private void clearMessage() {
        switch (this.subState) {
            case 0: {
                this.message = null;
                return;
            }
            case 1: {
                this.message = null;
                return;
            }
            case 2: {
                this.message = null;
                return;
            }
            case 3: {
                this.message = null;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws one frame: background and actors, the action wheel or target pointer in state 1,
     * effect, numbers and fades in state 2, then the footer and the panel chosen by drawMode.
     * Besides drawing it fades flashPixels and advances the text scroll, so it must run once per
     * frame for those to keep time.
     */
    final void render() {
        if (this.needRedraw) {
            MainCanvas.fillBackground(this.graphics, 0);
        }
        this.drawBackground();
        this.drawHeroes();
        this.drawMonsters();
        if (this.state == 1 && this.subState == 0) {
            // The wheel is centred on the hero horizontally and sits half its own height below the
            // hero's position.
            final int n = this.heroes[this.currentHero].getPosX() - (this.fightIconBg.getWidth() >>> 1);
            final int n2 = this.heroes[this.currentHero].getPosY() + (this.fightIconBg.getHeight() >>> 1);
            this.fightIconBg.setPosition(n, n2);
            this.fightIconBg.paint(this.graphics);
            this.graphics.setColor(16777215);
            if (this.selectedAction == 0) {
                TextRenderer.drawAligned(this.graphics, Text.texts[40], n + 18, n2 - 15, 20);
            }
            else if (this.selectedAction == 3) {
                TextRenderer.drawAligned(this.graphics, Text.texts[41], n + 18, n2 - 15, 20);
            }
            else if (this.selectedAction == 2) {
                TextRenderer.drawAligned(this.graphics, Text.texts[42], n + 18, n2 - 15, 20);
            }
            else if (this.selectedAction == 4) {
                TextRenderer.drawAligned(this.graphics, Text.texts[44], n + 18, n2 - 15, 20);
            }
            else if (this.selectedAction == 1) {
                TextRenderer.drawAligned(this.graphics, Text.texts[43], n + 18, n2 - 15, 20);
            }
            // Blocked actions get their icon frame painted at their own slot as a marker: escape
            // without canEscape, skill or item when the hero may not use them.
            if (!this.canEscape) {
                this.fightIcon.setFrame(4);
                this.fightIcon.setPosition(n, n2);
                this.fightIcon.move(BattleHost.actionOffsets[8], BattleHost.actionOffsets[9]);
                this.fightIcon.paint(this.graphics);
            }
            if (!this.heroes[this.currentHero].isSkillAllowed()) {
                this.fightIcon.setFrame(1);
                this.fightIcon.setPosition(n, n2);
                this.fightIcon.move(BattleHost.actionOffsets[2], BattleHost.actionOffsets[3]);
                this.fightIcon.paint(this.graphics);
            }
            if (!this.heroes[this.currentHero].isItemAllowed()) {
                this.fightIcon.setFrame(2);
                this.fightIcon.setPosition(n, n2);
                this.fightIcon.move(BattleHost.actionOffsets[4], BattleHost.actionOffsets[5]);
                this.fightIcon.paint(this.graphics);
            }
            this.fightIcon.setFrame(this.selectedAction);
            this.fightIcon.setPosition(n, n2);
            // actionOffsets holds an x,y pair per action, so action a uses entries 2a and 2a+1.
            this.fightIcon.move(BattleHost.actionOffsets[this.selectedAction << 1], BattleHost.actionOffsets[(this.selectedAction << 1) + 1]);
            // blink the selected action icon
            if (this.frameCount % 8 != 0) {
                this.fightIcon.paint(this.graphics);
            }
        }
        this.graphics.setColor(16777215);
        if (this.state == 1) {
            if (this.message != null && !this.message.trim().equals("")) {
                switch (this.subState) {
                    case 0:
                    case 1: {
                        TextRenderer.drawAligned(this.graphics, this.message, BattleHost.messagePos[2], BattleHost.messagePos[3], 17);
                        break;
                    }
                    case 2:
                    case 3: {
                        // scrolling text
                        final int length = this.message.length();
                        if (length <= 0) {
                            TextRenderer.drawAligned(this.graphics, this.message, BattleHost.messagePos[2], BattleHost.messagePos[3], 17);
                        }
                        else if (length - this.scrollOffset >= 0) {
                            TextRenderer.drawSubstring(this.graphics, this.message, this.scrollOffset, 0 - this.scrollSub, BattleHost.messagePos[2] - 80 + this.scrollSub * this.charSpacing, BattleHost.messagePos[3], 20);
                        }
                        else if (this.scrollOffset < length) {
                            TextRenderer.drawSubstring(this.graphics, this.message, this.scrollOffset, length - this.scrollOffset - this.scrollSub, BattleHost.messagePos[2] - 80 + this.scrollSub * this.charSpacing, BattleHost.messagePos[3], 20);
                        }
                        // frameCount is the clock: a scroll step comes 11 frames after the last,
                        // or 61 while the text sits at its start, because the test is a strict
                        // greater-than.
                        this.scrollTime = this.frameCount;
                        if (this.scrollTime - this.lastScrollTime > 10 + ((this.scrollOffset == 0) ? ((this.scrollSub == 0) ? 50 : 0) : 0)) {
                            this.lastScrollTime = this.scrollTime;
                            if (--this.scrollSub < 0) {
                                this.scrollSub = 0;
                                ++this.scrollOffset;
                            }
                            // Three characters past the end the text starts over.
                            if (this.scrollOffset >= length + 3) {
                                this.scrollOffset = 0;
                                this.scrollSub = -1;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        else if (this.state == 2) {
            if (this.message != null && !this.message.trim().equals("")) {
                // During playback a caption shows only while more than one effect frame remains:
                // always for a skill, for a basic attack only on a critical hit.
                if (this.phase == 2) {
                    if (this.currentActor.defaultKind == 0) {
                        if (this.isCrit && this.effectFrames > 1) {
                            TextRenderer.drawAligned(this.graphics, this.message, BattleHost.messagePos[2], BattleHost.messagePos[3], 17);
                        }
                    }
                    else if (this.currentActor.defaultKind == 1 && this.effectFrames > 1) {
                        TextRenderer.drawAligned(this.graphics, this.message, BattleHost.messagePos[2], BattleHost.messagePos[3], 17);
                    }
                }
                else if (this.phase == 5 && this.nowTime - this.startTime < 500L) {
                    TextRenderer.drawAligned(this.graphics, this.message, BattleHost.messagePos[2], BattleHost.messagePos[3], 17);
                }
            }
        }
        else if ((this.state == 3 || this.state == 4) && this.messages.size() > 0 && this.messageIndex < this.messages.size()) {
            TextRenderer.drawAligned(this.graphics, (String)this.messages.elementAt(this.messageIndex), BattleHost.messagePos[2], BattleHost.messagePos[3], 17);
        }
        if (this.state == 1) {
            // In target choice the pointer marks one hero, every hero, one monster or each living
            // visible monster, by targetType.
            switch (this.subState) {
                case 1: {
                    switch (this.targetType) {
                        case 1:
                        case 3:
                        case 7: {
                            this.drawTarget(this.heroes[this.selectedTarget].getSprite(), false, this.heroes[this.selectedTarget].getSprite().getWidth() / 3, this.heroes[this.selectedTarget].getSprite().getHeight() / 3);
                            break;
                        }
                        case 2:
                        case 4: {
                            for (int i = 0; i < this.heroCount; ++i) {
                                this.drawTarget(this.heroes[i].getSprite(), false, this.heroes[i].getSprite().getWidth() / 3, this.heroes[i].getSprite().getHeight() / 3);
                            }
                            break;
                        }
                        case 5: {
                            this.drawTarget(this.monsters[this.selectedTarget].getSprite(), true, this.monsters[this.selectedTarget].getSprite().getWidth(), this.monsters[this.selectedTarget].getSprite().getHeight() / 3);
                            break;
                        }
                        case 6: {
                            for (int j = 0; j < this.monsterCount; ++j) {
                                if (!isDead(this.monsters[j]) && this.monsters[j].isSpriteVisible()) {
                                    this.drawTarget(this.monsters[j].getSprite(), true, this.monsters[j].getSprite().getWidth(), this.monsters[j].getSprite().getHeight() / 3);
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (this.state == 2) {
            if (this.currentSide == 0) {
                if (this.effectFrames > 0) {
                    // While effectFrames is positive the renderer draws the current frame; a hero
                    // actor passes the target sheet, a monster actor the per-hero sheets.
                    this.effectRenderer.renderFrame(this.graphics, this.effectFrames, this.turnOrder[this.turnIndex][1], this.currentActor.rangeMax, this.heroes, this.monsters, this.effectSpriteTarget, this.effectSprite, this.flashPixels, this.hitFlags);
                }
            }
            else if (this.currentSide == 1 && this.effectFrames > 0) {
                this.effectRenderer.renderFrameWithSprites(this.graphics, this.effectFrames, this.turnOrder[this.turnIndex][1], this.currentActor.rangeMax, this.heroes, this.monsters, this.effectSprites, this.effectSprite, this.flashPixels, this.hitFlags);
            }
            if (this.showingDamage) {
                for (int k = 0; k < this.damageCount; ++k) {
                    if (this.critFlags[k]) {
                        final int[] array = this.damageNumberPos[k];
                        final int[] array2 = this.damageDigits[k];
                        Sprite sprite = null;
                        // The sign of the value picks the digit sheet, and isCrit overrides it for
                        // every number of the action.
                        if (array[0] >= 0) {
                            sprite = this.digitSprite1;
                        }
                        else if (array[0] < 0) {
                            sprite = this.digitSprite2;
                        }
                        if (this.isCrit) {
                            sprite = this.digitSprite3;
                        }
                        // A countdown step with no case returns null and the number is not drawn
                        // on that frame.
                        final int[] pattern = this.getDigitBounce(array[3], array[4]);
                        if (pattern != null) {
                            // Digits go from the highest, l = count, down to 1; each stored digit
                            // is one decimal digit, so the inner loop paints a single frame at
                            // anchor x - width * l - width, lifted by pattern[l - 1] * 3 pixels.
                            for (int l = array[3]; l >= 1; --l) {
                                final int n2 = sprite.getWidth() * l;
                                final Graphics graphics = this.graphics;
                                final int n3 = array2[l];
                                final int n4 = array[1] - n2;
                                final int n5 = array[2] - pattern[l - 1] * 3;
                                int n6 = 0;
                                int n7 = n3;
                                do {
                                    ++n6;
                                } while ((n7 /= 10) != 0);
                                final int n8 = n4 - n6 * sprite.getWidth();
                                final String value = String.valueOf(n3);
                                for (int length2 = value.length(), n9 = 0; n9 < length2; ++n9) {
                                    sprite.setFrame(Integer.parseInt(value.substring(n9, n9 + 1)));
                                    sprite.setPosition(n8 + n9 * sprite.getWidth(), n5);
                                    sprite.paint(graphics);
                                }
                            }
                            if (this.isCrit) {
                                this.criSprite.setPosition(array[1] - 20, array[2] - 20);
                                this.criSprite.paint(this.graphics);
                            }
                        }
                    }
                    else {
                        // A slot whose target was not hit shows the miss sprite centred on the
                        // anchor, bouncing with the single-offset patterns of count 0.
                        final int[] array3 = this.damageNumberPos[k];
                        final int[] pattern2 = this.getDigitBounce(0, array3[4]);
                        if (pattern2 != null) {
                            this.missSprite.setPosition(array3[1] - this.missSprite.getWidth() / 2, array3[2] - pattern2[0] * 3);
                            this.missSprite.paint(this.graphics);
                        }
                    }
                }
            }
            // Fading monsters lose 50 alpha per frame before drawing: an opaque pixel is drawn at
            // 205, 155, 105, 55 and 5 over the five frames a fade lasts.
            for (int n10 = 0; n10 < this.monsterCount; ++n10) {
                if (this.damageShown[n10]) {
                    this.flashPixels[n10] = fadeAlpha(this.flashPixels[n10], 50);
                    this.graphics.drawRGB(this.flashPixels[n10], 0, this.monsters[n10].getSprite().getWidth(), this.monsters[n10].getSprite().getX(), this.monsters[n10].getSprite().getY(), this.monsters[n10].getSprite().getWidth(), this.monsters[n10].getSprite().getHeight(), true);
                }
            }
        }
        if (this.footerSprite != null) {
            this.footerSprite.paint(this.graphics);
        }
        if (this.state == 1) {
            switch (this.drawMode) {
                case 0: {
                    final int currentHero = this.currentHero;
                    final Sprite overlay = this.heroes[currentHero].getOverlay();
                    final Sprite placeholderSprite = this.heroes[currentHero].getPlaceholderSprite();
                    // The face frame follows the hero's frame state: 0 to 0, 1 to 2, 2 to 3 and 3
                    // to 1.
                    switch (this.heroes[currentHero].getFrameState()) {
                        case 0: {
                            overlay.setFrame(0);
                            break;
                        }
                        case 1: {
                            overlay.setFrame(2);
                            break;
                        }
                        case 2: {
                            overlay.setFrame(3);
                            break;
                        }
                        case 3: {
                            overlay.setFrame(1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.dataPanel1.paint(this.graphics);
                    if (overlay != null) {
                        overlay.setPosition(BattleHost.panelPositions[0], BattleHost.panelPositions[1]);
                        overlay.paint(this.graphics);
                    }
                    if (placeholderSprite != null) {
                        placeholderSprite.setPosition(BattleHost.panelPositions[2], BattleHost.panelPositions[3]);
                        placeholderSprite.paint(this.graphics);
                    }
                    // HP numbers and gauge use statValues 0 and 1; MP uses 3 and 4.
                    drawNumber(this.graphics, this.numberSprite, this.statValues[0], BattleHost.panelPositions[4], BattleHost.panelPositions[5]);
                    drawNumber(this.graphics, this.numberSprite, this.statValues[1], BattleHost.panelPositions[6], BattleHost.panelPositions[7]);
                    drawGauge(this.graphics, this.hpBarSprite, this.statValues[0], this.statValues[1], BattleHost.panelPositions[8], BattleHost.panelPositions[9], 53);
                    drawNumber(this.graphics, this.numberSprite, this.statValues[3], BattleHost.panelPositions[10], BattleHost.panelPositions[11]);
                    drawNumber(this.graphics, this.numberSprite, this.statValues[4], BattleHost.panelPositions[12], BattleHost.panelPositions[13]);
                    drawGauge(this.graphics, this.mpBarSprite, this.statValues[3], this.statValues[4], BattleHost.panelPositions[14], BattleHost.panelPositions[15], 53);
                    break;
                }
                case 2: {
                    final Graphics graphics3 = this.graphics;
                    final Vector vector2 = this.skillList;
                    if (vector2.size() != 0 && vector2.size() > 0) {
                        int n14;
                        // The last row may be partial: 7 skills at 3 per row leave 7 % 3 = 1 on
                        // row 2, while a full last row shows 3.
                        if (this.skillRow == this.skillRowCount - 1) {
                            if (vector2.size() % this.skillsPerRow != 0) {
                                n14 = vector2.size() % this.skillsPerRow;
                            }
                            else {
                                n14 = this.skillsPerRow;
                            }
                        }
                        else {
                            n14 = this.skillsPerRow;
                        }
                        for (int n21 = 0; n21 < n14; ++n21) {
                            final int n22 = this.skillRow * this.skillsPerRow + n21;
                            final Skill skill = (Skill)vector2.elementAt(n22);
                            final int n23 = 0;
                            boolean enough = false;
                            // A skill the hero cannot pay for is drawn in a different colour and
                            // its cost with the alternate digit sheet.
                            if (this.heroes[this.currentHero].playerData.getMp() < skill.mpCost) {
                                graphics3.setColor(6710886);
                            }
                            else {
                                graphics3.setColor(16777215);
                                enough = true;
                            }
                            // Only the entry under the cursor shows the pointer, its cost and the
                            // caption box at the top of the screen; moving to another entry
                            // restarts the scroll.
                            if (this.skillCursor == n22) {
                                this.fingerSprite.setFrame(0);
                                this.fingerSprite.setPosition(BattleHost.itemPositions[2] + n23 * 100, BattleHost.itemPositions[3] + n21 * 19);
                                this.fingerSprite.paint(graphics3);
                                drawNumber(graphics3, enough ? this.numberSprite : this.numberSpriteAlt, skill.mpCost, BattleHost.itemPositions[8] + n23 * 100 + 20, BattleHost.itemPositions[9] + n21 * 19);
                                if (this.lastCursor != this.skillCursor) {
                                    this.lastCursor = this.skillCursor;
                                    this.scrollOffset = 0;
                                    this.scrollSub = 0;
                                }
                                graphics3.setColor(0);
                                graphics3.fillRect(0, 0, BattleHost.panelWidth, 50);
                                graphics3.setColor(16777215);
                                graphics3.drawRect(1, 1, BattleHost.panelWidth - 2, 48);
                                graphics3.setColor(10658466);
                                graphics3.drawRect(2, 2, BattleHost.panelWidth - 4, 46);
                                graphics3.setColor(16777215);
                                TextRenderer.drawAligned(graphics3, ((Skill)vector2.elementAt(n22)).caption, BattleHost.panelWidth / 2, 10, 3);
                            }
                            TextRenderer.drawAligned(graphics3, ((Skill)vector2.elementAt(n22)).text, BattleHost.itemPositions[4] + n23 * 100, BattleHost.itemPositions[5] + n21 * 19, 20);
                        }
                        if (this.skillRow > 0) {
                            this.button3.paint(graphics3);
                        }
                        if (this.skillRow < this.skillRowCount - 1) {
                            this.button9.paint(graphics3);
                        }
                    }
                    break;
                }
                case 3: {
                    final Graphics graphics5 = this.graphics;
                    final Vector vector4 = this.canUseItems;
                    if (vector4.size() > 0) {
                        int n28;
                        // The item list pages the same way as the skill list and shows each item's
                        // count from itemCounts.
                        if (this.itemPage == this.itemPageCount - 1) {
                            if (vector4.size() % this.itemsPerPage != 0) {
                                n28 = vector4.size() % this.itemsPerPage;
                            }
                            else {
                                n28 = this.itemsPerPage;
                            }
                        }
                        else {
                            n28 = this.itemsPerPage;
                        }
                        graphics5.setColor(16777215);
                        for (int n35 = 0; n35 < n28; ++n35) {
                            final int n36 = this.itemPage * this.itemsPerPage + n35;
                            final int n37 = 0;
                            if (this.itemCursor == n36) {
                                this.fingerSprite.setFrame(0);
                                this.fingerSprite.setPosition(BattleHost.itemPositions[2] + n37 * 100, BattleHost.itemPositions[3] + n35 * 19);
                                this.fingerSprite.paint(graphics5);
                                if (this.lastCursor != this.itemCursor) {
                                    this.lastCursor = this.itemCursor;
                                    this.scrollOffset = 0;
                                    this.scrollSub = 0;
                                }
                                graphics5.setColor(0);
                                graphics5.fillRect(0, 0, BattleHost.panelWidth, 50);
                                graphics5.setColor(16777215);
                                graphics5.drawRect(1, 1, BattleHost.panelWidth - 2, 48);
                                graphics5.setColor(10658466);
                                graphics5.drawRect(2, 2, BattleHost.panelWidth - 4, 46);
                                graphics5.setColor(16777215);
                                TextRenderer.drawAligned(graphics5, ((ItemStats)vector4.elementAt(n36)).description, BattleHost.panelWidth / 2, 10, 3);
                            }
                            TextRenderer.drawAligned(graphics5, ((ItemStats)vector4.elementAt(n36)).name, BattleHost.itemPositions[4] + n37 * 100, BattleHost.itemPositions[5] + n35 * 19, 20);
                            final int n38 = ((Integer)this.itemCounts.elementAt(n36)).intValue();
                            drawNumber(graphics5, this.numberSprite, n38, BattleHost.itemPositions[8] + n37 * 100 + 20, BattleHost.itemPositions[9] + n35 * 19);
                        }
                        if (this.itemPage > 0) {
                            this.button3.paint(graphics5);
                        }
                        if (this.itemPage < this.itemPageCount - 1) {
                            this.button9.paint(graphics5);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // needRedraw is cleared only here, after a state 1 frame.
            this.needRedraw = false;
            if (this.okButton != null) {
                this.okButton.paint(this.graphics);
            }
            if (this.backButton != null) {
                this.backButton.paint(this.graphics);
            }
        }
        if (GameScene.instance != null) {
            GameScene.instance.drawParticles();
        }
        // Outside playback the view is told false every frame.
        if (this.state != 2) {
            this.view.onVisibilityChanged(false);
        }
    }

    /**
     * Paints the pointer so it ends n pixels into the sprite horizontally and n2 pixels down;
     * heroes pass a third of width and height, monsters the full width, so the pointer ends at a
     * monster's right edge.
     */
    private void drawTarget(final Sprite sprite, final boolean b, final int n, final int n2) {
        if (sprite == null) {
            return;
        }
        final int n3 = sprite.getX() - this.fingerSprite.getWidth() + n;
        final int n4 = sprite.getY() + n2;
        this.fingerSprite.setFrame(b ? 1 : 0);
        this.fingerSprite.setPosition(n3, n4);
        this.fingerSprite.paint(this.graphics);
    }

    /**
     * Applies the current slide step before painting, so the background moves once per rendered
     * frame.
     */
    public final void drawBackground() {
        MainCanvas.fillBackground(this.graphics, 0);
        if (this.screenShift != 0) {
            this.background.move(0, this.screenShift);
        }
        this.background.paint(this.graphics);
    }

    public final void drawHeroes() {
        // Only active heroes advance their animation; every hero is painted.
        for (int i = 0; i < this.heroCount; ++i) {
            if (isReady(this.heroes[i])) {
                this.heroes[i].advanceFrame();
            }
            this.heroes[i].paint(this.graphics);
        }
    }

    public final void drawMonsters() {
        for (int i = 0; i < this.monsterCount; ++i) {
            this.monsters[i].paint(this.graphics);
            // A monster's name shows while it is targeted: the selected one for type 5, every
            // visible one for type 6.
            if (this.monsters[i].isSpriteVisible() && this.state == 1 && this.subState == 1 && ((this.targetType == 5 && i == this.selectedTarget) || this.targetType == 6)) {
                TextRenderer.drawColored(this.graphics, 16777215, this.monsters[i].playerData.getLabel(), this.monsters[i].getPosX() + this.monsters[i].getSprite().getWidth() / 2, this.monsters[i].getPosY() - TextRenderer.getLineHeight(), 3);
            }
        }
        for (int j = 0; j < this.monsterCount; ++j) {
            if (this.monsters[j].getSprite() != null && !isDead(this.monsters[j]) && this.monsters[j].isSpriteVisible()) {
                final Vector entries = this.monsters[j].getEntries();
                if (entries != null && entries.size() > 0) {
                    // cycle through the status icons of the monster
                    final BattleState battleState = (BattleState)entries.elementAt(this.animFrame % entries.size());
                    if (battleState != null && battleState.level >= 0) {
                        this.stateIcon.setFrame(battleState.level);
                        // The icon bobs: y adds (half the sprite height + animTick) / 4, so a
                        // 60-pixel sprite goes from (30 + 15) / 4 = 11 down to (30 + 1) / 4 = 7
                        // each 15-frame cycle.
                        this.stateIcon.setPosition(this.monsters[j].getSprite().getX(), this.monsters[j].getPosY() + (this.monsters[j].getSprite().getHeight() / 2 + this.animTick) / 4);
                        this.stateIcon.paint(this.graphics);
                    }
                }
            }
        }
    }

    /**
     * Moves the prompt to the next hero who is active and alive; past the last hero it starts
     * playback with setState(2). The wheel then returns to option 0 and the status panel is
     * redrawn.
     */
    private void advanceTurn() {
        do {
            this.subState = 0;
            if (this.currentHero >= this.heroCount - 1) {
                this.setState((byte)2);
                break;
            }
            ++this.currentHero;
        } while (!isReady(this.heroes[this.currentHero]) || isDead(this.heroes[this.currentHero]));
        this.clearMessage();
        this.selectedAction = 0;
        this.needRedraw = true;
        // subState is 0 here, so the status panel is drawn.
        this.drawMode = this.subState;
        this.refreshStats();
    }

    private void refreshStats() {
        // Clamps the current hero's stats, then caches HP and MP with their maxima and whole
        // percentages: 45 of 90 HP stores 45, 90 and 50.
        this.heroes[this.currentHero].clampStats();
        this.statValues[0] = this.heroes[this.currentHero].playerData.getHp();
        this.statValues[1] = this.heroes[this.currentHero].getMaxHealth();
        this.statValues[2] = this.statValues[0] * 100 / this.statValues[1];
        this.statValues[3] = this.heroes[this.currentHero].playerData.getMp();
        this.statValues[4] = this.heroes[this.currentHero].getMaxStamina();
        this.statValues[5] = this.statValues[3] * 100 / this.statValues[4];
    }

    /**
     * Frame state 2 is what this class treats as dead; HP is not compared.
     */
    private static boolean isDead(final ActorView actorView) {
        return actorView.getFrameState() == 2;
    }

    /**
     * A null actor counts as not ready.
     */
    private static boolean isReady(final ActorView actorView) {
        return actorView != null && actorView.isActive();
    }

    /**
     * Advances logic for one frame: loading in state 0, the slide and confused heroes in state 1,
     * playback in state 2 and the defeat timer in state 4; run() handles keys afterwards.
     */
    final void update() {
        switch (this.state) {
            case 0: {
                // resources are loaded one step per frame
                switch (this.initStep) {
                    case 0: {
                        // Stops any earlier player and plays this track once while loading; step
                        // 10 replaces it with the troop music.
                        this.playMusic("Fight_Win.mid", 1);
                        try {
                            // Loads the troop: background, music name, monsters with positions
                            // from x,y pairs, hidden and undying flags. A failure is printed and
                            // loading continues with the shared tables.
                            this.teamData = TroopTable.getTroop(this.teamNo);
                            // A troop flagged no-escape disables escape for the whole battle.
                            this.canEscape = !this.teamData.isNoEscape();
                            final Sprite grid = ImageLoader.loadSpriteGrid("/img_fbgdat", this.teamData.getBackground(), 1, 1);
                            this.background = grid;
                            grid.setPosition(0, 0);
                            this.battleMusic = this.teamData.getMusic();
                            this.monsterCount = this.teamData.getCount();
                            this.monsters = new ActorView[this.monsterCount];
                            for (int i = 0; i < this.monsterCount; ++i) {
                                this.monsters[i] = new ActorView();
                                this.monsters[i].setMode(1);
                                this.monsters[i].playerData = MonsterTable.getMonster(this.teamData.getMonsterId(i));
                                this.monsters[i].setPosX(this.teamData.getPosition(i << 1));
                                this.monsters[i].setPosY(this.teamData.getPosition((i << 1) + 1));
                                this.monsters[i].setSlotValues(this.monsters[i].playerData.statMods);
                                this.monsters[i].updateSprite();
                                // Hidden monsters start invisible, so they are not targets and
                                // count as gone until shown.
                                if (this.teamData.isHidden(i) && i < this.monsterCount) {
                                    this.monsters[i].setSpriteVisible(false);
                                }
                                if (this.teamData.isUndying(i) && i < this.monsterCount) {
                                    this.monsters[i].undying = true;
                                }
                            }
                        }
                        catch (Exception ex) {
                            System.out.println(new StringBuffer().append("iMonsterTeamNo = ").append(this.teamNo).toString());
                            System.err.println(new StringBuffer().append("iMonsterCount = ").append(this.monsterCount).toString());
                            ex.printStackTrace();
                        }
                        StateTable.loadAll();
                        SkillTable.load();
                        EffectTable.preload();
                        ItemTable.load();
                        ++this.initStep;
                        return;
                    }
                    case 1: {
                        this.pendingExit = false;
                        // Events receive this scene so their actions can change it.
                        this.battleEvents = TroopTable.getBattleEvents(this.teamNo, this);
                        this.hasPendingEvents = BattleEvent.anyActive(this.battleEvents);
                        ++this.initStep;
                        return;
                    }
                    case 2: {
                        this.buildHeroes();
                        ++this.initStep;
                        return;
                    }
                    case 3: {
                        // Per-target arrays take the larger side's size because the same slots
                        // serve hero and monster targets; turnOrder gets one {side, index, speed}
                        // row per actor.
                        this.turnCount = this.heroCount + this.monsterCount;
                        this.turnOrder = new int[this.turnCount][3];
                        this.damageShown = new boolean[(this.heroCount >= this.monsterCount) ? this.heroCount : this.monsterCount];
                        this.hitFlags = new boolean[(this.heroCount >= this.monsterCount) ? this.heroCount : this.monsterCount];
                        this.critFlags = new boolean[(this.heroCount >= this.monsterCount) ? this.heroCount : this.monsterCount];
                        this.missFlags = new boolean[(this.heroCount >= this.monsterCount) ? this.heroCount : this.monsterCount];
                        this.damageNumberPos = new int[(this.heroCount >= this.monsterCount) ? this.heroCount : this.monsterCount][5];
                        // Eight digit slots per number, with index 0 unused because digits start
                        // at index 1.
                        this.damageDigits = new int[(this.heroCount >= this.monsterCount) ? this.heroCount : this.monsterCount][8];
                        this.flashPixels = new int[this.monsterCount][];
                        this.roundCounter = 0;
                        this.animTick = 15;
                        this.animFrame = 0;
                        // setState(0) needs heroes, monsters and turnOrder, so it runs only after
                        // they exist.
                        this.setState((byte)0);
                        ++this.initStep;
                        return;
                    }
                    case 4: {
                        // Steps 4 to 8 load the fixed sprite sheets, a few per frame.
                        this.fightIconBg = ImageLoader.loadSprite("", "fight-icon-bg.png", 1, 1);
                        this.fightIcon = ImageLoader.loadSprite("", "fight-icon.png", 5, 1);
                        this.fingerSprite = ImageLoader.loadSprite("", "finger_lr.png", 2, 1);
                        this.hpBarSprite = ImageLoader.loadSprite("", "fight_hp.png", 3, 1);
                        this.mpBarSprite = ImageLoader.loadSprite("", "fight_mp.png", 3, 1);
                        this.numberSprite = ImageLoader.loadSprite("", "number_s.png", 10, 1);
                        this.numberSpriteAlt = ImageLoader.loadSprite("", "number_s1.png", 10, 1);
                        this.criSprite = ImageLoader.loadSprite("", "fight_cri.png", 1, 1);
                        ++this.initStep;
                        return;
                    }
                    case 5: {
                        this.digitSprite1 = ImageLoader.loadSprite("", "num1.png", 10, 1);
                        this.digitSprite2 = ImageLoader.loadSprite("", "num2.png", 10, 1);
                        this.digitSprite3 = ImageLoader.loadSprite("", "num3.png", 10, 1);
                        ++this.initStep;
                        return;
                    }
                    case 6: {
                        this.missSprite = ImageLoader.loadSprite("", "miss.png", 1, 1);
                        this.dataPanel1 = ImageLoader.loadSprite("", "fight_data1.png", 1, 1);
                        this.dataPanel1.setPosition(BattleHost.panelPositions[0], BattleHost.panelPositions[1]);
                        this.dataPanel2 = ImageLoader.loadSprite("", "fight_data2.png", 1, 1);
                        this.dataPanel2.setPosition(BattleHost.panelPositions[0], BattleHost.panelPositions[1]);
                        this.footerSprite = ImageLoader.loadSprite("", "fight_fotter.png", 1, 1);
                        this.footerSprite.setPosition(0, BattleHost.footerY);
                        ++this.initStep;
                        return;
                    }
                    case 7: {
                        this.topBar = ImageLoader.loadSprite("", "fight_top.png", 1, 1);
                        this.topBar.setPosition(BattleHost.messagePos[0], BattleHost.messagePos[1]);
                        this.stateIcon = ImageLoader.ensureSprite(this.stateIcon, "", "state_icon.png", 14, 15);
                        ++this.initStep;
                        return;
                    }
                    case 8: {
                        this.itemIcon = ImageLoader.ensureSprite(this.itemIcon, "", "item_icon.png", 20, 20);
                        this.skillIcon = ImageLoader.ensureSprite(this.skillIcon, "", "skill_icon.png", 13, 13);
                        this.button3 = ImageLoader.loadSprite("", "button_3.png", 1, 1);
                        this.button9 = ImageLoader.loadSprite("", "button_9.png", 1, 1);
                        this.button3.setPosition(BattleHost.buttonPositions[0], BattleHost.buttonPositions[1]);
                        this.button9.setPosition(BattleHost.buttonPositions[2], BattleHost.buttonPositions[3]);
                        this.okButton = ImageLoader.loadSprite("", "button_ok.png", 1, 1);
                        this.okButton.setPosition(this.footerSprite.getX(), this.footerSprite.getY() - this.okButton.getHeight());
                        this.backButton = ImageLoader.loadSprite("", "button_back.png", 1, 1);
                        this.backButton.setPosition(this.footerSprite.getX() + this.footerSprite.getWidth() - this.backButton.getWidth(), this.footerSprite.getY() - this.backButton.getHeight());
                        newFilledArray(this.barX, this.barY, -2007556337);
                        ++this.initStep;
                        return;
                    }
                    case 9: {
                        this.canUseItems = new Vector();
                        this.itemCounts = new Vector();
                        this.skillList = new Vector();
                        this.rules = new BattleRules();
                        // Later steps and the battle read and change this shared inventory.
                        this.bag = GameMIDlet.instance.world;
                        ++this.initStep;
                        return;
                    }
                    case 10: {
                        // -1 loops the troop track until it is stopped; setState(2) then plays
                        // round 0 and initStep stays at 10 because state is no longer 0.
                        this.playMusic(this.battleMusic, -1);
                        this.setState((byte)2);
                        Action.fadeOutScreen(10);
                        MainCanvas.clearKeys();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                // Nothing else updates while the background slides: -16 halves to -8, -4, -2, -1
                // and then 0 under integer division.
                if (this.screenShift != 0) {
                    this.screenShift /= 2;
                    return;
                }
                this.tickAnim();
                // heroes that cannot be controlled attack a random monster
                if (this.heroes[this.currentHero].isConfused()) {
                    this.heroes[this.currentHero].defaultKind = 0;
                    this.heroes[this.currentHero].actionId = this.heroes[this.currentHero].playerData.getExtraC();
                    // The index may point at a fallen or hidden monster; phase 0 steps forward if
                    // the attack skill targets a single monster.
                    this.heroes[this.currentHero].rangeMax = (BattleHost.random.nextInt() >>> 16) % this.monsters.length;
                    this.advanceTurn();
                    return;
                }
                break;
            }
            case 2: {
                if (this.screenShift != 0) {
                    this.screenShift /= 2;
                    return;
                }
                this.tickAnim();
                this.updateFight();
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                // Defeat lasts 41 updates, a little over 1.3 seconds at 33 ms each, before the
                // battle stops.
                if (++this.idleTick > 40) {
                    this.stopGame();
                    System.gc();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Main loop of the battle; it runs until stopGame sets stopped, and a failure in one frame is
     * printed before the next frame runs.
     */
    public final void run() {
        while (!this.stopped) {
            ++this.frameCount;
            try {
                this.update();
                final int keyStates = this.view.getKeyStates();
                // After a key becomes pending, input is ignored for the next six frames, about 200
                // ms at this frame rate.
                if (++this.inputTick > 6) {
                    if (keyStates != 0) {
                        MainCanvas.latchKey(keyStates);
                    }
                    if (MainCanvas.hasPending()) {
                        this.inputTick = 0;
                    }
                    // Keys are checked in a fixed order and the first one consumed ends input
                    // handling for this frame.
                    switch (this.state) {
                        case 1: {
                            if (MainCanvas.consumeKey(1)) {
                                switch (this.subState) {
                                    // On the wheel keys 1 and 2 move along options 3, 0, 2 and
                                    // keys 4 and 8 along 4, 0, 1; pressing toward an option from
                                    // the opposite one returns to 0, and options 2, 1 and 4 are
                                    // reached only while items, skills or escape are allowed.
                                    case 0: {
                                        if (this.selectedAction == 2) {
                                            this.selectedAction = 0;
                                        }
                                        else {
                                            this.selectedAction = 3;
                                        }
                                        if (this.escaping) {
                                            this.clearMessage();
                                            this.escaping = false;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Monster targets wrap and skip fallen or hidden ones;
                                        // hero targets wrap without checks because the confirm
                                        // step validates them; a self target stays on the current
                                        // hero.
                                        if (this.targetType == 5) {
                                            do {
                                                --this.selectedTarget;
                                                if (this.selectedTarget < 0) {
                                                    this.selectedTarget = this.monsterCount - 1;
                                                }
                                            } while (isDead(this.monsters[this.selectedTarget]) || !this.monsters[this.selectedTarget].isSpriteVisible());
                                        }
                                        else if (this.targetType == 1 || this.targetType == 3) {
                                            --this.selectedTarget;
                                            if (this.selectedTarget < 0) {
                                                this.selectedTarget = this.heroCount - 1;
                                            }
                                        }
                                        else if (this.targetType == 7) {
                                            this.selectedTarget = this.currentHero;
                                        }
                                        this.clearMessage();
                                        break;
                                    }
                                    case 2: {
                                        if (this.skillCursor > 0) {
                                            final int n = this.skillCursor % this.skillsPerRow;
                                        }
                                        // Keys 1 and 2 wrap around the skill list and keys 4 and 8
                                        // stop at its ends; the row follows as cursor / 3.
                                        --this.skillCursor;
                                        if (this.skillCursor < 0) {
                                            this.skillCursor = this.skillTotal - 1;
                                            this.skillRow = this.skillRowCount - 1;
                                        }
                                        else {
                                            this.skillRow = this.skillCursor / this.skillsPerRow;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    case 3: {
                                        // The item cursor wraps and clamps the same way, with the
                                        // page as cursor / 3.
                                        --this.itemCursor;
                                        if (this.itemCursor < 0) {
                                            this.itemCursor = this.itemTotal - 1;
                                            this.itemPage = this.itemPageCount - 1;
                                        }
                                        else {
                                            this.itemPage = this.itemCursor / this.itemsPerPage;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            if (MainCanvas.consumeKey(2)) {
                                switch (this.subState) {
                                    case 0: {
                                        if (this.selectedAction == 3) {
                                            this.selectedAction = 0;
                                        }
                                        else if (this.heroes[this.currentHero].isItemAllowed()) {
                                            this.selectedAction = 2;
                                        }
                                        if (this.escaping) {
                                            this.clearMessage();
                                            this.escaping = false;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (this.targetType == 5) {
                                            do {
                                                ++this.selectedTarget;
                                                if (this.selectedTarget > this.monsterCount - 1) {
                                                    this.selectedTarget = 0;
                                                }
                                            } while (isDead(this.monsters[this.selectedTarget]) || !this.monsters[this.selectedTarget].isSpriteVisible());
                                        }
                                        else if (this.targetType == 1 || this.targetType == 3) {
                                            ++this.selectedTarget;
                                            if (this.selectedTarget > this.heroCount - 1) {
                                                this.selectedTarget = 0;
                                            }
                                        }
                                        else if (this.targetType == 7) {
                                            this.selectedTarget = this.currentHero;
                                        }
                                        this.clearMessage();
                                        break;
                                    }
                                    case 2: {
                                        if (this.skillCursor > 0) {
                                            final int n2 = (this.skillCursor + 1) % this.skillsPerRow;
                                        }
                                        ++this.skillCursor;
                                        if (this.skillCursor > this.skillTotal - 1) {
                                            this.skillCursor = 0;
                                            this.skillRow = 0;
                                        }
                                        else {
                                            this.skillRow = this.skillCursor / this.skillsPerRow;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    case 3: {
                                        ++this.itemCursor;
                                        if (this.itemCursor > this.itemTotal - 1) {
                                            this.itemCursor = 0;
                                            this.itemPage = 0;
                                        }
                                        else {
                                            this.itemPage = this.itemCursor / this.itemsPerPage;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            if (MainCanvas.consumeKey(4)) {
                                switch (this.subState) {
                                    case 0: {
                                        if (this.selectedAction == 4) {
                                            this.selectedAction = 0;
                                        }
                                        else if (this.heroes[this.currentHero].isSkillAllowed()) {
                                            this.selectedAction = 1;
                                        }
                                        if (this.escaping) {
                                            this.clearMessage();
                                            this.escaping = false;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (this.targetType == 5) {
                                            do {
                                                --this.selectedTarget;
                                                if (this.selectedTarget < 0) {
                                                    this.selectedTarget = this.monsterCount - 1;
                                                }
                                            } while (isDead(this.monsters[this.selectedTarget]) || !this.monsters[this.selectedTarget].isSpriteVisible());
                                        }
                                        else if (this.targetType == 1 || this.targetType == 3) {
                                            --this.selectedTarget;
                                            if (this.selectedTarget < 0) {
                                                this.selectedTarget = this.heroCount - 1;
                                            }
                                        }
                                        else if (this.targetType == 7) {
                                            this.selectedTarget = this.currentHero;
                                        }
                                        this.clearMessage();
                                        break;
                                    }
                                    case 2: {
                                        --this.skillCursor;
                                        if (this.skillCursor < 0) {
                                            this.skillCursor = 0;
                                            this.skillRow = 0;
                                        }
                                        else {
                                            this.skillRow = this.skillCursor / this.skillsPerRow;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    case 3: {
                                        --this.itemCursor;
                                        if (this.itemCursor < 0) {
                                            this.itemCursor = 0;
                                            this.itemPage = 0;
                                        }
                                        else {
                                            this.itemPage = this.itemCursor / this.itemsPerPage;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            if (MainCanvas.consumeKey(8)) {
                                switch (this.subState) {
                                    case 0: {
                                        if (this.selectedAction == 1) {
                                            this.selectedAction = 0;
                                        }
                                        else if (this.canEscape) {
                                            this.selectedAction = 4;
                                        }
                                        if (this.escaping) {
                                            this.clearMessage();
                                            this.escaping = false;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (this.targetType == 5) {
                                            do {
                                                ++this.selectedTarget;
                                                if (this.selectedTarget > this.monsterCount - 1) {
                                                    this.selectedTarget = 0;
                                                }
                                            } while (isDead(this.monsters[this.selectedTarget]) || !this.monsters[this.selectedTarget].isSpriteVisible());
                                        }
                                        else if (this.targetType == 1 || this.targetType == 3) {
                                            ++this.selectedTarget;
                                            if (this.selectedTarget > this.heroCount - 1) {
                                                this.selectedTarget = 0;
                                            }
                                        }
                                        else if (this.targetType == 7) {
                                            this.selectedTarget = this.currentHero;
                                        }
                                        this.clearMessage();
                                        break;
                                    }
                                    case 2: {
                                        ++this.skillCursor;
                                        if (this.skillCursor > this.skillTotal - 1) {
                                            this.skillCursor = this.skillTotal - 1;
                                            this.skillRow = this.skillRowCount - 1;
                                        }
                                        else {
                                            this.skillRow = this.skillCursor / this.skillsPerRow;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    case 3: {
                                        ++this.itemCursor;
                                        if (this.itemCursor > this.itemTotal - 1) {
                                            this.itemCursor = this.itemTotal - 1;
                                            this.itemPage = this.itemPageCount - 1;
                                        }
                                        else {
                                            this.itemPage = this.itemCursor / this.itemsPerPage;
                                        }
                                        this.needRedraw = true;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            // Confirm is key 16 or 64; if neither was pressed, back and page keys
                            // are handled instead and the frame's input ends.
                            if (!MainCanvas.consumeKey(16) && !MainCanvas.consumeKey(64)) {
                                if (MainCanvas.consumeKey(128)) {
                                    switch (this.subState) {
                                        case 0: {
                                            // step back to the previous hero and give back a reserved item
                                            if (this.currentHero > 0) {
                                                --this.currentHero;
                                                // The prompt steps back only to a hero who can act,
                                                // giving back the item that hero had taken;
                                                // otherwise the index is restored.
                                                if (isReady(this.heroes[this.currentHero]) && !isDead(this.heroes[this.currentHero])) {
                                                    if (this.heroes[this.currentHero].defaultKind == 2) {
                                                        final ItemStats item = ItemTable.getItem(this.heroes[this.currentHero].actionId);
                                                        this.bag.addItem(item.id, 1);
                                                    }
                                                }
                                                else {
                                                    ++this.currentHero;
                                                }
                                            }
                                            this.clearMessage();
                                            break;
                                        }
                                        case 1: {
                                            // Back from target choice returns to the wheel or list
                                            // that opened it.
                                            this.subState = this.lastSubState;
                                            this.needRedraw = true;
                                            this.drawMode = this.subState;
                                            this.clearMessage();
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            this.subState = 0;
                                            this.needRedraw = true;
                                            this.drawMode = this.subState;
                                            this.clearMessage();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Page keys move a whole row or page, clamped at the ends, and put
                                // the cursor on its first entry.
                                if (MainCanvas.consumeKey(512)) {
                                    switch (this.subState) {
                                        case 2: {
                                            if (--this.skillRow < 0) {
                                                this.skillRow = 0;
                                            }
                                            this.skillCursor = this.skillRow * this.skillsPerRow;
                                            break;
                                        }
                                        case 3: {
                                            if (--this.itemPage < 0) {
                                                this.itemPage = 0;
                                            }
                                            this.itemCursor = this.itemPage * this.itemsPerPage;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                if (MainCanvas.consumeKey(2048)) {
                                    switch (this.subState) {
                                        case 2: {
                                            if (++this.skillRow > this.skillRowCount - 1) {
                                                this.skillRow = this.skillRowCount - 1;
                                            }
                                            this.skillCursor = this.skillRow * this.skillsPerRow;
                                            break;
                                        }
                                        case 3: {
                                            if (++this.itemPage > this.itemPageCount - 1) {
                                                this.itemPage = this.itemPageCount - 1;
                                            }
                                            this.itemCursor = this.itemPage * this.itemsPerPage;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            // Remembers where confirm came from so back from target choice can
                            // return there.
                            this.lastSubState = this.subState;
                            switch (this.subState) {
                                case 0: {
                                    switch (this.selectedAction) {
                                        case 0: {
                                            // Attack always targets one monster, starting at the
                                            // first living visible one.
                                            this.selectedTarget = 0;
                                            while (isDead(this.monsters[this.selectedTarget]) || !this.monsters[this.selectedTarget].isSpriteVisible()) {
                                                ++this.selectedTarget;
                                            }
                                            this.targetType = 5;
                                            this.subState = 1;
                                            this.clearMessage();
                                            break;
                                        }
                                        case 1: {
                                            this.subState = 2;
                                            this.needRedraw = true;
                                            this.drawMode = 2;
                                            final int currentHero = this.currentHero;
                                            final Hero playerData = this.heroes[currentHero].playerData;
                                            this.skillList.removeAllElements();
                                            for (int size = playerData.getTagList().size(), i = 0; i < size; ++i) {
                                                this.skillList.addElement(SkillTable.getByKey((String)playerData.getTagList().elementAt(i)));
                                            }
                                            this.skillTotal = this.skillList.size();
                                            // The row count rounds up with a minimum of one: 7
                                            // skills give 7 / 3 = 2 plus 1 = 3 rows, no skills
                                            // give 1.
                                            this.skillRowCount = ((this.skillList.size() > 0) ? (this.skillList.size() / this.skillsPerRow) : 1);
                                            if (this.skillList.size() % this.skillsPerRow != 0) {
                                                ++this.skillRowCount;
                                            }
                                            this.skillRow = 0;
                                            this.skillCursor = 0;
                                            if (this.skillList.size() > 0) {
                                                this.clearMessage();
                                            }
                                            break;
                                        }
                                        case 2: {
                                            this.subState = 3;
                                            this.needRedraw = true;
                                            this.drawMode = 3;
                                            this.loadItemList();
                                            if (this.canUseItems.size() > 0) {
                                                this.clearMessage();
                                            }
                                            break;
                                        }
                                        case 3: {
                                            // Option 3 stores kind 3, which playback passes over
                                            // to the end-of-action step.
                                            this.heroes[this.currentHero].defaultKind = 3;
                                            this.advanceTurn();
                                            break;
                                        }
                                        case 4: {
                                            // Escape is rolled now for the whole party;
                                            // setState(2) shows the result instead of playing
                                            // turns.
                                            if (this.canEscape) {
                                                this.escaping = true;
                                                this.escaped = BattleRules.rollEscape(this.heroes, this.monsters);
                                                for (int j = 0; j < this.heroCount; ++j) {
                                                    this.heroes[j].defaultKind = 4;
                                                }
                                                this.setState((byte)2);
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    final ActorView actorView = this.heroes[this.currentHero];
                                    // The wheel option doubles as the command kind: 0 attack, 1
                                    // skill, 2 item.
                                    actorView.defaultKind = (byte)this.selectedAction;
                                    actorView.rangeMax = this.selectedTarget;
                                    // reject targets the chosen item or skill cannot be used on
                                    if (actorView.defaultKind == 2) {
                                        // Type 1 needs a living hero and type 3 a fallen one; on a
                                        // mismatch the prompt stays in target choice and
                                        // lastSubState is reset so back returns to the item or
                                        // skill list.
                                        if (this.currentItem.targetType == 1) {
                                            if (isDead(this.heroes[this.selectedTarget])) {
                                                this.lastSubState = 3;
                                                break;
                                            }
                                        }
                                        else if (this.currentItem.targetType == 3 && !isDead(this.heroes[this.selectedTarget])) {
                                            this.lastSubState = 3;
                                            break;
                                        }
                                    }
                                    else if (actorView.defaultKind == 1) {
                                        if (this.currentSkill.targetType == 1 && isDead(this.heroes[this.selectedTarget])) {
                                            this.lastSubState = 2;
                                            break;
                                        }
                                        if (this.currentSkill.targetType == 3 && !isDead(this.heroes[this.selectedTarget])) {
                                            this.lastSubState = 2;
                                            break;
                                        }
                                    }
                                    if (actorView.defaultKind == 2) {
                                        // The item leaves the bag now; setState(2) refunds one to
                                        // each living hero with an item command and phase 1 takes
                                        // one again when the action runs.
                                        this.bag.removeItem(this.currentItem.id, 1);
                                        actorView.actionId = this.currentItem.id;
                                        this.currentItem = null;
                                    }
                                    else if (actorView.defaultKind == 0) {
                                        // A basic attack uses the skill id from the hero's
                                        // getExtraC().
                                        actorView.actionId = actorView.playerData.getExtraC();
                                    }
                                    else if (actorView.defaultKind == 1) {
                                        actorView.actionId = this.currentSkill.value;
                                        this.currentSkill = null;
                                    }
                                    this.advanceTurn();
                                    break;
                                }
                                case 2: {
                                    if (this.skillList.size() > 0) {
                                        this.currentSkill = (Skill)this.skillList.elementAt(this.skillCursor);
                                        this.targetType = this.currentSkill.targetType;
                                        // Target choice opens only if the hero has enough MP;
                                        // otherwise the key does nothing.
                                        if (this.heroes[this.currentHero].playerData.getMp() >= this.currentSkill.mpCost) {
                                            this.selectedTarget = 0;
                                            if (this.targetType == 5) {
                                                while (isDead(this.monsters[this.selectedTarget]) || !this.monsters[this.selectedTarget].isSpriteVisible()) {
                                                    ++this.selectedTarget;
                                                }
                                            }
                                            else if (this.targetType == 7) {
                                                this.selectedTarget = this.currentHero;
                                            }
                                            this.subState = 1;
                                            this.clearMessage();
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (this.canUseItems.size() > 0) {
                                        // Items do not check the hero's MP; the target prompt
                                        // opens with the pointer on the first monster for type 5
                                        // or on the hero for type 7.
                                        this.currentItem = (ItemStats)this.canUseItems.elementAt(this.itemCursor);
                                        this.targetType = this.currentItem.targetType;
                                        this.selectedTarget = 0;
                                        if (this.targetType == 5) {
                                            while (isDead(this.monsters[this.selectedTarget]) || !this.monsters[this.selectedTarget].isSpriteVisible()) {
                                                ++this.selectedTarget;
                                            }
                                        }
                                        else if (this.targetType == 7) {
                                            this.selectedTarget = this.currentHero;
                                        }
                                        this.subState = 1;
                                        this.clearMessage();
                                        this.needRedraw = true;
                                        this.drawMode = 0;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Each pending key shows the next reward message; after the last one
                            // the battle stops.
                            if (MainCanvas.consumePending() && ++this.messageIndex > this.messages.size() - 1) {
                                this.stopGame();
                                System.gc();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // States 1 to 3 render every frame; state 0 draws nothing while loading.
                switch (this.state) {
                    case 1:
                    case 2:
                    case 3: {
                        this.render();
                        break;
                    }
                    case 4: {
                        // Defeat renders normally for 8 ticks, then redraws the prefilled overlay
                        // every third tick on top of the last frame instead of rendering.
                        if (this.idleTick <= 8) {
                            this.render();
                            break;
                        }
                        if (this.idleTick % 3 == 0) {
                            this.graphics.drawRGB(this.offscreen, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.view.flushGraphics();
                Thread.sleep(33L);
            }
            catch (Exception ex2) {
                System.err.println("run err!");
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Fills or sorts turnOrder: mode 0 sorts by speed, 1 shuffles, 2 and 3 list both sides with
     * jittered speeds, heroes or monsters first.
     */
    private void orderTurns(final byte b) {
        switch (b) {
            case 0: {
                // bubble sort by speed, fastest first
                for (int i = 0; i < this.turnCount - 1; ++i) {
                    for (int j = 0; j < this.turnCount - 1 - i; ++j) {
                        // Swapping only on a strictly lower speed keeps equal speeds in listed
                        // order: {hero 30, monster 45, hero 30} becomes {monster 45, hero 30, hero
                        // 30}.
                        if (this.turnOrder[j][2] < this.turnOrder[j + 1][2]) {
                            final int[] array = this.turnOrder[j];
                            this.turnOrder[j] = this.turnOrder[j + 1];
                            this.turnOrder[j + 1] = array;
                        }
                    }
                }
                return;
            }
            case 1: {
                // random order
                for (int k = 0; k < this.turnCount; ++k) {
                    // The speed column is zeroed so a zero marks a free slot while actors are
                    // placed.
                    this.turnOrder[k][2] = 0;
                }
                for (int l = 0; l < this.turnCount; ++l) {
                    int n;
                    // Probes from a random slot to the next free one, wrapping: with four slots
                    // and slot 2 taken, a roll of 2 lands on 3.
                    for (n = (BattleHost.random.nextInt() >>> 16) % this.turnCount; this.turnOrder[n][2] != 0; n = (n + 1) % this.turnCount) {}
                    if (l < this.heroCount) {
                        this.turnOrder[n][0] = 0;
                        this.turnOrder[n][1] = l;
                        // The stored speed both records the actor and marks the slot as taken.
                        this.turnOrder[n][2] = this.heroes[l].getSpeed();
                    }
                    else {
                        this.turnOrder[n][0] = 1;
                        this.turnOrder[n][1] = l - this.heroCount;
                        this.turnOrder[n][2] = this.monsters[l - this.heroCount].getSpeed();
                    }
                }
                return;
            }
            case 2: {
                // heroes listed first, speed varied by +-20%
                for (int n2 = 0; n2 < this.turnCount; ++n2) {
                    if (n2 < this.heroCount) {
                        this.turnOrder[n2][0] = 0;
                        this.turnOrder[n2][1] = n2;
                        this.turnOrder[n2][2] = this.heroes[n2].getSpeed();
                        final int[] array2 = this.turnOrder[n2];
                        final int n3 = 2;
                        // Jitter is -20 to +20 percent, truncated toward zero: speed 50 with a
                        // roll of 30 gets 50 * (30 - 20) / 100 = 5, giving 55.
                        array2[n3] += this.turnOrder[n2][2] * ((BattleHost.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                    else {
                        this.turnOrder[n2][0] = 1;
                        this.turnOrder[n2][1] = n2 - this.heroCount;
                        this.turnOrder[n2][2] = this.monsters[n2 - this.heroCount].getSpeed();
                        final int[] array3 = this.turnOrder[n2];
                        final int n4 = 2;
                        array3[n4] += this.turnOrder[n2][2] * ((BattleHost.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                }
                return;
            }
            case 3: {
                // monsters listed first, speed varied by +-20%
                for (int n5 = 0; n5 < this.turnCount; ++n5) {
                    if (n5 < this.monsterCount) {
                        this.turnOrder[n5][0] = 1;
                        this.turnOrder[n5][1] = n5;
                        this.turnOrder[n5][2] = this.monsters[n5].getSpeed();
                        final int[] array4 = this.turnOrder[n5];
                        final int n6 = 2;
                        array4[n6] += this.turnOrder[n5][2] * ((BattleHost.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                    else {
                        this.turnOrder[n5][0] = 0;
                        this.turnOrder[n5][1] = n5 - this.monsterCount;
                        this.turnOrder[n5][2] = this.heroes[n5 - this.monsterCount].getSpeed();
                        final int[] array5 = this.turnOrder[n5];
                        final int n7 = 2;
                        array5[n7] += this.turnOrder[n5][2] * ((BattleHost.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Replaces the current track with /music/<name> as MIDI when music is enabled; a null or blank
     * name only stops the old one. loopCount 1 plays once and -1 loops until stopped, as the MMAPI
     * Player defines.
     */
    private void playMusic(final String s, final int loopCount) {
        if (MainCanvas.musicOn) {
            this.stopMusic();
            try {
                if (s == null || s.trim().equals("")) {
                    return;
                }
                final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/music/").append(s).toString());
                this.music = Manager.createPlayer(resourceAsStream, "audio/midi");
                this.music.prefetch();
                this.music.setLoopCount(loopCount);
                ((VolumeControl)this.music.getControl("VolumeControl")).setLevel(MainCanvas.getMusicVolume());
                this.music.start();
                resourceAsStream.close();
            }
            catch (Exception ex) {
                System.err.println(new StringBuffer().append("load background music err ").append(s).toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws a bar of up to 53 one-pixel columns for n out of n2: 30 of 120 gives 30 * 10000 / 120
     * = 2500, then 2500 * 53 / 10000 = 13 columns. The first column uses frame 0, the last frame 2
     * and the rest frame 1; a value of zero draws nothing.
     */
    private static void drawGauge(final Graphics graphics, final Sprite sprite, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n == 0) {
            return;
        }
        // Dividing n by n2 first would truncate to 0 or 1, so the ratio is scaled by 10000 before
        // the division.
        final int length = n * 10000 / n2 * 53 / 10000;
        for (int n6 = n3; n6 < length + n3; ++n6) {
            if (n6 == n3) {
                sprite.setFrame(0);
            }
            else if (n6 == length + n3 - 1) {
                sprite.setFrame(2);
            }
            else {
                sprite.setFrame(1);
            }
            sprite.setPosition(n6, n4);
            sprite.paint(graphics);
        }
    }

    /**
     * Returns an n by n2 pixel array filled with n3.
     */
    private static int[] newFilledArray(final int n, final int n2, final int n3) {
        final int[] array = new int[n * n2];
        for (int i = 0; i < array.length; ++i) {
            array[i] = n3;
        }
        return array;
    }

    // bounce offsets for a number with the given digit count at the given animation step
    private int[] getDigitBounce(final int n, final int n2) {
        // The first key is the digit count, 0 for a miss; the second is the countdown from
        // damageNumberPos, which render sees from 12 or 14 down to 1. Each pattern has one offset
        // per digit; a step with no case returns null.
        switch (n) {
            case 0: {
                switch (n2) {
                    case 1: {
                        return this.skillPatterns[0];
                    }
                    case 2: {
                        return this.skillPatterns[0];
                    }
                    case 3: {
                        return this.skillPatterns[0];
                    }
                    case 4: {
                        return this.skillPatterns[1];
                    }
                    case 5: {
                        return this.skillPatterns[0];
                    }
                    case 6: {
                        return this.skillPatterns[1];
                    }
                    case 7: {
                        return this.skillPatterns[0];
                    }
                    case 8: {
                        return this.skillPatterns[1];
                    }
                    case 9: {
                        return this.skillPatterns[1];
                    }
                    case 10: {
                        return this.skillPatterns[1];
                    }
                    case 11: {
                        return this.skillPatterns[0];
                    }
                    case 12: {
                        return this.skillPatterns[0];
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (n2) {
                    case 1: {
                        return this.skillPatterns[0];
                    }
                    case 2: {
                        return this.skillPatterns[0];
                    }
                    case 3: {
                        return this.skillPatterns[0];
                    }
                    case 4: {
                        return this.skillPatterns[1];
                    }
                    case 5: {
                        return this.skillPatterns[0];
                    }
                    case 6: {
                        return this.skillPatterns[1];
                    }
                    case 7: {
                        return this.skillPatterns[0];
                    }
                    case 8: {
                        return this.skillPatterns[1];
                    }
                    case 9: {
                        return this.skillPatterns[2];
                    }
                    case 10: {
                        return this.skillPatterns[1];
                    }
                    case 11: {
                        return this.skillPatterns[0];
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (n2) {
                    case 1: {
                        return this.skillPatterns[3];
                    }
                    case 2: {
                        return this.skillPatterns[3];
                    }
                    case 3: {
                        return this.skillPatterns[3];
                    }
                    case 4: {
                        return this.skillPatterns[3];
                    }
                    case 5: {
                        return this.skillPatterns[5];
                    }
                    case 6: {
                        return this.skillPatterns[4];
                    }
                    case 7: {
                        return this.skillPatterns[5];
                    }
                    case 8: {
                        return this.skillPatterns[7];
                    }
                    case 9: {
                        return this.skillPatterns[9];
                    }
                    case 10: {
                        return this.skillPatterns[8];
                    }
                    case 11: {
                        return this.skillPatterns[6];
                    }
                    case 12: {
                        return this.skillPatterns[4];
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (n2) {
                    case 1: {
                        return this.skillPatterns[10];
                    }
                    case 2: {
                        return this.skillPatterns[10];
                    }
                    case 3: {
                        return this.skillPatterns[10];
                    }
                    case 4: {
                        return this.skillPatterns[10];
                    }
                    case 5: {
                        return this.skillPatterns[18];
                    }
                    case 6: {
                        return this.skillPatterns[17];
                    }
                    case 7: {
                        return this.skillPatterns[16];
                    }
                    case 8: {
                        return this.skillPatterns[17];
                    }
                    case 9: {
                        return this.skillPatterns[16];
                    }
                    case 10: {
                        return this.skillPatterns[15];
                    }
                    case 11: {
                        return this.skillPatterns[14];
                    }
                    case 12: {
                        return this.skillPatterns[13];
                    }
                    case 13: {
                        return this.skillPatterns[12];
                    }
                    case 14: {
                        return this.skillPatterns[11];
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (n2) {
                    case 1: {
                        return this.skillPatterns[19];
                    }
                    case 2: {
                        return this.skillPatterns[19];
                    }
                    case 3: {
                        return this.skillPatterns[19];
                    }
                    case 4: {
                        return this.skillPatterns[19];
                    }
                    case 5: {
                        return this.skillPatterns[27];
                    }
                    case 6: {
                        return this.skillPatterns[26];
                    }
                    case 7: {
                        return this.skillPatterns[25];
                    }
                    case 8: {
                        return this.skillPatterns[26];
                    }
                    case 9: {
                        return this.skillPatterns[25];
                    }
                    case 10: {
                        return this.skillPatterns[24];
                    }
                    case 11: {
                        return this.skillPatterns[23];
                    }
                    case 12: {
                        return this.skillPatterns[22];
                    }
                    case 13: {
                        return this.skillPatterns[21];
                    }
                    case 14: {
                        return this.skillPatterns[20];
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return null;
    }

    // draws a number right to left starting at the given position
    private static void drawNumber(final Graphics graphics, final Sprite sprite, final int n, final int n2, final int n3) {
        // The given x is where the lowest digit goes and each further digit moves one sprite width
        // left: 205 paints 5 at x, 0 at x - w and 2 at x - 2w. Zero paints a single 0 and negative
        // values paint nothing.
        sprite.setPosition(n2, n3);
        if (n == 0) {
            sprite.setFrame(0);
            sprite.paint(graphics);
            return;
        }
        int n4 = n;
        while (n4 > 0) {
            sprite.setFrame(n4 % 10);
            sprite.paint(graphics);
            sprite.move(-sprite.getWidth(), 0);
            n4 /= 10;
        }
    }

    /**
     * Returns the first frame of a monster sheet as ARGB; the image width divided by n, the frame
     * count, gives the frame width.
     */
    public final int[] loadMonsterPixels(final String s, final int n, final int n2) {
        Image tmpImage = null;
        try {
            tmpImage = ImageLoader.loadTmpImage("/img_mdat", s);
        }
        catch (Exception ex) {
            System.err.println("load monster err!!");
            ex.printStackTrace();
        }
        final int n3 = tmpImage.getWidth() / n;
        final int[] rgb = new int[tmpImage.getHeight() * n3];
        tmpImage.getRGB(rgb, 0, n3, 0, 0, n3, tmpImage.getHeight());
        for (int i = 0; i < rgb.length; ++i) {
            // -1 is an opaque pixel with every bit set; 16777215 is the same colour with alpha 0,
            // so drawRGB with alpha processing skips it and the tint below leaves it alone.
            if (rgb[i] == -1) {
                rgb[i] = 16777215;
            }
        }
        // A tint of 0 returns the plain frame, which the death and escape fades use.
        if (n2 == 0) {
            return rgb;
        }
        // tint every non-transparent pixel with the given color
        final int n4 = n2;
        final int[] array = rgb;
        for (int n5 = 0; n5 < array.length; ++n5) {
            if (array[n5] >>> 24 != 0) {
                array[n5] = n4;
            }
        }
        return array;
    }

    /**
     * Lowers the alpha of each non-transparent pixel by n in place, floored at 0, and returns the
     * same array with colours kept; with n = 50 an alpha of 255 reaches 0 after six calls.
     */
    public static int[] fadeAlpha(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            final int n2 = array[i] >>> 24;
            if (n2 != 0) {
                int n3 = n2 - n;
                if (n3 < 0) {
                    n3 = 0;
                }
                array[i] = ((array[i] & 0xFFFFFF) | n3 << 24);
            }
        }
        return array;
    }

    /**
     * Ends the battle: music stops and run() returns after finishing the current frame.
     */
    final void stopGame() {
        this.stopMusic();
        this.stopped = true;
    }

    /**
     * State 0 is Player.CLOSED, so a closed player is skipped; a failing stop is printed and the
     * player is still closed and released.
     */
    private void stopMusic() {
        if (this.music != null && this.music.getState() != 0) {
            try {
                this.music.stop();
            }
            catch (MediaException ex) {
                System.err.println("music of background is field in closeMusic()!");
                ex.printStackTrace();
            }
            this.music.close();
            this.music = null;
        }
    }

    // monster AI: picks a skill by weight and a target
    private void decideAction(final ActorView[] array, final int n, final ActorView[] array2) {
        // A monster whose getDepth() is 0 or less keeps its previous command.
        if (array[n].playerData.getDepth() <= 0) {
            return;
        }
        final int n2 = (BattleHost.random.nextInt() >>> 16) % 100 + 1;
        if (n2 <= 0) {
            array[n].defaultKind = 4;
            return;
        }
        // Without skill tags there is nothing to choose, so the previous command stays.
        if (array[n].playerData.getTagList().size() == 0) {
            return;
        }
        // getItemList holds one Integer weight per tag in the same order: weights {60, 40} pick
        // tag 0 on rolls 0 to 59 and tag 1 on 60 to 99.
        final Vector itemList = array[n].playerData.getItemList();
        int n4 = 0;
        int n3 = 0;
        int n5 = 0;
        for (int i = 0; i < itemList.size(); ++i) {
            n4 += ((Integer)itemList.elementAt(i)).intValue();
        }
        int chosen;
        // A zero total falls back to tag 0.
        if (n4 != 0) {
            final int n6 = (BattleHost.random.nextInt() >>> 16) % n4;
            int j = 0;
            while (true) {
                if (j >= itemList.size()) {
                    chosen = 0;
                    break;
                }
                n5 += ((Integer)itemList.elementAt(j)).intValue();
                if (n3 <= n6 && n6 < n5) {
                    chosen = j;
                    break;
                }
                n3 = n5;
                ++j;
            }
        }
        else {
            chosen = 0;
        }
        Skill byKey;
        while ((byKey = SkillTable.getByKey((String)array[n].playerData.getTagList().elementAt(chosen))) == null) {}
        array[n].actionId = byKey.value;
        // Target types are absolute: type 1 picks among the heroes, type 5 among the monster's own
        // side, and all-target types store 0.
        switch (byKey.targetType) {
            case 1: {
                array[n].rangeMax = pickTarget(array2);
                break;
            }
            case 2: {
                array[n].rangeMax = 0;
                break;
            }
            case 5: {
                array[n].rangeMax = pickTarget(array);
                break;
            }
            case 6: {
                array[n].rangeMax = 0;
                break;
            }
            default: {
                break;
            }
        }
        // Tag 0 is the basic attack, kind 0; any other tag is a skill, kind 1.
        if (chosen == 0) {
            array[n].defaultKind = 0;
            return;
        }
        array[n].defaultKind = 1;
    }

    // random target, or the one with the most or the least health
    private static int pickTarget(final ActorView[] array) {
        // Roll 1 to 100: 1 to 39 takes roll % length, 40 to 69 the living actor with the most HP,
        // 70 to 100 the living one with the least. Index 0 starts as the candidate even when
        // fallen; phase 0 moves a single-target pick off a fallen actor. With HP {40, 90, 10}, a
        // roll of 55 gives 1 and a roll of 80 gives 2.
        int n = 0;
        final int n2 = (BattleHost.random.nextInt() >>> 16) % 100 + 1;
        if (n2 < 40) {
            n = n2 % array.length;
        }
        else if (n2 >= 40 && n2 < 70) {
            for (int i = 0; i < array.length; ++i) {
                if (array[i].getFrameState() != 2 && array[i].playerData.getHp() > array[n].playerData.getHp()) {
                    n = i;
                }
            }
        }
        else {
            for (int j = 0; j < array.length; ++j) {
                if (array[j].getFrameState() != 2 && array[j].playerData.getHp() < array[n].playerData.getHp()) {
                    n = j;
                }
            }
        }
        return n;
    }
}
