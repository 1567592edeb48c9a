/*
 * Writes the battle data tables and placeholder art through the Res helpers. write calls each
 * builder in turn; each builder packs one Res.Data record per id into a Res.Table and saves it.
 * images renders coloured frames, labels them and saves them together with three MIDI files.
 * Records refer to each other by number, so ids, icon frames and image names must stay in step:
 * hero records name images _a to _f with the frame counts images draws; item and state icons are
 * frame indexes; skills use effect ids 1 to 7 in the order of the effects sheet list; troops name
 * background images made here.
 */
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The battle data and images: heroes (d_h, d_hlv), monsters (d_m), items (d_it), skills (d_sk), states (d_st),
 * effects (d_fed, d_fes), troops (d_p) and their battle events (d_fe). Images are flat placeholders.
 *
 * Ids: heroes 1 Aren, 2 Mira, 3 Dov; monsters 1 Slime, 2 Viper, 3 Guardian; troops 1 (Slime), 2 (Slime and Viper),
 * 3 (Guardian, no escape, events); items 1 Potion, 2 Revive, 3 Antidote, 4 Sword, 5 Armour, 6 Staff; skills 1 Attack,
 * 2 Bite, 3 Fire, 4 Heal, 5 Venom, 6 Sleep, 7 Quake, 8 Spit; states 1 Poison, 2 Sleep; effects 1-7.
 */
class Battle {
    /* target types: 1 one hero, 2 all heroes, 3 one fallen hero, 5 one monster, 6 all monsters */

    static void write() throws IOException {
        heroes();
        monsters();
        items();
        skills();
        states();
        effects();
        troops();
        images();
    }

    /** d_h.dat, d_hlv.dat: name, max level, level, base attack, base defence, EXP, skills learnt, equipment. */
    static void heroes() throws IOException {
        // Aren has max level 5, starts at level 1 with attack 8, defence 4 and EXP 0, and is
        // equipped with slot 0 item 4 (Sword) and slot 1 item 5 (Armour); Dov starts at level 2
        // with 20 EXP.
        Res.Table h = new Res.Table();
        h.add(1, hero("Aren", "aren", 5, 1, 8, 4, 0, new int[] { 0, 4, 1, 5 }, new int[] { 1, 3, 0, 1, 5, 0 }));
        h.add(2, hero("Mira", "mira", 5, 1, 3, 3, 0, new int[] { 0, 6, 1, 5 }, new int[] { 1, 4, 0, 1, 6, 0, 2, 3, 0 }));
        h.add(3, hero("Dov", "dov", 5, 2, 7, 6, 20, new int[] { 0, 4, 1, 5 }, new int[] { 1, 3, 0 }));
        h.save("d_h.dat");
        // per level: EXP for the next level, max HP, max MP, strength, defence, speed, magic
        Res.Data lv = new Res.Data().ints(3, 28);
        // Each hero has five rows, as many as its max level of 5 in d_h.dat.
        levels(lv, 1, new int[][] { { 20, 60, 10, 6, 4, 10, 2 }, { 50, 72, 12, 8, 5, 11, 2 }, { 100, 86, 14, 10, 6, 12, 3 },
                { 180, 100, 16, 12, 7, 13, 3 }, { 999999, 116, 18, 14, 8, 14, 4 } });
        levels(lv, 2, new int[][] { { 20, 44, 24, 3, 3, 12, 8 }, { 50, 52, 30, 4, 4, 13, 10 }, { 100, 60, 36, 5, 5, 14, 12 },
                { 180, 68, 42, 6, 6, 15, 14 }, { 999999, 76, 48, 7, 7, 16, 16 } });
        levels(lv, 3, new int[][] { { 20, 70, 6, 7, 6, 7, 1 }, { 50, 84, 8, 9, 8, 8, 1 }, { 100, 98, 10, 11, 10, 8, 2 },
                { 180, 112, 12, 13, 12, 9, 2 }, { 999999, 126, 14, 15, 14, 9, 3 } });
        lv.save("d_hlv.dat");
    }

    static Res.Data hero(String name, String img, int maxLevel, int level, int attack, int defence, int exp,
            int[] equipment, int[] learn) throws IOException {
        Res.Data d = new Res.Data().str(name).ints(maxLevel, level, attack, defence, 0, 0, exp, 1);
        // equipment holds (slot, item) pairs; the count written is length / 2 while every value
        // follows, so the array must have even length.
        d.ints(equipment.length / 2);
        d.ints(equipment);
        d.ints(16, 24, 16, 8); // effect anchors in the 32x48 pose
        d.str(img + "_walk").str(img + "_face");
        // The number after each image name is that image's frame count and matches images: _a, _b
        // and _f are two-frame strips, while _c, _d and _e are single images.
        d.str(img + "_a").ints(2).str(img + "_b").ints(2).str(img + "_c").ints(1);
        d.str(img + "_d").ints(1).str(img + "_e").ints(1).str(img + "_f").ints(2);
        d.str("").str("");
        byte[] pose = { 0, 0, 0, 0, 1, 1, 1, 1 };
        d.writeInt(pose.length);
        d.write(pose);
        d.writeInt(pose.length);
        d.write(pose);
        // learn holds triples; only length / 3 is counted while every value is written, so it must
        // hold whole triples.
        d.ints(learn.length / 3);
        d.ints(learn);
        return d;
    }

    /**
     * Writes one hero's block: the id, the block length 4 + rows × 28 (144 for five rows) covering
     * the count and the rows, then the count and each row. The length holds only if every row has
     * exactly seven values.
     */
    static void levels(Res.Data lv, int heroId, int[][] levels) throws IOException {
        lv.ints(heroId, 4 + levels.length * 28, levels.length);
        for (int[] l : levels) {
            lv.ints(l);
        }
    }

    /** d_m.dat */
    static void monsters() throws IOException {
        Res.Table m = new Res.Table();
        // HP, strength, defence, speed, attack, EXP, gold, skills {id, weight}, drops {item, per mille}
        m.add(1, monster("slime", "Slime", 40, 32, 30, 6, 2, 5, 4, 6, 5, new int[] { 2, 100 }, new int[] { 1, 500 }));
        // The Viper's weights add to 100 (60 Bite, 40 Spit); it drops item 3 at 1000 per mille,
        // the top of the scale.
        m.add(2, monster("viper", "Viper", 40, 32, 24, 5, 3, 30, 6, 8, 7, new int[] { 2, 60, 8, 40 },
                new int[] { 1, 300, 3, 1000 }));
        m.add(3, monster("guardian", "Guardian", 64, 80, 200, 10, 8, 8, 8, 60, 50, new int[] { 2, 70, 7, 30 },
                new int[] { 2, 1000 }));
        m.save("d_m.dat");
    }

    static Res.Data monster(String img, String name, int w, int h, int hp, int strength, int defence, int speed,
            int attack, int exp, int gold, int[] skills, int[] drops) throws IOException {
        // HP is written twice, and the anchors come from the image size: for the slime, w / 2 =
        // 20, h / 2 = 16, w / 2 = 20 and h / 4 = 8.
        Res.Data d = new Res.Data().ints(2).str(img).str(name).str("").ints(1, hp, hp, 0, 0, strength, defence, speed,
                1, attack, 0, 0, 0, 0, 0, exp, gold, w / 2, h / 2, w / 2, h / 4);
        d.ints(skills.length / 2);
        d.ints(skills);
        d.ints(drops.length / 2);
        d.ints(drops);
        // Ten frame bytes, written after their count in the same way as the hero poses.
        byte[] frames = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
        d.writeInt(frames.length);
        d.write(frames);
        return d;
    }

    /** d_it.dat: type 5 = used up (battle usable with sub type 0); equipment: its slot, 0 = weapon, 1 = armour. */
    static void items() throws IOException {
        Res.Table t = new Res.Table();
        // The Potion has type 5, target 1 (one hero), price 10, icon frame 0, effect 4 and power
        // -50, a heal of 50 under the same sign rule as the skills.
        t.add(1, item("Potion", "Restores 50 HP", 5, 1, 10, 0, 4, -50, 0, 0, null, null, null));
        // Revive uses target type 3, one fallen hero.
        t.add(2, item("Revive", "Revives with 30 HP", 5, 3, 50, 1, 4, -30, 0, 0, null, null, null));
        t.add(3, item("Antidote", "Cures poison", 5, 1, 8, 2, 4, 0, 0, 0, null, null, new int[] { 1 }));
        // For equipment the type is the slot (the Sword's 0 is weapon), and the list names the
        // heroes who may equip it: Sword 1 and 3, Armour all three, Staff only 2.
        t.add(4, item("Sword", "Attack +5", 0, 0, 100, 3, 0, 0, 5, 0, new int[] { 1, 3 }, null, null));
        t.add(5, item("Armour", "Defence +4", 1, 0, 80, 4, 0, 0, 0, 4, new int[] { 1, 2, 3 }, null, null));
        t.add(6, item("Staff", "Attack +2", 0, 0, 60, 5, 0, 0, 2, 0, new int[] { 2 }, null, null));
        t.save("d_it.dat");
    }

    static Res.Data item(String name, String desc, int type, int target, int price, int icon, int effect, int power,
            int attack, int defence, int[] heroes, int[] add, int[] remove) throws IOException {
        Res.Data d = new Res.Data().str(name).str(desc);
        // icon indexes the six-frame item_icon.png drawn in images, so the icons 0 to 5 used here
        // all fit.
        d.ints(type, 0, target, price, icon, effect, power, 0, attack, defence, 0, 0, 0, 0, 0, 0, 0);
        d.bools(true).ints(0, 0, 0).bools(false).ints(0);
        // Null lists become empty arrays, so array is always given an int array.
        d.array(heroes == null ? new int[0] : heroes);
        d.array(add == null ? new int[0] : add);
        d.array(remove == null ? new int[0] : remove);
        return d;
    }

    /** d_sk.dat: target type, effect, MP, power (below 0 heals), variance %, hit %, critical %, state chance %. */
    static void skills() throws IOException {
        Res.Table t = new Res.Table();
        // Attack has target 5 (one monster), effect 1 (fx_slash), no MP cost, power 0, 10%
        // variance, 95% hit and 10% critical.
        t.add(1, skill("Attack", "", null, 5, 1, 0, 0, 10, 95, 10, 0));
        t.add(2, skill("Bite", "", null, 1, 2, 0, 0, 10, 90, 5, 0));
        t.add(3, skill("Fire", "Burns a foe", null, 5, 3, 4, 8, 10, 100, 0, 0));
        t.add(4, skill("Heal", "Restores 40 HP", null, 1, 4, 5, -40, 10, 100, 0, 0));
        // Venom and Sleep add state 1 (Poison) or 2 (Sleep) at 100%, and Spit adds Poison at 50%;
        // effect ids follow the sheet list, so 7 is fx_venom and 6 is fx_sleep.
        t.add(5, skill("Venom", "Poisons a foe", new int[] { 1 }, 5, 7, 3, 0, 0, 100, 0, 100));
        t.add(6, skill("Sleep", "Puts a foe to sleep", new int[] { 2 }, 5, 6, 3, 0, 0, 100, 0, 100));
        // Quake hits all heroes (target 2) with effect 5, whose mode 17 is the one for a monster
        // acting on all heroes.
        t.add(7, skill("Quake", "", null, 2, 5, 0, 6, 10, 100, 0, 0));
        t.add(8, skill("Spit", "", new int[] { 1 }, 1, 2, 0, 2, 0, 90, 0, 50));
        t.save("d_sk.dat");
    }

    static Res.Data skill(String name, String desc, int[] add, int target, int effect, int mp, int power,
            int variance, int hit, int crit, int stateChance) throws IOException {
        // The list of added states goes first, then an empty list, and only then the name.
        Res.Data d = new Res.Data().array(add == null ? new int[0] : add).array().str(name).str(desc);
        return d.ints(target, effect, mp, power, variance, hit, crit, stateChance, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** d_st.dat: icon frame, code (4 = cannot act), percent of max HP, max MP, attack, defence, speed, ... */
    static void states() throws IOException {
        Res.Table t = new Res.Table();
        // poison: weak pose, loses 10% of max HP after each turn, 3 rounds
        t.add(1, state("Poison", 0, 0, 100, true, 10, 3));
        // sleep: cannot act, defence halved, 2 rounds
        t.add(2, state("Sleep", 1, 4, 50, false, 0, 2));
        t.save("d_st.dat");
    }

    static Res.Data state(String name, int icon, int code, int defence, boolean weak, int poison, int rounds)
            throws IOException {
        Res.Data d = new Res.Data().array().array().str(name).ints(icon, code);
        // All ten percentages stay at 100 except the fourth, defence, which is 50 for Sleep and so
        // halves it.
        d.ints(100, 100, 100, defence, 100, 100, 100, 100, 100, 100);
        // The last flag is set only when poison is above 0, and the percent follows it: 10 for
        // Poison, 0 for Sleep.
        d.bools(false).ints(rounds, 100, 0).bools(weak, false, false, false, poison > 0).ints(poison);
        return d;
    }

    /** d_fed.dat, d_fes.dat: 4 frames of a 24x24 sheet drawn at the target's anchor. */
    static void effects() throws IOException {
        Res.Table fed = new Res.Table();
        Res.Table fes = new Res.Table();
        String[] sheets = { "fx_slash", "fx_claw", "fx_fire", "fx_heal", "fx_quake", "fx_sleep", "fx_venom" };
        // modes: 0 a hero on a monster, 2 a hero on a hero, 16 a monster on a hero, 17 a monster on all heroes
        int[] modes = { 0, 16, 0, 2, 17, 0, 0 };
        for (int i = 0; i < sheets.length; i++) {
            // Each d_fed record names its sheet under id i + 1, so the sheet order here fixes the
            // effect ids that skills use.
            fed.add(i + 1, new Res.Data().ints(4, 24, 24, 0, 0, 12, 12, 0, 0).ints(1).str(sheets[i]));
            // Mode 17 (a monster on all heroes) draws with 6; every other mode draws with 5.
            int draw = modes[i] == 17 ? 6 : 5;
            Res.Data s = new Res.Data();
            // Five length-prefixed entries follow the mode: four frame entries of five shorts
            // each, then a closing entry holding a single 0.
            s.writeShort(5);
            s.writeShort(modes[i]);
            // Frames run from 3 down to 0, so the sheet's last frame is the first entry written.
            for (int f = 3; f >= 0; f--) {
                s.writeShort(5);
                for (int v : new int[] { 1, draw, f, 0, 0 }) {
                    s.writeShort(v);
                }
            }
            s.writeShort(1);
            s.writeShort(0);
            fes.add(i + 1, s);
        }
        fed.save("d_fed.dat");
        fes.save("d_fes.dat");
    }

    /** d_p.dat (troops) and d_fe.dat (their battle events). */
    static void troops() throws IOException {
        Res.Table p = new Res.Table();
        // Monsters come as triples led by the monster id; troop 2 holds Slime (1, 20, 60) and
        // Viper (2, 56, 140).
        p.add(1, troop(false, "field", 1, 30, 100));
        p.add(2, troop(false, "field", 1, 20, 60, 2, 56, 140));
        p.add(3, troop(true, "cave", 3, 20, 70));
        p.save("d_p.dat");
        Res.Table fe = new Res.Table();
        // Troops 1 and 2 have no battle events, only a count of 0.
        fe.add(1, new Res.Data().ints(0));
        fe.add(2, new Res.Data().ints(0));
        // Troop 3 has three events. In each header the first int is a round (-1 for none), the
        // second and third a hero id and HP percent (-1 when unused), the sixth the action count
        // and the seventh the first action's code, 1 being a message.
        Res.Data e = new Res.Data().ints(3);
        // round 0: a message; Aren's stat 1 up by 5 (4), the Guardian's stat 2 up by 7 (13)
        e.ints(0, -1, -1, -1, -1, 3, 1).str("Halt, thief!");
        // Actions 4 and 13 each take a flag and a stat byte, then their amounts 5 and 7; the next
        // ints call carries each amount along with 1 or 0.
        e.ints(4).bools(true).writeByte(1);
        e.ints(5, 1, 13).bools(true).writeByte(2);
        e.ints(7, 0);
        // hero 1 at 30% HP or less: a message, then all heroes healed
        e.ints(-1, 1, 30, -1, -1, 2, 1).str("Light heals").ints(17).bools(true);
        // round 2: a message, then the battle ends as won
        e.ints(2, -1, -1, -1, -1, 2, 1).str("I yield!").ints(0);
        fe.add(3, e);
        fe.save("d_fe.dat");
    }

    static Res.Data troop(boolean noEscape, String bg, int... monsters) throws IOException {
        // The count is monsters.length / 3, so the varargs must come in whole triples; each
        // monster also gets two false flags.
        Res.Data d = new Res.Data().ints(monsters.length / 3);
        for (int i = 0; i < monsters.length; i += 3) {
            d.ints(monsters[i], monsters[i + 1], monsters[i + 2]).bools(false, false);
        }
        d.bools(noEscape);
        // Both names are written as a length followed by writeBytes, one byte per char. bg names
        // an img_fbgdattmp image (field or cave), and the music is the Fight_Bg.mid made in
        // images.
        d.writeInt(bg.length());
        d.writeBytes(bg);
        d.writeInt("Fight_Bg.mid".length());
        d.writeBytes("Fight_Bg.mid");
        return d;
    }

    static final int WHITE = 0xFFFFFFFF;

    static void images() throws IOException {
        Res.midi("music/Fight_Bg.mid", 30, 6, 57, 60, 64, 60, 57, 55);
        Res.midi("music/Fight_Win.mid", 0, 6, 72, 76, 79, 84);
        Res.midi("music/Fight_Lose.mid", 0, 12, 64, 60, 57, 52);
        String[] heroes = { "aren", "mira", "dov" };
        int[] colors = { 0xFFC04040, 0xFF4060C0, 0xFFA07030 };
        for (int i = 0; i < heroes.length; i++) {
            String n = heroes[i];
            String letter = n.substring(0, 1).toUpperCase();
            int c = colors[i];
            // shade gives the darker and lighter tones of the hero colour; for Aren's 0xFFC04040
            // they are 0xFF732626 and 0xFFFF5959.
            int dark = shade(c, 60), light = shade(c, 140);
            Res.compact("img_hdattmp/" + n + "_face", labelled(Res.frames(44, 44, 4, new int[] { c, light, dark,
                    0xFF606060 }), 44, 44, letter));
            Res.compact("img_hdattmp/" + n + "_a", labelled(Res.frames(32, 48, 2, new int[] { c, shade(c, 90) }), 32, 48,
                    letter));
            Res.compact("img_hdattmp/" + n + "_b", labelled(Res.frames(32, 48, 2, new int[] { dark, shade(c, 50) }), 32,
                    48, letter));
            Res.compact("img_hdattmp/" + n + "_c", labelled(Res.flat(48, 32, 0xFF606060), 48, 32, letter));
            Res.compact("img_hdattmp/" + n + "_d", labelled(Res.flat(32, 48, light), 32, 48, letter));
            Res.compact("img_hdattmp/" + n + "_e", labelled(Res.flat(32, 48, 0xFF40A060), 32, 48, letter));
            Res.compact("img_hdattmp/" + n + "_f", labelled(Res.frames(32, 48, 2, new int[] { 0xFFE0C040, c }), 32, 48,
                    letter));
            // the field sprite walks (middle column lighter): the shop shows who can equip an item walking
            Res.compact("img_eidattmp/" + n + "_walk", labelled(Res.frames(16, 24, 3, new int[] { c, light, c, c, light,
                    c, c, light, c, c, light, c }), 16, 24, letter));
        }
        monsterImage("slime", "Slime", 40, 32, 0xFF40C060);
        monsterImage("viper", "Viper", 40, 32, 0xFF8040A0);
        monsterImage("guardian", "Guardian", 64, 80, 0xFF707880);
        String[] sheets = { "fx_slash", "fx_claw", "fx_fire", "fx_heal", "fx_quake", "fx_sleep", "fx_venom" };
        int[] fx = { 0xFFE0E0E0, 0xFFD08040, 0xFFFF6020, 0xFF60FF80, 0xFF806040, 0xFF80C0FF, 0xFFA040C0 };
        for (int i = 0; i < sheets.length; i++) {
            int c = fx[i];
            Res.compact("img_fedattmp/" + sheets[i], Res.frames(24, 24, 4, new int[] { c, shade(c, 85), shade(c, 70),
                    shade(c, 55) }));
        }
        Res.compact("img_fbgdattmp/field", Res.flat(240, 224, 0xFF305830));
        Res.compact("img_fbgdattmp/cave", Res.flat(240, 224, 0xFF483828));

        // the five commands, bright on fight-icon-bg.png; fight-icon.png holds them dimmed (the chosen one blinks)
        int[] commands = { 0xFFC03030, 0xFF3050C0, 0xFF30A040, 0xFF808080, 0xFFC0A020 };
        String[] letters = { "A", "S", "I", "D", "E" };
        int[] at = { 22, 22, 0, 22, 22, 44, 22, 0, 44, 22 };
        // The dimmed strip puts command i at x = i × 22, one 22 × 22 frame each, shaded to 45%.
        BufferedImage dim = Res.frames(22, 22, 5, new int[5]);
        BufferedImage bg = Res.flat(66, 66, 0);
        for (int i = 0; i < letters.length; i++) {
            dim.createGraphics().drawImage(labelled(Res.flat(22, 22, shade(commands[i], 45)), 22, 22, letters[i]), i * 22,
                    0, null);
            bg.createGraphics().drawImage(labelled(Res.flat(22, 22, commands[i]), 22, 22, letters[i]), at[i * 2],
                    at[i * 2 + 1], null);
        }
        Res.png("images/fight-icon.png", dim);
        Res.png("images/fight-icon-bg.png", bg);
        Res.png("images/fight_hp.png", Res.frames(1, 6, 3, new int[] { 0xFFC02020, 0xFFE04040, 0xFFC02020 }));
        Res.png("images/fight_mp.png", Res.frames(1, 6, 3, new int[] { 0xFF2040C0, 0xFF4060E0, 0xFF2040C0 }));
        Res.png("images/fight_data1.png", panel(0xFF203050));
        Res.png("images/fight_data2.png", panel(0xFF302050));
        Res.png("images/fight_fotter.png", Res.flat(240, 16, 0xFF303030));
        Res.png("images/fight_top.png", Res.flat(240, 20, 0xFF303030));
        Res.png("images/fight_cri.png", labelled(Res.flat(40, 14, 0xFFE06000), 40, 14, "CRIT"));
        Res.png("images/miss.png", labelled(Res.flat(36, 14, 0xFF606060), 36, 14, "MISS"));
        Res.png("images/button_ok.png", labelled(Res.flat(36, 14, 0xFF306030), 36, 14, "OK"));
        Res.png("images/button_back.png", labelled(Res.flat(36, 14, 0xFF603030), 36, 14, "Back"));
        Res.png("images/button_3.png", labelled(Res.flat(16, 14, 0xFF505050), 16, 14, "3"));
        Res.png("images/button_9.png", labelled(Res.flat(16, 14, 0xFF505050), 16, 14, "9"));
        Res.png("images/finger_lr.png", Res.frames(12, 10, 2, new int[] { 0xFFFFFF80, 0xFFFF8080 }));
        Res.png("images/number_s.png", digits(7, 10, WHITE));
        Res.png("images/number_s1.png", digits(7, 10, 0xFF808080));
        Res.png("images/num1.png", digits(9, 12, 0xFFFFFF60));
        Res.png("images/num2.png", digits(9, 12, 0xFF60FF60));
        Res.png("images/num3.png", digits(9, 12, 0xFFFF6030));
        // Two frames, one each for state icons 0 (Poison) and 1 (Sleep).
        Res.png("images/state_icon.png", Res.frames(14, 15, 2, new int[] { 0xFFA040C0, 0xFF80C0FF }));
        // Six frames, one for each item icon 0 to 5.
        Res.png("images/item_icon.png", Res.frames(20, 20, 6, new int[] { 0xFFE04060, 0xFFFFE060, 0xFF60C060,
                0xFFB0B0C0, 0xFF906040, 0xFF8060A0 }));
        Res.png("images/skill_icon.png", Res.flat(13, 13, 0xFF4080C0));
        Res.png("images/sys_wait.png", Res.flat(10, 8, 0xFFFFFFFF));
    }

    static void monsterImage(String img, String name, int w, int h, int c) throws IOException {
        BufferedImage image = Res.frames(w, h, 2, new int[] { c, shade(c, 85) });
        // The name is drawn on both frames; the second frame starts at x = w.
        Res.label(image, name, 0, 0, w, h, 0xFF000000);
        Res.label(image, name, w, 0, w, h, 0xFF000000);
        Res.compact("img_mdattmp/" + img, image);
    }

    /** The data panel: a box for the face at the left, then HP and MP rows (labels only; the game draws numbers). */
    static BufferedImage panel(int c) {
        BufferedImage p = Res.flat(240, 46, c);
        Res.label(p, "HP", 46, 6, 22, 10, WHITE);
        Res.label(p, "/", 114, 6, 8, 10, WHITE);
        Res.label(p, "MP", 46, 24, 22, 10, WHITE);
        Res.label(p, "/", 114, 24, 8, 10, WHITE);
        return p;
    }

    static BufferedImage digits(int w, int h, int c) {
        // Ten frames of w × h, with digit i drawn at x = i × w, so digit d is found at d × w.
        BufferedImage d = Res.frames(w, h, 10, new int[10]);
        for (int i = 0; i < 10; i++) {
            Res.label(d, String.valueOf(i), i * w, 0, w, h, c);
        }
        return d;
    }

    /** Writes the text on every frame of a strip of frames. */
    static BufferedImage labelled(BufferedImage image, int w, int h, String text) {
        // Steps by the frame width from x = 0 across the whole image, so each w-wide frame is
        // labelled; an image only w wide gets a single label.
        for (int x = 0; x < image.getWidth(); x += w) {
            Res.label(image, text, x, 0, w, h, WHITE);
        }
        return image;
    }

    static int shade(int argb, int percent) {
        // Each channel is scaled by percent / 100 with integer division and capped at 255, and
        // alpha is kept: 0xC0 at 140% gives 268, which is capped to 255.
        int r = Math.min((argb >> 16 & 255) * percent / 100, 255);
        int g = Math.min((argb >> 8 & 255) * percent / 100, 255);
        int b = Math.min((argb & 255) * percent / 100, 255);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }
}
