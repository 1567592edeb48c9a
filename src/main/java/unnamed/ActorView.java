/*
 * Keeps the on-screen state of one battler: its Sprite, position, hero data and a Vector of
 * BattleState entries. updateSprite is the central step. It clamps hp and mp to maxima scaled by
 * those entries, picks a frame state from the hp ratio, loads the image for the mode and state
 * when needed, and then applies the frame sequence and the position. The update* methods recompute
 * the skill, item and confusion flags from the same entries, so they must be called again after
 * the entries change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ActorView {
    private Sprite sprite;
    public Hero playerData;
    private int posX = 0;
    private int posY = 0;
    private byte frameState;
    private int[] slotValues = new int[4];
    private int[] frameTable;
    private int stepIndex;
    private boolean active = true;
    private boolean skillAllowed = true;
    private boolean itemAllowed = true;
    private boolean confused = false;
    boolean enabled = true;
    byte defaultKind = 5;
    int actionId;
    int rangeMax;
    Vector entries = new Vector();
    boolean undying = false;
    private int mode;
    private Sprite overlay;

    static {
        // Lookup tables that are built here but never stored
        int[] rowTable = new int[16];
        rowTable[4] = 1;
        rowTable[5] = 1;
        rowTable[6] = 1;
        rowTable[7] = 1;
        rowTable[8] = 2;
        rowTable[9] = 2;
        rowTable[10] = 2;
        rowTable[11] = 2;
        rowTable[12] = 3;
        rowTable[13] = 3;
        rowTable[14] = 3;
        rowTable[15] = 3;
        int[] flagTable = new int[16];
        flagTable[8] = 1;
        flagTable[9] = 1;
        flagTable[10] = 1;
        flagTable[11] = 1;
        flagTable[12] = 1;
        flagTable[13] = 1;
        flagTable[14] = 1;
        flagTable[15] = 1;
    }

    public final Sprite getPlaceholderSprite() {
        return null;
    }

    public final Sprite getOverlay() {
        return this.overlay;
    }

    public final void setOverlay(Sprite overlay) {
        this.overlay = overlay;
    }

    public final Vector getEntries() {
        return this.entries;
    }

    public final void clampStats() {
        // Each value is clamped into [0, max], where the max comes from the entries. For example,
        // with getMaxHealth 120, an hp of 150 becomes 120 and an hp of -5 becomes 0.
        this.playerData.setHp(Math.max(Math.min(this.playerData.getHp(), getMaxHealth()), 0));
        this.playerData.setMp(Math.max(Math.min(this.playerData.getMp(), getMaxStamina()), 0));
    }

    public final void updateSprite() {
        String str;
        clampStats();
        int oldState = this.frameState;
        StringBuffer buf = new StringBuffer();
        // A true result from hasActive zeroes hp before the undying check runs, so an undying
        // actor still ends at 1 hp rather than dead.
        if (BattleState.hasActive(this.entries)) {
            this.playerData.setHp(0);
        }
        if (this.undying && this.playerData.getHp() <= 0) {
            this.playerData.setHp(1);
        }
        // The thresholds use integer division. With a max of 90 the cut is 30: hp 31 gives state
        // 0, hp 30 gives state 1, and hp 0 or below gives state 2.
        if (this.playerData.getHp() > getMaxHealth() / 3) {
            this.frameState = 0;
        } else if (this.playerData.getHp() <= 0) {
            if (this.mode == 1) {
                this.sprite.setVisible(false);
            }
            this.frameState = 2;
            // Death drops every entry, so the later hasFlagged check and the stat sums see an
            // empty Vector.
            this.entries.removeAllElements();
        } else {
            this.frameState = 1;
        }
        // This overrides the hp-based choice with state 1.
        if (BattleState.hasFlagged(this.entries)) {
            this.frameState = 1;
        }
        // In state 2, newFrames stays null, so the sprite keeps its default frame order.
        int frameId = 1;
        int[] newFrames = null;
        if (this.mode == 0) {
            switch (this.frameState) {
                case 0:
                    buf.append(this.playerData.portrait);
                    frameId = this.playerData.getLevelA();
                    newFrames = this.playerData.levelStats;
                    break;
                case 1:
                    buf.append(this.playerData.animation);
                    frameId = this.playerData.getLevelB();
                    newFrames = this.playerData.levelCaps;
                    break;
                case 2:
                    str = this.playerData.icon;
                    buf.append(str);
                    frameId = this.playerData.getLevelC();
                    break;
                default:
                    break;
            }
        } else {
            frameId = this.playerData.getLevelG();
            newFrames = this.playerData.getSlots();
            buf.append("monster/");
            str = this.playerData.name;
            buf.append(str);
        }
        // For mode 0 each state has its own image, so a state change discards the sprite to force
        // a reload. In other modes the cached sprite is reused across states.
        if (this.mode == 0 && oldState != this.frameState) {
            this.sprite = null;
        }
        if (this.mode == 0) {
            if (this.sprite == null) {
                // The key joins the per-state hero image name; frameId is passed to the loader as
                // its grid parameter.
                this.sprite = ImageLoader.loadSpriteGrid("/img_hdat", buf.toString(), frameId, 1);
            }
        } else if (this.mode == 1 && this.sprite == null) {
            this.sprite = ImageLoader.loadSpriteGrid("/img_mdat", this.playerData.name, frameId, 1);
        }
        // The frame sequence is applied on every update, not only after a reload, so a changed
        // level table takes effect at once.
        if (newFrames != null) {
            this.sprite.setFrameSequence(newFrames);
        }
        Layer layer = this.sprite;
        int i = this.posX;
        int i2 = this.posY;
        // The position is reapplied on each call, so setPosX or setPosY only show after the next
        // updateSprite.
        layer.setPosition(i, i2);
    }

    public final int getMaxHealth() {
        int[] it = BattleState.sumStats(this.entries);
        // Element 0 of sumStats acts as a percentage. A total of 200 with it[0] = 150 gives
        // 200*150/100 = 300. Multiplying first keeps precision, and the result is truncated.
        return this.playerData.getTotalMaxHp(this.mode) * it[0] / 100;
    }

    public final int getMaxStamina() {
        int[] it = BattleState.sumStats(this.entries);
        // Same percentage scaling as getMaxHealth, using element 1 of the summed stats.
        return this.playerData.getTotalMaxMp() * it[1] / 100;
    }

    public final int getSpeed() {
        int[] it = BattleState.sumStats(this.entries);
        // Same scaling, using element 4 of the summed stats against the hero's total luck.
        return this.playerData.getTotalLuck() * it[4] / 100;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setActive(boolean isActive) {
        this.active = isActive;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public final int getStepIndex() {
        return this.stepIndex;
    }

    public final void setSlotValues(int[] slotValues) {
        this.slotValues = slotValues;
    }

    public final int getSlotValue(int i) {
        return this.slotValues[i];
    }

    public final int[] getSlotValues() {
        return this.slotValues;
    }

    public final void setFrameTable(int[] animFrames) {
        this.frameTable = animFrames;
    }

    public final int getFrame(int i) {
        return this.frameTable[i];
    }

    public final void setFrameState(byte state) {
        this.frameState = state;
    }

    public final int getFrameState() {
        return this.frameState;
    }

    public final void setPosX(int x) {
        this.posX = x;
    }

    public final void setPosY(int y) {
        this.posY = y;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final Sprite getSprite() {
        return this.sprite;
    }

    public final void setSprite(Sprite newSprite) {
        this.sprite = newSprite;
    }

    public final void paint(Graphics g) {
        if (this.sprite == null) {
            return;
        }
        // Each paint first advances one frame, so the animation speed follows how often paint is
        // called.
        this.sprite.nextFrame();
        this.sprite.paint(g);
    }

    public final boolean isSpriteVisible() {
        if (this.sprite == null) {
            return false;
        }
        return this.sprite.isVisible();
    }

    public final void setSpriteVisible(boolean visible) {
        if (this.sprite == null) {
            return;
        }
        this.sprite.setVisible(visible);
    }

    public final void advanceFrame() {
        if (this.sprite == null) {
            return;
        }
        this.sprite.nextFrame();
    }

    public final boolean isSkillAllowed() {
        return this.skillAllowed;
    }

    /**
     * The result is false as soon as any entry has code 1, and true for an empty Vector.
     * isSkillAllowed only shows the value from the last call.
     */
    public final void updateSkillAllowed() {
        boolean z = true;
        Vector vector = this.entries;
        int i = 0;
        while (true) {
            if (i >= vector.size()) {
                break;
            } else if (((BattleState) vector.elementAt(i)).code == 1) {
                z = false;
                break;
            } else {
                i++;
            }
        }
        this.skillAllowed = z;
    }

    public final boolean isItemAllowed() {
        return this.itemAllowed;
    }

    /**
     * Same scan as updateSkillAllowed, blocking items when any entry has code 5.
     */
    public final void updateItemAllowed() {
        boolean z = true;
        Vector vector = this.entries;
        int i = 0;
        while (true) {
            if (i >= vector.size()) {
                break;
            } else if (((BattleState) vector.elementAt(i)).code == 5) {
                z = false;
                break;
            } else {
                i++;
            }
        }
        this.itemAllowed = z;
    }

    public final boolean isConfused() {
        return this.confused;
    }

    public final void updateConfused() {
        // The flag is set when an entry with code 6 is present.
        this.confused = BattleState.hasCode(this.entries, 6);
    }
}
