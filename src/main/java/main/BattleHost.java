package main;

import java.util.Random;

/**
 * Shared constants of the battle and shop screens: the random source and the layout of a 240x320 screen.
 */
public interface BattleHost {
    Random Random2 = new Random();
    Random random2 = Random2;

    int SCREEN_WIDTH = 240;
    int SCREEN_HEIGHT = 320;
    int CENTER_X = SCREEN_WIDTH / 2;

    /** y of fight_fotter.png; the ok and back buttons stand on it */
    int footerY = 300;
    /** width of the description box at the top of the skill and item lists */
    int panelWidth = 240;
    /** fight_top.png x, y; message anchor x, y (HCENTER | TOP) */
    int[] messagePos = { 0, 0, 120, 6 };
    /** data panel x, y; placeholder x, y; HP x, y; max HP x, y; HP gauge x, y; MP x, y; max MP x, y; MP gauge x, y */
    int[] panelPositions = { 0, 236, 0, 236, 110, 244, 160, 244, 110, 258, 110, 270, 160, 270, 110, 284 };
    /** icon offsets from fight-icon-bg per action: attack, skill, item, defend, escape */
    int[] actionOffsets = { 24, 24, 0, 24, 24, 48, 24, 0, 48, 24 };
    /** skill and item list rows: unused pair; finger x, y; name x, y; unused pair; number x, y */
    int[] itemPositions = { 0, 0, 10, 60, 24, 58, 0, 0, 80, 58 };
    /** button_3.png x, y; button_9.png x, y */
    int[] buttonPositions = { 220, 60, 220, 100 };
    /** paged battle text: unused box; text x, y; sys_wait.png x, y */
    int[] dialogLayout = { 0, 0, 0, 0, 120, 100, 220, 280 };
}
