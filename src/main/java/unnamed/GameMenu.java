package unnamed;

import javax.microedition.lcdui.Graphics;

/** The in-game menu opened with the left soft key on the map. */
public final class GameMenu {
    GameMenu rewardDialog;

    public GameMenu(MainCanvas canvas, Graphics g) {
    }

    final void show() {
    }
}
