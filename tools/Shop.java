import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The shop's images (ShopScreen) and the previews of its keepers (/img_tidat). Flat placeholders: the
 * background marks where ShopScreen draws the description, the stats, the list and the numbers.
 */
class Shop {
    static final int WHITE = 0xFFFFFFFF;

    static void write() throws IOException {
        BufferedImage bg = Res.flat(240, 320, 0xFF283020);
        fill(bg, 10, 30, 74, 100, 0xFF384030); // the keeper's preview, centred at (47, 80)
        fill(bg, 96, 30, 138, 100, 0xFF404828); // description, attack and defence, who can equip
        Res.label(bg, "ATK", 112, 92, 30, 12, WHITE);
        Res.label(bg, "DEF", 112, 109, 30, 12, WHITE);
        fill(bg, 4, 136, 232, 110, 0xFF303828); // the list: two columns, five rows
        fill(bg, 4, 256, 232, 20, 0xFF404828); // price, quantity, gold
        Res.label(bg, "G", 224, 260, 12, 12, WHITE);
        Res.png("images/shop_bg.png", bg);
        Res.png("images/shop_sub.png", Res.flat(100, 50, 0xFF705028));
        BufferedImage ud = Res.frames(10, 8, 2, new int[] { 0xFF60E0E0, 0xFF60E0E0 }); // not drawn by ShopScreen
        Res.label(ud, "^", 0, 0, 10, 8, 0xFF000000);
        Res.label(ud, "v", 10, 0, 10, 8, 0xFF000000);
        Res.png("images/arrow_ud.png", ud);
        BufferedImage lr = Res.frames(8, 10, 2, new int[] { 0xFFE0E060, 0xFFE0E060 }); // frame 0 right, 1 left
        Res.label(lr, ">", 0, 0, 8, 10, 0xFF000000);
        Res.label(lr, "<", 8, 0, 8, 10, 0xFF000000);
        Res.png("images/arrow_lr.png", lr);
        Res.compact("img_tidattmp/merchant", Res.flat(48, 64, 0xFF20A0A0));
        Res.compact("img_tidattmp/pawnbroker", Res.flat(48, 64, 0xFFA06020));
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                image.setRGB(i, j, argb);
            }
        }
    }
}
