package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import main.GameMIDlet;

/**
 * The people of the start map (tools/Maps.java) who talk, ask and keep score: their events run by
 * EventPage as the game runs them, reached by walking and FIRE.
 */
public class TalkEventTest {
    static final int FACE = 0xFF8000, BUST = 0x00C0FF, GRASS = 0x50A050, WHITE = 0xFFFFFF, CURSOR = 0xE04040;

    @After
    public void tearDown() throws Exception {
        // One test sets loaded to true. The flag is static, so it would carry into the next test.
        AssetCache.loaded = false;
        Host.stop();
    }

    @Test
    public void messagesTypeWithFacesPageWaitAndHideOrSkipTheirBox() throws Exception {
        final GameScene scene = Host.play();
        Host.walk(Host.UP);
        Host.talk();
        // kind 1 with the box at the top (11): the face inside the box, the text typed a letter at a time
        Host.waitFor("a face in the box at the top", 5000, () -> Host.count(FACE, 0, 80) > 2000);
        assertEquals(0, scene.talkBarY);
        // The white count grows while letters are typed in.
        final int typed = Host.count(WHITE, 0, 80);
        Host.waitFor("more letters typed", 5000, () -> Host.count(WHITE, 0, 80) > typed);
        Host.waitFor("a word in the colour of its escape /fe0c0a0", 5000, () -> Host.count(0xE0C0A0, 0, 80) > 10);
        // kind 45 at the bottom: a face above the box; the long text fills a page and waits with the arrow
        Host.fireUntil("the box at the bottom", () -> scene.talkBarY == 240);
        Host.waitFor("the face by the box", 5000, () -> Host.count(BUST, 190, 240) > 2000);
        // FIRE while the page types: the page shows whole at once
        Host.tap(Host.FIRE);
        // a read may catch a frame half drawn: the page is what two reads in a row agree on
        final int[] page = {-1};
        // page[0] starts at -1, so the first read never matches. True only when two reads in a row
        // agree and the arrow shows.
        Host.waitFor("the wait arrow", 5000, () -> {
            int seen = page[0];
            page[0] = Host.count(WHITE, 240, 290);
            return seen == page[0] && Host.pixel(215, 305) == WHITE;
        });
        // Half a second later, the same page and arrow mean the page waits for a key rather than
        // going on.
        Thread.sleep(500);
        Host.waitFor("the page waits for a key", 5000, () -> Host.pixel(215, 305) == WHITE
                && Host.count(WHITE, 240, 290) == page[0]);
        Host.tap(Host.FIRE);
        Host.waitFor("the next page", 5000, () -> Host.pixel(215, 305) != WHITE);
        // the skip lost no letters: the next page starts right after the first, so "all." ends its last row
        Host.waitFor("the last letters at the page's end", 15000, () -> {
            int[] pixels = Host.screen();
            int n = 0;
            // White pixels where "all." ends the last row: x 162-209, y 295-309 of the 240-wide
            // screen.
            for (int y = 295; y < 310; y++) {
                for (int x = 162; x < 210; x++) {
                    n += (pixels[y * 240 + x] & 0xFFFFFF) == WHITE ? 1 : 0;
                }
            }
            return n > 10;
        });
        // box hidden (11): the text over the map
        Host.fireUntil("a message without box", () -> !scene.visible && Host.count(WHITE, 240, 320) > 50);
        Host.waitFor("no box under the text", 5000, () -> Host.count(GRASS, 240, 320) > 3000);
        Host.waitFor("a word in the colour of /fa0d0ff", 5000, () -> Host.count(0xA0D0FF, 240, 320) > 10);
        // auto-advance (41): the last message ends without a key
        Host.fireUntil("auto-advance on", () -> scene.keysLocked);
        Host.waitFor("the message that goes by itself", 4000, () -> Host.var(9) == 1);
        assertFalse(scene.keysLocked);
        assertTrue(scene.visible);
        Host.step(Host.DOWN);
        // A step down to row 15 shows the keys work again.
        assertEquals("the hero walks again", 15, scene.hero.row);
    }

    /** Waits for the choice cursor on the given row of the box. */
    private static void cursorAt(final int row) throws Exception {
        // The cursor sits at x 5, 15 pixels lower per option: option 2 is at y 285.
        Host.waitFor("the cursor on option " + row, 5000, () -> Host.pixel(5, 255 + 15 * row) == CURSOR);
    }

    @Test
    public void choicesOfTwoAndThreeOptionsRunTheChosenBranchAndCancelRunsNone() throws Exception {
        Host.play();
        Host.walk(Host.UP, Host.LEFT, Host.LEFT);
        Host.talk();
        cursorAt(0);
        Host.tap(Host.DOWN);
        cursorAt(1);
        // held as a player holds it: still down when the next choice opens, it must not answer that one
        Host.key(Host.FIRE);
        Host.waitFor("Blue", 5000, () -> Host.var(3) == 2);
        cursorAt(0);
        // Up from the first of three options wraps to the last.
        Host.tap(Host.UP);
        cursorAt(2);
        Host.tap(Host.FIRE);
        Host.waitFor("the end of the talk", 5000, () -> Host.var(8) == 1);
        assertEquals("Three", 100, Host.var(4));
        Host.talk();
        cursorAt(0);
        Host.tap(Host.FIRE);
        Host.waitFor("Red", 5000, () -> Host.var(3) == 1);
        cursorAt(0);
        Host.tap(Host.DOWN);
        cursorAt(1);
        Host.tap(Host.FIRE);
        Host.waitFor("the end of the second talk", 5000, () -> Host.var(8) == 2);
        assertEquals("the cancel option ran nothing", 100, Host.var(4));
    }

    @Test
    public void conditionsTakeTheirBranchesAndThePurchaseOnlyWhenPaid() throws Exception {
        Host.play();
        Host.walk(Host.UP, Host.RIGHT, Host.RIGHT);
        Host.talk();
        Host.fireUntil("the judge to finish", () -> Host.var(18) == 1);
        // 1 = then, 2 = else
        assertEquals("no item 1 yet", 2, Host.var(20));
        assertEquals("item 1 given", 1, Host.var(21));
        for (int v = 22; v <= 25; v++) {
            assertEquals("Aren's item 4, level, HP and MP: then", 1, Host.var(v));
        }
        assertEquals("gold 1200 at least 1200", 1, Host.var(26));
        assertEquals("gold 1200 at least 1201", 2, Host.var(27));
        assertEquals("switch 3 off", 2, Host.var(28));
        assertEquals("switch 3 on", 1, Host.var(29));
        assertEquals("the purchase check answers unpaid", 2, Host.var(19));
        // paid, the branch also saves the switches: into the save store that New game from the menu makes
        javax.microedition.rms.RecordStore.openRecordStore("jusheji", true).closeRecordStore();
        AssetCache.loaded = true;
        GameScene.instance.ds.offsets[18] = 0;
        Host.talk();
        Host.fireUntil("the judge to finish again", () -> Host.var(18) == 1);
        assertEquals("paid", 1, Host.var(19));
    }

    @Test
    public void switchesVariablesAndSelfSwitchesChangeAndShowPages() throws Exception {
        final GameScene scene = Host.play();
        final MapEvent keeper = Host.event(5);
        MapEvent appears = Host.event(6);
        MapEvent counted = Host.event(7);
        assertNull(appears.view.text);
        // -1 means no page holds.
        assertEquals("no page of the variable's person holds", -1, counted.lastIndex);
        Host.walk(Host.DOWN, Host.LEFT, Host.LEFT);
        Host.talk();
        Host.fireUntil("the keeper's second page", () -> keeper.lastIndex == 1);
        assertTrue(scene.ds.flags[1]);
        // (5 + 3 - 1) * 4 = 28, 28 / 2 = 14, 14 % 5 = 4.
        assertEquals("5 + 3 - 1, x 4, / 2, % 5", 4, Host.var(0));
        assertEquals("the same as variable 0", 4, Host.var(1));
        assertEquals("random from 3 to 3", 3, Host.var(2));
        assertEquals("self-switch A", 1, scene.map.selfSwitches[5]);
        assertEquals("elder", keeper.view.text);
        assertEquals("switch 1 shows a person", "npc", appears.view.text);
        assertEquals("variable 0 at least 4 shows a person", "elder", counted.view.text);
        Host.talk();
        Host.fireUntil("the keeper's first page", () -> keeper.lastIndex == 0);
        assertFalse(scene.ds.flags[1]);
        assertEquals(0, scene.map.selfSwitches[5]);
        assertEquals("npc", keeper.view.text);
        assertNull("switch 1 off hides the person", appears.view.text);
    }

    @Test
    public void aTalkLocksTheMenuAndTheNextTalkOpensIt() throws Exception {
        final GameScene scene = Host.play();
        Host.walk(Host.LEFT, Host.UP, Host.UP, Host.LEFT);
        Host.talk();
        Host.fireUntil("the lock", () -> scene.map.selfSwitches[16] == 1 && !EventPage.eventRunning);
        // a soft key reaches the canvas later, on the emulator's event thread: pressed once the map reads keys (the
        // talk's end clears what comes before), held until the map has taken it
        Host.step(0);
        Host.display().keyPressed(Host.SOFT_LEFT);
        Host.awaitKeysTaken("the soft key taken", 10000);
        Host.display().keyReleased(Host.SOFT_LEFT);
        Host.step(Host.DOWN);
        // Row 14 shows the step was walked, so no menu opened.
        assertEquals("no menu: the hero walks on", 14, scene.hero.row);
        Host.walk(Host.UP, Host.LEFT);
        Host.talk();
        Host.fireUntil("the unlock", () -> scene.map.selfSwitches[16] == 0 && !EventPage.eventRunning);
        Host.tap(Host.SOFT_LEFT);
        SaveTest.waitForScreen("the menu", 0x182848, 40000);
        Host.gameMenuKey(Host.SOFT_RIGHT);
        Host.waitFor("the map", 3000, () -> Host.count(GRASS) > 20000);
    }

    @Test
    public void itemsGoldPartyHealLevelAndPartyIds() throws Exception {
        Host.play();
        final Roster roster = GameMIDlet.instance.screen;
        // HP 1 before the talk makes the heal show as a change.
        roster.findById(2).setHp(1);
        Host.walk(Host.DOWN, Host.RIGHT, Host.RIGHT);
        Host.talk();
        final PlayerState world = GameMIDlet.instance.world;
        Host.fireUntil("the giver to finish", () -> world.getIds().size() == 1 && !EventPage.eventRunning);
        // 1200 + 500 - 200 + 50 = 1550.
        assertEquals("1200 + 500 - 200 + variable 10 (50)", 1550, world.getGold());
        assertEquals("three potions given, one taken back", 2, world.findItem(1)[1]);
        // Ids 3 and 5 added, then 3 removed, leave 5 alone.
        assertEquals("ids 3 and 5 added, 3 removed", 5, ((Integer) world.getIds().elementAt(0)).intValue());
        assertEquals("Aren joined, Mira joined and left", 1, roster.visible.size());
        assertEquals(1, ((Hero) roster.visible.elementAt(0)).getDepth());
        assertEquals("Mira healed in the party", 44, roster.findById(2).getHp());
        assertEquals("Aren at level 5", 5, roster.findById(1).getLevel());
        assertEquals("with its max HP", 116, roster.findById(1).getHp());
    }
}
