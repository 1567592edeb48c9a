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

    static void waitForScreen(String what, final int rgb, final int pixels) throws Exception {
        Host.waitFor(what, 5000, new Host.Check() {
            public boolean holds() {
                return Host.count(rgb) > pixels;
            }
        });
    }

    /** Opens the menu and chooses an entry: 0 status, 1 items, 2 equip, 3 save, 4 close. */
    static void menu(int entry) throws Exception {
        Host.tap(Host.SOFT_LEFT);
        waitForScreen("the menu", 0x182848, 40000);
        for (int i = 0; i < entry; i++) {
            Host.tap(Host.DOWN);
            Thread.sleep(200);
        }
        Host.tap(Host.FIRE);
        Thread.sleep(300);
    }

    @Test
    public void aSavedGameContinuesWhereItWasSaved() throws Exception {
        GameScene scene = Host.play();
        Host.step(Host.LEFT);
        Host.step(Host.UP);
        scene.ds.flags[2] = true;
        scene.ds.offsets[1] = 5;
        scene.map.tileFlags[0] |= 0x8;
        GameMIDlet.instance.world.setGold(345);
        GameMIDlet.instance.world.addItem(1, 2);
        menu(3);
        waitForScreen("the save box", 0x121212, 1000);
        Host.tap(Host.FIRE);
        Host.waitFor("the menu again", 5000, new Host.Check() {
            public boolean holds() {
                return Host.count(0x121212) == 0;
            }
        });
        Host.tap(Host.SOFT_RIGHT);
        Host.waitFor("the map", 3000, new Host.Check() {
            public boolean holds() {
                return Host.count(0x50A050) > 20000;
            }
        });
        Host.stop();

        Host.toMenu(Host.RIGHT);
        Host.menuKey(Host.DOWN);
        Host.menuKey(Host.FIRE);
        Host.waitFor("the saved map", 8000, new Host.Check() {
            public boolean holds() {
                return GameScene.instance != null && GameScene.instance.hero != null && Host.count(0x50A050) > 20000;
            }
        });
        scene = GameScene.instance;
        assertEquals(0, scene.map.mapId);
        assertEquals(10, scene.hero.col);
        assertEquals(14, scene.hero.row);
        assertEquals("facing up", 3, scene.hero.direction);
        assertTrue(scene.ds.flags[2]);
        assertEquals(5, scene.ds.offsets[1]);
        assertEquals(0x8, scene.map.tileFlags[0] & 0x8);
        assertEquals(345, GameMIDlet.instance.world.getGold());
        Vector items = GameMIDlet.instance.world.getItems();
        assertEquals(1, items.size());
        assertEquals(2, ((int[]) items.elementAt(0))[1]);
    }
}
