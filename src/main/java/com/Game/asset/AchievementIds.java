package com.Game.asset;

/** Achievement constants: the per-achievement counters and the achievement ids the game reports. */
public interface AchievementIds {
    int[] ZERO_FLAGS = new int[35];
    String[] ACHIEVEMENT_IDS = { "achievement_0", "achievement_1" };
}
