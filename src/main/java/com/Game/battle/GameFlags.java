package com.Game.battle;

/**
 * Front-end navigation state kept across a battle: the menu page and item to return to, whether
 * the menu is still animating in, and the front-end flag words (values[2554] turns from 1 to 2
 * once a battle has started).
 */
public final class GameFlags {
    public static int[] values = new int[2555];
    public static int page;
    public static int item;
    public static boolean animating;

    /** Back to the first page and item with no animation running; the flag words are kept. */
    public static void reset() {
        page = 0;
        item = 0;
        animating = false;
    }
}
