/*
 * Drives the game's in-game menu with key presses and checks the game state and the screen's
 * pixels: the status and item lists, swapping a weapon, and a save that Continue on the title menu
 * later brings back. A screen counts as shown when enough pixels carry its colour (waitForScreen),
 * and the lists are measured by counting rows of white text (lines, waitForLines). menu() opens
 * the menu with the left soft key and moves down to an entry before confirming it. Each test
 * starts its own game, and tearDown calls Host.stop after it. The save test stops its game partway
 * and continues from the title, so the checked values must come from the save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import main.GameMIDlet;

/** The in-game menu (left soft key on the map), saving from it, and Continue on the title menu. */
public class SaveTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * The colour must cover more than the given number of pixels, checked for up to 5000 ms; the
     * menu, for example, counts as open at over 40000 pixels of 0x182848.
     */
    static void waitForScreen(String what, final int rgb, final int pixels) throws Exception {
        Host.waitFor(what, 5000, new Host.Check() {
            public boolean holds() {
                return Host.count(rgb) > pixels;
            }
        });
    }

    /** Opens the menu and chooses an entry: 0 status, 1 items, 2 equip, 3 save, 4 close. */
    static void menu(int entry) throws Exception {
        // Entries are reached by DOWN presses from the top one, so menu(3) presses DOWN three
        // times and then FIRE.
        Host.tap(Host.SOFT_LEFT);
        waitForScreen("the menu", 0x182848, 40000);
        for (int i = 0; i < entry; i++) {
            Host.gameMenuKey(Host.DOWN);
        }
        Host.gameMenuKey(Host.FIRE);
    }

    /** The lines of text the menu shows: its rows (16 px from y 10) that hold white pixels. */
    static int lines() {
        // The screen is read as rows 240 pixels wide, so the pixel at (x, y) is pixels[y * 240 +
        // x].
        int[] pixels = Host.screen();
        int n = 0;
        // Nineteen bands of 16 px starting at y 10; only the top 12 px of each band is searched,
        // from x 24 rightward.
        for (int row = 0; row < 19; row++) {
            // The label lets the first white pixel end both inner loops, so a band counts once
            // however much text it holds.
            search:
            for (int y = 10 + row * 16; y < 22 + row * 16; y++) {
                for (int x = 24; x < 240; x++) {
                    // The mask drops the alpha byte, so only the RGB value is compared with white.
                    if ((pixels[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF) {
                        n++;
                        break search;
                    }
                }
            }
        }
        return n;
    }

    static void waitForLines(String what, final int count) throws Exception {
        Host.waitFor(what, 3000, new Host.Check() {
            public boolean holds() {
                return lines() == count;
            }
        });
    }

    @Test
    public void statusAndItemsListThePartyAndTheBag() throws Exception {
        Host.play();
        // Two heroes give the status screen 8 lines at four a hero, and three of item 1 give the
        // item list its single line.
        Host.join(1, 2);
        GameMIDlet.instance.world.addItem(1, 3);
        menu(0);
        waitForLines("four lines a hero", 8);
        Host.gameMenuKey(Host.FIRE);
        waitForLines("the menu", 6);
        // a press still down at a frame is reported at the next one too: the menu moves one line, to Items
        Host.waitFor("the menu to read keys", 5000, () -> GameMenu.idleTicks > 2);
        Host.display().keyPressed(Host.DOWN);
        // DOWN stays down until idleTicks is no longer above 2, which the test takes as the press
        // having been read, or until 2000 ms pass, so a missed read cannot stall the test.
        for (long end = System.currentTimeMillis() + 2000; GameMenu.idleTicks > 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(1);
        }
        Host.display().keyReleased(Host.DOWN);
        Host.gameMenuKey(Host.FIRE);
        waitForLines("a line an item", 1);
        // Each right soft key backs out one level: from the item list to the menu, then from the
        // menu to the map, where none of the menu's colour is left.
        Host.gameMenuKey(Host.SOFT_RIGHT);
        waitForLines("the menu", 6);
        Host.gameMenuKey(Host.SOFT_RIGHT);
        Host.waitFor("the map", 3000, new Host.Check() {
            public boolean holds() {
                return Host.count(0x182848) == 0;
            }
        });
    }

    @Test
    public void equipmentChangesAndTheOldItemGoesBackToTheBag() throws Exception {
        Host.play();
        Host.join(1);
        Hero aren = GameMIDlet.instance.screen.findById(1);
        PlayerState bag = GameMIDlet.instance.world;
        // Aren already wears a sword in slot 0, and one more goes into the bag: taking his off
        // must leave 2 in the bag and lower the total attack by 5, and putting it back must leave
        // 1 and restore the first value.
        bag.addItem(4, 1);
        int attack = aren.getTotalAttack();
        assertEquals("a sword in the weapon slot", 4, aren.getEquipSlots()[0]);
        menu(2);
        Host.gameMenuKey(Host.FIRE); // Aren
        Host.gameMenuKey(Host.FIRE); // the weapon slot
        // Two lines are expected here: none, and the single sword in the bag.
        waitForLines("none and the sword in the bag", 2);
        Host.gameMenuKey(Host.FIRE); // none
        Host.waitFor("the sword off", 3000, new Host.Check() {
            public boolean holds() {
                return GameMIDlet.instance.screen.findById(1).getEquipSlots()[0] == 0;
            }
        });
        assertEquals(2, bag.findItem(4)[1]);
        assertEquals(attack - 5, aren.getTotalAttack());
        Host.gameMenuKey(Host.FIRE); // the weapon slot again
        // DOWN moves from none to the sword, the second line.
        Host.gameMenuKey(Host.DOWN);
        Host.gameMenuKey(Host.FIRE); // the sword
        Host.waitFor("the sword on", 3000, new Host.Check() {
            public boolean holds() {
                return GameMIDlet.instance.screen.findById(1).getEquipSlots()[0] == 4;
            }
        });
        assertEquals(1, bag.findItem(4)[1]);
        assertEquals(attack, aren.getTotalAttack());
    }

    @Test
    public void aSavedGameContinuesWhereItWasSaved() throws Exception {
        GameScene scene = Host.play();
        // beside town 8, facing it: the FIRE that chooses Continue must not talk to it
        Host.step(Host.DOWN);
        Host.step(Host.RIGHT);
        // A flag, a variable, self-switch bit 0x8, gold, items, the party and Aren's level, HP,
        // MP, EXP and second equip slot are all set before saving, so each one can be compared
        // after Continue.
        scene.ds.flags[2] = true;
        scene.ds.offsets[1] = 5;
        scene.map.selfSwitches[0] |= 0x8;
        GameMIDlet.instance.world.setGold(345);
        GameMIDlet.instance.world.addItem(1, 2);
        Host.join(1, 2);
        Hero aren = GameMIDlet.instance.screen.findById(1);
        // Level 2's stats give the max HP of 72 checked after loading, and HP 33 is set below it.
        UnitDataLoader.applyLevelStats(aren, 2);
        aren.setHp(33);
        aren.setMp(4);
        aren.setExp(25);
        aren.setEquipSlot(1, 0);
        menu(3);
        // The save box is found by its colour, and the test waits for that colour to vanish before
        // backing out to the map.
        waitForScreen("the save box", 0x121212, 1000);
        Host.tap(Host.FIRE);
        Host.waitFor("the menu again", 5000, new Host.Check() {
            public boolean holds() {
                return Host.count(0x121212) == 0;
            }
        });
        Host.gameMenuKey(Host.SOFT_RIGHT);
        Host.waitFor("the map", 3000, new Host.Check() {
            public boolean holds() {
                return Host.count(0x50A050) > 20000;
            }
        });
        // The running game is stopped here, so the values checked after Continue must come from
        // the save.
        Host.stop();

        Host.toMenu(Host.RIGHT);
        Host.menuKey(Host.DOWN);
        // Continue: FIRE still down as the map loads
        Host.waitFor("the menu to read keys", 2000, () -> (Integer) Host.get(Host.canvas(), "idleTicks") > 2);
        Host.display().keyPressed(Host.FIRE);
        Host.waitFor("the saved game to load", 8000, () -> GameScene.instance != null);
        Host.display().keyReleased(Host.FIRE);
        Host.waitFor("the saved map", 8000, new Host.Check() {
            public boolean holds() {
                return GameScene.instance != null && GameScene.instance.hero != null && Host.count(0x50A050) > 20000;
            }
        });
        scene = GameScene.instance;
        // Map, column, row and facing must be where the hero stood when saved, after the DOWN and
        // RIGHT steps.
        assertEquals(0, scene.map.mapId);
        assertEquals(12, scene.hero.col);
        assertEquals(16, scene.hero.row);
        assertEquals("facing right", 9, scene.hero.direction);
        // Moving from row 16 to 15 shows that the FIRE still held from Continue started no talk
        // with town 8.
        Host.step(Host.UP);
        assertEquals("no talk: the hero walks on", 15, scene.hero.row);
        assertEquals("town 8's variable as saved", 0, scene.ds.offsets[10]);
        assertTrue(scene.ds.flags[2]);
        assertEquals(5, scene.ds.offsets[1]);
        assertEquals(0x8, scene.map.selfSwitches[0] & 0x8);
        assertEquals(345, GameMIDlet.instance.world.getGold());
        Vector items = GameMIDlet.instance.world.getItems();
        // Exactly one stack, with a count of 2, must come back.
        assertEquals(1, items.size());
        assertEquals(2, ((int[]) items.elementAt(0))[1]);
        Vector party = GameMIDlet.instance.screen.visible;
        assertEquals(2, party.size());
        aren = (Hero) party.elementAt(0);
        // The party keeps its order: the first hero at depth 1, the second at depth 2.
        assertEquals(1, aren.getDepth());
        assertEquals("level", 2, aren.getLevel());
        assertEquals("HP", 33, aren.getHp());
        assertEquals("max HP", 72, aren.getTotalMaxHp(0));
        assertEquals("MP", 4, aren.getMp());
        assertEquals("EXP", 25, aren.getExp());
        assertEquals("the max level, so EXP still counts", 5, aren.getMaxLevel());
        assertEquals(4, aren.getEquipSlots()[0]);
        assertEquals(0, aren.getEquipSlots()[1]);
        assertTrue("skills", aren.getTagList().contains("3"));
        assertEquals("effect anchors", 24, aren.statMods[1]);
        assertEquals(2, ((Hero) party.elementAt(1)).getDepth());
    }
}
