import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/** The maps (d_map.dat0, MapLoader's layout), their tile sheets and the walkers' sprites. */
class Maps {
    // ground sheet: grass, path, water (two frames); object sheet: wall, tree; top sheet: roof
    static final int GRASS = 1, PATH = 2, WATER = 3, WATER2 = 4, WALL = 1, TREE = 2, ROOF = 1;

    static void write() throws IOException {
        Res.compact("img_midattmp/ground", Res.frames(16, 16, 4, new int[] { 0xFF50A050, 0xFFC8B478, 0xFF3060C0,
                0xFF4078D8 }));
        Res.compact("img_midattmp/object", Res.frames(16, 16, 2, new int[] { 0xFF707070, 0xFF206020 }));
        Res.compact("img_midattmp/top", Res.frames(16, 16, 1, new int[] { 0xFFA04030 }));
        Res.compact("img_eidattmp/hero", walker(0xFFE02020));
        Res.compact("img_eidattmp/npc", walker(0xFFE0E020));
        Res.compact("img_eidattmp/elder", walker(0xFFC020E0));
        BufferedImage block = new BufferedImage(96, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = block.createGraphics();
        g.setColor(new Color(0x8B5A2B));
        for (int f = 0; f < 12; f++) {
            g.fillRect(f % 3 * 32 + 8, f / 3 * 32 + 16, 16, 16);
        }
        g.dispose();
        Res.compact("img_eidattmp/block", block);
        Res.png("images/empty.png", new BufferedImage(48, 64, BufferedImage.TYPE_INT_ARGB));
        Res.png("images/sys_talk_bg.png", Res.flat(240, 80, 0xE0182848));
        Res.png("images/loading.png", Res.flat(64, 16, 0xFF3060C0));

        Res.Table maps = new Res.Table();
        maps.add(0, town());
        maps.add(1, field());
        maps.save("d_map.dat0");
    }

    /**
     * A 3x4 walking sheet of 32x32 frames, rows facing down, up, left, right: a flat body standing on
     * its tile, a dark mark on the side it faces, the middle column (standing) a shade lighter.
     */
    static BufferedImage walker(int argb) {
        BufferedImage image = new BufferedImage(96, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                int x = col * 32, y = row * 32;
                g.setColor(col == 1 ? new Color(argb).brighter() : new Color(argb));
                g.fillRect(x + 9, y + 6, 14, 26);
                g.setColor(Color.BLACK);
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
     * two tiles right, a crate two tiles down; a pond of animated water lies north-east.
     */
    static Res.Data town() throws IOException {
        MapMaker m = new MapMaker(24, 30, GRASS);
        m.border(WALL);
        m.rect(3, 3, 6, 4, WALL);
        m.roof(3, 3, 6, 1);
        m.rect(15, 20, 5, 3, WALL);
        m.path(11, 1, 11, 28);
        m.path(1, 15, 22, 15);
        m.block(13, 15, TREE);
        m.block(4, 22, TREE);
        m.block(5, 22, TREE);
        m.anim(0, WATER, WATER2, WATER, WATER2, 8);
        for (int y = 9; y < 12; y++) {
            for (int x = 15; x < 19; x++) {
                m.water(x, y);
            }
        }
        m.npc(0, 11, 13, "npc", 1);
        m.npc(1, 15, 6, "elder", 1);
        m.crate(2, 11, 17);
        return m.body("Town", 2, "");
    }

    /** Map 1: a field with one person. */
    static Res.Data field() throws IOException {
        MapMaker m = new MapMaker(20, 20, GRASS);
        m.border(TREE);
        m.path(1, 10, 18, 10);
        m.npc(0, 5, 5, "npc", 1);
        return m.body("Field", 2, "");
    }
}
