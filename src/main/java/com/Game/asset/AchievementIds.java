package com.Game.asset;

/** Achievement constants: the per-achievement counters and the achievement ids the game reports. */
public interface AchievementIds {
    /** A counter per achievement 0..34 (AchievementChecker.counters). */
    int[] ACHIEVEMENT_COUNTERS = new int[35];
    /** Reported id of each achievement 0..34 (AchievementChecker.labels). */
    String[] ACHIEVEMENT_IDS = {
        "achievement_0", "achievement_1", "achievement_2", "achievement_3", "achievement_4", "achievement_5", "achievement_6", "achievement_7", "achievement_8", "achievement_9", "achievement_10", "achievement_11", "achievement_12",
        "achievement_13", "achievement_14", "achievement_15", "achievement_16", "achievement_17", "achievement_18", "achievement_19", "achievement_20", "achievement_21", "achievement_22", "achievement_23", "achievement_24", "achievement_25",
        "achievement_26", "achievement_27", "achievement_28", "achievement_29", "achievement_30", "achievement_31", "achievement_32", "achievement_33", "achievement_34"
    };
}
