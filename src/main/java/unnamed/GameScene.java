/*
 * Runs the map screen. The constructor loads the map and hero from a Settings object. runLoop then
 * repeats redraw, hero movement from latched keys and event updates at a 33 ms pace, until stop or
 * gameOver clears isRunning. drawFrame steps tile animations, paints map layers through a camera
 * offset from updateScroll, then paints optional effect sprites, weather particles and an overlay
 * buffer. The particle arrays are static and shared by every weather style, so initParticles must
 * fill them before they are used, and styles 1 to 3 also need style7Img or style8Img set.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import main.BattleHost;

public class GameScene {
    /**
     * Set by the constructor. The static helpers below reach the current scene only through it.
     */
    static public GameScene instance;
    public static Random random = new Random(System.currentTimeMillis());

    Graphics g;
    MainCanvas c;
    MapData map;

    boolean repeatUpdate;
    PieceMover hero;

    int bgRed = 58;
    int bgGreen = 60;
    int bgBlue = 39;

    Image talkBar;
    Image nextArrow;

    int talkBarY;
    int[] line_y;
    int[] cache;

    public int colorMask = 0x70000000;
    boolean shouldFlush = true;
    public boolean keysLocked = false;
    private boolean isRunning = true;
    public Settings ds;

    boolean visible = true;
    boolean enableMenu = true;

    /**
     * Image cache for loadImage, keyed by file name and emptied by clearMapState.
     */
    Hashtable pool = new Hashtable();

    /**
     * Selects the drawWeather style: 1 uses style7Img, 2 and 3 use style8Img, 4 to 6 use the star
     * sprite via drawSparks, and any other value draws nothing.
     */
    int weather;
    /**
     * Pixel offset added to map coordinates when painting. It is zero or negative when the map is
     * larger than the screen and positive when the map is centred; see updateScrollY.
     */
    int cameraX;
    int cameraY;
    int layerX;
    int layerY;
    int effectX;
    int effectY;
    int animDelay;
    static int cloudSpeed = 1;
    int[] overlayPixels;
    int[] backgroundPixels;
    Sprite effect;
    int[] effectDurations;
    Sprite layerSprite;
    Sprite cursorSprite;
    LayerManager layerManager;
    boolean eventActive;
    Sprite style7Img;
    Sprite style8Img;
    /**
     * Per-particle arrays are sized by initParticles. StarColor and StartSpeed hold per-particle
     * speeds or phases whose meaning depends on the weather style.
     */
    static int star_count;
    static int[] StarColor;
    static float[] StartSpeed;
    static int vy;
    static int[] star_x;
    static int[] star_y;
    static int[] starFrame;
    static Sprite star;
    static int[] starType;

    private int renderTime;

    /**
     * Order matters: instance is set first for the static helpers, and talkBar is loaded before
     * layoutRows reads its height. The map exists before the hero is built on it, and the hero is
     * placed before updateScroll centres on it and before events get their first update.
     */
    GameScene(MainCanvas canvas, Graphics g, Sprite cursorSprite, int[] bgBuffer, Settings ds) {
        instance = this;
        this.c = canvas;
        this.g = g;
        this.cursorSprite = cursorSprite;
        this.backgroundPixels = bgBuffer;
        this.ds = ds;

        MainCanvas.fillBackground(this.g, 0);
        this.c.flushGraphics();

        Actor.emptyImage = ImageLoader.loadImage("/images/empty.png");
        this.talkBar = ImageLoader.loadImage("/images/sys_talk_bg.png");
        this.nextArrow = ImageLoader.loadImage("/images/sys_wait.png");

        this.layoutRows(2);
        this.cache = new int[MainCanvas.talkLineCount];
        Action.showLoadingScreen(60);

        this.map = MapLoader.loadMap(ds.index);
        // selfSwitches is filled from the Settings array stored under the same index used to load
        // the map.
        this.map.selfSwitches = ds.getIntArray(ds.index);

        this.hero = new PieceMover(this.map, ds.name);
        this.hero.setFrame(ds.margin);
        this.hero.setHp(ds.padding);

        // ds.padding serves as both current and maximum hp, so the hero starts at full health.
        this.hero.maxHp = ds.padding;
        this.hero.gold = ds.spacing;

        System.out.println(new StringBuffer().append("ds.charWidth,ds.lineHeight = ").append(this.ds.charWidth).append(",").append(this.ds.lineHeight).toString());

        this.hero.moveTo(ds.charWidth, this.ds.lineHeight);
        this.hero.occupy(ds.charWidth, this.ds.lineHeight);
        this.hero.face(ds.margin);
        this.map.addLayers(this.hero);

        this.updateScroll();
        this.initNpcs();

        MapData.playMusic(this.map.bgmName, -1);
        System.gc();
    }

    /**
     * Places the talk bar at the top for mode 0 or any unknown mode, centred for mode 1, or at the
     * bottom for mode 2, then spaces the text rows from its top edge. Example: with fontLineHeight
     * 12 and talkBarY 200, the rows sit at y 210, 225 and 240.
     */
    final void layoutRows(int mode) {
        this.talkBarY = 0;
        switch (mode) {
            default:
                break;
            case 0:
                this.talkBarY = 0;
                break;
            case 1:
                this.talkBarY = (Settings.getScreenHeight() - this.talkBar.getHeight()) / 2;
                break;
            case 2:
                this.talkBarY = Settings.getScreenHeight() - this.talkBar.getHeight();
        }

        this.line_y = new int[MainCanvas.talkLineCount];

        for (int i = 0; i < this.line_y.length; ++i) {
            this.line_y[i] = i * (MainCanvas.fontLineHeight + 3) + 10 + this.talkBarY;
        }
    }

    /**
     * Clears the screen, paints one full frame and pushes it out. runLoop calls this once per
     * pass, before handling input.
     */
    final void redraw() {
        MainCanvas.fillBackground(this.g, 0);
        this.drawFrame();
        this.c.onVisibilityChanged(true);
        this.c.flushGraphics();
    }

    /**
     * Stores the colour in the fields as well as setting it on the Graphics, so the last choice
     * can be read back.
     */
    final void setTextColor(int red, int green, int blue) {
        this.bgRed = red;
        this.bgGreen = green;
        this.bgBlue = blue;
        this.g.setColor(red, green, blue);
    }

    final void drawFrame() {
        MapData map = this.map;

        // Each tile animation row: [0..3] tile indices, [4] delay, [5] tick counter, [6] current index
        int i;
        for (i = 0; i < map.animsLayer1.length; ++i) {
            // The tick counter runs from 0 up to the delay, so a delay of 2 swaps the tile every
            // third frame. TiledLayer numbers animated tiles from -1, so row i drives tile -(i+1).
            if (map.animsLayer1[i][5] >= map.animsLayer1[i][4]) {
                map.animsLayer1[i][5] = 0;
                map.groundLayer.setAnimatedTile(-(i + 1), map.animsLayer1[i][map.animsLayer1[i][6]]);
                ++map.animsLayer1[i][6];
                // Only indices 0 to 3 are cycled, matching the four tile slots.
                if (map.animsLayer1[i][6] > 3) {
                    map.animsLayer1[i][6] = 0;
                }
            } else {
                ++map.animsLayer1[i][5];
            }
        }

        // The second and third tables step the same way, for objectLayer and topLayer.
        for (i = 0; i < map.animsLayer2.length; ++i) {
            if (map.animsLayer2[i][5] >= map.animsLayer2[i][4]) {
                map.animsLayer2[i][5] = 0;
                map.objectLayer.setAnimatedTile(-(i + 1), map.animsLayer2[i][map.animsLayer2[i][6]]);
                ++map.animsLayer2[i][6];
                if (map.animsLayer2[i][6] > 3) {
                    map.animsLayer2[i][6] = 0;
                }
            } else {
                ++map.animsLayer2[i][5];
            }
        }

        for (i = 0; i < map.animsLayer3.length; ++i) {
            if (map.animsLayer3[i][5] >= map.animsLayer3[i][4]) {
                map.animsLayer3[i][5] = 0;
                map.topLayer.setAnimatedTile(-(i + 1), map.animsLayer3[i][map.animsLayer3[i][6]]);
                ++map.animsLayer3[i][6];
                if (map.animsLayer3[i][6] > 3) {
                    map.animsLayer3[i][6] = 0;
                }
            } else {
                ++map.animsLayer3[i][5];
            }
        }

        // The view window starts at the negated camera offset, so a negative cameraX scrolls into
        // the map, and a positive one, used for small maps, shifts the map right and leaves a
        // border.
        map.backgroundLayers.setViewWindow(-this.cameraX, -this.cameraY, Settings.screenWidth, Settings.screenHeight);
        map.backgroundLayers.paint(this.g, 0, 0);
        map.foregroundLayers.setViewWindow(-this.cameraX, -this.cameraY, Settings.screenWidth, Settings.screenHeight);
        map.foregroundLayers.paint(this.g, 0, 0);
        // The effect scrolls with the map because its position includes the camera offset.
        if (effect != null && eventActive) {
            effect.setPosition(effectX + cameraX, effectY + cameraY);
            effect.paint(g);
            // A frame stays up while its duration divided by 30 is not below animDelay. A duration
            // of 90 gives 3, so the frame is painted at animDelay 0 to 4, five passes in all,
            // before nextFrame.
            if (effectDurations[effect.getFrame()] / 30 < animDelay) {
                animDelay = 0;
                effect.nextFrame();
            } else {
                animDelay++;
            }
        }

        if (layerSprite != null) {
            layerSprite.paint(g);
        }

        if (layerManager != null) {
            layerManager.paint(g, layerX, layerY);
        }

        // Weather covers the whole map area and uses the camera offset, so particles scroll with
        // the map.
        this.drawWeather(0, 0, this.map.width, this.map.height, star_count, this.g, this.cameraX, this.cameraY, true);

        if (this.overlayPixels != null) {
            Action.drawBuffer(0, 0, this.g, this.overlayPixels);
        }
    }

    final void updateScroll() {
        this.updateScrollY();
        this.updateScrollX();
    }

    /**
     * A map shorter than the screen is centred: a screen of 320 and a map of 200 give 60.
     * Otherwise the hero is centred, less 16 pixels, and the result is clamped to [screen - map,
     * 0]. With screen 320, map 640 and hero y 500, 160 - 500 - 16 = -356 is raised to -320.
     */
    final void updateScrollY() {
        if (this.map.height < Settings.screenHeight) {
            this.cameraY = Settings.screenHeight - this.map.height >>> 1;
        } else {
            this.cameraY = Settings.screenHeight / 2 - this.hero.getY() - 16;
            this.cameraY = Math.min(this.cameraY, 0);
            this.cameraY = Math.max(this.cameraY, Settings.screenHeight - this.map.height);
        }
    }

    /**
     * Same rule as updateScrollY, applied to width and the hero's x.
     */
    final void updateScrollX() {
        if (this.map.width < Settings.screenWidth) {
            this.cameraX = Settings.screenWidth - this.map.width >>> 1;
        } else {
            this.cameraX = Settings.screenWidth / 2 - this.hero.getX() - 16;
            this.cameraX = Math.min(this.cameraX, 0);
            this.cameraX = Math.max(this.cameraX, Settings.screenWidth - this.map.width);
        }
    }

    /**
     * Each pass draws, then, when visible, either continues a step already under way or reads a
     * new key. It then updates events and sleeps to fill 33 ms. After isRunning goes false, it
     * fades the screen and pauses two seconds.
     */
    final void runLoop() {
        while (this.isRunning) {
            long start = System.currentTimeMillis();
            this.redraw();
            if (this.visible) {
                // While a direction flag is active the hero is mid-step. Input is not read until
                // that step ends, and each step checks for an encounter.
                if (this.hero.upActive) {
                    this.hero.updateUp();
                    this.hero.checkEncounter();
                } else if (this.hero.downActive) {
                    this.hero.updateDown();
                    this.hero.checkEncounter();
                } else if (this.hero.leftActive) {
                    this.hero.updateLeft();
                    this.hero.checkEncounter();
                } else if (this.hero.rightActive) {
                    this.hero.updateRight();
                    this.hero.checkEncounter();
                } else {
                    // actionPressed lasts only one idle pass. It is raised again below only when
                    // the action key releases a hold or finds nothing.
                    this.hero.actionPressed = false;
                    int keyStates = this.c.getKeyStates();
                    // New key bits are latched only when no earlier press is still pending, so one
                    // press is handled before another is taken.
                    if (keyStates != 0 && !MainCanvas.hasPending()) {
                        MainCanvas.latchKey(keyStates);
                    }

                    // The left operand is the constant false, so each test goes to consumeKey.
                    // Bits 1, 2, 4 and 8 are tried in that order, so only one direction starts per
                    // pass.
                    if ((false & MainCanvas.pointerHeld ? MainCanvas.hasPendingKey(1) : MainCanvas.consumeKey(1))) {
                        this.hero.updateUp();
                    } else if ((false & MainCanvas.pointerHeld ? MainCanvas.hasPendingKey(2) : MainCanvas.consumeKey(2))) {
                        this.hero.updateDown();
                    } else if ((false & MainCanvas.pointerHeld ? MainCanvas.hasPendingKey(4) : MainCanvas.consumeKey(4))) {
                        this.hero.updateLeft();
                    } else if ((false & MainCanvas.pointerHeld ? MainCanvas.hasPendingKey(8) : MainCanvas.consumeKey(8))) {
                        this.hero.updateRight();
                    } else {
                        MapEvent match;
                        // Bit 16 is the action key. It looks for a pushable event next to the hero
                        // in the facing direction.
                        if (MainCanvas.consumeKey(16)) {
                            PieceMover mover = this.hero;
                            match = null;

                            search:
                            for (int i = 0; i < mover.map.events.size(); ++i) {
                                MapEvent candidate = (MapEvent) mover.map.events.elementAt(i);
                                if (candidate.view.pushable) {
                                    // Direction codes: 0 looks at row + 1, 3 at row - 1, 6 at col
                                    // - 1 and 9 at col + 1. The moving flag for that side is set
                                    // when an event is found there.
                                    switch (mover.direction) {
                                        case 0:
                                            if (candidate.view.col == mover.col && candidate.view.row == mover.row + 1) {
                                                mover.movingDown = true;
                                                match = candidate;
                                                break search;
                                            }
                                            break;
                                        case 3:
                                            if (candidate.view.col == mover.col && candidate.view.row == mover.row - 1) {
                                                mover.movingUp = true;
                                                match = candidate;
                                                break search;
                                            }
                                            break;
                                        case 6:
                                            if (candidate.view.row == mover.row && candidate.view.col == mover.col - 1) {
                                                mover.movingLeft = true;
                                                match = candidate;
                                                break search;
                                            }
                                            break;
                                        case 9:
                                            if (candidate.view.row == mover.row && candidate.view.col == mover.col + 1) {
                                                mover.movingRight = true;
                                                match = candidate;
                                                break search;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // The action key toggles a grab. With nothing held and a match, the
                            // event becomes the owner. Otherwise, whether something was held or
                            // nothing was found, the hold and all moving flags are dropped and
                            // actionPressed is raised.
                            if (mover.owner == null && match != null) {
                                mover.owner = match;
                            } else {
                                mover.owner = null;
                                mover.movingUp = false;
                                mover.movingDown = false;
                                mover.movingLeft = false;
                                mover.movingRight = false;
                                mover.actionPressed = true;
                            }

                            // Spins until every key is released, so a held action key does not
                            // toggle again on the next pass.
                            while (instance.c.getKeyStates() != 0) {
                            }
                        } else if (MainCanvas.consumeKey(64)) {
                            this.hero.stopMoving();
                            if (this.enableMenu) {
                                // Map images are released while the menu runs and reloaded after
                                // it closes. The key waits on both sides keep the opening and
                                // closing presses from reaching the menu or the map.
                                this.map.releaseMapImages();
                                GameMenu menu = new GameMenu(this.c, this.g);
                                MainCanvas.waitForKeyRelease(this.c);
                                menu.show();
                                if (menu.rewardDialog != null) {
                                    menu.rewardDialog.show();
                                }
                                MainCanvas.waitForKeyRelease(this.c);
                                this.map.loadMapImages();
                                System.gc();
                            }
                        } else if (!MainCanvas.consumeKey(128)) {
                            MainCanvas.clearKeys();
                        }
                    }
                }
            }

            this.updateNpcs();

            // After the regular pass, more passes run while repeatUpdate is true. It is cleared
            // before each one, so they stop after a pass that leaves it false.
            while (this.repeatUpdate) {
                this.repeatUpdate = false;
                this.updateNpcs();
            }

            // Cap the loop at one frame per 33 ms
            long now = System.currentTimeMillis();
            long elapsed = now - start;
            // Example: a pass taking 20 ms sleeps 13 ms. A pass taking 40 ms does not sleep, and
            // renderTime records 40.
            if (elapsed < 33L) {
                this.renderTime = (int) (33L - elapsed);
                MainCanvas.sleep(this.renderTime);
            } else {
                this.renderTime = (int) elapsed;
            }
        }

        Action.fadeOutScreen(5);
        MainCanvas.sleep(2000);
    }

    /**
     * Called once from the constructor with update(false), while updateNpcs passes true on every
     * frame.
     */
    final void initNpcs() {
        for (int i = 0; i < this.map.events.size(); ++i) {
            ((MapEvent) this.map.events.elementAt(i)).update(false);
        }
    }

    final void updateNpcs() {
        for (int iter = 0; iter < this.map.events.size(); iter++) {
            ((MapEvent) this.map.events.elementAt(iter)).update(true);
        }
    }

    /**
     * Plays the losing tune and shows the centred game-over image, redrawn every 300 ms, until a
     * key is pressed. The first wait keeps a key already held from ending the screen at once.
     * Clearing isRunning then ends runLoop. If the image fails to load, the screen stays black.
     */
    final void gameOver() {
        Image image = null;

        MapData.fadeOutMusic(false, 0);

        MapData.playMusic("Fight_Lose.mid", -1);

        try {
            image = Image.createImage("/images/gameover.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        MainCanvas.waitForKeyRelease(this.c);

        while (instance.c.getKeyStates() == 0) {
            MainCanvas.fillBackground(this.g, 0);
            if (image != null) {
                // Centring example: a 240-wide screen and a 200-wide image give x = 20.
                this.g.drawImage(image, (BattleHost.SCREEN_WIDTH - image.getWidth()) / 2, (BattleHost.SCREEN_HEIGHT - image.getHeight()) / 2, 0);
            }

            this.flushCanvas();

            try {
                Thread.sleep(300L);
            } catch (Exception e) {
            }
        }

        this.isRunning = false;
    }

    /**
     * Loads the 16x16 star sprite and fills every particle array with 120 entries. Speeds run 1 to
     * 3, y runs from 0 up to the screen height, frames 0 to 4 and transforms 0 to 7. x keeps the
     * sign of nextInt, so it ranges from -(width - 1) to width - 1.
     */
    public static void initParticles(int mode) {
        star = ImageLoader.ensureSprite(star, "", "gold.png", 16, 16);
        int count = 120;
        if (120 <= 0) {
            count = 15;
        }

        star_count = count;
        StartSpeed = new float[count];
        StarColor = new int[count];
        star_x = new int[count];
        star_y = new int[count];
        starFrame = new int[count];
        starType = new int[count];

        for (int i = 0; i < count; ++i) {
            StarColor[i] = Math.abs(random.nextInt() % 3) + 1;
            StartSpeed[i] = Math.abs(random.nextInt() % 3) + 1;
            star_x[i] = random.nextInt() % BattleHost.SCREEN_WIDTH;
            star_y[i] = Math.abs(random.nextInt() % BattleHost.SCREEN_HEIGHT);
            starFrame[i] = Math.abs(random.nextInt() % 5);
            starType[i] = Math.abs(random.nextInt() % 8);
        }
    }

    public final void stop(boolean force) {
        this.isRunning = false;
    }

    /**
     * Drops the map, effect, cache and particle references and resets weather to 0, at which
     * drawWeather draws nothing.
     */
    final void clearMapState() {
        this.map = null;
        this.overlayPixels = null;
        this.layerSprite = null;
        this.layerManager = null;
        this.effect = null;
        this.effectDurations = null;
        this.pool.clear();
        this.weather = 0;
        instance.style7Img = null;
        instance.style8Img = null;
        star = null;
        starFrame = null;
        StarColor = null;
        StartSpeed = null;
        star_x = null;
        star_y = null;
        System.gc();
    }

    /**
     * Draws the current weather in screen coordinates with no camera offset.
     */
    public final void drawParticles() {
        drawWeather(0, 0, BattleHost.SCREEN_WIDTH, BattleHost.SCREEN_HEIGHT, star_count, this.g, 0, 0, true);
    }

    /**
     * count is the number of particles drawn. x, y, width and height bound where particles
     * respawn, and offsetX and offsetY shift them on screen.
     */
    private void drawWeather(int x, int y, int width, int height, int count, Graphics graphics, int offsetX, int offsetY, boolean alpha) {
        switch (this.weather) {
            case 1:
                for (int i = 0; i < count; i++) {
                    // In style 1 StarColor is the fall speed and StartSpeed a sine phase. The
                    // phase grows by 0.5 per frame, so x sways at most 5 pixels to either side.
                    star_y[i] += StarColor[i];
                    if (star_y[i] > height + y) {
                        star_x[i] = random.nextInt() % width + x;
                        star_y[i] = y;
                        StarColor[i] = Math.abs(random.nextInt() % 3) + 1;
                        // The new phase is -19 to 19, because % keeps the sign of nextInt.
                        StartSpeed[i] = random.nextInt() % 20;
                        starFrame[i] = Math.abs(random.nextInt() % this.style7Img.getFrameSequenceLength());
                    }

                    StartSpeed[i] = (float) (StartSpeed[i] + 0.5);
                    this.style7Img.setPosition((int) (star_x[i] + 5.0 * Math.sin(StartSpeed[i])) + offsetX, star_y[i] + offsetY);
                    this.style7Img.setFrame(starFrame[i]);
                    this.style7Img.paint(graphics);
                }
                return;
            case 2:
                for (int i = 0; i < count; i++) {
                    star_y[i] += StarColor[i];
                    // Style 2 moves every particle left by StartSpeed[0], shared by all, and down
                    // by StarColor. A respawn takes a random height and the fall speed vy.
                    star_x[i] = (int) (star_x[i] - StartSpeed[0]);
                    if (star_y[i] > height + y) {
                        star_x[i] = random.nextInt() % width + x;
                        star_y[i] = Math.abs(random.nextInt() % height) + y;
                        StarColor[i] = vy;
                        starFrame[i] = Math.abs(random.nextInt() % this.style8Img.getFrameSequenceLength());
                    }

                    this.style8Img.setPosition(star_x[i] + offsetX, star_y[i] + offsetY);
                    this.style8Img.setFrame(starFrame[i]);
                    this.style8Img.paint(graphics);
                }
                return;
            case 3:
                for (int i = 0; i < count; i++) {
                    star_y[i] += StarColor[i];
                    star_x[i] = (int) (star_x[i] - StartSpeed[0]);
                    if (star_y[i] > height + y) {
                        // Style 3 respawns half a width further right but otherwise moves like
                        // style 2.
                        star_x[i] = random.nextInt() % width + x + width / 2;
                        star_y[i] = Math.abs(random.nextInt() % height) + y;
                        StarColor[i] = vy;
                        starFrame[i] = Math.abs(random.nextInt() % this.style8Img.getFrameSequenceLength());
                    }

                    this.style8Img.setPosition(star_x[i] + offsetX, star_y[i] + offsetY);
                    this.style8Img.setFrame(starFrame[i]);
                    this.style8Img.paint(graphics);
                    // Rare flash of the background buffer
                    if (random.nextInt() % 10000 == 0) {
                        graphics.drawRGB(this.backgroundPixels, 0, 1, x, y, Math.min(width, 240), Math.min(height, 320), true);
                    }
                }
                return;
            case 4:
            case 5:
            case 6:
                drawSparks(graphics, x, y, width, height, offsetX, offsetY);
                break;
            default:
                break;
        }
    }

    /**
     * Here StartSpeed moves y and StarColor moves x, and a particle past width respawns with fresh
     * speeds of 1 to 3. Each frame, a draw from 0 to 199 gives each of eight transforms a 1 in 200
     * chance. Values 1 to 3 also raise both speeds by that amount, and the rise lasts until
     * respawn.
     */
    public static void drawSparks(Graphics graphics, int x, int y, int width, int height, int offsetX, int offsetY) {
        for (int i = 0; i < star_count; ++i) {
            star_y[i] = (int) (star_y[i] + StartSpeed[i]);
            star_x[i] += StarColor[i];
            if (star_x[i] > width) {
                star_x[i] = random.nextInt() % width + x;
                star_y[i] = random.nextInt() % height + y;
                StarColor[i] = Math.abs(random.nextInt() % 3) + 1;
                StartSpeed[i] = Math.abs(random.nextInt() % 3) + 1;
                starFrame[i] = Math.abs(random.nextInt() % star.getFrameSequenceLength());
            }

            switch (Math.abs(random.nextInt() % 200)) {
                case 0:
                    starType[i] = 0;
                    break;
                case 1:
                    starType[i] = 1;
                    StarColor[i]++;
                    StartSpeed[i] += 1.0F;
                    break;
                case 2:
                    starType[i] = 2;
                    StarColor[i] += 2;
                    StartSpeed[i] += 2.0F;
                    break;
                case 3:
                    starType[i] = 3;
                    StarColor[i] += 3;
                    StartSpeed[i] += 3.0F;
                    break;
                case 4:
                    starType[i] = 4;
                    break;
                case 5:
                    starType[i] = 5;
                    break;
                case 6:
                    starType[i] = 6;
                    break;
                case 7:
                    starType[i] = 7;
                    break;
                default:
                    break;
            }

            // starType values 0 to 7 are Sprite's transform constants.
            star.setTransform(starType[i]);
            star.setPosition(star_x[i] + offsetX, star_y[i] + offsetY);
            star.setFrame(starFrame[i]);
            star.paint(graphics);
        }
    }

    public final void waitForKeyRelease() {
        MainCanvas.waitForKeyRelease(this.c);
    }

    public final int getKeys() {
        return this.c.getKeyStates();
    }

    /**
     * Caches by file name alone, so the folder matters only on the first load. A failed load is
     * not cached and is tried again on the next call. Needs instance set.
     */
    public static Image loadImage(String folder, String fileName) {
        Image image = (Image) instance.pool.get(fileName);
        if (image == null) {
            image = ImageLoader.loadTmpImage(folder, fileName);
            if (image != null) {
                instance.pool.put(fileName, image);
            }
        }
        return image;
    }

    public final void flushCanvas() {
        this.c.flushGraphics();
    }

    /**
     * Packs the hero's actor id, map id, row, column, frame, hp and gold, plus the current music
     * name, into one record and hands it with the Settings object to SaveManager.
     */
    public final void saveGame() {
        SaveManager saveManager = new SaveManager(this.c, this.g);
        byte[] record = (new PackedRecord(instance.hero.actorId, instance.map.mapId, instance.hero.row, instance.hero.col, instance.hero.getFrame(), instance.hero.hp, instance.hero.gold, MapData.musicName)).toBytes();
        saveManager.save(this.ds, record, false, true);
    }
}
