package com.Game.asset;

/** Device lists read at start-up (GameRunner): renderers/models that load the low-resolution images. */
public interface GameConstants {
    String[] DEVICE_MODELS = { "GT-I9000", "GT-S5570" };
    String[] CHECKED_MODELS = { "Nexus S", "GT-I5500" };
}
