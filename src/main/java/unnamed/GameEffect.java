/*
 * Holds the settings for one scripted battle effect and carries it out on a shared FightScene. A
 * caller builds it with a code and the scene, fills in the fields that the chosen action reads,
 * then calls that action method. The actions change HP, MP, states or stats, restore or swap
 * actors, transform or reveal a monster, switch music or background, show paged text, play an
 * animation, shake the background or force an actor's turn. Battle heroes are chosen by
 * playerData.getDepth() == team, and monsters by array position == index, unless applyToAll is
 * set. Many actions block the calling thread: they draw a frame, flush the view and sleep in a
 * loop until done.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

import main.BattleHost;
import main.GameMIDlet;

/**
 * Most fields are read by only one or two of the action methods; the rest keep their constructor
 * defaults or zero.
 */
public final class GameEffect
{
    /**
     * Set only by the constructor and exposed through getCode, so it identifies the effect to the
     * caller.
     */
    private int code;

    public final int getCode() {
        return this.code;
    }

    public final void setImageName(final String imageName) {
        this.imageName = imageName;
    }

    public final void setMusicName(final String musicName) {
        this.musicName = musicName;
    }

    public final boolean isMusicOff() {
        return this.musicOff;
    }

    public final void setMusicOff(final boolean musicOff) {
        this.musicOff = musicOff;
    }

    public final void setFadeOut(final boolean fadeOut) {
        this.fadeOut = fadeOut;
    }

    public final void setFadeIn(final boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public final void setSpriteId(final int spriteId) {
        this.spriteId = spriteId;
    }

    public final void setItemName(final String itemName) {
        this.itemName = itemName;
    }

    public final void setText(final String text) {
        this.text = text;
    }

    /**
     * Heroes in the battle view are matched against this through getDepth(); changeHeroSkill
     * instead passes it to findById as a hero id.
     */
    public final void setTeam(final int n) {
        this.team = n;
    }

    public final void setTargetId(final int targetId) {
        this.targetId = targetId;
    }

    /**
     * Position in screen.monsters for the single-target monster actions; a value outside the array
     * makes the changeMonster loops touch nothing.
     */
    public final void setIndex(final int index) {
        this.index = index;
    }

    /**
     * Magnitude only; the increase flag decides whether it is added or subtracted.
     */
    public final void setStep(final int step) {
        this.step = step;
    }

    public final boolean isApplyToAll() {
        return this.applyToAll;
    }

    public final void setApplyToAll(final boolean applyToAll) {
        this.applyToAll = applyToAll;
    }

    public final void setIncrease(final boolean increase) {
        this.increase = increase;
    }

    /**
     * Read by changeHp: when true a result at or below zero becomes 0, otherwise it is floored at
     * 1.
     */
    public final void setAllowZero(final boolean allowZero) {
        this.allowZero = allowZero;
    }

    public final void setStateId(final int stateId) {
        this.stateId = stateId;
    }

    /**
     * Chooses which stat changeHeroStat and changeMonsterStat adjust.
     */
    public final void setStatType(final byte statType) {
        this.statType = statType;
    }

    public final void setAnimName(final String animName) {
        this.animName = animName;
    }

    /**
     * The array is handed to Sprite.setFrameSequence by playAnimation; null keeps the sprite's
     * default order.
     */
    public final void setFrameSequence(final int[] frameSequence) {
        this.frameSequence = frameSequence;
    }

    public final void setOffsetX(final int offsetX) {
        this.offsetX = offsetX;
    }

    public final void setFrameWidth(final int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public final void setFrameDelay(final long frameDelay) {
        this.frameDelay = frameDelay;
    }

    public final void setFrameHeight(final int frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * Number of frames playAnimation paints. When loopBack is set, playAnimation adds one to this
     * field, and the stored count keeps that extra frame on later calls.
     */
    public final void setFrameCount(final int frameCount) {
        this.frameCount = frameCount;
    }

    public final void setOffsetY(final int n) {
        this.offsetY = n;
    }

    public final void setLoopBack(final boolean loopBack) {
        this.loopBack = loopBack;
    }

    /**
     * Used as a modulus in shakeBackground, so it must be at least 1; each random offset falls in
     * 1..bounceRange pixels.
     */
    public final void setBounceRange(final int bounceRange) {
        this.bounceRange = bounceRange;
    }

    public final void setBounceDelay(final long bounceDelay) {
        this.bounceDelay = bounceDelay;
    }

    /**
     * shakeBackground stops only when its frame counter equals this value, so it must be at least
     * 1.
     */
    public final void setBounceFrames(final int bounceFrames) {
        this.bounceFrames = bounceFrames;
    }

    public final int getScope() {
        return this.scope;
    }

    /**
     * forceAction reads 0 as "pick a hero by team" and 1 as "pick a monster by index"; any other
     * value makes it return without acting.
     */
    public final void setScope(final int scope) {
        this.scope = scope;
    }

    /**
     * A target position for forceAction; -1 asks for a random position on the opposing side
     * instead.
     */
    public final void setFixedPosition(final int fixedPosition) {
        this.fixedPosition = fixedPosition;
    }

    public final void setEffectId(final int effectId) {
        this.effectId = effectId;
    }

    /**
     * When true, forceAction runs the forced turn at once by moving the actor into the current
     * turn slot.
     */
    public final void setSwapOrder(final boolean swapOrder) {
        this.swapOrder = swapOrder;
    }

    public final byte getActionType() {
        return this.actionType;
    }

    /**
     * forceAction's kind of action: 0 takes the action id from the actor's getExtraC, 1 uses
     * effectId as a skill id.
     */
    public final void setActionType(final byte actionType) {
        this.actionType = actionType;
    }

    /**
     * Defaults give about 30 frames per second (33 ms) for animations and shakes, a 5-frame shake
     * of up to 5 pixels, and an increase applied to every target.
     */
    public GameEffect(final int code, final FightScene screen) {
        this.step = 0;
        this.applyToAll = true;
        this.increase = true;
        this.allowZero = false;
        this.statType = 0;
        this.frameDelay = 33L;
        this.offsetX = 0;
        this.offsetY = 0;
        this.loopBack = false;
        this.active = true;
        this.bounceRange = 5;
        this.bounceDelay = 33L;
        this.bounceFrames = 5;
        this.code = code;
        this.screen = screen;
    }

    /**
     * The signed delta is the step, negated when increase is false: step 30 with increase false
     * gives -30 to each chosen hero.
     */
    public final void changeHeroHp() {
        final int n = this.increase ? this.step : (-1 * this.step);
        final ActorView[] heroes = this.screen.heroes;
        if (this.applyToAll) {
            for (int i = 0; i < heroes.length; ++i) {
                this.changeHp(heroes[i], n);
                heroes[i].updateSprite();
            }
        }
        else {
            for (int j = 0; j < heroes.length; ++j) {
                if (heroes[j].playerData.getDepth() == this.team) {
                    this.changeHp(heroes[j], n);
                    heroes[j].updateSprite();
                }
            }
        }
        // Setting needRedraw before render makes the scene repaint the changed bars, and the flush
        // puts that frame on screen.
        this.screen.needRedraw = true;
        this.screen.render();
        this.screen.view.flushGraphics();
    }

    /**
     * Actors already at 0 HP are skipped, so this never revives anyone. A sum at or below zero is
     * floored: with HP 20 and n = -30 the result is 1, or 0 when allowZero is set.
     */
    private void changeHp(final ActorView actorView, final int n) {
        final int n2 = actorView.playerData.getHp() + n;
        if (actorView.playerData.getHp() == 0) {
            return;
        }
        actorView.playerData.setHp((n2 > 0) ? n2 : (this.allowZero ? 0 : 1));
        actorView.updateSprite();
    }

    /**
     * Same delta rule as changeHeroHp, but this method neither renders nor flushes the view
     * itself.
     */
    public final void changeMonsterHp() {
        final int n = this.increase ? this.step : (-1 * this.step);
        final ActorView[] monsters = this.screen.monsters;
        if (this.applyToAll) {
            for (int i = 0; i < monsters.length; ++i) {
                this.changeHp(monsters[i], n);
            }
        }
        else {
            for (int j = 0; j < monsters.length; ++j) {
                if (j == this.index) {
                    this.changeHp(monsters[j], n);
                }
            }
        }
    }

    public final void changeHeroMp() {
        final int n = this.increase ? this.step : (-1 * this.step);
        final ActorView[] heroes = this.screen.heroes;
        if (this.applyToAll) {
            for (int i = 0; i < heroes.length; ++i) {
                changeMp(heroes[i], n);
            }
        }
        else {
            for (int j = 0; j < heroes.length; ++j) {
                if (heroes[j].playerData.getDepth() == this.team) {
                    changeMp(heroes[j], n);
                }
            }
        }
        this.screen.needRedraw = true;
        this.screen.render();
        this.screen.view.flushGraphics();
    }

    /**
     * Unlike changeHp, defeated actors are included and there is no floor here; the raw sum is
     * stored before clampStats runs.
     */
    private static void changeMp(final ActorView actorView, final int n) {
        final int n2 = actorView.playerData.getMp() + n;
        actorView.playerData.setMp(n2);
        actorView.clampStats();
    }

    public final void changeMonsterMp() {
        final int n = this.increase ? this.step : (-1 * this.step);
        final ActorView[] monsters = this.screen.monsters;
        if (this.applyToAll) {
            for (int i = 0; i < monsters.length; ++i) {
                changeMp(monsters[i], n);
            }
        }
        else {
            for (int j = 0; j < monsters.length; ++j) {
                if (j == this.index) {
                    changeMp(monsters[j], n);
                }
            }
        }
    }

    /**
     * The state id goes in the third argument when increase is true and in the second otherwise,
     * with null in the other slot. This lets one flag choose which list of
     * BattleState.changeStates receives it.
     */
    public final void changeHeroStates() {
        final ActorView[] heroes = this.screen.heroes;
        if (this.applyToAll) {
            for (int i = 0; i < heroes.length; ++i) {
                BattleState.changeStates(heroes[i].getEntries(), this.increase ? null : new int[] { this.stateId }, this.increase ? new int[] { this.stateId } : null, this.screen);
            }
        }
        else {
            for (int j = 0; j < heroes.length; ++j) {
                if (heroes[j].playerData.getDepth() == this.team) {
                    BattleState.changeStates(heroes[j].getEntries(), this.increase ? null : new int[] { this.stateId }, this.increase ? new int[] { this.stateId } : null, this.screen);
                }
            }
        }
    }

    public final void changeMonsterStates() {
        final ActorView[] monsters = this.screen.monsters;
        if (this.applyToAll) {
            for (int i = 0; i < monsters.length; ++i) {
                BattleState.changeStates(monsters[i].getEntries(), this.increase ? null : new int[] { this.stateId }, this.increase ? new int[] { this.stateId } : null, this.screen);
            }
        }
        else {
            for (int j = 0; j < monsters.length; ++j) {
                if (j == this.index) {
                    BattleState.changeStates(monsters[j].getEntries(), this.increase ? null : new int[] { this.stateId }, this.increase ? new int[] { this.stateId } : null, this.screen);
                }
            }
        }
    }

    /**
     * Clears every state entry and refills HP and MP to the actor's maximums. Unlike changeHp,
     * this also brings back heroes at 0 HP.
     */
    public final void recoverHeroes() {
        final ActorView[] heroes = this.screen.heroes;
        if (this.applyToAll) {
            for (int i = 0; i < heroes.length; ++i) {
                heroes[i].getEntries().removeAllElements();
                heroes[i].playerData.setHp(heroes[i].getMaxHealth());
                heroes[i].playerData.setMp(heroes[i].getMaxStamina());
                heroes[i].updateSprite();
            }
        }
        else {
            for (int j = 0; j < heroes.length; ++j) {
                if (heroes[j].playerData.getDepth() == this.team) {
                    heroes[j].getEntries().removeAllElements();
                    heroes[j].playerData.setHp(heroes[j].getMaxHealth());
                    heroes[j].playerData.setMp(heroes[j].getMaxStamina());
                    heroes[j].updateSprite();
                }
            }
        }
    }

    /**
     * Besides a full refill, this shows the sprite again and drops that slot's flashPixels buffer.
     * It relies on flashPixels having at least as many slots as there are monsters.
     */
    public final void recoverMonsters() {
        final ActorView[] monsters = this.screen.monsters;
        if (this.applyToAll) {
            for (int i = 0; i < monsters.length; ++i) {
                monsters[i].getEntries().removeAllElements();
                monsters[i].playerData.setHp(monsters[i].getMaxHealth());
                monsters[i].playerData.setMp(monsters[i].getMaxStamina());
                monsters[i].setSpriteVisible(true);
                monsters[i].updateSprite();
                this.screen.flashPixels[i] = null;
            }
        }
        else {
            for (int j = 0; j < monsters.length; ++j) {
                if (j == this.index) {
                    monsters[j].getEntries().removeAllElements();
                    monsters[j].playerData.setHp(monsters[j].getMaxHealth());
                    monsters[j].playerData.setMp(monsters[j].getMaxStamina());
                    monsters[j].setSpriteVisible(true);
                    monsters[j].updateSprite();
                    this.screen.flashPixels[j] = null;
                }
            }
        }
    }

    /**
     * Works on the global hero record found by id, not on the battle view. Adding does nothing
     * when itemName is already in the tag list. Removing deletes only the first match, and does
     * nothing when there is none.
     */
    public final void changeHeroSkill() {
        final Hero hero;
        if ((hero = GameMIDlet.instance.screen.findById(this.team)) == null) {
            return;
        }
        final Vector list = hero.getTagList();
        if (this.increase) {
            for (int i = 0; i < list.size(); ++i) {
                if (((String)list.elementAt(i)).equals(this.itemName)) {
                    return;
                }
            }
            hero.getTagList().addElement(this.itemName);
            return;
        }
        for (int j = 0; j < list.size(); ++j) {
            if (((String)list.elementAt(j)).equals(this.itemName)) {
                list.removeElementAt(j);
                return;
            }
        }
    }

    /**
     * Dissolves a monster into another. A pixel copy of the current sprite is drawn over the scene
     * ten times, 100 ms apart, and each time it goes through fadeAlpha with 25. On the tenth frame
     * the monster's data is replaced by MonsterTable.getMonster(spriteId) and its sprite is
     * rebuilt.
     */
    public final void transformMonster() {
        this.screen.flashPixels[this.index] = this.screen.loadMonsterPixels(this.screen.monsters[this.index].playerData.name, this.screen.monsters[this.index].playerData.getLevelG(), 0);
        this.screen.monsters[this.index].setSpriteVisible(false);
        // n2 is the done flag and n3 counts the fade frames.
        int n2 = 0;
        int n3 = 0;
        // The size and position are taken before the swap so drawRGB matches the pixel copy, which
        // has the old sprite's dimensions.
        final int width = this.screen.monsters[this.index].getSprite().getWidth();
        final int height = this.screen.monsters[this.index].getSprite().getHeight();
        final int x = this.screen.monsters[this.index].getSprite().getX();
        final int y = this.screen.monsters[this.index].getSprite().getY();
        while (n2 == 0) {
            this.drawBackgroundAndSprites();
            this.screen.graphics.drawRGB(this.screen.flashPixels[this.index], 0, width, x, y, width, height, true);
            this.screen.view.flushGraphics();
            ++n3;
            this.screen.flashPixels[this.index] = FightScene.fadeAlpha(this.screen.flashPixels[this.index], 25);
            if (n3 == 10) {
                this.screen.monsters[this.index].playerData = MonsterTable.getMonster(this.spriteId);
                this.screen.monsters[this.index].setOverlay(null);
                this.screen.monsters[this.index].getSprite().getWidth();
                // keep the bottom edge where the old sprite stood
                final int n5 = this.screen.monsters[this.index].getPosY() + this.screen.monsters[this.index].getSprite().getHeight();
                // The old sprite is dropped before updateSprite, and the getSprite calls that
                // follow read the sprite updateSprite leaves.
                this.screen.monsters[this.index].setSprite(null);
                this.screen.monsters[this.index].updateSprite();
                // Every flash buffer is cleared, not just this monster's, so no stale overlay
                // survives the change.
                for (int i = 0; i < this.screen.flashPixels.length; ++i) {
                    this.screen.flashPixels[i] = null;
                }
                final int posX = this.screen.monsters[this.index].getPosX();
                // Keeps the bottom edge fixed. For example, old posY 40 and height 60 give a
                // bottom of 100; a new height of 80 puts the new top at 20.
                final int n6 = n5 - this.screen.monsters[this.index].getSprite().getHeight();
                this.screen.monsters[this.index].setPosY(n6);
                this.screen.monsters[this.index].getSprite().setPosition(posX, n6);
                final int[] slotValues = this.screen.monsters[this.index].getSlotValues();
                this.screen.monsters[this.index].setSlotValues(slotValues);
                n2 = 1;
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when index is at or past monsterCount or the monster is already visible.
     * Otherwise HP is set from getBaseWisdom, and the sprite is revealed top-down.
     */
    public final void showHiddenMonster() {
        final Graphics graphics = this.screen.graphics;
        if (this.index >= this.screen.monsterCount || this.screen.monsters[this.index].isSpriteVisible()) {
            return;
        }
        this.screen.monsters[this.index].playerData.setHp(this.screen.monsters[this.index].playerData.getBaseWisdom());
        this.screen.monsters[this.index].updateSprite();
        this.screen.monsters[this.index].setSpriteVisible(true);
        final int width = this.screen.monsters[this.index].getSprite().getWidth();
        final int n = this.screen.monsters[this.index].getSprite().getHeight();
        final int n2 = this.screen.monsters[this.index].getSprite().getX();
        final int n3 = this.screen.monsters[this.index].getSprite().getY();
        // The wipe takes height/2 frames and uncovers 2 rows per frame. A 60-pixel sprite takes 30
        // frames, and the last one flushes 58 rows.
        final int n4 = n / 2;
        // Shows the buffer before the monster is painted, so the partial flushes below are the
        // only places it appears.
        this.screen.view.flushGraphics();
        for (int i = 0; i < n4; ++i) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.screen.monsters[this.index].paint(graphics);
            // The monster is painted into the whole back buffer, but only the growing strip from
            // its top is flushed, which produces the wipe.
            this.screen.view.flushGraphics(n2, n3, width, i << 1);
            final long n6 = System.currentTimeMillis() - currentTimeMillis;
            try {
                // Sleeps for what remains of 33 ms after drawing, or not at all if the frame took
                // longer.
                Thread.sleep((n6 < 33L) ? (33L - n6) : 0L);
            }
            catch (InterruptedException ex) {
                System.err.println("anime sperit err!!");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while music is off globally. A playing player (state 400 is Player.STARTED in
     * MMAPI) is optionally faded out, then stopped and closed. Unless musicOff is set, a looping
     * MIDI player is then started from /music/ plus musicName at volume 0, and either set straight
     * to the saved volume or faded in.
     */
    public final void playMusic() {
        if (!MainCanvas.musicOn) {
            return;
        }
        final int n = MainCanvas.getMusicVolume();
        VolumeControl volumeControl = null;
        if (this.screen.music.getState() == 400) {
            if (this.fadeOut) {
                volumeControl = (VolumeControl)this.screen.music.getControl("VolumeControl");
                int musicVolume = MainCanvas.getMusicVolume();
                // Fades in at most 10 steps of 10, with 300 ms between steps. The level is read
                // back from the control after each set, so the loop follows what the device
                // actually applied.
                for (int i = 0; i < 10; ++i) {
                    if (musicVolume <= 0) {
                        break;
                    }
                    musicVolume -= 10;
                    volumeControl.setLevel(musicVolume);
                    musicVolume = volumeControl.getLevel();
                    try {
                        Thread.sleep(300L);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                this.screen.music.stop();
                this.screen.music.close();
            }
            catch (MediaException ex3) {
                ex3.printStackTrace();
            }
            // The old player's control is discarded with the closed player, so the new player's
            // own control is fetched below.
            volumeControl = null;
        }
        if (this.musicOff) {
            return;
        }
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/music/" + this.musicName);
            this.screen.music = Manager.createPlayer(resourceAsStream, "audio/midi");
            this.screen.music.prefetch();
            // A loop count of -1 repeats the track without end.
            this.screen.music.setLoopCount(-1);
            if (volumeControl == null) {
                volumeControl = (VolumeControl)this.screen.music.getControl("VolumeControl");
            }
            // Starting at level 0 lets the fade-in below begin from silence.
            volumeControl.setLevel(0);
            this.screen.music.start();
        }
        catch (Exception ex4) {
            System.err.println(new StringBuffer().append("load music No.").append(this.musicName).append("fail").toString());
            ex4.printStackTrace();
        }
        if (!this.fadeIn) {
            volumeControl.setLevel(n);
            return;
        }
        // With a saved volume of 40 the fade-in sets 10, 20, 30, 40 and then stops, taking about
        // 1.2 seconds.
        int level = 0;
        for (int j = 0; j < 10; ++j) {
            if (level >= n) {
                break;
            }
            level += 10;
            volumeControl.setLevel(level);
            level = volumeControl.getLevel();
            try {
                Thread.sleep(300L);
            }
            catch (InterruptedException ex5) {
                ex5.printStackTrace();
            }
        }
    }

    /**
     * Swaps in the background image named imageName from the /img_fbgdat set as a single-frame
     * grid, keeping the old screen position, then redraws.
     */
    public final void reloadBackground() {
        final int x = this.screen.background.getX();
        final int y = this.screen.background.getY();
        this.screen.background = null;
        this.screen.background = ImageLoader.loadSpriteGrid("/img_fbgdat", this.imageName, 1, 1);
        this.screen.background.setPosition(x, y);
        this.drawBackgroundAndSprites();
        this.screen.view.flushGraphics();
    }

    /**
     * Adjusts the global hero record whose depth equals team; every element of the object list is
     * cast to Hero. The signed step is added to one stat and clamped. Cases 0 and 1 clamp to
     * 1..9999 and the others to 1..255, so a max HP of 250 plus 10 stores 255.
     */
    public final void changeHeroStat() {
        final Vector heroList = GameMIDlet.instance.screen.objects;
        Hero hero = null;
        for (int i = 0; i < heroList.size(); ++i) {
            final Hero candidate = (Hero)heroList.elementAt(i);
            if (candidate.getDepth() == this.team) {
                hero = candidate;
                break;
            }
        }
        if (hero == null) {
            return;
        }
        int n2 = this.increase ? this.step : (-1 * this.step);
        // each case changes its own stat; case 5 changes the rank below
        switch (this.statType) {
            case 0: {
                hero.setBaseWisdom(Math.min(Math.max(n2 + hero.getBaseWisdom(), 1), 9999));
                return;
            }
            case 1: {
                n2 += hero.getBaseStrength();
                hero.setBaseStrength(Math.min(Math.max(n2, 1), 9999));
                return;
            }
            case 2: {
                n2 += hero.getMaxExp();
                hero.setMaxExp(Math.min(Math.max(n2, 1), 255));
                return;
            }
            case 3: {
                n2 += hero.getMaxMp();
                hero.setMaxMp(Math.min(Math.max(n2, 1), 255));
                return;
            }
            case 4: {
                n2 += hero.getMaxHp();
                hero.setMaxHp(Math.min(Math.max(n2, 1), 255));
                return;
            }
            // Only this case leaves the switch, which sends it to the rank update after the
            // switch. Every other case returns, including case 7, which falls into default.
            case 5: {
                break;
            }
            case 6: {
                hero.setBaseLuck(Math.min(Math.max(n2 + hero.getBaseLuck(), 1), 255));
                return;
            }
            case 7: {
                hero.setBaseMp(Math.min(Math.max(n2 + hero.getBaseMp(), 1), 255));
            }
            default: {
                return;
            }
        }
        hero.setRank(Math.min(Math.max(n2 + hero.getRank(), 1), 255));
    }

    /**
     * The loop has no break, so the last hero matching team is used. A non-zero first slot returns
     * one of that item to the bag, then the slot is set to 0.
     */
    public final void unequipFirstSlot() {
        final ActorView[] heroes = this.screen.heroes;
        Hero playerData = null;
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].playerData.getDepth() == this.team) {
                playerData = heroes[i].playerData;
            }
        }
        if (playerData == null) {
            return;
        }
        final int[] equipSlots;
        if ((equipSlots = playerData.getEquipSlots())[0] != 0) {
            this.screen.bag.addItem(equipSlots[0], 1);
        }
        playerData.setEquipSlot(0, 0);
    }

    /**
     * Cuts the text into chunks of charsPerLine characters, rounding up: 25 characters at 10 per
     * line give chunks of 10, 10 and 5. The text must be non-empty, since with no chunks the
     * pager's first elementAt(0) throws.
     */
    public final void showText() {
        int length = this.text.length() / TextRenderer.charsPerLine;
        if (this.text.length() % TextRenderer.charsPerLine != 0) {
            ++length;
        }
        final Vector vector = new Vector();
        for (int i = 0; i < length; ++i) {
            final int n = i * TextRenderer.charsPerLine;
            if (i == length - 1) {
                vector.addElement(this.text.substring(n, this.text.length()));
            }
            else {
                vector.addElement(this.text.substring(n, n + TextRenderer.charsPerLine));
            }
        }
        this.showPagedText(vector);
    }

    /**
     * Shows one chunk at a time and blocks until the player has confirmed the last one. The wait
     * icon and each redraw run on a 250 ms tick.
     */
    private void showPagedText(final Vector vector) {
        int i = 0;
        int j = 0;
        // Entries 4 and 5 place the text, and entries 6 and 7 place the wait icon.
        final int n = BattleHost.dialogLayout[4];
        final int n2 = BattleHost.dialogLayout[5];
        final int n3 = BattleHost.dialogLayout[6];
        final int n4 = BattleHost.dialogLayout[7];
        boolean b = false;
        Image image = null;
        try {
            image = Image.createImage("/images/sys_wait.png");
        }
        catch (Exception ex) {
            System.err.println("err!!");
            ex.printStackTrace();
        }
        long currentTimeMillis = System.currentTimeMillis();
        while (i == 0) {
            this.screen.render();
            // 16777215 is 0xFFFFFF, white text.
            this.screen.graphics.setColor(16777215);
            TextRenderer.drawAligned(this.screen.graphics, (String)vector.elementAt(j), n, n2, 20);
            // the wait icon bobs up and down by toggling b
            this.screen.graphics.drawImage(image, n3, b ? n4 : (n4 - 2), 17);
            this.screen.view.flushGraphics();
            // 256 is GameCanvas.FIRE_PRESSED, and the equality test accepts it only when no other
            // key is held at the same time.
            if (this.screen.view.getKeyStates() == 256) {
                final long currentTimeMillis2 = System.currentTimeMillis();
                // A page turns only if 500 ms have passed since the last turn, so holding fire
                // does not race through the pages.
                if (currentTimeMillis2 - currentTimeMillis > 500L) {
                    ++j;
                    if (j == vector.size()) {
                        i = 1;
                    }
                    currentTimeMillis = currentTimeMillis2;
                }
            }
            if (b) {
                b = false;
            }
            else {
                b = true;
            }
            try {
                Thread.sleep(250L);
            }
            catch (InterruptedException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Loads an animation strip from /img_fedat with the given frame size, and returns if it fails
     * to load. It paints one frame per frameDelay at offsetX, offsetY over the redrawn scene until
     * frameCount frames have been shown.
     */
    public final void playAnimation() {
        final Sprite loadSpriteSized;
        if ((loadSpriteSized = ImageLoader.loadSpriteSized("/img_fedat", this.animName, this.frameWidth, this.frameHeight)) == null) {
            System.out.println("animaSprite load image err!");
            return;
        }
        if (this.frameSequence != null) {
            loadSpriteSized.setFrameSequence(this.frameSequence);
        }
        loadSpriteSized.setPosition(this.offsetX, this.offsetY);
        boolean b = false;
        final Graphics graphics = this.screen.graphics;
        int n = 0;
        // With loopBack, one extra iteration is added, and on it the scene is redrawn over the
        // sprite. For example, frameCount 4 gives four animation frames, then a fifth flush
        // showing the scene alone.
        if (this.loopBack) {
            ++this.frameCount;
        }
        this.drawBackgroundAndSprites();
        while (!b) {
            this.drawBackgroundAndSprites();
            loadSpriteSized.paint(graphics);
            ++n;
            // nextFrame wraps to the first frame of the sequence, so frameCount may exceed the
            // number of frames.
            loadSpriteSized.nextFrame();
            if (n == this.frameCount) {
                if (this.loopBack) {
                    this.drawBackgroundAndSprites();
                }
                b = true;
            }
            this.screen.view.flushGraphics();
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Blacks out the background area each frame, then moves the background by a random jitter for
     * bounceFrames frames, pausing bounceDelay between frames. On the last frame it puts the
     * background back at its starting spot.
     */
    public final void shakeBackground() {
        boolean b = false;
        int n = 0;
        final int x = this.screen.background.getX();
        final int y = this.screen.background.getY();
        final int width = this.screen.background.getWidth();
        final int height = this.screen.background.getHeight();
        while (!b) {
            this.screen.graphics.setColor(0);
            this.screen.graphics.fillRect(x, y, width, height);
            // (nextInt() >>> 16) is 0..65535, so after the modulus and +1 the value lies in
            // 1..bounceRange.
            final int n2 = (BattleHost.random.nextInt() >>> 16) % this.bounceRange + 1;
            final int n3 = (BattleHost.random.nextInt() >>> 16) % this.bounceRange + 1;
            final int velocityX = this.velocityX;
            this.velocityX = n2 * ((velocityX > 0) ? 1 : -1);
            // Each move is the difference from the previous frame's stored value, so the net
            // offset tracks the latest random draw. Starting from velocity 0 with draws 3 then 1,
            // the moves are -3 and then +2, leaving an offset of -1.
            final int moveX = (velocityX + n2) * ((velocityX > 0) ? 1 : -1);
            final int velocityY = this.velocityY;
            this.velocityY = n3 * ((velocityY > 0) ? 1 : -1);
            this.screen.background.move(moveX, (velocityY + n3) * ((velocityY > 0) ? 1 : -1));
            ++n;
            if (n == this.bounceFrames) {
                this.screen.background.setPosition(x, y);
                b = true;
            }
            this.drawBackgroundAndSprites();
            this.screen.view.flushGraphics();
            try {
                Thread.sleep(this.bounceDelay);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Puts the hero record with id targetId into the first battle slot whose hero's depth equals
     * team. The slot's sprite is dropped so updateSprite builds it for the new record, and
     * defaultKind is set to 5.
     */
    public final void replaceHero() {
        int n = 0;
        boolean b = false;
        for (int i = 0; i < this.screen.heroes.length; ++i) {
            if (this.screen.heroes[i].playerData.getDepth() == this.team) {
                n = i;
                b = true;
                break;
            }
        }
        if (!b) {
            return;
        }
        this.screen.heroes[n].playerData = null;
        this.screen.heroes[n].setSprite(null);
        this.screen.heroes[n].playerData = GameMIDlet.instance.screen.findById(this.targetId);
        this.screen.heroes[n].defaultKind = 5;
        this.screen.heroes[n].updateSprite();
    }

    /**
     * Picks the actor by scope, then overrides its action kind, action id and target (rangeMax).
     * Without swapOrder, or when the actor has no turn-order row, the overrides are left on the
     * actor for its own turn.
     */
    public final void forceAction() {
        ActorView actorView = null;
        if (this.scope == 0) {
            for (int i = 0; i < this.screen.heroes.length; ++i) {
                if (this.screen.heroes[i].playerData.getDepth() == this.team) {
                    actorView = this.screen.heroes[i];
                    this.selectedIndex = i;
                    break;
                }
            }
        }
        else if (this.scope == 1 && this.index < this.screen.monsterCount) {
            actorView = this.screen.monsters[this.selectedIndex = this.index];
        }
        if (actorView == null) {
            return;
        }
        // The original kind, action and target are saved so they can be restored after a forced
        // immediate turn.
        final byte defaultKind = actorView.defaultKind;
        final int actionId = actorView.actionId;
        final int rangeMax = actorView.rangeMax;
        actorView.defaultKind = this.actionType;
        switch (this.actionType) {
            case 0: {
                actorView.actionId = actorView.playerData.getExtraC();
                if (this.scope == 0) {
                    if (this.fixedPosition == -1) {
                        // A random target index in 0..count-1 on the opposing side: with 3
                        // monsters the result is 0, 1 or 2.
                        actorView.rangeMax = (BattleHost.random.nextInt() >>> 16) % this.screen.monsterCount;
                        break;
                    }
                    actorView.rangeMax = this.fixedPosition;
                    break;
                }
                else if (this.scope == 1) {
                    if (this.fixedPosition == -1) {
                        actorView.rangeMax = (BattleHost.random.nextInt() >>> 16) % this.screen.heroCount;
                        break;
                    }
                    actorView.rangeMax = this.fixedPosition;
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                actorView.actionId = this.effectId;
                final Skill skill = SkillTable.getById(this.effectId);
                // Skill target types 1 and 3 draw from the heroes, type 5 from the monsters, and
                // any other type uses fixedPosition as is, even when it is -1.
                if (skill.targetType == 1 || skill.targetType == 3) {
                    if (this.fixedPosition == -1) {
                        actorView.rangeMax = (BattleHost.random.nextInt() >>> 16) % this.screen.heroCount;
                        break;
                    }
                    actorView.rangeMax = this.fixedPosition;
                    break;
                }
                else if (skill.targetType == 5) {
                    if (this.fixedPosition == -1) {
                        actorView.rangeMax = (BattleHost.random.nextInt() >>> 16) % this.screen.monsterCount;
                        break;
                    }
                    actorView.rangeMax = this.fixedPosition;
                    break;
                }
                else {
                    actorView.rangeMax = this.fixedPosition;
                    break;
                }
            }
            default: {
                break;
            }
        }
        if (this.swapOrder) {
            final int[][] turnOrder = this.screen.turnOrder;
            final int turnIndex = this.screen.turnIndex;
            int i = 0;
            int n = 0;
            // move the actor's entry to the current turn slot, run the turn, then swap back
            for (int j = 0; j < turnOrder.length; ++j) {
                // A turn-order row is matched on the actor's mode in column 0 and its array
                // position in column 1.
                if (turnOrder[j][0] == actorView.getMode() && turnOrder[j][1] == this.selectedIndex) {
                    final int[] array = turnOrder[i = j];
                    turnOrder[j] = turnOrder[turnIndex];
                    turnOrder[turnIndex] = array;
                    n = 1;
                    break;
                }
            }
            if (n == 0) {
                return;
            }
            // Phase 0 starts turn processing; the loop then steps the scene every 33 ms until it
            // reaches phase 3, and marks it 4.
            this.screen.phase = 0;
            int n2 = 0;
            while (n2 == 0) {
                this.screen.update();
                this.screen.render();
                this.screen.view.flushGraphics();
                if (this.screen.phase == 3) {
                    System.out.println("over go event ");
                    this.screen.phase = 4;
                    n2 = 1;
                }
                try {
                    Thread.sleep(33L);
                }
                catch (InterruptedException ex) {
                    System.err.println("direct run err!");
                    ex.printStackTrace();
                }
            }
            this.screen.phase = 4;
            // Swaps the rows back so the turn order is as before, and then restores the actor's
            // saved fields.
            final int[] array2 = turnOrder[turnIndex];
            turnOrder[turnIndex] = turnOrder[i];
            turnOrder[i] = array2;
            actorView.defaultKind = defaultKind;
            actorView.actionId = actionId;
            actorView.rangeMax = rangeMax;
        }
    }

    /**
     * Works like changeHeroStat, but on monsters[index] in the battle view. Case 0 is clamped to
     * 1..99999, and cases 8 and 9 adjust attack and defense within 1..9999. Case 9 falls into
     * default and returns.
     */
    public final void changeMonsterStat() {
        final Hero playerData;
        if ((playerData = this.screen.monsters[this.index].playerData) == null) {
            return;
        }
        int n2 = this.increase ? this.step : (-1 * this.step);
        // each case changes its own stat; case 5 changes the rank below
        switch (this.statType) {
            case 0: {
                playerData.setBaseWisdom(Math.min(Math.max(n2 + playerData.getBaseWisdom(), 1), 99999));
                return;
            }
            case 1: {
                n2 += playerData.getBaseStrength();
                playerData.setBaseStrength(Math.min(Math.max(n2, 1), 9999));
                return;
            }
            case 2: {
                n2 += playerData.getMaxExp();
                playerData.setMaxExp(Math.min(Math.max(n2, 1), 255));
                return;
            }
            case 3: {
                n2 += playerData.getMaxMp();
                playerData.setMaxMp(Math.min(Math.max(n2, 1), 255));
                return;
            }
            case 4: {
                n2 += playerData.getMaxHp();
                playerData.setMaxHp(Math.min(Math.max(n2, 1), 255));
                return;
            }
            case 5: {
                break;
            }
            case 6: {
                playerData.setBaseLuck(Math.min(Math.max(n2 + playerData.getBaseLuck(), 1), 255));
                return;
            }
            case 7: {
                playerData.setBaseMp(Math.min(Math.max(n2 + playerData.getBaseMp(), 1), 255));
                return;
            }
            case 8: {
                playerData.setBaseAttack(Math.min(Math.max(n2 + playerData.getBaseAttack(), 1), 9999));
                return;
            }
            case 9: {
                playerData.setBaseDefense(Math.min(Math.max(n2 + playerData.getBaseDefense(), 1), 9999));
            }
            default: {
                return;
            }
        }
        playerData.setRank(Math.min(Math.max(n2 + playerData.getRank(), 1), 255));
    }

    /**
     * Draws the background first and then heroes before monsters, so actors cover the background
     * and monsters overlap heroes where they meet.
     */
    private void drawBackgroundAndSprites() {
        this.screen.drawBackground();
        this.screen.drawHeroes();
        this.screen.drawMonsters();
    }

    /**
     * The argument is ignored. Once cleared, active stays false, since only the constructor sets
     * it to true.
     */
    public final void deactivate(final boolean b) {
        this.active = false;
    }

    public final boolean isActive() {
        return this.active;
    }

    private String imageName;
    private String musicName;
    private boolean musicOff;
    private boolean fadeOut;
    private boolean fadeIn;
    private int spriteId;
    private String itemName;
    private String text;
    private int team;
    private int targetId;
    private int index;
    private int step;
    private boolean applyToAll;
    private boolean increase;
    private boolean allowZero;
    private int stateId;
    private byte statType;
    private String animName;
    private int[] frameSequence;
    private int frameCount;
    private int frameWidth;
    private int frameHeight;
    private long frameDelay;
    private int offsetX;
    private int offsetY;
    private boolean loopBack;
    /**
     * The shared battle scene that every action reads and changes; many actions also draw through
     * its graphics and view.
     */
    FightScene screen;
    private boolean active;
    private int bounceRange;
    private long bounceDelay;
    private int bounceFrames;
    private int scope;
    /**
     * Set by forceAction to the chosen actor's array position, and used to find its turn-order
     * row.
     */
    private int selectedIndex;
    private int fixedPosition;
    private int effectId;
    private boolean swapOrder;
    private byte actionType;
    /**
     * Kept in fields, so the last jitter of one shakeBackground call carries into the first move
     * of the next.
     */
    private int velocityX;
    private int velocityY;
}
