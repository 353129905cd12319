package com.Game.battle;

/**
 * Background image ids chosen for the battle: slot 0 by game mode, slot 1 by stage (-1 = none).
 */
public final class Backdrop {
    public static int[] ids = { -1, -1 };

    public static void set(int slot, int id) {
        ids[slot] = id;
    }
}
