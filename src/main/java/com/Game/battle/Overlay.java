package com.Game.battle;

/** The full-screen page open over the current screen (Dispatcher.Menu sets it), -1 when none. */
public final class Overlay {
    public static int activeId = -1;
}
