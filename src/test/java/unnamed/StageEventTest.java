/*
 * Walks the hero to people on the town and field maps, talks to them, and checks what their events
 * do while the game runs: moves and graphics, an animation, a picture and a roll image, weather
 * and screen effects, music and sound, map transfers, saving and the end. The game runs apart from
 * the test's thread, so the tests wait on conditions rather than for fixed times. Watch threads
 * sample the game or the screen every 2 ms to record the order of states an event passes through.
 * Screen checks count or bound pixels of exact colours on a screen 240 pixels wide, and variables
 * that the events set (Host.var) mark the stages the tests wait for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The people of the maps (tools/Maps.java) who move things, paint the screen, play music, change the map
 * and end or save the game: their events run by EventPage as the game runs them.
 */
public class StageEventTest {
    /**
     * Exact RGB values that the checks below look for among the screen's pixels.
     */
    static final int SPARK = 0xFFFF00, SPARK2 = 0xFFD000, PICTURE = 0x9030C0, SCROLL = 0x30C0C0,
            SCROLL_END = 0x208080, SNOW = 0xE0E8FF, RAIN = 0x6080FF, LEAF = 0xD08020, SAKURA = 0xFF90C0,
            SAND = 0xE0C070, GRASS = 0x50A050;

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * Records what a thread of the test sees of the running game, until stopped: each change that lasts three
     * looks in a row (a look can catch a frame half drawn).
     */
    abstract static class Watch extends Thread {
        /**
         * A Vector, so the test's thread can safely read seen.size() while this thread adds to it.
         */
        final List<String> seen = new Vector<String>();
        /**
         * Volatile so that this thread sees done when end() sets it from the test's thread.
         */
        volatile boolean done;

        abstract String look();

        public void run() {
            String last = null;
            int times = 0;
            while (!done) {
                String s = look();
                // times counts identical looks in a row, and a change or a null look restarts it
                // at 1: the looks A, A, A record A on the third, while A, B, A record nothing.
                times = s != null && s.equals(last) ? times + 1 : 1;
                last = s;
                // Recording only when times is exactly 3 adds a lasting state once, and comparing
                // with the last entry keeps A, then a brief B, then A again from recording A
                // twice.
                if (times == 3 && s != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s))) {
                    seen.add(s);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // An interrupt ends the watch and leaves seen as it is.
                    return;
                }
            }
        }

        List<String> end() throws InterruptedException {
            done = true;
            // join waits for the loop to finish, so seen no longer changes once it is returned.
            join();
            return seen;
        }
    }

    /**
     * Waiting for the start first keeps the second wait from passing before the talk's event has
     * begun.
     */
    private static void waitForEventEnd() throws Exception {
        Host.waitFor("the event to start", 5000, () -> EventPage.eventRunning);
        Host.waitFor("the event to end", 20000, () -> !EventPage.eventRunning);
    }

    @Test
    public void moveRoutesTakeEveryStepAndGraphicsChange() throws Exception {
        final GameScene scene = Host.play();
        Host.walk(Host.DOWN, Host.RIGHT, Host.DOWN, Host.DOWN, Host.RIGHT, Host.RIGHT);
        final Actor mover = Host.event(10).view;
        Watch moves = new Watch() {
            String look() {
                return mover.col + "," + mover.row + "," + mover.direction;
            }
        };
        Watch hero = new Watch() {
            String look() {
                return scene.hero.col + "," + scene.hero.row + "," + scene.hero.direction + "," + scene.hero.text;
            }
        };
        moves.start();
        hero.start();
        // Both watchers record a first state before the talk, so each list begins with where its
        // actor stood.
        Host.waitFor("the first looks", 5000, () -> moves.seen.size() > 0 && hero.seen.size() > 0);
        Host.talk();
        waitForEventEnd();
        // The short pause gives the watchers time to record the last state before they stop.
        Thread.sleep(100);
        List<String> steps = moves.end();
        // Only the first 23 recorded states are compared, since a random step follows and is only
        // checked to stay within one tile of 15,18. Directions read as the asserts use them: 0
        // down, 3 up, 6 left, 9 right.
        assertEquals(Arrays.asList("14,18,6", "15,17,9", // a new graphic facing right, a jump
                "15,17,0", "15,18,0", "15,18,6", "14,18,6", "14,18,3", "14,17,3", "14,17,0", "14,18,0", // d l u d
                "14,18,9", "15,18,9", // away from the hero, level with it: sideways
                "15,18,6", "14,18,6", // toward the hero
                "14,18,3", "14,17,3", // face up, forward
                "14,17,0", "14,18,0", // backward
                "14,18,6", "14,18,9", "14,18,0", // face left, right, down
                "14,18,9", "15,18,9"), // right, faster
                steps.subList(0, Math.min(steps.size(), 23)));
        assertTrue("a random step at most", Math.abs(mover.col - 15) + Math.abs(mover.row - 18) <= 1);
        assertEquals(8, mover.speed);
        assertEquals(10, mover.delay);
        assertEquals("elder", mover.text);
        assertEquals("no graphic at the end", 16, mover.getWidth());
        assertEquals(Arrays.asList("13,18,9,hero", "13,18,6,elder", "12,18,6,elder",
                "12,18,3,elder", "12,17,3,elder", "12,17,0,elder", "12,18,0,elder", "12,18,9,elder",
                "13,18,9,elder", "13,18,0,elder", "13,18,9,hero"), hero.end());
        assertEquals("the tile stays taken", 1, scene.map.baseLayer[mover.row][mover.col]);
    }

    /** The bounds of the pixels of a colour: x, y, width, height. */
    private static int[] bounds(int rgb) {
        int[] pixels = Host.screen();
        // The box starts empty, so a colour absent from the screen gives a width of -1 - 240 + 1 =
        // -240 and a height of -320.
        int x0 = 240, y0 = 320, x1 = -1, y1 = -1;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                // Index i gives x = i % 240 and y = i / 240; i 14490, for example, is x 90, y 60.
                x0 = Math.min(x0, i % 240);
                x1 = Math.max(x1, i % 240);
                y0 = Math.min(y0, i / 240);
                y1 = Math.max(y1, i / 240);
            }
        }
        // Width and height count both ends: a colour from x 90 to 149 is 60 wide.
        return new int[] { x0, y0, x1 - x0 + 1, y1 - y0 + 1 };
    }

    @Test
    public void anAnimationAPictureAndARollImageShowAndGo() throws Exception {
        final GameScene scene = Host.play();
        Host.walk(Host.RIGHT, Host.UP, Host.UP, Host.UP);
        Host.talk();
        Host.waitFor("the message under the spark", 5000, () -> Host.count(0xFFFFFF, 240, 320) > 50);
        Thread.sleep(500);
        // a look can catch a frame half drawn: what must show is waited for
        Host.waitFor("the looping spark still there", 5000, () -> Host.count(SPARK) + Host.count(SPARK2)
                + Host.count(0xFFA000) + Host.count(0xFF7000) > 500);
        Host.fireUntil("the picture", () -> scene.layerSprite != null);
        Host.waitFor("the picture drawn", 5000, () -> Arrays.equals(new int[] { 90, 60, 60, 30 }, bounds(PICTURE)));
        assertEquals("the spark erased", 0, Host.count(SPARK) + Host.count(SPARK2));
        // The turned bounds keep the centre at 120,75, as 90 + 30 and 60 + 15 did before, and swap
        // the width and height: a quarter turn.
        Host.fireUntil("the picture turned", () -> Arrays.equals(new int[] { 105, 45, 30, 60 }, bounds(PICTURE)));
        Host.fireUntil("the roll image", () -> scene.layerManager != null && Host.count(0xFFFFFF, 240, 320) > 50);
        assertEquals("the picture erased", 0, Host.count(PICTURE));
        // Both the count, 64 * 48 = 3072, and the bounds are checked, so the last colour must fill
        // its whole 64 by 48 box at 88,40 and appear nowhere else.
        Host.waitFor("rolled to its end", 5000, () -> Host.count(SCROLL_END) == 64 * 48
                && Arrays.equals(new int[] { 88, 40, 64, 48 }, bounds(SCROLL_END)));
        Host.fireUntil("the end", () -> Host.var(12) == 1);
        assertEquals("the roll image erased", 0, Host.count(SCROLL_END) + Host.count(SCROLL));
    }

    /** Whether most of the screen is near this brightness (0-255): above it if bright, below it if not. */
    private static boolean mostly(int[] pixels, int level, boolean bright) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // v is the mean of the red, green and blue bytes; with bright a pixel counts when v is
            // above level, and otherwise when v is at or below it.
            int v = ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) / 3;
            n += bright == v > level ? 1 : 0;
        }
        // More than three quarters must match: on a 240 by 320 screen of 76800 pixels, more than
        // 57600.
        return n > pixels.length * 3 / 4;
    }

    @Test
    public void weatherOfEachKindThenShakeFlashTintAndFade() throws Exception {
        final GameScene scene = Host.play();
        Host.walk(Host.LEFT, Host.UP, Host.UP, Host.UP);
        Host.talk();
        // Each pair is a weather kind and a colour its sprites draw; kinds 2 and 3 share a colour.
        int[][] kinds = { { 1, SNOW }, { 2, RAIN }, { 3, RAIN }, { 4, LEAF }, { 5, SAKURA }, { 6, SAND } };
        for (int i = 0; i < kinds.length; i++) {
            final int[] kind = kinds[i];
            // FIRE moves the event on until the next kind is set, and then more than 20 pixels of
            // its colour must show that its sprites are drawn.
            Host.fireUntil("weather " + kind[0], () -> scene.weather == kind[0]);
            Host.waitFor("its sprites of weather " + kind[0], 5000, () -> Host.count(kind[1]) > 20);
        }
        // The camera's x before the shake: any other value during the watch counts as shaking.
        final int cameraX = scene.cameraX;
        Watch screen = new Watch() {
            String look() {
                int[] pixels = Host.screen();
                // A moved camera is checked before brightness, and a frame that is neither mostly
                // bright nor mostly dark records nothing.
                return scene.cameraX != cameraX ? "shake" : mostly(pixels, 150, true) ? "flash"
                        : mostly(pixels, 40, false) ? "dark" : null;
            }
        };
        screen.start();
        Host.fireUntil("the tint", () -> scene.overlayPixels != null);
        assertEquals("weather off", 0, scene.weather);
        Host.waitFor("the red tint", 5000, () -> Host.count(GRASS) == 0 && (Host.pixel(120, 40) >> 16) > 0x80);
        Host.fireUntil("the end", () -> Host.var(13) == 1);
        assertNull("tint cleared", scene.overlayPixels);
        List<String> seen = screen.end();
        assertTrue(seen.toString(), seen.contains("shake") && seen.contains("flash") && seen.contains("dark"));
        // indexOf finds the first appearance of each state, so shake, flash and dark must start in
        // that order.
        assertTrue(seen.indexOf("shake") < seen.indexOf("flash") && seen.indexOf("flash") < seen.indexOf("dark"));
        Host.waitFor("the map after the fade", 5000, () -> Host.count(GRASS) > 10000);
    }

    @Test
    public void musicChangesFadesAndWaitsForASound() throws Exception {
        Host.play();
        MainCanvas.musicOn = true;
        Host.walk(Host.DOWN, Host.LEFT, Host.DOWN, Host.DOWN, Host.LEFT);
        Host.talk();
        Host.waitFor("the bard's music", 5000, () -> Host.var(11) == 1);
        // Timing starts once variable 11 is 1, and the event's 600 ms wait is checked with 50 ms
        // of slack, as 550.
        long start = System.currentTimeMillis();
        assertEquals("bard.mid", MapData.musicName);
        assertEquals(Player.STARTED, MapData.player.getState());
        Host.waitFor("the town's music again", 5000, () -> Host.var(11) == 2);
        assertTrue("waited 600 ms", System.currentTimeMillis() - start >= 550);
        assertEquals("a new BGM replaces the one playing", "town.mid", MapData.musicName);
        assertEquals(Player.STARTED, MapData.player.getState());
        Host.waitFor("the fade", 5000, () -> Host.var(11) == 3);
        assertNull(MapData.player);
        assertEquals("", MapData.musicName);
        // The sound gets up to 15 s, because the event goes on only after the sound has played
        // out.
        Host.waitFor("the sound", 15000, () -> Host.var(11) >= 4);
        assertNotNull(MapData.musicPlayer);
        assertNotEquals("the sound played to its end before the event went on", Player.STARTED,
                MapData.musicPlayer.getState());
        Host.waitFor("the end", 5000, () -> Host.var(11) == 5);
        assertEquals("town.mid", MapData.musicName);
    }

    @Test
    public void theWestRoadLeadsToTheFieldAndBackWithFades() throws Exception {
        final GameScene scene = Host.play();
        // Nine LEFT steps end at column 2; the tenth step, taken once the watch is running, leads
        // to the field.
        for (int i = 0; i < 9; i++) {
            Host.step(Host.LEFT);
        }
        assertEquals(2, scene.hero.col);
        Watch screen = new Watch() {
            String look() {
                MapData map = scene.map;
                // Dark is checked before the map id, so a fade reads as dark whichever map is
                // loaded, and with no map nothing is recorded.
                return mostly(Host.screen(), 40, false) ? "dark" : map == null ? null : "map " + map.mapId;
            }
        };
        screen.start();
        Host.waitFor("the first look", 5000, () -> screen.seen.size() > 0);
        Host.step(Host.LEFT);
        Host.waitFor("the field", 5000, () -> scene.map != null && scene.map.mapId == 1);
        // the field's autorun event says something once, then its self-switch turns it off
        Host.fireUntil("the breeze", () -> (GameScene.instance.ds.getIntArray(1)[1] & 1) == 1);
        assertEquals(17, scene.hero.col);
        assertEquals(10, scene.hero.row);
        assertEquals("facing left", 6, scene.hero.direction);
        assertEquals("field.mid", MapData.musicName);
        Host.step(Host.RIGHT);
        Host.waitFor("the town", 5000, () -> scene.map != null && scene.map.mapId == 0 && !EventPage.eventRunning);
        assertEquals(2, scene.hero.col);
        assertEquals(15, scene.hero.row);
        assertEquals("facing right", 9, scene.hero.direction);
        assertEquals("town.mid", MapData.musicName);
        Thread.sleep(300);
        // the screen is read while a fade draws: on a busy machine the map drawn before its shade can be read, so a
        // look that goes dark and comes back to the same map counts once
        List<String> seen = screen.end();
        // Removes a dark look that falls between two looks of the same map, together with the
        // repeat: map 1, dark, map 1, dark, map 0 becomes map 1, dark, map 0. i does not advance
        // after a removal, so a run of such pairs is removed in full.
        for (int i = 0; i + 2 < seen.size();) {
            if (seen.get(i + 1).equals("dark") && seen.get(i + 2).equals(seen.get(i))) {
                seen.remove(i + 2);
                seen.remove(i + 1);
            } else {
                i++;
            }
        }
        assertEquals(Arrays.asList("map 0", "dark", "map 1", "dark", "map 0"), seen);
    }

    @Test
    public void saveReachesTheSaveAndTheEndGoesBackToTheTitle() throws Exception {
        Host.newGame();
        Host.walk(Host.RIGHT, Host.UP, Host.UP, Host.RIGHT, Host.UP);
        Host.talk();
        Host.waitFor("the save", 5000, () -> EventPage.eventRunning);
        Host.fireUntil("the message after saving", () -> !EventPage.eventRunning);
        // Record 8 is read in the order it was written: a UTF name, then the map, row and column
        // as ints.
        RecordStore store = RecordStore.openRecordStore("jusheji", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(8)));
        // The store can be closed before reading, because getRecord returns the record's bytes as
        // a separate array.
        store.closeRecordStore();
        assertEquals("hero", saved.readUTF());
        assertEquals("map", 0, saved.readInt());
        assertEquals("row", 13, saved.readInt());
        assertEquals("column", 13, saved.readInt());
        // A step right and a talk start the ending event.
        Host.step(Host.RIGHT);
        Host.talk();
        // the map without a box, a line in its middle
        Host.fireUntil("the end screen", () -> Host.count(0xFFFFFF, 150, 175) > 50
                && Host.count(0xFFFFFF, 240, 320) == 0 && Host.count(GRASS) > 10000);
        // The title menu counts as shown when its colour covers more than 240 * 160 = 38400
        // pixels, half the screen.
        Host.tap(Host.FIRE);
        Host.waitFor("the title menu", 10000, () -> Host.count(Host.COVER) > 240 * 160);
    }
}
