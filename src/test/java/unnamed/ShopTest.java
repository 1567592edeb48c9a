package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import main.GameMIDlet;

/**
 * The two shops of the field (tools/Maps.java): the Item Shop three tiles west of the arrival sells items 1-6 at
 * their prices, the Pawn Shop six tiles west buys what the party holds at half price. Each opens ShopScreen through
 * its event when the hero faces it and presses FIRE. In the shop the keys are the keypad's (2 up, 4 left, 6 right,
 * 8 down, 5 FIRE): they reach MainCanvas.keyPressed and wait there until the shop reads them, where the arrows are
 * read through getKeyStates every third frame only.
 */
public class ShopTest {
    /**
     * The keypad codes of 2, 4, 5 and 6 are the character codes of those digits. The shop counts
     * as open once enough pixels show SHOP_BG.
     */
    static final int K2 = 50, K4 = 52, K5 = 53, K6 = 54, SHOP_BG = 0x283020;
    /** The heroes' field sprites (tools/Battle.java): standing, and the step between. */
    static final int AREN = 0xC04040, AREN_STEP = 0xFF5959, MIRA = 0x4060C0, MIRA_STEP = 0x5986FF;
    static final int POTION = 1, ANTIDOTE = 3, SWORD = 4, ARMOUR = 5;

    @After
    public void tearDown() throws Exception {
        // a shop left open by a failed test would go on reading the keys of the next test's game
        for (int i = 0; i < 2 && EventPage.eventRunning; i++) {
            Host.tap(Host.SOFT_RIGHT);
            Thread.sleep(300);
        }
        Host.stop();
    }

    /** Starts a new game, walks to the field and faces the shop person this many tiles west of the arrival. */
    private static void toShop(int west) throws Exception {
        Host.play();
        for (int i = 0; i < 10; i++) {
            Host.step(Host.LEFT);
        }
        Host.waitFor("the field", 5000, () -> GameScene.instance.map != null && GameScene.instance.map.mapId == 1);
        // FIRE until the field's autorun message has set its self-switch bit. Until then the
        // message holds the hero.
        Host.fireUntil("the breeze", () -> (GameScene.instance.ds.getIntArray(1)[1] & 1) == 1);
        for (int i = 0; i < west; i++) {
            Host.step(Host.LEFT);
        }
        Host.step(Host.UP);
    }

    private static void talk() throws Exception {
        Host.talk();
        Host.waitFor("the shop", 5000, () -> Host.count(SHOP_BG) > 20000);
    }

    /** Presses keys one at a time, each once the shop has taken the one before. */
    private static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Host.tap(keys[i]);
            // The shop reads arrows only every third frame, so the next tap waits until this key
            // is taken. Otherwise presses could merge or be lost.
            Host.awaitKeysTaken("the shop to take the key", 5000);
            Thread.sleep(20);
        }
    }

    /** Backs out of the shop to the map. */
    private static void leave() throws Exception {
        press(Host.SOFT_RIGHT);
        Host.waitFor("the map", 5000, () -> !EventPage.eventRunning);
    }

    private static PlayerState bag() {
        return GameMIDlet.instance.world;
    }

    private static int count(int item) {
        int[] entry = bag().findItem(item);
        // No entry counts as 0 held. entry[1] is the quantity.
        return entry == null ? 0 : entry[1];
    }

    private static void waitForGold(final int gold) throws Exception {
        // The gold changes only after the shop confirms, so it is waited for rather than read at
        // once.
        Host.waitFor("gold " + gold, 5000, () -> bag().getGold() == gold);
    }

    @Test
    public void buyingShowsWhoCanEquipAndPaysWithinTheGoldAndTheCapOfNinetyNine() throws Exception {
        toShop(3);
        // Action kind 34 with value id joins heroes 1 to 3, so the equip view shows three heroes.
        for (int id = 1; id <= 3; id++) {
            Action join = new Action();
            join.kind = 34;
            join.enabled = true;
            join.value = id;
            join.changeParty();
        }
        talk();
        // Potions: left from 0 is the most, 99 (the gold pays for 120); yes
        press(K5, K4, K5, K4, K5);
        // 99 Potions at 10 each cost 990, leaving 1200 - 990 = 210. The gold would pay for 120, so
        // the stack cap of 99 sets the most.
        waitForGold(1200 - 99 * 10);
        assertEquals(99, count(POTION));
        // the stack is full: the most is 0, FIRE leaves the quantity; left to the Staff, FIRE: a quantity again
        press(K5, K4, K5, K4, K5);
        // Nothing is bought here, so there is no change to wait for: a fixed pause, then the gold
        // and the stack must be unchanged.
        Thread.sleep(1200);
        assertEquals(210, bag().getGold());
        assertEquals(99, count(POTION));
        // FIRE leaves it, up to the Sword: Aren and Dov may equip it and walk, Mira stands
        press(K5, K2);
        Set<Integer> aren = new HashSet<Integer>(), mira = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 5000;
        // Looks at least 12 times (about 720 ms), then goes on until Aren's step frame shows or 5
        // s pass. Mira's missing step frame is only judged over a span in which Aren has walked.
        for (int i = 0; i < 12 || !aren.contains(AREN_STEP) && System.currentTimeMillis() < end; i++) {
            aren.add(Host.pixel(171, 101));
            mira.add(Host.pixel(192, 101));
            Thread.sleep(60);
        }
        assertTrue("Aren walks", aren.contains(AREN) && aren.contains(AREN_STEP));
        assertTrue("Mira stands", mira.contains(MIRA) && !mira.contains(MIRA_STEP));
        // the most the gold pays for is 2; yes, then no: nothing bought
        press(K5, K4, K5, K4, K6, K5);
        Thread.sleep(1200);
        assertEquals(210, bag().getGold());
        assertEquals(0, count(SWORD));
        // again (the quantity stays 2), yes
        press(K5, K5, K4, K5);
        // 210 - 2 * 100 = 10.
        waitForGold(10);
        assertEquals(2, count(SWORD));
        // 10 gold buys no Armour (80): the quantity stays 0, FIRE leaves it; left to the Sword, FIRE: a quantity
        press(K6, K5, K6, K5, K4, K5);
        Thread.sleep(1200);
        assertEquals(10, bag().getGold());
        assertEquals(0, count(ARMOUR));
        // back out of the quantity, then out of the shop
        press(Host.SOFT_RIGHT);
        leave();
    }

    @Test
    public void sellingPaysHalfThePriceAndASoldOutStackLeavesTheList() throws Exception {
        toShop(6);
        talk();
        // nothing to sell: FIRE on the empty list keeps the shop open
        press(K5);
        Thread.sleep(300);
        assertTrue("the shop is open", EventPage.eventRunning);
        leave();
        // Items are added while the shop is closed, so the list is built with them when it
        // reopens.
        bag().addItem(POTION, 3);
        bag().addItem(ANTIDOTE, 2);
        talk();
        // one Potion (10) of three: 5
        press(K5, K6, K5, K4, K5);
        // 1200 + 5, half the Potion's price of 10.
        waitForGold(1205);
        assertEquals(2, count(POTION));
        // both Antidotes (8), the most: 8; the stack is gone
        press(K6, K5, K4, K5, K4, K5);
        // 1205 + 2 * 4 (half of 8) = 1213. A stack sold to nothing leaves the bag, so findItem
        // gives null.
        waitForGold(1213);
        assertNull(bag().findItem(ANTIDOTE));
        // right from the Potion comes back to it, the list's only item: both Potions, 10
        press(K6, K5, K4, K5, K4, K5);
        waitForGold(1223);
        assertNull(bag().findItem(POTION));
        leave();
    }
}
