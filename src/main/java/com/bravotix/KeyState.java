package com.bravotix;

/**
 * Alternate key of the device: on devices with a second Back button (FeatureFlags bit 2) the
 * input layer reports it here, and Battle then takes alternateKey as the input key.
 */
public final class KeyState {
    public static boolean hasAlternate;
    public static int alternateKey;
}
