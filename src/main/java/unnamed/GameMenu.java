package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import main.GameMIDlet;

/**
 * The in-game menu on the left soft key: the party's status, the items owned, changing equipment, save, close.
 * UP/DOWN move, FIRE chooses, the right soft key goes back.
 */
public final class GameMenu {
    GameMenu rewardDialog;

    private MainCanvas canvas;
    private Graphics g;
    /** Frames since a key was taken: keys are read again from the third, as on the title menu. */
    static int idleTicks;

    public GameMenu(MainCanvas canvas, Graphics g) {
        this.canvas = canvas;
        this.g = g;
    }

    /** Runs the menu until Close or the right soft key. */
    final void show() {
        // Kept across passes so the cursor returns to the entry last used after a submenu.
        int selected = 0;
        while (true) {
            Vector entries = new Vector();
            // Five choosable entries, texts 8 to 12. The gold line added after them lies outside
            // count 5, so the cursor never reaches it.
            for (int i = 8; i <= 12; i++) {
                entries.addElement(Text.texts[i]);
            }
            entries.addElement(Text.texts[20] + GameMIDlet.instance.world.getGold());
            selected = this.choose(entries, selected, 5);
            switch (selected) {
                case 0:
                    this.showStatus();
                    break;
                case 1:
                    // Count 0 makes a read-only list that any FIRE or the soft key closes.
                    this.choose(this.itemNames(-1, null, null), 0, 0);
                    break;
                case 2:
                    this.changeEquipment();
                    break;
                case 3:
                    GameScene.instance.saveGame();
                    // Otherwise the FIRE that chose Save would also be taken by the next menu
                    // pass.
                    MainCanvas.waitForKeyRelease(this.canvas);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Draws the lines as a list with the cursor on one of the first count and waits for a choice.
     * @return the line chosen with FIRE, or -1 for the right soft key (or FIRE when nothing can be chosen)
     */
    private int choose(Vector lines, int selected, int count) {
        // Drops the key that opened this list so it cannot count as a choice here.
        MainCanvas.clearKeys();
        MainCanvas.waitForKeyRelease(this.canvas);
        while (true) {
            MainCanvas.fillBackground(this.g, 0x182848);
            this.g.setColor(0xFFFFFF);
            for (int i = 0; i < lines.size(); i++) {
                // Rows are 16 px apart from y = 10. Anchor 20 is TOP | LEFT. The cursor sits at 11
                // + selected * 16, so entry 2 is at y = 43.
                TextRenderer.drawAligned(this.g, (String) lines.elementAt(i), 24, 10 + i * 16, 20);
            }
            Sprite cursor = GameScene.instance.cursorSprite;
            if (count > 0) {
                cursor.setPosition(8, 11 + selected * 16);
                cursor.paint(this.g);
            }
            this.canvas.flushGraphics();
            int keys = this.canvas.getKeyStates();
            // A held key is taken on every third frame only. With a 100 ms sleep per frame, that
            // is about one step every 300 ms.
            if (++idleTicks > 2 && keys != 0) {
                idleTicks = 0;
                MainCanvas.latchKey(keys);
            }
            if (count > 0 && MainCanvas.consumeKey(1)) {
                // Adding count before the modulo keeps the result non-negative. With count 5,
                // entry 0 wraps to 4.
                selected = (selected + count - 1) % count;
            } else if (count > 0 && MainCanvas.consumeKey(2)) {
                selected = (selected + 1) % count;
            } else if (MainCanvas.consumeKey(16)) {
                MainCanvas.waitForKeyRelease(this.canvas);
                return count > 0 ? selected : -1;
            } else if (MainCanvas.consumeKey(128)) {
                return -1;
            }
            // A latched key that matched nothing this frame is dropped rather than carried into
            // the next frame.
            MainCanvas.clearKeys();
            MainCanvas.sleep(100);
        }
    }

    /** Level, HP, MP, EXP and equipment of each hero in the party, until a key. */
    private void showStatus() {
        Vector lines = new Vector();
        Vector party = GameMIDlet.instance.screen.visible;
        for (int i = 0; i < party.size(); i++) {
            Hero hero = (Hero) party.elementAt(i);
            lines.addElement(hero.getLabel() + "  " + Text.texts[26] + hero.getLevel());
            lines.addElement(Text.texts[27] + hero.getHp() + "/" + hero.getTotalMaxHp(0) + "  " + Text.texts[28]
                    + hero.getMp() + "/" + hero.getTotalMaxMp());
            lines.addElement(Text.texts[19] + hero.getExp() + "/" + hero.getNextLevelExp());
            StringBuffer equipment = new StringBuffer();
            for (int slot = 0; slot < hero.getEquipSlots().length; slot++) {
                if (hero.getItemStats(slot) != null) {
                    equipment.append(hero.getItemStats(slot).name).append(' ');
                }
            }
            lines.addElement(equipment.toString());
        }
        this.choose(lines, 0, 0);
    }

    /**
     * The items owned, as "name xN"; with a hero, only those of type slot that the hero can equip.
     * @param ids when not null, receives the id of each line
     */
    private Vector itemNames(int slot, Hero hero, Vector ids) {
        Vector lines = new Vector();
        Vector items = GameMIDlet.instance.world.getItems();
        for (int i = 0; i < items.size(); i++) {
            int[] entry = (int[]) items.elementAt(i);
            ItemStats item = ItemTable.getItem(entry[0]);
            // With no hero, every item is listed. Otherwise the item's type must equal the slot
            // index, so item types and slot numbers share one numbering.
            if (hero == null || item.type == slot && equippableBy(item, hero)) {
                lines.addElement(item.name + " x" + entry[1]);
                if (ids != null) {
                    // ids stays parallel to the returned lines.
                    ids.addElement(new Integer(entry[0]));
                }
            }
        }
        return lines;
    }

    private static boolean equippableBy(ItemStats item, Hero hero) {
        // equippableBy holds hero depth values. A null array means no hero can equip the item.
        for (int i = 0; item.equippableBy != null && i < item.equippableBy.length; i++) {
            if (item.equippableBy[i] == hero.getDepth()) {
                return true;
            }
        }
        return false;
    }

    /** Hero, then slot, then an item owned that fits (or none): the old item goes back to the bag. */
    private void changeEquipment() {
        Vector party = GameMIDlet.instance.screen.visible;
        Vector names = new Vector();
        for (int i = 0; i < party.size(); i++) {
            names.addElement(((Hero) party.elementAt(i)).getLabel());
        }
        int chosen = this.choose(names, 0, names.size());
        if (chosen < 0) {
            return;
        }
        Hero hero = (Hero) party.elementAt(chosen);
        // Kept so the cursor returns to the slot just changed.
        int slot = 0;
        while (true) {
            Vector slots = new Vector();
            for (int i = 0; i < hero.getEquipSlots().length; i++) {
                ItemStats item = hero.getItemStats(i);
                slots.addElement(item == null ? Text.texts[38] : item.name);
            }
            slot = this.choose(slots, slot, slots.size());
            if (slot < 0) {
                return;
            }
            Vector ids = new Vector();
            Vector lines = this.itemNames(slot, hero, ids);
            lines.insertElementAt(Text.texts[38], 0);
            ids.insertElementAt(new Integer(0), 0);
            int line = this.choose(lines, 0, lines.size());
            // The soft key (-1) changes nothing and goes back to the slot list.
            if (line >= 0) {
                PlayerState bag = GameMIDlet.instance.world;
                int old = hero.getEquipSlots()[slot];
                int id = ((Integer) ids.elementAt(line)).intValue();
                // The old item goes back before the new one is taken. Choosing the item already
                // worn therefore leaves the counts unchanged.
                if (old != 0) {
                    bag.addItem(old, 1);
                }
                if (id != 0) {
                    bag.removeItem(id, 1);
                }
                hero.setEquipSlot(slot, id);
            }
        }
    }
}
