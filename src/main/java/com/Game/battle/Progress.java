package com.Game.battle;

/**
 * Tutorial progress records, 37 bytes each; byte 1 of record 16 + i is 1 while training tip i
 * is to be pointed out.
 */
public final class Progress {
    public static byte[] records = new byte[37 * 20];
}
