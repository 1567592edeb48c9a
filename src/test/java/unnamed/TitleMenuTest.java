/*
 * Drives the title menu through the Host helpers and checks its state. Each menu test first
 * answers the sound prompt with LEFT (music on) or RIGHT (music off), then moves the selection
 * with menu keys and reads the canvas field selectedItem to see where it sits. A page shown by an
 * item is detected by waiting until the screen is mostly one colour. tearDown stops the host after
 * every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TitleMenuTest {

    /**
     * JUnit runs this after every test, passed or failed, so the host is stopped even when an
     * assertion throws.
     */
    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /**
     * Reads selectedItem from the canvas by name through Host.get and unboxes it; these tests
     * treat 0 to 5 as the six items.
     */
    private static int selected() throws Exception {
        return ((Integer) Host.get(Host.canvas(), "selectedItem")).intValue();
    }

    /**
     * Presses DOWN until the item is reached, relying on the wrap from 5 back to 0; an item
     * outside 0 to 5 never matches, so the loop would not end.
     */
    private static void select(int item) throws Exception {
        while (selected() != item) {
            Host.menuKey(Host.DOWN);
        }
    }

    /**
     * Passes once more than 240 × 160 = 38,400 pixels have the given colour, or fails with the
     * description after three seconds.
     */
    private static void waitForScreen(String what, final int rgb) throws Exception {
        Host.waitFor(what, 3000, new Host.Check() {
            public boolean holds() {
                return Host.count(rgb) > 240 * 160;
            }
        });
    }

    @Test
    public void startsWithSoundOnToTheMenu() throws Exception {
        // LEFT at the sound prompt keeps music on, and the menu opens on item 0 with the title
        // music named.
        Host.toMenu(Host.LEFT);
        assertTrue(MainCanvas.musicOn);
        assertEquals(0, selected());
        assertEquals("Systen_Open.mid", MapData.musicName);
    }

    @Test
    public void soundPromptRightTurnsMusicOff() throws Exception {
        Host.toMenu(Host.RIGHT);
        assertFalse(MainCanvas.musicOn);
    }

    @Test
    public void selectionWrapsAtBothEnds() throws Exception {
        Host.toMenu(Host.RIGHT);
        // There are six items, 0 to 5: UP from 0 wraps to 5 and RIGHT from 5 to 0, so LEFT and
        // RIGHT step the selection like UP and DOWN.
        Host.menuKey(Host.UP);
        assertEquals(5, selected());
        Host.menuKey(Host.RIGHT);
        assertEquals(0, selected());
        Host.menuKey(Host.LEFT);
        assertEquals(5, selected());
        Host.menuKey(Host.DOWN);
        assertEquals(0, selected());
    }

    @Test
    public void helpAndAboutShowTheirPageUntilAKey() throws Exception {
        Host.toMenu(Host.RIGHT);
        select(3);
        Host.menuKey(Host.FIRE);
        waitForScreen("the help page", Host.PAGE);
        // The help screen is kept so the about page can be compared with it pixel by pixel.
        int[] help = Host.screen();
        Host.key(Host.FIRE);
        waitForScreen("the menu after help", Host.COVER);
        select(4);
        Host.menuKey(Host.FIRE);
        waitForScreen("the about page", Host.PAGE);
        assertFalse("help and about show different texts", java.util.Arrays.equals(help, Host.screen()));
        // Any key leaves the page, not only FIRE, and the selection stays on the item that opened
        // it.
        Host.key(Host.DOWN);
        waitForScreen("the menu after about", Host.COVER);
        assertEquals(4, selected());
    }

    @Test
    public void soundItemTogglesMusic() throws Exception {
        Host.toMenu(Host.LEFT);
        select(2);
        Host.menuKey(Host.FIRE);
        // Item 2 flips music on each FIRE; the flag is polled for up to two seconds rather than
        // asserted at once.
        Host.waitFor("music off", 2000, new Host.Check() {
            public boolean holds() {
                return !MainCanvas.musicOn;
            }
        });
        Host.menuKey(Host.FIRE);
        Host.waitFor("music on", 2000, new Host.Check() {
            public boolean holds() {
                return MainCanvas.musicOn;
            }
        });
    }

    @Test
    public void continueWithoutASaveSaysSoUntilAKey() throws Exception {
        Host.toMenu(Host.RIGHT);
        // Item 1 without a save shows a message page; leaving it returns to the menu with item 1
        // still selected.
        select(1);
        Host.menuKey(Host.FIRE);
        waitForScreen("the no-save message", Host.PAGE);
        Host.key(Host.FIRE);
        waitForScreen("the menu", Host.COVER);
        assertEquals(1, selected());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host.toMenu(Host.RIGHT);
        select(5);
        Host.menuKey(Host.FIRE);
        Host.waitFor("the MIDlet to end", 3000, new Host.Check() {
            public boolean holds() {
                return Host.destroyed;
            }
        });
    }

    @Test
    public void menuTextLineBreaksTakeTheAskedChar() {
        // Each two-character backslash-n sequence becomes the given char, a trailing one included.
        assertEquals("a|b", ImageLoader.replaceDelimiter("a\\nb", "\\n", '|'));
        assertEquals("a|b|", ImageLoader.replaceDelimiter("a\\nb\\n", "\\n", '|'));
    }
}
