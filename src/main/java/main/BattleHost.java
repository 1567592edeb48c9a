package main;

import java.util.Random;

/**
 * Shared constants of the battle and shop screens: the random source and the layout of a 240x320 screen.
 * Battle screen: field (background 240x224) at the top, heroes on the right, monsters on the left; below it the data
 * panel (fight_data1.png 240x46 at y 244, the face at its left) or the skill and item list, the ok and back buttons
 * (36x14) and the footer (240x16 at y 304).
 */
public interface BattleHost {
    /**
     * One generator for every battle roll and for state expiry. Callers shift nextInt() right by
     * 16 unsigned, so the value is 0 to 65535 before the remainder.
     */
    Random random = new Random();

    int SCREEN_WIDTH = 240;
    int SCREEN_HEIGHT = 320;
    /**
     * 120, the x on which centred text such as the battle message is anchored.
     */
    int CENTER_X = SCREEN_WIDTH / 2;

    /** y of fight_fotter.png; the ok and back buttons stand on it */
    int footerY = 304;
    /** width of the description box at the top of the skill and item lists */
    int panelWidth = SCREEN_WIDTH;
    /** fight_top.png x, y; message anchor x, y (HCENTER | TOP) */
    int[] messagePos = { 0, 0, CENTER_X, 4 };
    /** data panel x, y; placeholder x, y; HP x, y; max HP x, y; HP gauge x, y; MP x, y; max MP x, y; MP gauge x, y */
    int[] panelPositions = { 0, 244, 0, 244, 106, 250, 142, 250, 156, 252, 106, 268, 142, 268, 156, 270 };
    /** icon offsets (22x22 icons) from fight-icon-bg (66x66) per action: attack, skill, item, defend, escape */
    int[] actionOffsets = { 22, 22, 0, 22, 22, 44, 22, 0, 44, 22 };
    /** skill and item list rows (19 px apart): unused pair; finger x, y; name x, y; unused pair; number x, y */
    int[] itemPositions = { 0, 0, 44, 241, 58, 240, 0, 0, 170, 241 };
    /** button_3.png x, y; button_9.png x, y */
    int[] buttonPositions = { 222, 240, 222, 274 };
    /** paged battle text: unused box; text x, y; sys_wait.png x, y */
    int[] dialogLayout = { 0, 0, 0, 0, 16, 228, 224, 230 };
}
