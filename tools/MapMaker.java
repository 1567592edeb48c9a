import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Builds one map record of d_map.dat<N> in MapLoader's order: header, passability, three layers, events. */
class MapMaker {
    final int width, height;
    final byte[][] pass;
    final short[][][] layers;
    final List<int[]> anims = new ArrayList<int[]>();
    /** The event stream: codes 100-121 and commands, counted as they are written. */
    final Res.Data events = new Res.Data();
    int codes;
    int[] encounterIds = {}, encounterWeights = {};
    int stepBase, stepRandom;
    String[] sheets = { "ground", "object", "top" };

    MapMaker(int width, int height, int ground) {
        this.width = width;
        this.height = height;
        pass = new byte[height][width];
        layers = new short[3][height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                layers[0][y][x] = (short) ground;
            }
        }
    }

    /** An object tile that blocks the way. */
    void block(int x, int y, int tile) {
        layers[1][y][x] = (short) tile;
        pass[y][x] = 1;
    }

    void border(int tile) {
        rect(0, 0, width, height, tile);
    }

    /** The outline of a rectangle of blocking tiles. */
    void rect(int x0, int y0, int w, int h, int tile) {
        for (int x = x0; x < x0 + w; x++) {
            block(x, y0, tile);
            block(x, y0 + h - 1, tile);
        }
        for (int y = y0; y < y0 + h; y++) {
            block(x0, y, tile);
            block(x0 + w - 1, y, tile);
        }
    }

    /** Top-layer tiles, drawn above the hero. */
    void roof(int x0, int y0, int w, int h) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                layers[2][y][x] = Maps.ROOF;
            }
        }
    }

    /** A ground path between two tiles, in a straight line. */
    void path(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                layers[0][y][x] = Maps.PATH;
            }
        }
    }

    /** An animated ground tile: four tiles in turn, each shown for the given number of frames. */
    void anim(int index, int t0, int t1, int t2, int t3, int delay) {
        anims.add(index, new int[] { t0, t1, t2, t3, delay });
    }

    /** Animated water (the first animated ground tile), which blocks the way. */
    void water(int x, int y) {
        layers[0][y][x] = -1;
        pass[y][x] = 1;
    }

    Res.Data op(int code) throws IOException {
        codes++;
        events.writeInt(code);
        return events;
    }

    /**
     * A page (code 102, no move route): trigger mode, switches a and b, variable v at least min, self-switch s
     * (-1 = none); a graphic when sprite is not null.
     */
    void page(int mode, int a, int b, int v, int min, int s, String sprite, int frame, boolean animate,
            boolean through, boolean pushable) throws IOException {
        op(102).ints(0).bools(sprite != null).ints(mode, a, b, v, min, s);
        if (sprite != null) {
            events.ints(0, 0, 0).bools(animate, false).str(sprite).ints(frame);
            events.bools(through, pushable, false, false, false, false).ints(0, 0);
        }
    }

    /** One command of a page: the codes that leave it in MapLoader's current action. */
    interface Cmd {
        /** depth is the branch slot (0-9) this command's own branches use; nested commands use the next. */
        void write(MapMaker m, int depth) throws IOException;
    }

    /** A plain command (code 105): its kind, then its payload, each value an Integer, a Boolean or a String. */
    static Cmd cmd(int kind, Object... payload) {
        return (m, depth) -> {
            Res.Data d = m.op(105).ints(kind);
            for (Object o : payload) {
                if (o instanceof Boolean) {
                    d.bools((Boolean) o);
                } else if (o instanceof String) {
                    d.str((String) o);
                } else {
                    d.ints((Integer) o);
                }
            }
        };
    }

    /** Fills branch group g (0-5: A-F, codes 110-121) at the slot of this depth. */
    void branch(int g, int depth, Cmd[] list) throws IOException {
        op(110 + g).ints(depth);
        for (Cmd c : list) {
            c.write(this, depth + 1);
            op(116 + g).ints(depth);
        }
    }

    /** A choice (code 19) of two or three options ("" = none); the option at cancel runs no branch. */
    static Cmd choice(String a, String b, String c, int cancel, Cmd[] ba, Cmd[] bb, Cmd[] bc) {
        return (m, depth) -> {
            m.branch(0, depth, ba);
            m.branch(1, depth, bb);
            m.branch(2, depth, bc);
            m.op(19).ints(depth).str(a).str(b).str(c).ints(c.equals("") ? 2 : 3, cancel);
        };
    }

    /**
     * A conditional branch (code 37) of Action.evaluate's kind sub: 0 item a count over b, 1 hero a has
     * equipment b, 2 / 3 / 4 hero a's level / HP / MP over b, 5 gold at least a, 6 purchase (two strings),
     * 7 switch a on.
     */
    static Cmd when(int sub, Object[] params, Cmd[] then, Cmd[] otherwise) {
        return (m, depth) -> {
            m.branch(3, depth, then);
            m.branch(4, depth, otherwise);
            Res.Data d = m.op(37).ints(depth, sub);
            for (Object o : params) {
                if (o instanceof String) {
                    d.str((String) o);
                } else {
                    d.ints((Integer) o);
                }
            }
        };
    }

    /**
     * A shop (code 3): its items (codes 108, 109; the sell mode lists what the party holds instead), the
     * keeper's preview in /img_tidat, the title, mode 1 buy or 2 sell, and the price factor.
     */
    static Cmd shop(String preview, String title, int mode, int factor, int... items) {
        return (m, depth) -> {
            m.op(108);
            for (int id : items) {
                m.op(109).ints(id);
            }
            m.op(3).str(preview).str(title).str("").str("").str("").str("").ints(mode, factor);
        };
    }

    /**
     * A battle (code 2) against the troop, with its win, lose and escape branches (groups D, E, F); with none when
     * win is null: a loss then ends the game.
     */
    static Cmd battle(int troop, Cmd[] win, Cmd[] lose, Cmd[] escape) {
        return (m, depth) -> {
            if (win != null) {
                m.branch(3, depth, win);
                m.branch(4, depth, lose);
                m.branch(5, depth, escape);
            }
            m.op(2).ints(troop).bools(win != null).ints(depth);
        };
    }

    /** A move route (code 9) for event target (-1: the hero); each step is an op and its parameters. */
    static Cmd route(int target, boolean through, int[]... steps) {
        return (m, depth) -> {
            m.op(103);
            for (int[] step : steps) {
                m.op(107).ints(step);
            }
            m.op(9).ints(target).bools(false, through);
        };
    }

    /** Opens an event (code 100); its pages follow, then end() closes it. */
    void event(int index, int x, int y) throws IOException {
        op(100).ints(index, x, y);
    }

    void end() throws IOException {
        op(101);
    }

    /** The commands of the page just opened (106 after each), then the page is closed (104). */
    void commands(Cmd... list) throws IOException {
        for (Cmd c : list) {
            c.write(this, 0);
            op(106);
        }
        op(104);
    }

    /** A person with one action-key page: it runs the commands when the hero faces it and presses FIRE. */
    void talker(int index, int x, int y, String sprite, int frame, Cmd... list) throws IOException {
        event(index, x, y);
        page(0, -1, -1, -1, 0, -1, sprite, frame, true, false, false);
        commands(list);
        end();
    }

    /** A person that stands on its tile and has one action-key page without commands. */
    void npc(int index, int x, int y, String sprite, int frame) throws IOException {
        op(100).ints(index, x, y);
        page(0, -1, -1, -1, 0, -1, sprite, frame, true, false, false);
        op(104);
        op(101);
    }

    /** A crate the hero can grab with FIRE and push or pull. */
    void crate(int index, int x, int y) throws IOException {
        op(100).ints(index, x, y);
        page(0, -1, -1, -1, 0, -1, "block", 1, false, false, true);
        op(104);
        op(101);
    }

    /** The whole record body: layoutMode 2 puts the top layer above the hero, the rest below. */
    Res.Data body(String title, int layoutMode, String music) throws IOException {
        Res.Data d = new Res.Data();
        d.str(title);
        d.writeInt(sheets.length);
        for (String s : sheets) {
            d.str(s);
        }
        d.writeInt(anims.size());
        for (int[] a : anims) {
            d.ints(a);
        }
        d.ints(0, 0, layoutMode, width, height, 0);
        d.writeInt(encounterIds.length);
        if (encounterIds.length > 0) {
            d.ints(encounterIds).ints(encounterWeights);
        }
        d.ints(stepBase, stepRandom).str(music);
        for (int y = 0; y < height; y++) {
            d.write(pass[y]);
        }
        for (short[][] layer : layers) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    d.writeShort(layer[y][x]);
                }
            }
        }
        d.writeInt(codes);
        d.write(events.bytes());
        return d;
    }
}
