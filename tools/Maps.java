import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/** The maps (d_map.dat0, MapLoader's layout), their tile sheets and the walkers' sprites. */
class Maps {
    /** Command kinds (EventPage.runList) by name, so that the events below can be read. */
    static final int TRANSFER = 0, TEXT = 1, BGM = 4, FADE_MUSIC = 5, SELF_SWITCH = 6, VARIABLE = 7,
            SWITCH = 8, HEAL = 10, BOX = 11, SOUND = 12, ANIMATION = 13, GRAPHIC = 14, ITEM = 15, GOLD = 16,
            PICTURE = 17, WALK_FRAMES = 18, MENU = 20, VIBRATE = 21, TURN_PICTURE = 22, WEATHER = 23, SHAKE = 24,
            FLASH = 25, TINT = 26, ROLL = 27, ERASE_ANIMATION = 28, CLEAR_TINT = 29, ERASE_ROLL = 31,
            ERASE_PICTURE = 32, PARTY = 34, SAVE = 38, FLUSH = 39, THE_END = 40, AUTO_TEXT = 41, FADE_OUT_IN = 43,
            WAIT = 44, MESSAGE = 45, LEVEL = 47, PARTY_ID = 48;
    /** Move route steps. */
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, RANDOM = 4, TOWARD = 5, AWAY = 6, FORWARD = 7,
            BACKWARD = 8, JUMP = 9, PAUSE = 10, FACE_UP = 11, FACE_LEFT = 12, FACE_DOWN = 13, FACE_RIGHT = 14,
            DELAY = 15, SPEED = 16, NO_GRAPHIC = 17;

    // ground sheet: grass, path, water (two frames); object sheet: wall, tree; top sheet: roof
    static final int GRASS = 1, PATH = 2, WATER = 3, WATER2 = 4, WALL = 1, TREE = 2, ROOF = 1;

    /**
     * Writes the images and music the maps name, then the maps; names used by commands (town.mid,
     * pic, spark, face, ...) must match the names written here.
     */
    static void write() throws IOException {
        // Frames follow the order of the GRASS, PATH, WATER and WATER2 ids.
        Res.compact("img_midattmp/ground", Res.frames(16, 16, 4, new int[] { 0xFF50A050, 0xFFC8B478, 0xFF3060C0,
                0xFF4078D8 }));
        // Frames follow the order of the WALL and TREE ids.
        Res.compact("img_midattmp/object", Res.frames(16, 16, 2, new int[] { 0xFF707070, 0xFF206020 }));
        Res.compact("img_midattmp/top", Res.frames(16, 16, 1, new int[] { 0xFFA04030 }));
        Res.compact("img_eidattmp/hero", walker(0xFFE02020));
        Res.compact("img_eidattmp/npc", walker(0xFFE0E020));
        Res.compact("img_eidattmp/elder", walker(0xFFC020E0));
        // Same 96 x 128 size and 3 x 4 grid of 32 x 32 frames as walker().
        BufferedImage block = new BufferedImage(96, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = block.createGraphics();
        // Color(int) ignores the top byte, so the crate is opaque.
        g.setColor(new Color(0x8B5A2B));
        for (int f = 0; f < 12; f++) {
            // A 16 x 16 crate in the lower half of every frame, column f % 3, row f / 3; frame 5
            // fills x 72..87, y 48..63.
            g.fillRect(f % 3 * 32 + 8, f / 3 * 32 + 16, 16, 16);
        }
        g.dispose();
        Res.compact("img_eidattmp/block", block);
        // A new ARGB image is all zero, which is fully transparent.
        Res.png("images/empty.png", new BufferedImage(48, 64, BufferedImage.TYPE_INT_ARGB));
        // Alpha 0xE0 (224 of 255) leaves the talk background slightly see-through.
        Res.png("images/sys_talk_bg.png", Res.flat(240, 80, 0xE0182848));
        Res.png("images/loading.png", Res.flat(64, 16, 0xFF3060C0));
        commandImages();
        // BGM and SOUND commands and body() name these files without the folder: town.mid,
        // bard.mid, chime.mid, field.mid.
        Res.midi("music/town.mid", 0, 12, 60, 64, 67, 72, 67, 64);
        Res.midi("music/field.mid", 73, 12, 62, 65, 69, 74, 69, 65);
        Res.midi("music/bard.mid", 24, 6, 67, 69, 71, 72, 74, 72, 71, 69);
        Res.midi("music/chime.mid", 9, 6, 84, 88, 91);

        // Keyed by map id; the TRANSFER commands below and the start map and saved-map list in
        // d_ds.dat use ids 0 to 2.
        Res.Table maps = new Res.Table();
        maps.add(0, town());
        maps.add(1, field());
        maps.add(2, forest());
        maps.save("d_map.dat0");
    }

    /** Portraits, pictures, the animation, weather sprites and the game-over screen the commands show. */
    static void commandImages() throws IOException {
        Res.compact("img_tidattmp/face", Res.flat(64, 64, 0xFFFF8000));
        Res.compact("img_tidattmp/bust", Res.flat(64, 128, 0xFF00C0FF));
        Res.compact("img_sidattmp/pic", Res.flat(60, 30, 0xFF9030C0));
        Res.compact("img_sidattmp/scroll", Res.frames(64, 64, 1, new int[] { 0xFF30C0C0, 0xFF208080 }));
        // Four frames, matching the four delays of sprite 1 in d_ds.dat.
        Res.compact("img_aedattmp/spark", Res.frames(32, 32, 4, new int[] { 0xFFFFFF00, 0xFFFFD000, 0xFFFFA000,
                0xFFFF7000 }));
        // Rain uses 16 x 16 frames, the other kinds 10 x 10.
        Res.png("images/snow.png", drops(10, 10, 6, 6, 0xFFE0E8FF));
        Res.png("images/rain.png", drops(16, 16, 2, 12, 0xFF6080FF));
        Res.png("images/leaf.png", drops(10, 10, 6, 4, 0xFFD08020));
        Res.png("images/sakura.png", drops(10, 10, 5, 5, 0xFFFF90C0));
        Res.png("images/sand.png", drops(10, 10, 3, 3, 0xFFE0C070));
        Res.png("images/gameover.png", Res.flat(160, 60, 0xFF800000));
    }

    /** Two frames, each a flat w x h shape in its own corner of a transparent frame. */
    static BufferedImage drops(int frameWidth, int frameHeight, int w, int h, int argb) {
        BufferedImage image = new BufferedImage(frameWidth * 2, frameHeight, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < 2; f++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The first frame's shape sits in the top-left corner, the second's in the
                    // bottom-right. Rain (16 x 16 frames, 2 x 12 shape): frame 1 covers x 30..31,
                    // y 4..15.
                    image.setRGB(f * frameWidth + f * (frameWidth - w) + x, f * (frameHeight - h) + y, argb);
                }
            }
        }
        return image;
    }

    /**
     * A 3x4 walking sheet of 32x32 frames, rows facing down, up, left, right: a flat body standing on
     * its tile, a dark mark on the side it faces, the middle column (standing) a shade lighter.
     */
    static BufferedImage walker(int argb) {
        // Three columns by four rows of 32 x 32 frames.
        BufferedImage image = new BufferedImage(96, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                int x = col * 32, y = row * 32;
                // new Color(int) drops the alpha byte of argb, so every walker is opaque;
                // brighter() marks the standing column.
                g.setColor(col == 1 ? new Color(argb).brighter() : new Color(argb));
                // Body from y + 6 down to the frame's bottom edge (6 + 26 = 32), so it stands on
                // the tile.
                g.fillRect(x + 9, y + 6, 14, 26);
                g.setColor(Color.BLACK);
                // Mark at the body's left edge facing left, at its right edge facing right (x + 19
                // to 23 = 9 + 14), centred otherwise; at the bottom facing down, the top facing
                // up, halfway for the sides.
                int mx = row == 2 ? x + 9 : row == 3 ? x + 19 : x + 14;
                int my = row == 0 ? y + 26 : row == 1 ? y + 6 : y + 14;
                g.fillRect(mx, my, 4, 4);
            }
        }
        g.dispose();
        return image;
    }

    /**
     * Map 0: a walled town. The hero starts at (11, 15) facing down; a person stands two tiles up, a tree
     * two tiles right, a crate two tiles down; a pond of animated water lies north-east. Around the start
     * stand people who each run one family of commands (the README lists them); the west end of the road
     * leads to the field.
     */
    static Res.Data town() throws IOException {
        // Coordinates here are (x, y), 24 tiles wide and 30 high. The layout in the doc comment is
        // measured from the start (row 15, column 11) set in d_ds.dat.
        MapMaker m = new MapMaker(24, 30, GRASS);
        m.border(WALL);
        m.rect(3, 3, 6, 4, WALL);
        m.roof(3, 3, 6, 1);
        m.rect(15, 20, 5, 3, WALL);
        // The two roads cross at the start (11, 15) and run inside the border wall.
        m.path(11, 1, 11, 28);
        m.path(1, 15, 22, 15);
        m.block(13, 15, TREE);
        m.block(4, 22, TREE);
        m.block(5, 22, TREE);
        m.anim(0, WATER, WATER2, WATER, WATER2, 8);
        // A 4 x 3 pond, x 15..18, y 9..11.
        for (int y = 9; y < 12; y++) {
            for (int x = 15; x < 19; x++) {
                m.water(x, y);
            }
        }
        // messages: box at the top with a face in it, a long one that pages, one without box, one by itself
        m.talker(0, 11, 13, "npc", 1,
                c(BOX, 0, true),
                c(TEXT, "Hi! /fe0c0a0This/fffffff box is at the top.", "face", 30),
                c(BOX, 2, true),
                c(MESSAGE, "Welcome to our town. Roads cross here and people stand about; each of them shows "
                        + "you one thing of this world. Go and talk to them all.", "bust", 20, 0),
                c(BOX, 2, false),
                c(MESSAGE, "And now /fa0d0ffwithout/fffffff the box.", "", 20, 0),
                c(BOX, 2, true),
                c(AUTO_TEXT, true),
                c(MESSAGE, "This line goes on by itself.", "", 20, 0),
                c(AUTO_TEXT, false),
                set(9, 1));
        m.npc(1, 15, 6, "elder", 1);
        m.crate(2, 11, 17);
        // choices: two options, then three of which the second cancels
        m.talker(3, 9, 14, "npc", 10,
                MapMaker.choice("Red", "Blue", "", -1, list(set(3, 1)), list(set(3, 2)), list()),
                MapMaker.choice("One", "Cancel", "Three", 1, list(add(4, 1)), list(add(4, 10)),
                        list(add(4, 100))),
                add(8, 1));
        // conditional branches: each sets its variable to 1 (then) or 2 (else) and says which
        m.talker(4, 13, 14, "elder", 7,
                test(20, "Item 1 over 0", 0, 1, 0),
                c(ITEM, 1, true, 0, 1),
                test(21, "Item 1 over 0", 0, 1, 0),
                c(PARTY, true, 1),
                test(22, "Hero 1 has item 4", 1, 1, 4),
                test(23, "Hero 1 level over 0", 2, 1, 0),
                test(24, "Hero 1 HP over 0", 3, 1, 0),
                test(25, "Hero 1 MP over 0", 4, 1, 0),
                test(26, "Gold 1200", 5, 1200),
                test(27, "Gold 1201", 5, 1201),
                test(28, "Switch 3", 7, 3),
                c(SWITCH, 3, true),
                test(29, "Switch 3", 7, 3),
                MapMaker.when(6, new Object[] { "10086", "unlock" },
                        list(set(19, 1), c(MESSAGE, "Thank you for buying!", "", 20, 0)),
                        list(set(19, 2), c(MESSAGE, "Not bought.", "", 20, 0))),
                set(18, 1));
        // switches, variables and a self-switch; two people appear, and this one changes, by them
        m.event(5, 9, 16);
        m.page(0, -1, -1, -1, 0, -1, "npc", 10, true, false, false);
        // Variable 0 goes 5, + 3 = 8, - 1 = 7, x 4 = 28, / 2 = 14, % 5 = 4; variable 1 then copies
        // that 4 and variable 2 gets 3.
        m.commands(c(SWITCH, 1, true),
                set(0, 5),
                c(VARIABLE, 0, 1, 0, 3, 0), // + 3
                c(VARIABLE, 0, 2, 0, 1, 0), // - 1
                c(VARIABLE, 0, 3, 0, 4, 0), // x 4
                c(VARIABLE, 0, 4, 0, 2, 0), // / 2
                c(VARIABLE, 0, 5, 0, 5, 0), // % 5: 4
                c(VARIABLE, 1, 0, 1, 0, 0), // = variable 0
                c(VARIABLE, 2, 0, 2, 3, 3), // = random 3..3
                c(SELF_SWITCH, 0, true),
                c(MESSAGE, "Switch 1 is on. Look who came.", "", 20, 0));
        // Differs from the first page by the 0 in sixth place, self-switch 0, which the first page
        // turns on; this page turns it and switch 1 off again.
        m.page(0, -1, -1, -1, 0, 0, "elder", 10, true, false, false);
        m.commands(c(SWITCH, 1, false), c(SELF_SWITCH, 0, false), c(MESSAGE, "All back as it was.", "", 20, 0));
        m.end();
        m.event(6, 8, 16);
        // No graphic and no commands; the page below differs by a 1 in second place, switch 1,
        // which event 5 turns on and off.
        m.page(0, -1, -1, -1, 0, -1, null, 0, false, false, false);
        m.commands();
        m.page(0, 1, -1, -1, 0, -1, "npc", 10, true, false, false);
        m.commands();
        m.end();
        m.event(7, 8, 17);
        m.page(0, -1, -1, 0, 4, -1, "elder", 10, true, false, false);
        m.commands();
        m.end();
        // items, gold, party
        m.talker(8, 13, 16, "npc", 7,
                c(ITEM, 1, true, 0, 3),
                c(ITEM, 1, false, 0, 1),
                c(GOLD, true, 0, 500),
                c(GOLD, false, 0, 200),
                set(10, 50),
                c(GOLD, true, 1, 10), // + variable 10
                c(PARTY, true, 1),
                c(PARTY, true, 2),
                c(HEAL),
                c(PARTY, false, 2),
                c(LEVEL, 1, 5),
                c(PARTY_ID, 3, true),
                c(PARTY_ID, 5, true),
                c(PARTY_ID, 3, false),
                c(MESSAGE, "Here: items, gold and a friend.", "", 20, 0));
        // the west end of the road: to the field, with a fade and the field's music
        m.event(9, 1, 15);
        m.page(1, -1, -1, -1, 0, -1, null, 0, false, false, false);
        // Arrives at (17, 10), one tile west of the field's way back at (18, 10), not on it; every
        // exit pairs this way, field to town at (2, 15), field to forest at (8, 2) beside (8, 1),
        // forest to field at (14, 17).
        m.commands(c(TRANSFER, 1, 17, 10, 1, true, true));
        m.end();
        // move routes: every step for this person, some for the hero, and new graphics for both
        m.talker(10, 14, 18, "npc", 7,
                c(GRAPHIC, 10, "elder", 10),
                MapMaker.route(10, false, new int[] { JUMP, 15, 17 }, new int[] { DOWN }, new int[] { LEFT },
                        new int[] { UP }, new int[] { DOWN }, new int[] { AWAY }, new int[] { TOWARD },
                        new int[] { FACE_UP }, new int[] { FORWARD }, new int[] { BACKWARD },
                        new int[] { FACE_LEFT }, new int[] { FACE_RIGHT }, new int[] { FACE_DOWN },
                        new int[] { SPEED, 8 }, new int[] { DELAY, 10 }, new int[] { RIGHT },
                        new int[] { PAUSE, 300 }, new int[] { RANDOM }, new int[] { NO_GRAPHIC }),
                c(GRAPHIC, -1, "elder", 10),
                MapMaker.route(-1, false, new int[] { LEFT }, new int[] { UP }, new int[] { DOWN },
                        new int[] { RIGHT }, new int[] { FACE_DOWN }),
                c(GRAPHIC, -1, "hero", 10));
        // an animation over this person, a picture turned, a scroll rolled, each erased
        m.talker(11, 12, 12, "elder", 1,
                c(ANIMATION, 1, 11, true, false, 0),
                c(MESSAGE, "A spark over my head.", "", 20, 0),
                c(ERASE_ANIMATION),
                c(PICTURE, "pic", 90, 60),
                c(MESSAGE, "A picture.", "", 20, 0),
                c(TURN_PICTURE, 5),
                c(MESSAGE, "Turned.", "", 20, 0),
                c(ERASE_PICTURE),
                c(ROLL, "scroll", 0, 64, 48, 88, 40, 5),
                c(MESSAGE, "A scroll rolled by.", "", 20, 0),
                c(ERASE_ROLL),
                set(12, 1));
        // weather of each kind, then shake, flash, tint and a fade out and in
        m.talker(12, 10, 12, "npc", 1,
                c(WEATHER, 100, 2, 1), c(MESSAGE, "Snow.", "", 20, 0),
                c(WEATHER, 80, 6, 2), c(MESSAGE, "Rain.", "", 20, 0),
                c(WEATHER, 80, 8, 3), c(MESSAGE, "A storm.", "", 20, 0),
                c(WEATHER, 60, 0, 4), c(MESSAGE, "Leaves.", "", 20, 0),
                c(WEATHER, 60, 0, 5), c(MESSAGE, "Blossoms.", "", 20, 0),
                c(WEATHER, 60, 0, 6), c(MESSAGE, "Sand.", "", 20, 0),
                c(WEATHER, 0, 0, 0),
                c(SHAKE, 4, 50, 600),
                c(FLASH, 0, 255, 255, 255, 8),
                c(TINT, 100, 255, 0, 0, 5), c(MESSAGE, "All red.", "", 20, 0),
                c(CLEAR_TINT),
                c(FADE_OUT_IN),
                set(13, 1));
        // music: a new BGM, then the town's again, a fade out, a sound in the silence, the town's once more
        m.talker(13, 9, 18, "npc", 10,
                c(BGM, "bard.mid"), set(11, 1),
                c(WAIT, 600),
                c(BGM, "town.mid"), set(11, 2),
                c(WAIT, 300),
                c(FADE_MUSIC, true, 1), set(11, 3),
                c(SOUND, 1, "chime.mid"), set(11, 4),
                c(BGM, "town.mid"), set(11, 5));
        // save, and the end
        m.talker(14, 13, 12, "elder", 1, c(SAVE), c(MESSAGE, "Your journey is written down.", "", 20, 0));
        m.talker(15, 14, 13, "elder", 7, c(MESSAGE, "Thank you for playing.", "", 20, 0), c(THE_END));
        // a vibration, a turn through the walking frames facing up, and the menu locked; the next talk opens it
        m.event(16, 9, 13);
        // Event 16 is the town's highest id, which the 17 self-switch ints for map 0 in d_ds.dat
        // cover.
        m.page(0, -1, -1, -1, 0, -1, "npc", 1, true, false, false);
        m.commands(c(VIBRATE, 300), c(WALK_FRAMES, 0), c(MENU, false), c(SELF_SWITCH, 0, true),
                c(MESSAGE, "The menu is locked now.", "", 20, 0));
        // Applies once self-switch 0 is on; it unlocks the menu and clears the switch, so the two
        // pages take turns.
        m.page(0, -1, -1, -1, 0, 0, "npc", 1, true, false, false);
        m.commands(c(MENU, true), c(FLUSH, true), c(SELF_SWITCH, 0, false),
                c(MESSAGE, "The menu opens again.", "", 20, 0));
        m.end();
        // town.mid must be one of the files written in write().
        return m.body("Town", 2, "town.mid");
    }

    /**
     * Map 1: a field with one person, a breeze the first time the hero comes (and Aren joins), and the way back
     * east. South of the road stand two who fight (field 5 with win, lose and escape branches, field 6 with none),
     * and a path leads to the forest.
     */
    static Res.Data field() throws IOException {
        MapMaker m = new MapMaker(20, 20, GRASS);
        m.border(TREE);
        m.path(1, 10, 18, 10);
        m.path(14, 11, 14, 18);
        m.npc(0, 5, 5, "npc", 1);
        m.event(1, 2, 2);
        // The first page adds party member 1 and sets self-switch 0; the second, for self-switch
        // 0, has no commands, so the breeze runs once.
        m.page(2, -1, -1, -1, 0, -1, null, 0, false, false, false);
        m.commands(c(PARTY, true, 1), c(MESSAGE, "A fresh breeze blows over the field.", "", 20, 0),
                c(SELF_SWITCH, 0, true));
        m.page(0, -1, -1, -1, 0, 0, null, 0, false, false, false);
        m.commands();
        m.end();
        m.event(2, 18, 10);
        m.page(1, -1, -1, -1, 0, -1, null, 0, false, false, false);
        m.commands(c(TRANSFER, 0, 2, 15, 3, true, true));
        m.end();
        // two shops north of the road, three and six tiles west of the arrival: one sells every item at its
        // price, one buys what the party holds at half price
        m.talker(3, 14, 9, "npc", 1, MapMaker.shop("merchant", "Item Shop", 1, 1, 1, 2, 3, 4, 5, 6));
        m.talker(4, 11, 9, "elder", 1, MapMaker.shop("pawnbroker", "Pawn Shop", 2, 2));
        // a Slime; each end of the battle runs its branch and sets its variable: 14 won, 15 escaped, 16 lost
        m.talker(5, 16, 12, "elder", 1,
                MapMaker.battle(1, list(c(MESSAGE, "Well fought!", "", 20, 0), set(14, 1)),
                        list(c(MESSAGE, "Rest now, and come back.", "", 20, 0), set(16, 1)),
                        list(c(MESSAGE, "Ran away?", "", 20, 0), set(15, 1))));
        // a Slime and a Viper, no branches: lost, the game is over and the rest of the list does not run
        m.talker(6, 12, 12, "npc", 1, MapMaker.battle(2, null, null, null),
                c(MESSAGE, "You made it.", "", 20, 0), set(17, 1));
        // the south end of the path: to the forest
        m.event(7, 14, 18);
        m.page(1, -1, -1, -1, 0, -1, null, 0, false, false, false);
        m.commands(c(TRANSFER, 2, 8, 2, 2, true, true));
        m.end();
        return m.body("Field", 2, "field.mid");
    }

    /** Map 2: a small forest where monsters (troops 1 and 2) come out now and then, and the way back north. */
    static Res.Data forest() throws IOException {
        MapMaker m = new MapMaker(16, 14, GRASS);
        m.border(TREE);
        for (int[] t : new int[][] { { 3, 4 }, { 4, 9 }, { 11, 3 }, { 12, 8 }, { 6, 11 }, { 10, 11 } }) {
            m.block(t[0], t[1], TREE);
        }
        m.path(8, 1, 8, 6);
        // Weights pair with ids by index: troop 1 three times in four, troop 2 once.
        m.encounterIds = new int[] { 1, 2 };
        m.encounterWeights = new int[] { 3, 1 };
        m.stepBase = 5;
        m.stepRandom = 3;
        m.event(0, 8, 1);
        m.page(1, -1, -1, -1, 0, -1, null, 0, false, false, false);
        // Back to the field at (14, 17), one tile north of the path's end at (14, 18).
        m.commands(c(TRANSFER, 1, 14, 17, 0, true, true));
        m.end();
        return m.body("Forest", 2, "field.mid");
    }

    static MapMaker.Cmd c(int kind, Object... payload) {
        return MapMaker.cmd(kind, payload);
    }

    static MapMaker.Cmd[] list(MapMaker.Cmd... commands) {
        // Varargs hands back the array itself; list() gives an empty array, not null, where
        // battle's unused branches take null.
        return commands;
    }

    /** Variable v = value. */
    static MapMaker.Cmd set(int v, int value) {
        // Operation 0 assigns and 1 adds, as in event 5's arithmetic; source kind 0 takes value as
        // a number, 1 a variable, 2 a random range.
        return c(VARIABLE, v, 0, 0, value, 0);
    }

    /** Variable v += value. */
    static MapMaker.Cmd add(int v, int value) {
        return c(VARIABLE, v, 1, 0, value, 0);
    }

    /** A conditional branch that sets variable v to 1 (then) or 2 (else) and says so. */
    static MapMaker.Cmd test(int v, String what, int sub, Object... params) {
        // when(sub, params, then, else): then sets v to 1 and else to 2, each with a message
        // naming the test.
        return MapMaker.when(sub, params, list(set(v, 1), c(MESSAGE, what + ": yes", "", 20, 0)),
                list(set(v, 2), c(MESSAGE, what + ": no", "", 20, 0)));
    }
}
