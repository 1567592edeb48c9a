import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files and placeholder images under the folder given (src/main/resources).
 * Run it with tools/make-data.sh. Images are flat colours, no drawn art.
 */
public class MakeData {
    /**
     * One entry per line of word.txt, in this order; the numbers in the comments count from 1.
     * Empty entries still write a line, so removing one moves every later entry up. "\\n" writes a
     * backslash and an n, not a line break, so each entry stays on one line.
     */
    static final String[] WORDS = {
        /* 1 */ "Yes",
        /* 2 */ "No",
        /* 3 */ "Press any key",
        /* 4 */ "",
        /* 5 */ "",
        /* 6 */ "About\\nA role-playing game\\nfor mobile phones.\\nVersion 1.0",
        /* 7 */ "Play with sound?",
        /* 8 */ "Status",
        /* 9 */ "Items",
        /* 10 */ "Equip",
        /* 11 */ "Save",
        /* 12 */ "Close",
        /* 13 */ " could not escape!",
        /* 14 */ " escaped!",
        /* 15 */ "The party was defeated...",
        /* 16 */ " reached level ",
        /* 17 */ "Victory!",
        /* 18 */ "Got ",
        /* 19 */ "EXP ",
        /* 20 */ "Gold ",
        /* 21 */ "",
        /* 22 */ "",
        /* 23 */ "",
        /* 24 */ "On",
        /* 25 */ "Off",
        /* 26 */ "Lv ",
        /* 27 */ "HP ",
        /* 28 */ "MP ",
        /* 29 */ "Help\\nArrow keys: walk, move\\nFIRE: talk, choose\\nLeft soft key: menu\\nRight soft key: back",
        /* 30 */ "No saved game.",
        /* 31 */ "Buy?",
        /* 32 */ "Sell?",
        /* 33 */ "Loading...",
        /* 34 */ "",
        /* 35 */ "Game saved.",
        /* 36 */ "",
        /* 37 */ "No sound on this phone",
        /* 38 */ "(none)",
        /* 39 */ "",
        /* 40 */ "Attack",
        /* 41 */ "Defend",
        /* 42 */ "Item",
        /* 43 */ "Skill",
        /* 44 */ "Escape",
    };

    /**
     * One label per 100-pixel frame of menu_text.png, frame i showing MENU[i]; the six labels fill
     * the six frames made in titleImages.
     */
    static final String[] MENU = { "New Game", "Continue", "Sound", "Help", "About", "Exit" };

    public static void main(String[] args) throws IOException {
        // A first argument replaces the default output folder.
        Res.root = new File(args.length > 0 ? args[0] : "src/main/resources");
        words();
        settings();
        new Res.Data().ints(0, 0).save("font.dat");
        titleImages();
        Maps.write();
        Battle.write();
        Shop.write();
    }

    static void words() throws IOException {
        FileOutputStream out = new FileOutputStream(Res.file("word.txt"));
        for (String line : WORDS) {
            // Every entry ends in CR LF, so the 44 entries give 44 lines.
            out.write((line + "\r\n").getBytes("UTF-8"));
        }
        out.close();
    }

    /** d_ds.dat, in GameDataLoader's order. */
    static void settings() throws IOException {
        // Written in GameDataLoader's reading order; moving one call shifts every value after it.
        Res.Data d = new Res.Data();
        // screen, gold cap; randomEncounters (random encounters on the maps that have them), test mode, sound prompt
        d.ints(240, 320, 999999).bools(true, false, true).str("").str("").str("hero");
        // start: map, row, column, hero hp, hero gold, frame
        d.bools(true).ints(0, 15, 11, 4, 4, 1);
        d.writeInt(10); // switches
        d.array(); // switches kept across saves (sizes)
        d.writeInt(30); // variables
        d.array(0, 1, 2); // maps whose int arrays are saved
        // Three arrays: map 0 with 17 ints, maps 1 and 2 with 16 each, the same ids as the list
        // above. The town has events 0 to 16, one int each, so an added town event needs 18 here.
        d.ints(3, 0, 17, 1, 16, 2, 16); // per-map int arrays (self-switches of each event): id, length
        // 3 + 3 = 6.
        d.writeInt(3 + 3); // instances: 3 + the saved int arrays
        // sprite data (animations): id, image in /img_aedat, frame count, tile offsets x and y, ms per frame
        d.ints(1, 1).str("spark").ints(4, 0, 1).array(100, 100, 100, 100);
        // The spark sprite's four 100 ms delays, one per frame, match the four frames of
        // img_aedattmp/spark, and its id 1 is the one the town's ANIMATION command shows.
        d.save("d_ds.dat");
    }

    static void titleImages() throws IOException {
        Res.png("images/cover.png", Res.flat(240, 320, 0xFFA8C8E8));
        Res.png("images/menu_sub.png", Res.flat(240, 320, 0xFF203048));
        // Six 100 x 20 frames side by side, 600 x 20 in all.
        BufferedImage menu = Res.frames(100, 20, 6, new int[] { 0xFF304878, 0xFF304878, 0xFF304878, 0xFF304878,
                0xFF304878, 0xFF304878 });
        for (int i = 0; i < MENU.length; i++) {
            Res.label(menu, MENU[i], i * 100, 0, 100, 20, 0xFFFFFFFF);
        }
        Res.png("images/menu_text.png", menu);
        Res.png("images/arrow.png", Res.flat(10, 10, 0xFFE04040));
        Res.png("images/logo1.png", Res.flat(120, 60, 0xFF3060C0));
        Res.png("images/logo2.png", Res.flat(120, 60, 0xFFC06030));
        BufferedImage gold = Res.frames(16, 16, 5, new int[5]);
        for (int i = 0; i < 5; i++) {
            // Squares of side 2 to 6, centred near (8, 8) of each 16 x 16 frame; frame 4 (side 6)
            // fills x 69..74, y 5..10.
            int size = 2 + i;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    gold.setRGB(i * 16 + 8 - size / 2 + x, 8 - size / 2 + y, 0xFFFFE040);
                }
            }
        }
        Res.png("images/gold.png", gold);
        Res.png("images/bar_save.png", Res.frames(1, 8, 3, new int[] { 0xFF40C040, 0xFF40C040, 0xFF40C040 }));
        Res.midi("music/Systen_Open.mid", 0, 12, 60, 67, 64, 72, 67, 64);
    }
}
