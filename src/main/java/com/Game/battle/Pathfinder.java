package com.Game.battle;

/**
 * Scratch grid for path searches over the 21 x 7 battle cells (cell = row * 21 + col), the same
 * grid the influence maps use. -1 marks a cell not reached yet.
 */
public final class Pathfinder {
    public static int[] cells;

    /** Allocates the grid on first use and marks every cell unreached. */
    public static void reset() {
        if (cells == null) {
            cells = new int[147];
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = -1;
        }
    }

    public static void release() {
        cells = null;
    }
}
