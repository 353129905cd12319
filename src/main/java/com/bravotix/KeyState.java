package com.bravotix;

/**
 * Alternate key of the device: on devices with a second Back button (FeatureFlags bit 2) the
 * input layer reports it here, and Battle then takes alternateKey as the input key. DeviceUtils.mapKeyCode
 * sets both while that key (Alt+Back) is held and clears hasAlternate on its release.
 */
public final class KeyState {
    public static boolean hasAlternate;
    public static int alternateKey;
}
