/*
 * Plays a guided route from a table of 15-int segments, one segment at a time. loadSegment copies
 * one segment's columns into the shared static fields, which draw, stepMovement and the key
 * methods then read. currentIndex is -1 whenever no segment is active, and draw, handleKey,
 * tryAdvance and stepMovement check it before doing any route work. stepMovement slides a marker
 * from the segment's start point to its end point and then starts it over, while draw shows that
 * marker and an optional header text. Input reaches the route as (type, value) triggers through
 * tryAdvance: a match with the segment's trigger loads the next segment. init must set the table
 * before any segment can load.
 */
package com.Game.battle;

import com.VelmeTec.GameRenderer;
import com.VelmeTec.math.fast.FastMath;
import com.VelmeTec.draw.GlDrawer;
import com.Game.asset.AchievementIds;
import com.Game.asset.ByteTable;
import com.Game.asset.ItemCatalog;
import com.Game.events.ScriptRunner;
import com.Game.events.SpriteManager;
import com.bravotix.PointerTracker;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.bravotix.text.TextRenderer;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;
import com.ui.widget.ScrollController;

/**
 * Route player state.
 */
public final class RoutePlayer implements AchievementIds, ByteTable, ItemCatalog {
    /**
     * Segment table, 15 ints per segment; while it is null, loadSegment loads nothing and returns
     * false.
     */
    public static int[] routeData;
    /**
     * Marker frame from column 4; -1 means draw shows no marker.
     */
    static int markerSprite;
    /**
     * Text index from column 2, drawn centered near the top of the screen; -1 means no header.
     */
    static int headerText;
    /**
     * Marker position in 8-bit fixed point, moved by stepMovement; draw shifts it right by 8 to
     * get pixels.
     */
    static int curX;
    static int curY;
    /**
     * Start and end points in 8-bit fixed point, already scaled to the view when the resolution is
     * not fixed.
     */
    static int startX;
    static int startY;
    static int endX;
    static int endY;
    /**
     * Column 0 of the segment; finishRoute and resetState set it to -1.
     */
    static int mapIndex;
    /**
     * Column 3. It is accepted as a key code alongside 40 and 103, and for trigger type 10 it is
     * also the sprite index of the component the marker sits on.
     */
    static int targetKey;
    /**
     * Column 9, the distance moved per step in fixed-point units; (speed >> 8) + 1 pixels is also
     * the snap radius at the end point.
     */
    static int speed;
    /**
     * Column 14, a slot shown through SaveManager.showSlot when the segment's trigger is met; -1
     * shows nothing.
     */
    static int onArriveIndex;
    /**
     * Number of the active segment, or -1 when no route is running.
     */
    public static int currentIndex;
    /**
     * Columns 10 and 11, the (type, value) pair tryAdvance waits for. Keys report types 2 and 10,
     * pointer flag 2 reports type 7, and a type 3 segment ends the route as soon as it loads.
     */
    static int triggerType;
    static int triggerValue;


    /**
     * Only selects the table; a segment is still loaded afterwards through loadSegment.
     */
    public static void init() {
        routeData = ItemCatalog.tutorialRoute;
        currentIndex = -1;
    }

    public static void draw(final GlDrawer drawer) {
        if (currentIndex >= 0) {
            if (headerText != -1) {
                // Horizontally centered at y 80.
                TextRenderer.drawIndexedTextCentered(drawer, 0x236, headerText,
                        SpriteRenderer.screenWidth >> 1, 80, 15,
                        0, 11);
            }
            // For trigger type 10 the marker ignores curX and curY and sits on the matching
            // component.
            if (triggerType == 0xa) {
                // When no component matches, the marker is drawn at 0, 0.
                int markerX = 0;
                int markerY = 0;
                // The marker is placed at the component whose sprite index is the route's target.
                for (int i = 0; i < ComponentRegistry.components.length; ++i) {
                    if (ComponentRegistry.components[i] != null && (ComponentRegistry.components[i].type == 9 ||
                            ComponentRegistry.components[i].type == 10) && ComponentRegistry.components[i].spriteIndex == targetKey) {
                        // The sine term uses the saved loop count, so the marker sways from frame
                        // to frame around a point 4 right of and 10 below the component.
                        markerX = ComponentRegistry.components[i].posX + 4 + FastMath.sinScaled(4L, SpriteRenderer.savedLoopCount * 20);
                        markerY = ComponentRegistry.components[i].posY + 10 + FastMath.sinScaled(10L, SpriteRenderer.savedLoopCount * 20);
                        // The first matching component wins.
                        break;
                    }
                }

                if (markerSprite != -1) {
                    int sprite = markerSprite;
                    int sheet = SpriteManager.soundHandles[24];
                    SpriteRenderer.drawSpriteList(drawer, markerX, markerY, sprite, 0, -1,
                                    0, (byte[]) Assets.resources[sheet]);
                }
            } else if (markerSprite != -1) {
                // Back to whole pixels: a curX of 25600 draws at x 100.
                int x = curX >> 8;
                int y = curY >> 8;
                int sprite = markerSprite;
                int sheet = SpriteManager.soundHandles[24];
                SpriteRenderer.drawSpriteList(drawer, x, y, sprite, 0, -1, 0,
                                (byte[]) Assets.resources[sheet]);
            }
        }
    }

    /**
     * Returns true, and sets Dispatcher.pressedKey to -1, only while a segment is active and the
     * code is not 40, 103 or targetKey. finishRoute and stepMovement also pass component sprite
     * indexes here, so those calls clear pressedKey too.
     */
    public static boolean isInterruptKey(final int keyCode) {
        boolean interrupted = false;
        if (currentIndex >= 0 && keyCode != 40 && keyCode != 103 && keyCode != targetKey) {
            Dispatcher.pressedKey = -1;
            interrupted = true;
        }

        return interrupted;
    }

    /**
     * Returns true when no route is active or the trigger matched, and false on a mismatch. For
     * example, with currentIndex 2 and a match, the slot in onArriveIndex is shown and segment 3
     * is loaded.
     */
    public static boolean tryAdvance(final int type, final int value) {
        boolean ok = true;
        if (currentIndex >= 0) {
            if (type == triggerType && value == triggerValue) {
                if (onArriveIndex != -1) {
                    // This has to run before loadSegment, which overwrites onArriveIndex with the
                    // next segment's value.
                    SaveManager.showSlot(onArriveIndex, true);
                }
                // force is required because currentIndex is not -1 here. The pre-increment stores
                // the new number first, and a number past the table end makes loadSegment set
                // currentIndex back to -1.
                loadSegment(++currentIndex, true);
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * index is a segment number. Segment 2 starts at int 30, so its trigger sits at 40 and 41.
     * Without force, a segment loads only while no route is active. A number past the table's last
     * segment loads nothing and ends the route.
     */
    public static boolean loadSegment(int index, final boolean force) {
        boolean ret = false;
        if (RoutePlayer.routeData != null) {
            // Segment count is length / 15: a 45-int table holds segments 0 to 2, so index 3 ends
            // the route.
            if (index >= RoutePlayer.routeData.length / 15) {
                currentIndex = -1;
            } else if ((currentIndex == -1 || force)) {

                // Each route segment is a row of 15 ints.
                index *= 15;

                // Column layout: 0 mapIndex, 1 script, 2 header, 3 targetKey, 4 marker, 5 to 8
                // start and end, 9 speed, 10 and 11 trigger, 14 onArriveIndex. Columns 12 and 13
                // are not read here.
                triggerType = RoutePlayer.routeData[index + 10];
                triggerValue = RoutePlayer.routeData[index + 11];
                markerSprite = RoutePlayer.routeData[index + 4];
                headerText = RoutePlayer.routeData[index + 2];
                startX = RoutePlayer.routeData[index + 5];
                startY = RoutePlayer.routeData[index +  6];
                RoutePlayer.endX = RoutePlayer.routeData[index +  7];
                RoutePlayer.endY = RoutePlayer.routeData[index +  8];

                {
                    // Without a fixed resolution, X values are scaled from a 1024-wide layout and
                    // Y values from a 640-high layout to the view size.
                    if (!GameRenderer.isFixedResolution()) {
                        RoutePlayer.startX = Dispatcher.scaleCoordinate(RoutePlayer.startX, RoutePlayer.startX,
                                1024,
                                    Dispatcher.layoutModeX, SpriteRenderer.viewWidth);
                    }
                    if (!GameRenderer.isFixedResolution()) {
                        RoutePlayer.startY = Dispatcher.scaleCoordinate(RoutePlayer.startY, RoutePlayer.startY,
                                640,
                                    Dispatcher.layoutModeY, SpriteRenderer.viewHeight);
                    }
                    if (!GameRenderer.isFixedResolution()) {
                        RoutePlayer.endX = Dispatcher.scaleCoordinate(RoutePlayer.endX, RoutePlayer.endX,
                                1024,
                                    Dispatcher.layoutModeX, SpriteRenderer.viewWidth);
                    }
                    if (!GameRenderer.isFixedResolution()) {
                        RoutePlayer.endY = Dispatcher.scaleCoordinate(RoutePlayer.endY, RoutePlayer.endY,
                                640,
                                    Dispatcher.layoutModeY, SpriteRenderer.viewHeight);
                    }
                }
                // Positions are kept in 8-bit fixed point.
                RoutePlayer.startX = RoutePlayer.startX << 8;
                RoutePlayer.startY = RoutePlayer.startY << 8;
                RoutePlayer.endX = RoutePlayer.endX << 8;
                RoutePlayer.endY = RoutePlayer.endY << 8;
                // Movement starts at the start point: a scaled start x of 100 gives curX 25600.
                RoutePlayer.curX = RoutePlayer.startX;
                RoutePlayer.curY = RoutePlayer.startY;
                RoutePlayer.mapIndex = RoutePlayer.routeData[index +  0];
                RoutePlayer.targetKey = RoutePlayer.routeData[index +  3];
                RoutePlayer.speed = RoutePlayer.routeData[index +  9];
                RoutePlayer.onArriveIndex = RoutePlayer.routeData[index +  14];


                // Turns the row offset back into a segment number, e.g. 30 / 15 = 2.
                currentIndex = index / 15;
                // finishRoute sets currentIndex to -1, but the method still goes on, queues this
                // segment's script and returns true.
                if (triggerType == 3) {
                    finishRoute();
                }
                final int script = RoutePlayer.routeData[index + 1];
                if (script != -1) {
                    // Only a script other than -1 replaces ScriptRunner.queuedScript; otherwise
                    // any script already queued stays.
                    ScriptRunner.queuedScript = script;
                }
                // false is returned when the table is null, when the index is past the end, or
                // when another segment is active and force is not set.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Only drops the table. currentIndex and the loaded segment's fields stay as they are, and
     * later loadSegment calls return false.
     */
    public static void clearRoute() {
        routeData = null;
    }

    /**
     * Returns true when the key was blocked. An allowed key is tested as trigger type 2 and then
     * type 10. The second test runs against whatever segment the first one loaded, so a single key
     * can advance two segments.
     */
    public static boolean handleKey(final int keyCode) {
        boolean interrupted = false;
        if (currentIndex >= 0) {
            if (keyCode == 40 || keyCode == 103 || keyCode == targetKey) {
                tryAdvance(2, keyCode);
                tryAdvance(10, keyCode);
            } else {
                Dispatcher.pressedKey = -1;
                interrupted = true;
            }
        }
        return interrupted;
    }

    /**
     * Sets these fields, including currentIndex, to -1. curX, curY, targetKey, speed,
     * onArriveIndex and routeData keep their values.
     */
    public static void resetState() {
        headerText = endX = endY = mapIndex =
                markerSprite = triggerType = triggerValue =
                        startX = startY = currentIndex = -1;
    }

    /**
     * currentIndex is cleared before the component loop, so the loop sees no route and enables
     * every type 9 and 10 component again.
     */
    public static void finishRoute() {
        // When mask 64 is set in the save data, save slots 6109 to 6111 are set to 1.
        if (SaveManager.hasMask(64, SaveManager.saveData)) {
            SaveManager.saveData[6109] = 1;
            SaveManager.saveData[6110] = 1;
            SaveManager.saveData[6111] = 1;
        }
        mapIndex = -1;
        currentIndex = -1;

        // The registry can be null, for example before any component exists.
        if (ComponentRegistry.components != null) {
            for (int i = 0; i < ComponentRegistry.components.length; ++i) {
                if (ComponentRegistry.components[i] != null && (ComponentRegistry.components[i].type == 9 || ComponentRegistry.components[i].type ==
                        10)) {
                    if (isInterruptKey(
                            ComponentRegistry.components[i].spriteIndex) && currentIndex != -1) {
                        ((ComponentView) ComponentRegistry.components[i]).enabled = false;
                    } else {
                        ((ComponentView) ComponentRegistry.components[i]).enabled = true;
                    }
                }
            }
        }
    }

    /**
     * Per-frame update. Touch scrolling is on unless a segment is active; during a segment,
     * component states are refreshed, trigger 7 is checked, and the marker takes one step.
     */
    public static void stepMovement() {
        // Set first so that touch stays on whenever no route is running.
        ScrollController.touchEnabled = true;
        if (currentIndex >= 0) {
            if (ComponentRegistry.components != null) {
                for (int i = 0; i < ComponentRegistry.components.length; ++i) {
                    if (ComponentRegistry.components[i] != null && (ComponentRegistry.components[i].type == 9 || ComponentRegistry.components[i].type ==
                            10)) {
                        // A type 9 or 10 component stays enabled only if its sprite index is 40,
                        // 103 or targetKey; each disabled one also resets pressedKey.
                        if (isInterruptKey(
                                ComponentRegistry.components[i].spriteIndex) && currentIndex != -1) {
                            ((ComponentView) ComponentRegistry.components[i]).enabled = false;
                        } else {
                            ((ComponentView) ComponentRegistry.components[i]).enabled = true;
                        }
                    }
                }
            }
            {
                ScrollController.touchEnabled = false;
                // Bit 2 of the pointer flags reports trigger type 7 with value -1, which can load
                // the next segment in the middle of this step.
                if ((PointerTracker.getFlags() & 2) != 0) {
                    tryAdvance(7, -1);
                }
            }
            // The marker rests on the end point for one step and then jumps back to the start, so
            // the movement repeats until the segment changes.
            if (curY == endY && curX == endX) {
                // Arrived: restart the movement from the start point.
                RoutePlayer.curX = RoutePlayer.startX;
                RoutePlayer.curY = RoutePlayer.startY;
            } else {
                // Snap radius in pixels: with speed 512, delta is 3, so a squared distance of 9 or
                // less snaps to the end.
                int delta = ((RoutePlayer.speed >> 8) + 1);
                boolean reached = delta * delta >= FastMath.squaredDistance(curX >> 8, curY >> 8, RoutePlayer.endX >> 8, RoutePlayer.endY >> 8);
                if (reached) {
                    RoutePlayer.curX = RoutePlayer.endX;
                    RoutePlayer.curY = RoutePlayer.endY;
                } else {
                    // The direction comes from the fixed-point difference between end and current
                    // position; sinScaled and cosScaled split speed into its x and y parts.
                    int angle = FastMath.angleDegrees(RoutePlayer.endX - RoutePlayer.curX, RoutePlayer.endY - RoutePlayer.curY);
                    RoutePlayer.curX += FastMath.sinScaled((long) RoutePlayer.speed, angle);
                    RoutePlayer.curY = FastMath.cosScaled((long) RoutePlayer.speed, angle) + RoutePlayer.curY;
                }
            }
        }
    }
}
