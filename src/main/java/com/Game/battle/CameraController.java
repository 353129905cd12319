/*
 * Keeps a camera in 1/256-pixel fixed point following one sprite from SpriteManager.sprites and
 * pushes the result to TileMap as a view position. moveTowardTarget pulls cameraX and cameraY onto
 * the sprite's position, while update eases a second pair of offsets, smoothX and smoothY, toward
 * a point from FastMath.sinScaled and cosScaled of an angle looked up from the sprite's facing,
 * and turns heading toward that angle. The view sits at camera plus prevX/prevY, shifted down by 8
 * bits, plus verticalOffset. reset sets the layer and defaults and then runs one instant update.
 */
package com.Game.battle;

import com.VelmeTec.math.fast.FastMath;
import com.Game.asset.ByteTable;
import com.Game.events.SpriteManager;
import com.bravotix.TileMap;
import com.bravotix.text.TextRenderer;

public final class CameraController implements ByteTable
{
    /**
     * Camera position in 1/256 pixel units; moveTowardTarget pulls it onto the target sprite's
     * posX/posY.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraFrame;
    /**
     * prevX/prevY hold the smoothed offset as of the current update and are what the view adds to
     * the camera; smoothX/smoothY are the values being eased.
     */
    private static int prevX;
    private static int prevY;
    private static int smoothX;
    private static int smoothY;
    /**
     * Indexed by headingBits, the one-bit mask 1 << facing, and read masked with 0xFF, which gives
     * angles 0 to 255.
     */
    static byte[] rotationTable;
    /**
     * -1 means no target; any other value indexes SpriteManager.sprites.
     */
    public static int targetIndex;
    /**
     * Set true by update only once the X offset reaches its target; a non-instant Y step in the
     * same update clears it again.
     */
    public static boolean arrived;
    public static boolean locked;
    /**
     * Eased X step size, reset to 0 whenever the target's facing changes.
     */
    public static int panSpeed;
    public static int heading;
    public static int headingBits;
    public static boolean moving;
    public static int verticalOffset;
    public static int layer;

    // positions carry 8 fractional bits, shifted off before the layer is moved
    public static void draw() {
        // Same formula as the end of moveTowardTarget; e.g. cameraX 25600 and prevX 512 give view
        // x (25600 + 512) >> 8 = 102.
        TileMap.setViewPosition(CameraController.layer, CameraController.cameraX + CameraController.prevX >> 8, (CameraController.cameraY + CameraController.prevY >> 8) + CameraController.verticalOffset, false, true);
    }

    public static void reset(final int layer) {
        CameraController.cameraFrame = 0;
        CameraController.layer = layer;
        CameraController.targetIndex = -1;
        CameraController.locked = false;
        CameraController.verticalOffset = -320;
        if (CameraController.targetIndex != -1) {
            CameraController.cameraX = SpriteManager.sprites[CameraController.targetIndex].posX + CameraController.prevX;
            CameraController.cameraY = SpriteManager.sprites[CameraController.targetIndex].posY + CameraController.prevY;
            if (((CameraController.headingBits = 1 << SpriteManager.sprites[CameraController.targetIndex].facing) & 0x8) != 0x0) {
                CameraController.heading = 128;
                CameraController.prevX = 0;
                CameraController.smoothX = 0;
                CameraController.prevY = 0;
                CameraController.smoothY = 0;
            }
            else if ((CameraController.headingBits & 0x2) != 0x0) {
                CameraController.heading = 0;
                CameraController.prevX = 0;
                CameraController.smoothX = 0;
                CameraController.prevY = 0;
                CameraController.smoothY = 0;
            }
            else if ((CameraController.headingBits & 0x1) != 0x0) {
                CameraController.heading = 192;
                CameraController.prevX = 0;
                CameraController.smoothX = 0;
                CameraController.prevY = 0;
                CameraController.smoothY = 0;
            }
            else {
                CameraController.heading = 64;
                CameraController.prevX = 0;
                CameraController.smoothX = 0;
                CameraController.prevY = 0;
                CameraController.smoothY = 0;
            }
        }
        else {
            // With no target the camera sits at the origin, and the update(true) below zeroes the
            // offsets and pushes the view to x 0, y -320.
            CameraController.cameraX = 0;
            CameraController.cameraY = 0;
            CameraController.headingBits = 1;
        }
        update(true);
    }

    public static void update(final boolean instant) {
        int stepY = 9216;
        CameraController.arrived = false;
        // Instant updates run even while TextRenderer.pagerState is 1. A locked camera returns early
        // and leaves arrived false.
        if (TextRenderer.pagerState != 1 || instant) {
            if (CameraController.locked) {
                return;
            }
            int targetOffsetX;
            int targetOffsetY;
            int angle;
            if (CameraController.targetIndex != -1) {
                // Distances are in whole pixels after the shift, so distanceSq is 0 only when dx
                // and dy both shift to 0.
                final int dx = CameraController.cameraX - SpriteManager.sprites[CameraController.targetIndex].posX >> 8;
                final int dy = CameraController.cameraY - SpriteManager.sprites[CameraController.targetIndex].posY >> 8;
                final int distanceSq = dx * dx + dy * dy;
                // A change of facing restarts the pan from speed 0; if the camera is already on
                // the target in whole pixels the update stops here, and headingBits keeps its old
                // value until a later call.
                if (1 << SpriteManager.sprites[CameraController.targetIndex].facing != CameraController.headingBits) {
                    CameraController.panSpeed = 0;
                    if (distanceSq <= 0) {
                        return;
                    }
                    CameraController.headingBits = 1 << SpriteManager.sprites[CameraController.targetIndex].facing;
                }
                angle = CameraController.rotationTable[CameraController.headingBits] & 0xFF;
                // A non-instant update moves the camera first, so the view it sets still uses the
                // previous prevX/prevY; an instant one does this at the end with the new offsets.
                if (!instant) {
                    moveTowardTarget(instant);
                }
                if (angle < 0) {
                    angle += 256;
                }
                if (angle > 256) {
                    angle -= 256;
                }
                // From here prevX/prevY equal smoothX/smoothY, so the comparisons below measure
                // against the current offset.
                CameraController.prevX = CameraController.smoothX;
                CameraController.prevY = CameraController.smoothY;
                targetOffsetX = FastMath.sinScaled(0L, angle);
                targetOffsetY = FastMath.cosScaled(0L, angle);
            }
            else {
                if (!instant) {
                    moveTowardTarget(instant);
                }
                CameraController.prevX = CameraController.smoothX;
                CameraController.prevY = CameraController.smoothY;
                angle = 0;
                targetOffsetY = 0;
                targetOffsetX = 0;
            }
            int stepX;
            if (instant) {
                CameraController.smoothX = targetOffsetX;
                CameraController.arrived = true;
                stepX = 0;
                // An instant update also zeroes angle, so heading turns toward 0 rather than the
                // table angle, and stepX of 0 later makes stepY 0 so Y snaps too.
                angle = 0;
            }
            else {
                // Half the remaining X gap, capped at 9216; e.g. a gap of 20000 gives 10000,
                // capped to 9216, and from panSpeed 0 the ramp below allows only 3000 this update.
                stepX = Math.abs(CameraController.smoothX - targetOffsetX >> 1);
                if (stepX > 9216) {
                    stepX = 9216;
                }
                // pan speed follows the wanted step by at most 3000 per update
                if (CameraController.panSpeed - 3000 > stepX) {
                    CameraController.panSpeed -= 3000;
                }
                else if (CameraController.panSpeed + 3000 < stepX) {
                    CameraController.panSpeed += 3000;
                }
                else if (CameraController.panSpeed != stepX) {
                    CameraController.panSpeed = stepX;
                }
                // The offset snaps to the target and arrived turns true once it lies within
                // panSpeed of it.
                if (CameraController.prevX + CameraController.panSpeed < targetOffsetX) {
                    CameraController.smoothX += CameraController.panSpeed;
                }
                else if (CameraController.prevX - CameraController.panSpeed > targetOffsetX) {
                    CameraController.smoothX -= CameraController.panSpeed;
                }
                else {
                    CameraController.smoothX = targetOffsetX;
                    CameraController.arrived = true;
                }
            }
            if (instant) {
                CameraController.smoothY = targetOffsetY;
                stepY = stepX;
            }
            else {
                // Y eases by a quarter of its gap, capped at 9216, with no ramp; e.g. a gap of 200
                // gives a step of 50, which is under 64, so smoothY is snapped to the target
                // below.
                final int distY = Math.abs(CameraController.smoothY - targetOffsetY >> 2);
                if (distY <= 9216) {
                    stepY = distY;
                }
                if (CameraController.prevY < targetOffsetY) {
                    CameraController.smoothY += stepY;
                    // Any Y step clears arrived, so arrived stays false on the update that snaps Y
                    // and turns true on a later one.
                    CameraController.arrived = false;
                }
                else if (CameraController.prevY > targetOffsetY) {
                    CameraController.smoothY -= stepY;
                    CameraController.arrived = false;
                }
            }
            if (stepY < 64) {
                CameraController.smoothY = targetOffsetY;
            }
            // turn the heading toward the angle in quarter steps, taking the shorter way round
            if (CameraController.heading <= angle + 64 && CameraController.heading >= angle - 64) {
                CameraController.heading = angle;
            }
            else {
                // For heading 0 and angle 192 the forward gap is 192 and the backward gap -192 +
                // 256 = 64, so heading drops by 64 to -64 and wraps to 192 below.
                final int forward = angle - CameraController.heading;
                final int backward = CameraController.heading - angle;
                if (((forward < 0) ? (forward + 256) : forward) < ((backward < 0) ? (backward + 256) : backward)) {
                    CameraController.heading += 64;
                }
                else {
                    CameraController.heading -= 64;
                }
            }
            if (CameraController.heading < 0) {
                CameraController.heading += 256;
            }
            if (CameraController.heading >= 256) {
                CameraController.heading -= 256;
            }
            if (instant) {
                // The new offsets are committed before the camera snaps, so the view set by
                // moveTowardTarget already includes them.
                CameraController.prevX = CameraController.smoothX;
                CameraController.prevY = CameraController.smoothY;
                moveTowardTarget(instant);
            }
        }
    }

    private static void moveTowardTarget(final boolean instant) {
        int stepY = 0;
        // moving stays false when there is no target.
        CameraController.moving = false;
        if (CameraController.targetIndex != -1) {
            final int targetX = SpriteManager.sprites[CameraController.targetIndex].posX;
            final int targetY = SpriteManager.sprites[CameraController.targetIndex].posY;
            final int distX = Math.abs(CameraController.cameraX - targetX);
            // Under 128, half a pixel in these units, the camera snaps; otherwise it moves by the
            // distance capped at 18432, so any gap up to 18432 closes in one call and a gap of
            // 30000 takes two.
            if (distX < 128 || instant) {
                CameraController.cameraX = targetX;
            }
            else {
                int stepX;
                if (distX > 18432) {
                    stepX = 18432;
                }
                else {
                    stepX = distX;
                }
                if (targetX > CameraController.cameraX) {
                    CameraController.cameraX = stepX + CameraController.cameraX;
                }
                else {
                    CameraController.cameraX -= stepX;
                }
            }
            final int distY = Math.abs(CameraController.cameraY - targetY);
            if (distY < 128 || instant) {
                CameraController.cameraY = targetY;
            }
            else {
                if (distY > 18432) {
                    stepY = 18432;
                }
                else {
                    stepY = distY;
                }
                if (targetY > CameraController.cameraY) {
                    CameraController.cameraY += stepY;
                }
                else {
                    CameraController.cameraY -= stepY;
                }
            }
            if (CameraController.cameraX == targetX && CameraController.cameraY == targetY) {
                CameraController.moving = false;
            }
            else {
                CameraController.moving = true;
            }
        }
        // The view is set even with no target, from the unchanged camera position and prevX/prevY.
        TileMap.setViewPosition(CameraController.layer, CameraController.cameraX + CameraController.prevX >> 8, (CameraController.cameraY + CameraController.prevY >> 8) + CameraController.verticalOffset, false, true);
    }
}
