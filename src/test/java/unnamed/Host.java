package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import main.GameMIDlet;

/** MicroEmulator without a window: runs the real GameMIDlet, feeds it keys and reads its screen. */
final class Host {
    /**
     * Key codes handed to keyPressed: the arrows, FIRE and the soft keys as negative codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common common;
    static GameMIDlet midlet;

    private Host() {
    }

    /**
     * The emulator is set up once for all tests; common is non-null from then on.
     */
    private static void init() {
        if (common != null) {
            return;
        }
        // Nothing is shown on screen. screen() reads the picture by painting the display into an
        // Image.
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources load through the current MIDlet's class, so the game's files come from
                // the class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // No URL is ever opened.
                return false;
            }
        };
        common = new Common(context);
        List params = new ArrayList();
        // Record stores are kept in memory: a save lasts while this JVM runs, across MIDlets
        // started in it. The device is 240x320, the size screen() reads.
        params.add("--rms");
        params.add("memory");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // The record store manager must be ready before a MIDlet opens a store.
        common.getRecordStoreManager().init(common);
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return common.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return common.getLauncher();
            }

            public String getAppProperty(String key) {
                return common.getAppProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return common.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
                // The end is only recorded here; the host keeps running.
                destroyed = true;
            }

            public void destroyMIDletContext(MIDletContext context) {
                common.destroyMIDletContext(context);
            }

            public int checkPermission(String permission) {
                return common.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
    }

    /** Set when the running MIDlet tells the host that it has ended. */
    static volatile boolean destroyed;

    /** Starts a fresh GameMIDlet; the game thread of an earlier one is stopped first. */
    static GameMIDlet start() throws Exception {
        init();
        // endLoop comes first, so that stop, then finding no map loop, also stops the earlier
        // MIDlet's canvas and map.
        endLoop();
        stop();
        // destroyed is cleared so that it reports on the new MIDlet only.
        destroyed = false;
        midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    /**
     * Ends the running game. A map from play() ends alone and the MIDlet stays for the next play();
     * otherwise the map loop of a game started from the title menu ends, then the title menu loop.
     */
    static void stop() throws Exception {
        if (loop != null) {
            endLoop();
            return;
        }
        // The next play() then ends the title menu of its new MIDlet again.
        menuEnded = false;
        MainCanvas canvas = canvas();
        if (canvas != null) {
            set(canvas, "running", Boolean.FALSE);
        }
        // A map started from the title menu is stopped, and the wait holds until the game itself
        // has cleared GameScene.instance.
        if (GameScene.instance != null) {
            GameScene.instance.stop(true);
            waitFor("the game to leave the map", 8000, new Check() {
                public boolean holds() {
                    return GameScene.instance == null;
                }
            });
            Thread.sleep(1500);
        }
        Thread.sleep(400);
        // After this, canvas() returns null until start().
        midlet = null;
    }

    private static Thread loop;
    private static boolean menuEnded;

    private static void endLoop() throws Exception {
        if (loop != null) {
            GameScene.instance.stop(true);
            // The interrupt wakes a loop that is sleeping so that the join need not wait out the
            // sleep.
            loop.interrupt();
            loop.join(5000);
            loop = null;
            // The scene is cleared here so that step(), var() and a later play() never see the
            // ended map.
            GameScene.instance = null;
        }
    }

    /**
     * Builds the start map the way New game does (MainCanvas.resetState, the music faded, then new GameScene
     * with the canvas's graphics, arrow and buffer) and runs its loop on a thread of its own, the title menu
     * having ended.
     */
    static GameScene play() throws Exception {
        endLoop();
        // The title menu is ended once per MIDlet; later play() calls reuse that MIDlet and only
        // build a new map.
        if (!menuEnded) {
            stop();
            toMenu(RIGHT);
            set(canvas(), "running", Boolean.FALSE);
            Thread.sleep(400);
            menuEnded = true;
        }
        MainCanvas canvas = canvas();
        java.lang.reflect.Method reset = MainCanvas.class.getDeclaredMethod("resetState");
        reset.setAccessible(true);
        reset.invoke(canvas);
        MapData.fadeOutMusic(false, 0);
        // The scene takes the canvas's own graphics, arrow sprite, pixel buffer and settings, read
        // from its private fields.
        final GameScene scene = new GameScene(canvas, (javax.microedition.lcdui.Graphics) get(canvas, "graphics"),
                (javax.microedition.lcdui.game.Sprite) get(canvas, "arrowSprite"), (int[]) get(canvas, "pixelBuffer"),
                (Settings) get(canvas, "gameState"));
        loop = new Thread(new Runnable() {
            public void run() {
                scene.runLoop();
            }
        });
        loop.start();
        return scene;
    }

    /** Heroes join the party as event kind 34 joins them (Action.changeParty). */
    static void join(int... heroes) {
        for (int i = 0; i < heroes.length; i++) {
            Action join = new Action();
            join.kind = 34;
            join.enabled = true;
            join.value = heroes[i];
            join.changeParty();
        }
    }

    /**
     * A press and release before the game reads its keys: the game sees the key exactly once. Both are made under
     * the lock of the screen that takes them, which getKeyStates holds, so no read comes between them and finds the
     * key still down (the next read would take it again).
     */
    static void tap(int code) {
        // keyPressed and keyReleased both run inside the lock, so no getKeyStates call can run
        // between them.
        synchronized (display().getCurrent()) {
            display().keyPressed(code);
            display().keyReleased(code);
        }
    }

    /**
     * Waits until the keys sent so far have reached the game, which the emulator hands on on its event thread (a
     * call queued behind them has run), and the game has taken them (no key waits).
     */
    static void awaitKeysTaken(String what, long millis) throws Exception {
        final AtomicBoolean delivered = new AtomicBoolean();
        // callSerially runs after the events already queued, so delivered set means every key sent
        // before reached the game.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                delivered.set(true);
            }
        });
        waitFor(what, millis, new Check() {
            public boolean holds() {
                return delivered.get() && !MainCanvas.hasPending();
            }
        });
    }

    /**
     * Taps a key on the map (0: none) and waits until the hero stands still again. The tap waits until the map
     * reads keys: its loop has run a frame (a new game waits for the keys first), every key read and none left
     * latched in MainCanvas (a battle can leave one, and the map drops what it reads while one is; a FIRE read on
     * the map still waits for the keys after it, and would take the tap), no event running, no talk pending and
     * the hero standing.
     */
    static void step(int code) throws Exception {
        waitFor("the map to read keys", 10000, new Check() {
            public boolean holds() throws Exception {
                // A renderTime other than 0 means the map loop has run a frame.
                return ((Integer) get(GameScene.instance, "renderTime")).intValue() != 0 && keysRead()
                        && !MainCanvas.hasPending() && !EventPage.eventRunning && !GameScene.instance.hero.actionPressed
                        && standing();
            }
        });
        if (code != 0) {
            tap(code);
            waitFor("the game to read the key", 2000, new Check() {
                public boolean holds() throws Exception {
                    return keysRead();
                }
            });
        }
        // The pause gives a step time to start; without it, standing() could hold before the hero
        // moves.
        Thread.sleep(100);
        waitFor("the hero to stop", 2000, new Check() {
            public boolean holds() {
                return standing();
            }
        });
        Thread.sleep(100);
    }

    /** Whether the game has read every key tapped (the canvas latches a key until its next read). */
    static boolean keysRead() throws Exception {
        // latchedKeyState is 0 once every tapped key has been read.
        return ((Integer) get(canvas(), "latchedKeyState")).intValue() == 0;
    }

    /** Whether the hero stands on its tile, not walking. */
    private static boolean standing() {
        PieceMover hero = GameScene.instance.hero;
        return !hero.upActive && !hero.downActive && !hero.leftActive && !hero.rightActive;
    }

    /** Steps along the keys in turn; a step toward a person or a wall only turns the hero. */
    static void walk(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            step(codes[i]);
        }
    }

    /**
     * Taps FIRE, a tap every 150 ms, until the check holds: each tap ends a message or picks a choice
     * (or finishes the typing first). The check is made before every tap, so no tap reaches what follows.
     */
    static void fireUntil(String what, Check check) throws Exception {
        // The 15 s limit counts across all taps, not per tap.
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out tapping FIRE until " + what);
            }
            tap(FIRE);
            // This checks three times, 50 ms apart, between taps: about one tap every 150 ms.
            for (int i = 0; i < 3 && !check.holds(); i++) {
                Thread.sleep(50);
            }
        }
    }

    /** Taps FIRE once no event runs (the last one still waits for the keys to be let go at its end). */
    static void talk() throws Exception {
        waitFor("no event to run", 5000, new Check() {
            public boolean holds() {
                return !EventPage.eventRunning;
            }
        });
        tap(FIRE);
    }

    /** Variable id of the running game. */
    static int var(int id) {
        return GameScene.instance.ds.offsets[id];
    }

    /** The map event with this index. */
    static MapEvent event(int index) {
        for (int i = 0; i < GameScene.instance.map.events.size(); i++) {
            MapEvent list = (MapEvent) GameScene.instance.map.events.elementAt(i);
            if (list.index == index) {
                return list;
            }
        }
        // There is no event with this index on the map.
        return null;
    }

    /** How many pixels of the rows from top to bottom (excluded) have this colour. */
    static int count(int rgb, int top, int bottom) {
        int n = 0;
        int[] pixels = screen();
        // The rows are 240 pixels wide: rows 2 to 5 cover indexes 480 to 1199.
        for (int i = top * 240; i < bottom * 240; i++) {
            // Alpha is dropped; only RGB is compared.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    static MainCanvas canvas() throws Exception {
        return midlet == null ? null : (MainCanvas) get(midlet, "canvas");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key and releases it after a game frame. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        // The key is held 150 ms so that a game frame reads it down.
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(300);
    }

    /** Starts the game, answers the sound prompt (LEFT on, RIGHT off) and waits for the title menu. */
    static void toMenu(int soundChoice) throws Exception {
        start();
        waitFor("the sound prompt", 3000, new Check() {
            public boolean holds() {
                // Over 100 white pixels: the sound prompt's text is on screen.
                return count(0xFFFFFF) > 100;
            }
        });
        key(soundChoice);
        key(FIRE);
        waitFor("the title menu", 8000, new Check() {
            public boolean holds() {
                // COVER fills more than half of the 240x320 screen (76 800 pixels).
                return count(COVER) > 240 * 160;
            }
        });
    }

    /** New game from the title menu (sound off), until the start map is on the screen. */
    static GameScene newGame() throws Exception {
        toMenu(RIGHT);
        menuKey(FIRE);
        waitFor("the start map", 8000, new Check() {
            public boolean holds() {
                return GameScene.instance != null && GameScene.instance.hero != null && count(0x50A050) > 20000;
            }
        });
        return GameScene.instance;
    }

    /** Taps a key when the in-game menu reads keys again (it ignores them for two frames after one), until read. */
    static void gameMenuKey(int code) throws Exception {
        waitFor("the in-game menu to read keys", 5000, new Check() {
            public boolean holds() {
                // The menu ignores keys until idleTicks passes 2.
                return GameMenu.idleTicks > 2;
            }
        });
        tap(code);
        waitFor("the in-game menu to read the key", 2000, new Check() {
            public boolean holds() throws Exception {
                return keysRead();
            }
        });
    }

    static final int COVER = 0xA8C8E8;
    static final int PAGE = 0x203048;

    /** Presses a key when the title menu reads keys again (it ignores them for two frames after one). */
    static void menuKey(int code) throws Exception {
        waitFor("the menu to read keys", 2000, new Check() {
            public boolean holds() throws Exception {
                return ((Integer) get(canvas(), "idleTicks")).intValue() > 2;
            }
        });
        key(code);
    }

    /** How many pixels of the screen have this colour. */
    static int count(int rgb) {
        int n = 0;
        int[] pixels = screen();
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** The screen as the player sees it: 240x320 ARGB pixels. */
    static int[] screen() {
        Image image = Image.createImage(240, 320);
        // The display paints its current screen into the image, as it would onto the device.
        display().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** Writes the screen to a PNG file, to look at when a test fails. */
    static void shot(String file) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 320,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 240, 320, screen(), 0, 240);
        javax.imageio.ImageIO.write(image, "png", new java.io.File(file));
    }

    static int pixel(int x, int y) {
        return screen()[y * 240 + x] & 0xFFFFFF;
    }

    /** Waits until the condition holds, up to the given time; fails after that. */
    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                // The screen at the timeout is written before failing.
                shot("target/timeout.png");
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static Object get(Object target, String name) throws Exception {
        Field f = field(target.getClass(), name);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class c, String name) throws Exception {
        // The loop walks up the superclasses, so a private field declared by a superclass is found
        // too. It fails with the last NoSuchFieldException when none declares it.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
