package com.Game.battle;

/**
 * State block of the front-end widgets. Word 1258 holds the id of the popup on top of the menu
 * stack (-1 when none is open); Dispatcher.Menu keeps it current.
 */
public final class WidgetScreen {
    public static int[] widgetState;

    public static void initialize() {
        widgetState = new int[1259];
        widgetState[1258] = -1;
    }

    public static void clearState() {
        widgetState = null;
    }
}
