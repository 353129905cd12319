/*
 * Runs a pool of 284 battle effect slots. Spawn helpers scatter randomised effects into it through
 * tryAddEffect, updateEffects advances every live slot once per tick, collectEffects queues
 * world-space effects into DrawOrder.drawList with a depth, and drawEffects draws screen-space
 * ones (flag 0x1000) directly. Each slot is a 14-int effectTable row; each type reads a 16-int
 * frameData row giving its first slot, group, group limit, draw type, sound, follow-up type and
 * flags. init must run first, and again after release. activeCounts rises on each spawn, falls
 * when updateEffects finishes a slot, and is zeroed by clearTable.
 */
package com.Game.battle;

import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.math.fast.FastMath;
import com.VelmeTec.sound.SoundChannels;
import com.Game.asset.SpriteLayout;
import com.Game.events.DrawOrder;
import com.Game.events.SpriteManager;
import com.Game.common.GameCallbacks;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.calnodor.font.FontRenderer;

public final class EffectManager implements SpriteLayout, GameCallbacks {
    /**
     * Per-type rows of 16 ints, read as type * 16 + column: column 0 is the first pool slot, 1 the
     * group, 2 the group limit, 10 a growth or spin rate, 11 the draw type, 12 a depth offset, 13
     * the spawn sound, 14 a follow-up type or -1, and 15 the flag bits.
     */
    static int[] frameData;
    /**
     * Palette indexed by the colour entries that frameData holds for the default draw types.
     */
    static int[] frameIndex;
    // One row per effect slot; column 0 holds the effect type, -1 when the slot is free.
    static int[][] effectTable;
    /**
     * Live effect count for each of the 7 groups; tryAddEffect compares it with the type's limit,
     * except for group 5.
     */
    public static byte[] activeCounts;
    protected static int[] tempBuffer;
    /**
     * Scratch arrays refilled by drawEffect before each SpriteRenderer call: vertexBuffer holds
     * one rotation-then-position triple, and the first two entries of scaleBuffer get the same
     * scale.
     */
    protected static int[] vertexBuffer;
    protected static int[] scaleBuffer;

    /**
     * Appends one DrawOrder.drawList row per live world-space effect, starting at index count, and
     * returns the next free index so other collectors can continue from it. Each row holds x, y,
     * depth and an id of slot + 160; depth is frameData column 12 plus the slot's z, so z 20480
     * with offset 512 sorts at 20992. Effects flagged 0x1000 are skipped because drawEffects draws
     * them. The caller must size drawList for every added row.
     */
    static int collectEffects(int count) {
        for (int i = 0, length = effectTable.length; i < length; ++i) {
            if (effectTable[i][0] != -1 && (frameData[effectTable[i][0] * 16 + 15] & 0x1000) == 0) {
                int depth = frameData[effectTable[i][0] * 16 + 12] + effectTable[i][3];
                DrawOrder.drawList[count][0] = effectTable[i][1];
                DrawOrder.drawList[count][1] = effectTable[i][2];
                DrawOrder.drawList[count][2] = depth;
                DrawOrder.drawList[count][3] = i + 160;
                ++count;
            }
        }
        return count;
    }

    /**
     * Binds the type table and palette, sizes the pool at 284 slots of 14 columns and 7 groups,
     * and marks every slot free through clearTable.
     */
    public static void init() {
        frameData = SpriteLayout.FRAME_DATA;
        frameIndex = SpriteLayout.COLOR_PALETTE;
        effectTable = new int[284][14];
        activeCounts = new byte[7];
        tempBuffer = new int[4];
        vertexBuffer = new int[3];
        scaleBuffer = new int[3];
        clearTable();
    }

    /**
     * Tests a touch point against every live type 46 pickup using 32-pixel cells. The touch is in
     * plain pixels, while the pickup's projected position carries 8 fraction bits, so that
     * position is shifted by 8 before the shift by 5. A pickup matches when its cell lies within
     * one cell of the touch cell on both axes: a touch at (100, 70), cell (3, 2), reaches a pickup
     * in cell (4, 3) but not one in cell (5, 2).
     */
    static void triggerCollisions(int touchX, int touchY) {
        int cellX = touchX >> 5;
        int cellY = touchY >> 5;
        for (int i = 0, length = effectTable.length; i < length; ++i) {
            if (effectTable[i][0] != -1 && effectTable[i][0] == 46) {
                // Same projection as the world-space branch of drawEffect, kept here without the
                // final shift so the cell test drops the fraction bits itself.
                int depthScale = Battle.shadeForY(effectTable[i][3]);
                int screenX = SpriteRenderer.originX + Battle.toScreenWidth(effectTable[i][1], depthScale);
                int screenY = Battle.zoomForY(effectTable[i][3]) + effectTable[i][2] + SpriteRenderer.originY;
                int effectCellX = screenX >> 8 >> 5;
                int effectCellY = screenY >> 8 >> 5;
                if (cellX >= effectCellX - 1 && cellX <= effectCellX + 1 && cellY >= effectCellY - 1 && cellY <= effectCellY + 1) {
                    // Drop id 30 takes its own branch with a different sound and a Dispatcher
                    // call, and touches none of the SaveManager counters.
                    if (effectTable[i][13] != 30) {
                        // The first pickup collected while needsRefresh is set writes mask 512
                        // into the battle data once and clears the flag.
                        if (Battle.needsRefresh) {
                            SaveManager.setMask(512, Battle.battleData);
                            Battle.needsRefresh = false;
                        }
                        SaveManager.incrementPickupCount(Battle.battleData);
                        SoundChannels.allocate(26, 5);
                        SaveManager.addSlotCount(effectTable[i][13], 1, Battle.battleData);
                        SaveManager.incrementUsage(effectTable[i][13], Battle.battleData);
                    } else {
                        SoundChannels.allocate(25, 5);
                        Dispatcher.dispatch(-100, 3, Battle.battleData);
                    }
                    Battle.queueCommand(effectTable[i][13]);
                    // Reuses the touched pickup's own slot for a type 48 effect at its screen
                    // position, carrying the same drop in column 13. Going around tryAddEffect
                    // means no group count changes and no type sound is played, and the slot no
                    // longer matches type 46 on later calls.
                    addEffect(i, 48, screenX, screenY, 0, 0, 0, 0, 16384, 65536, 0, 0, 192, 192, effectTable[i][13]);
                }
            }
        }
    }

    /**
     * Builds a layered blast around a world point: one type 15 effect at the point, one type 20 at
     * y -10, eight type 17 effects spread over ±24576 in x and z (96 pixels each way once the 8
     * fraction bits are dropped), and ten pieces of types 5 to 7 thrown upward. Any add can be
     * refused when its group is full, so fewer pieces may appear. SpriteRenderer.frameCounter is
     * set to 4 afterwards.
     */
    public static void spawnExplosion(int x, int y, int z) {
        tryAddEffect(x, y, z, 15, 0, 0, 0, 0, 131072, 0, 0, 0, 0, 0);
        tryAddEffect(x, -10, z, 20, 0, 0, 0, 0, 32768, 0, 0, 0, 0, 0);
        int minX = x - 24576;
        int maxX = x + 24576;
        int minZ = z - 24576;
        int maxZ = z + 24576;
        for (int i = 0; i < 8; ++i) {
            // The equality tests guard the modulo against a zero range.
            tryAddEffect((maxX != minX) ? ((Math.abs(FastMath.nextRandom()) % (maxX - minX)) + minX) : minX, 0, (maxZ != minZ) ? (minZ + (Math.abs(FastMath.nextRandom()) % (maxZ - minZ))) : minZ, 17, 0, 0, 0, 436, 65536, 0, 0, 0, 0, 0);
        }
        for (int j = 0; j < 10; ++j) {
            // Sideways speeds fall in -256..255 before the later times 4, and y speeds run from 0
            // down to -3577; negative y is away from the floor that the 0x8 flag keeps at y 0.
            int velocityX = 0 + Math.abs(FastMath.nextRandom()) % 512 - 256;
            int velocityY = -(0 + Math.abs(FastMath.nextRandom()) % 512) * 7;
            int velocityZ = 0 + Math.abs(FastMath.nextRandom()) % 512 - 256;
            tryAddEffect(0 + Math.abs(FastMath.nextRandom()) % 49152 + x - 24576, 0, 0 + Math.abs(FastMath.nextRandom()) % 49152 + z - 24576, 5 + Math.abs(FastMath.nextRandom()) % 3, velocityX * 4, velocityY, velocityZ * 4, 0, 32768 + Math.abs(FastMath.nextRandom()) % 32768, 360 + Math.abs(FastMath.nextRandom()) % 120, 300, 0 + Math.abs(FastMath.nextRandom()) % 256, 0, 0);
        }
        SpriteRenderer.frameCounter = 4;
    }

    /**
     * Emits five sparks of types 21 to 23 from one point, each with a random speed of -7680..7679
     * times spread on all three axes, so spread 0 leaves every spark still. Scale is drawn from
     * [scale / 2, scale), for example 32768..65535 for scale 65536; when scale is 0 the two bounds
     * match and the random term is skipped, avoiding a modulo by zero.
     */
    public static void spawnSparks(int x, int y, int z, int scale, int spread) {
        for (int i = 0; i < 5; ++i) {
            int type = 21 + Math.abs(FastMath.nextRandom()) % 3;
            int velocityX = (0 + Math.abs(FastMath.nextRandom()) % 15360 - 7680) * spread;
            int velocityY = (0 + Math.abs(FastMath.nextRandom()) % 15360 - 7680) * spread;
            int velocityZ = (0 + Math.abs(FastMath.nextRandom()) % 15360 - 7680) * spread;
            int sparkScale = scale / 2;
            if (scale != sparkScale) {
                sparkScale += Math.abs(FastMath.nextRandom()) % (scale - sparkScale);
            }
            tryAddEffect(x, y, z, type, velocityX, velocityY, velocityZ, 436, sparkScale, 12, 0, 0 + Math.abs(FastMath.nextRandom()) % 256, 0, 0);
        }
    }

    /**
     * Throws 20 pieces of types 5 to 14 out of a box centred on x: x is drawn from [x - width / 2,
     * x - width / 2 + width) and y from up to height - 1 above the given y, and a zero width or
     * height collapses that axis to the point. Upward speed reaches 5120 and sideways speeds run
     * -256..256; each piece gets 300 in column 10, which the ballistic update adds to its y speed,
     * and a random angle.
     */
    public static void spawnDebris(int x, int y, int z, int width, int height, int scale) {
        for (int i = 0; i < 20; ++i) {
            int velocityX = 0 + Math.abs(FastMath.nextRandom()) % 513 - 256;
            int velocityY = -(0 + Math.abs(FastMath.nextRandom()) % 513) * 10;
            int velocityZ = 0 + Math.abs(FastMath.nextRandom()) % 513 - 256;
            int pieceX = ((width == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + width))) + x - (width >> 1);
            int pieceY = y - ((height == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + height)));
            int type = 5 + Math.abs(FastMath.nextRandom()) % 10;
            int pieceScale = scale / 2;
            if (scale != pieceScale) {
                pieceScale += Math.abs(FastMath.nextRandom()) % (scale - pieceScale);
            }
            tryAddEffect(pieceX, pieceY, z, type, velocityX, velocityY, velocityZ, 0, pieceScale, 0, 300, 0 + Math.abs(FastMath.nextRandom()) % 256, 0, 0);
        }
    }

    /**
     * Drops 20 pieces from up to 6143 above y, spread over width in both x and z, each with a y
     * speed of -512 to -1023, column 7 set to 260 and a scale of 65536 to 98303. The type is
     * picked from minType to maxType inclusive; when maxType is one below minType, typeBound
     * equals minType and minType is used instead of a modulo by zero. randomAngle chooses between
     * a random angle and 0.
     */
    public static void spawnFall(int x, int y, int z, int width, int minType, int maxType, boolean randomAngle) {
        for (int i = 0; i < 20; ++i) {
            int velocityY = -(0 + Math.abs(FastMath.nextRandom()) % 512 + 512);
            int pieceX = ((width == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + width))) + x - (width >> 1);
            int pieceY = y - (0 + Math.abs(FastMath.nextRandom()) % 6144);
            int pieceZ = ((width == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + width))) + z - (width >> 1);
            int typeBound = maxType + 1;
            tryAddEffect(pieceX, pieceY, pieceZ, (typeBound == minType) ? minType : (minType + Math.abs(FastMath.nextRandom()) % (typeBound - minType)), 0, velocityY, 0, 260, 65536 + Math.abs(FastMath.nextRandom()) % 32768, 0, 0, randomAngle ? (0 + Math.abs(FastMath.nextRandom()) % 256) : 0, 0, 0);
        }
    }

    /**
     * Spawns type 46 pickups that carry a drop from SaveManager in column 13. triggerCollisions
     * reads that drop back when the pickup is touched. While Battle.needsRefresh is set, only one
     * pickup is spawned whatever count says.
     */
    static void spawnBurst(int x, int y, int z, int width, int height, int count, int unitType) {
        if (Battle.needsRefresh) {
            count = 1;
        }
        for (int i = 0; i < count; ++i) {
            // Each pickup draws its own drop, so one burst can mix drops; the placement box and
            // speeds match spawnDebris, and column 13 keeps the drop for triggerCollisions.
            int drop = SaveManager.pickRandomDrop(unitType);
            int velocityX = 0 + Math.abs(FastMath.nextRandom()) % 513 - 256;
            int velocityY = -(0 + Math.abs(FastMath.nextRandom()) % 513) * 10;
            int velocityZ = 0 + Math.abs(FastMath.nextRandom()) % 513 - 256;
            tryAddEffect(((width == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + width))) + x - (width >> 1), y - ((height == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + height))), z, 46, velocityX, velocityY, velocityZ, 0, 65536, 0, 300, 0, 0, drop);
        }
    }

    /**
     * Releases count rising pieces of one type from a box like the one spawnDebris uses, with a y
     * speed of -1024 to -1535 and column 7 set to 260. Scale is drawn from [scale, scale * 15 /
     * 10): scale 196608 gives 196608..294911, and when the product rounds down to scale itself, as
     * for scale 1, the random term is skipped.
     */
    public static void spawnTrail(int x, int y, int z, int width, int height, int count, int type, int scale) {
        for (int i = 0; i < count; ++i) {
            int velocityY = -(0 + Math.abs(FastMath.nextRandom()) % 512 + 1024);
            int pieceX = ((width == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + width))) + x - (width >> 1);
            int pieceY = y - ((height == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + height)));
            int maxScale = scale * 15 / 10;
            tryAddEffect(pieceX, pieceY, z, type, 0, velocityY, 0, 260, (maxScale == scale) ? scale : (scale + Math.abs(FastMath.nextRandom()) % (maxScale - scale)), 0, 0, 0 + Math.abs(FastMath.nextRandom()) % 256, 0, 0);
        }
    }

    /**
     * Writes all 14 columns of one slot without checking that it is free and without touching
     * activeCounts; callers choose the slot. Column 10 is gravity for ballistic effects and the
     * turn rate for homing ones, and for homing types columns 4 to 6 hold a target instead of a
     * velocity.
     */
    private static void addEffect(int slot, int type, int x, int y, int z, int velocityX, int velocityY, int velocityZ, int acceleration, int scale, int timer, int gravity, int angle, int pitch, int extra) {
        effectTable[slot][0] = type;
        effectTable[slot][1] = x;
        effectTable[slot][2] = y;
        effectTable[slot][3] = z;
        effectTable[slot][4] = velocityX;
        effectTable[slot][5] = velocityY;
        effectTable[slot][6] = velocityZ;
        effectTable[slot][7] = acceleration;
        effectTable[slot][8] = scale;
        effectTable[slot][9] = timer;
        effectTable[slot][10] = gravity;
        effectTable[slot][11] = angle;
        effectTable[slot][12] = pitch;
        effectTable[slot][13] = extra;
    }

    /**
     * Admits an effect when its group is below the type's limit, or always for group 5, then
     * probes forward from the type's first slot for a free one, checking at most limit slots in
     * all. If every probed slot is busy the last one is overwritten: with first slot 100 and limit
     * 4 the probe stops at 103 and replaces it. The spawn sound comes from frameData column 13.
     * Returns false, changing nothing, when the group is full.
     */
    public static boolean tryAddEffect(int x, int y, int z, int type, int velocityX, int velocityY, int velocityZ, int acceleration, int scale, int timer, int gravity, int angle, int pitch, int extra) {
        int base = type * 16;
        int group = frameData[base + 1];
        int limit = frameData[base + 2];
        if (group == 5 || activeCounts[group] < limit) {
            // The count rises before the search, so the group 5 check below already includes this
            // new effect.
            ++activeCounts[group];
            int slot = EffectManager.frameData[base + 0];
            // Group 5 ignores its limit; once 15 are active new ones reuse the group's first slot.
            if (group != 5 || activeCounts[group] < 15) {
                int searchLimit = limit - 1;
                int tries = 0;
                while (tries < searchLimit && effectTable[slot][0] != -1) {
                    ++slot;
                    ++tries;
                }
            }
            addEffect(slot, type, x, y, z, velocityX, velocityY, velocityZ, acceleration, scale, timer, gravity, angle, pitch, extra);
            SoundChannels.allocate(frameData[type * 16 + 13], 5);
            return true;
        }
        return false;
    }

    /**
     * Every method except init and clearTable dereferences these arrays, so init must run again
     * before the pool is used.
     */
    public static void release() {
        frameData = null;
        frameIndex = null;
        effectTable = null;
        activeCounts = null;
        tempBuffer = null;
        vertexBuffer = null;
        scaleBuffer = null;
    }

    /**
     * Raises count pieces from height y, spread over width in x and z, with types from minType to
     * maxType, a scale in [scale / 2, scale), a y speed of 0 to -3577, and 360 to 479 in column 9
     * for types that count it down.
     */
    public static void spawnDust(int x, int y, int z, int width, int count, int minType, int maxType, int scale) {
        for (int i = 0; i < count; ++i) {
            int velocityY = -(0 + Math.abs(FastMath.nextRandom()) % 512) * 7;
            Math.abs(FastMath.nextRandom());
            int pieceX = ((width == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + width))) + x - (width >> 1);
            int pieceZ = ((width == 0) ? 0 : (0 + Math.abs(FastMath.nextRandom()) % (0 + width))) + z - (width >> 1);
            int typeBound = maxType + 1;
            int type = (typeBound == minType) ? minType : (minType + Math.abs(FastMath.nextRandom()) % (typeBound - minType));
            int pieceScale = scale / 2;
            if (scale != pieceScale) {
                pieceScale += Math.abs(FastMath.nextRandom()) % (scale - pieceScale);
            }
            tryAddEffect(pieceX, y, pieceZ, type, 0, velocityY, 0, 0, pieceScale, 360 + Math.abs(FastMath.nextRandom()) % 120, 0, 0, 0, 0);
        }
    }

    /**
     * Marks every slot free by filling all 14 columns with -1 and zeroes the group counts; with no
     * table allocated, as before init or after release, it does nothing.
     */
    public static void clearTable() {
        if (effectTable != null) {
            for (int i = 0; i < 284; ++i) {
                for (int j = 0; j < 14; ++j) {
                    effectTable[i][j] = -1;
                }
            }
        }
        if (effectTable != null) {
            for (int k = 0; k < activeCounts.length; ++k) {
                activeCounts[k] = 0;
            }
        }
    }

    /**
     * Advances every live slot by one tick in five stages: type-specific emitters, movement chosen
     * by flags (homing, arc or ballistic), a lifetime or animation step chosen by draw type, scale
     * growth or shrink, and for finished slots the group release, follow-up spawns and freeing.
     * Effects spawned during the loop that land in later slots are advanced on this same tick.
     */
    public static void updateEffects() {
        for (int i = 0; i < 284; ++i) {
            if (effectTable[i][0] != -1) {
                final int base = effectTable[i][0] * 16;
                final int flags = frameData[base + 15];
                int finished = 0;
                // Stays 1 unless the floor check below runs, so effects without flag 0x8 get their
                // scale change every tick.
                int onGround = 1;
                switch (effectTable[i][0]) {
                    // Types 25 and 79/80 emit only on odd ticks, spawning type 30 or 31 (39 or 40
                    // for 79/80) at their own position. The speed comes from FastMath sines and
                    // cosines, scaled by 512, of angle columns 11 and 12, each jittered by
                    // -13..12.
                    case 25: {
                        if ((Battle.tickCount & 0x1) != 0x0) {
                            int angle = Math.abs(effectTable[i][11]) + (0 + Math.abs(FastMath.nextRandom()) % 26 - 13);
                            int velocityX = FastMath.sinScaled(512L, angle);
                            int velocityZ = FastMath.cosScaled(512L, angle);
                            angle = Math.abs(effectTable[i][12]) + (0 + Math.abs(FastMath.nextRandom()) % 26 - 13);
                            velocityX += FastMath.sinScaled(512L, angle);
                            final int velocityY = FastMath.cosScaled(512L, angle);
                            tryAddEffect(effectTable[i][1], effectTable[i][2], effectTable[i][3], 30 + Math.abs(FastMath.nextRandom()) % 2, velocityX, velocityY, velocityZ, 260, 52428 + Math.abs(FastMath.nextRandom()) % 32768, 0, 0, 0, 0, 0);
                            break;
                        }
                        break;
                    }
                    case 79:
                    case 80: {
                        if ((Battle.tickCount & 0x1) != 0x0) {
                            int angle = Math.abs(effectTable[i][11]) + (0 + Math.abs(FastMath.nextRandom()) % 26 - 13);
                            int velocityX = FastMath.sinScaled(512L, angle);
                            int velocityZ = FastMath.cosScaled(512L, angle);
                            angle = Math.abs(effectTable[i][12]) + (0 + Math.abs(FastMath.nextRandom()) % 26 - 13);
                            velocityX += FastMath.sinScaled(512L, angle);
                            final int velocityY = FastMath.cosScaled(512L, angle);
                            tryAddEffect(effectTable[i][1], effectTable[i][2], effectTable[i][3], 39 + Math.abs(FastMath.nextRandom()) % 2, velocityX, velocityY, velocityZ, 260, 52428 + Math.abs(FastMath.nextRandom()) % 32768, 0, 0, 0, 0, 0);
                            break;
                        }
                        break;
                    }
                    // Each tick type 84 calls BattleScreen.removeDead at its x and drops three
                    // type 53 trail pieces spanning the board's rows, and it finishes once x
                    // passes boardX + (boardCols + 1) * cellSize scaled by 256.
                    case 84: {
                        BattleScreen.removeDead(effectTable[i][1]);
                        spawnTrail(effectTable[i][1], -32768, 256 * (BattleScreen.boardY + (BattleScreen.boardRows + 1) * (BattleScreen.cellSize >> 1)), 0, 256 * ((BattleScreen.boardRows + 1) * BattleScreen.cellSize), 3, 53, 196608);
                        if (effectTable[i][1] > 256 * (BattleScreen.boardX + (BattleScreen.boardCols + 1) * BattleScreen.cellSize)) {
                            finished = 1;
                            break;
                        }
                        break;
                    }
                }
                // Flags 0x800 and 0x80000 both select homing; 0x80000 takes the target from the
                // sprite whose index is in column 4, otherwise columns 4 to 6 hold a fixed target.
                if ((0x80800 & flags) != 0x0) {
                    // Homing effect: steers towards a sprite or a fixed point.
                    int maxSpeed;
                    int speedStep;
                    // Screen-space effects (0x1000) get a higher top speed and smaller speed
                    // steps.
                    if ((flags & 0x1000) != 0x0) {
                        maxSpeed = 6144;
                        speedStep = 768;
                    } else {
                        maxSpeed = 2560;
                        speedStep = 1024;
                    }
                    int targetY;
                    int targetX;
                    int targetZ;
                    if ((0x80000 & flags) != 0x0) {
                        targetY = SpriteManager.sprites[effectTable[i][4]].posY;
                        targetX = SpriteManager.sprites[effectTable[i][4]].posX;
                        targetZ = SpriteManager.sprites[effectTable[i][4]].posZ;
                    } else {
                        targetY = effectTable[i][4];
                        targetX = effectTable[i][5];
                        targetZ = effectTable[i][6];
                    }
                    // The speed goal is a half-distance to the target along one axis, clamped into
                    // speedStep..maxSpeed; column 7, the current speed, then moves toward it by at
                    // most speedStep per tick. With maxSpeed 2560 and speedStep 1024, a far target
                    // gives a goal of 2560 and a speed starting at 0 goes 1024, 2048, 2560.
                    int distance = Math.abs(effectTable[i][2] - targetY >> 1);
                    int distanceX = Math.abs(effectTable[i][1] - targetX >> 1);
                    int distanceZ = Math.abs(effectTable[i][3] - targetZ >> 1);
                    if (distanceZ < distanceX) {
                        distance = distanceX;
                    } else if (distanceZ >= distance) {
                        distance = distanceZ;
                    }
                    if (distance > maxSpeed) {
                        distance = maxSpeed;
                    }
                    if (distance < speedStep) {
                        distance = speedStep;
                    }
                    if (effectTable[i][7] - speedStep > distance) {
                        effectTable[i][7] -= speedStep;
                    } else if (effectTable[i][7] + speedStep < distance) {
                        effectTable[i][7] += speedStep;
                    } else if (effectTable[i][7] != distance) {
                        effectTable[i][7] = distance;
                    }
                    // finished starts true and any pass that has not arrived clears it, so the
                    // effect ends only when every pass it runs has snapped onto the target.
                    finished = 1;
                    for (int j = 0; j < 2; ++j) {
                        int target;
                        int angleSlot;
                        int axis;
                        // The first pass steers in the plane of columns 1 and 3 and is skipped for
                        // screen-space effects; the second uses columns 1 and 2. Each pass keeps
                        // its own angle, in column 11 or 12.
                        if (j == 0) {
                            if ((flags & 0x1000) != 0x0) {
                                continue;
                            }
                            target = targetZ;
                            angleSlot = 11;
                            axis = 3;
                        } else {
                            target = targetX;
                            angleSlot = 12;
                            axis = 2;
                        }
                        // Angles run 0..255 around a circle, so the turn compares the forward and
                        // backward gaps modulo 256 and takes the shorter one, turning at most
                        // column 10 per tick. Angle 250 toward heading 10 at rate 4 has a forward
                        // gap of 16 against 240, so the angle goes to 254, then past 255 and is
                        // wrapped to 2.
                        int heading = FastMath.angleDegrees(targetY - effectTable[i][1], target - effectTable[i][axis]);
                        if (effectTable[i][angleSlot] != heading) {
                            if (Math.abs(effectTable[i][angleSlot] - heading) <= effectTable[i][10]) {
                                effectTable[i][angleSlot] = heading;
                            } else {
                                int forward = heading - effectTable[i][angleSlot];
                                int backward = effectTable[i][angleSlot] - heading;
                                if (forward < 0) {
                                    forward += 256;
                                }
                                if (backward < 0) {
                                    backward += 256;
                                }
                                if (forward < backward) {
                                    effectTable[i][angleSlot] += effectTable[i][10];
                                } else {
                                    effectTable[i][angleSlot] -= effectTable[i][10];
                                }
                            }
                        }
                        // The turn rate grows by 1 on each pass up to 128, so an effect that keeps
                        // missing turns harder over time.
                        if (effectTable[i][10] < 128) {
                            ++effectTable[i][10];
                        }
                        if (effectTable[i][angleSlot] < 0) {
                            effectTable[i][angleSlot] += 256;
                        } else if (effectTable[i][angleSlot] >= 256) {
                            effectTable[i][angleSlot] -= 256;
                        }
                        effectTable[i][1] += FastMath.sinScaled(effectTable[i][7], effectTable[i][angleSlot]);
                        effectTable[i][axis] += FastMath.cosScaled(effectTable[i][7], effectTable[i][angleSlot]);
                        // Arrival test in whole pixels: if this tick's step covers the remaining
                        // distance, the position snaps onto the target instead of passing it.
                        int deltaX = effectTable[i][1] - targetY >> 8;
                        int deltaAxis = effectTable[i][axis] - target >> 8;
                        final int step = effectTable[i][7] >> 8;
                        if (step * step >= deltaX * deltaX + deltaAxis * deltaAxis) {
                            effectTable[i][1] = targetY;
                            effectTable[i][axis] = target;
                        } else {
                            finished = 0;
                        }
                    }
                    // With flag 0x2, arrival hands the effect to the sprite indexed by column 13,
                    // recording its type and final position there.
                    if (finished != 0 && (flags & 0x2) != 0x0) {
                        SpriteManager.sprites[effectTable[i][13]].ignoreTarget = true;
                        SpriteManager.sprites[effectTable[i][13]].hasEffect = true;
                        SpriteManager.sprites[effectTable[i][13]].effectType = effectTable[i][0];
                        SpriteManager.sprites[effectTable[i][13]].effectX = effectTable[i][1];
                        SpriteManager.sprites[effectTable[i][13]].effectY = effectTable[i][3];
                        SpriteManager.sprites[effectTable[i][13]].effectPosY = effectTable[i][2];
                    }
                } else if ((0x10000 & flags) != 0x0) {
                    // Arc mode moves x and z linearly and sets y by swapping last tick's
                    // SpriteRenderer.fadeAlpha(column 5, timer - 1) offset for this tick's, less
                    // column 10 once the timer has started. After the timer passes 60 the effect
                    // finishes and is handed to the sprite in column 13 as a pending effect.
                    effectTable[i][1] += effectTable[i][4];
                    effectTable[i][3] += effectTable[i][6];
                    effectTable[i][2] -= SpriteRenderer.fadeAlpha(effectTable[i][5], effectTable[i][9] - 1);
                    if (effectTable[i][9] > 0) {
                        effectTable[i][2] -= effectTable[i][10];
                    }
                    effectTable[i][2] += SpriteRenderer.fadeAlpha(effectTable[i][5], effectTable[i][9]);
                    if (effectTable[i][9] > 60) {
                        finished = 1;
                        SpriteManager.sprites[effectTable[i][13]].ignoreTarget = true;
                        SpriteManager.sprites[effectTable[i][13]].pendingEffect = true;
                        SpriteManager.sprites[effectTable[i][13]].effectType = effectTable[i][0];
                        SpriteManager.sprites[effectTable[i][13]].effectX = effectTable[i][1];
                        SpriteManager.sprites[effectTable[i][13]].effectY = effectTable[i][3];
                        SpriteManager.sprites[effectTable[i][13]].effectPosY = effectTable[i][2];
                    }
                    // The timer counts up after the check, so an effect spawned with timer 0
                    // finishes on its 62nd update.
                    ++effectTable[i][9];
                } else {
                    // Ballistic mode: each axis adds its velocity first; then flag 0x200 adds
                    // column 7 to every non-zero velocity, while flag 0x400 rescales the velocity
                    // by 256 / column 7, so with column 7 at 260 a speed of 1000 becomes 984.
                    for (int axis = 1; axis <= 3; ++axis) {
                        int velocitySlot = axis + 3;
                        effectTable[i][axis] += effectTable[i][velocitySlot];
                        if ((flags & 0x200) != 0x0 && effectTable[i][velocitySlot] != 0) {
                            effectTable[i][velocitySlot] += effectTable[i][7];
                        } else if ((flags & 0x400) != 0x0 && effectTable[i][7] != 0) {
                            final int velocity = effectTable[i][velocitySlot];
                            int damped;
                            if (effectTable[i][7] == 0) {
                                damped = 0;
                            } else {
                                damped = (velocity << 8) / effectTable[i][7];
                            }
                            effectTable[i][velocitySlot] = damped;
                        }
                    }
                    // Column 10 is added to the y speed as gravity, capped at 65536.
                    effectTable[i][5] += effectTable[i][10];
                    if (effectTable[i][5] >= 65536) {
                        effectTable[i][5] = 65536;
                    }
                    // Flag 0x8 gives a floor at y 0 and bounds: while y is negative the effect is
                    // off the ground and its scale stops changing. On landing y snaps to 0, flag
                    // 0x40 halves the scale, and the y speed reverses at half strength; once the
                    // rebound is slower than 512 all three speeds are zeroed. A landing speed of
                    // 3000 rebounds at -1500, and a later 900 gives -450, which stops it.
                    if ((flags & 0x8) != 0x0) {
                        onGround = 0;
                        if (effectTable[i][2] >= 0) {
                            onGround = 1;
                            if (effectTable[i][5] != 0) {
                                effectTable[i][2] = 0;
                                if ((flags & 0x40) != 0x0) {
                                    effectTable[i][8] >>= 1;
                                }
                                effectTable[i][5] = -effectTable[i][5] >> 1;
                                if (effectTable[i][5] >= -512) {
                                    effectTable[i][4] = 0;
                                    effectTable[i][5] = 0;
                                    effectTable[i][6] = 0;
                                }
                            }
                        }
                        if (effectTable[i][1] < 0) {
                            effectTable[i][1] = 0;
                        } else if (effectTable[i][1] > SpriteRenderer.screenWidth << 8) {
                            effectTable[i][1] = SpriteRenderer.screenWidth << 8;
                        }
                        if (effectTable[i][3] < 0) {
                            effectTable[i][3] = 0;
                        } else if (effectTable[i][3] > 90112) {
                            effectTable[i][3] = 86016;
                        }
                    }
                }
                // Draw types other than 0, 8 and 10 use column 9 as a countdown when flag 0x80 is
                // set; for types 0, 8 and 10, flag 0x8000 selects a countdown, and otherwise 0x80
                // steps column 9 as an animation frame.
                if (frameData[base + 11] != 0 && frameData[base + 11] != 8 && frameData[base + 11] != 10) {
                    if ((flags & 0x80) != 0x0) {
                        if (--effectTable[i][9] <= 0) {
                            finished = 1;
                        }
                    }
                } else if ((0x8000 & flags) != 0x0) {
                    if (--effectTable[i][9] <= 0) {
                        finished = 1;
                    }
                } else if ((flags & 0x80) != 0x0) {
                    int spriteId;
                    int sheetIndex;
                    // Draw type 8 shows the icon Battle.unitIcons holds for column 13 from sheet
                    // 20, so its frame count is read for that icon.
                    if (frameData[base + 11] == 8) {
                        spriteId = Battle.unitIcons[effectTable[i][13]];
                        sheetIndex = 20;
                    } else {
                        spriteId = frameData[base + 6];
                        sheetIndex = frameData[base + 7];
                    }
                    final int frame = effectTable[i][9];
                    final byte[] sheet = (byte[]) Assets.resources[SpriteManager.soundHandles[sheetIndex]];
                    // The sheet header holds a 16-bit entry count followed by 4 bytes per sprite; byte 3 is its frame count.
                    if (frame >= (sheet[(spriteId << 2) + ((short) (((sheet[1] & 0xFF) << 8) + (sheet[0] & 0xFF)) * 4 + 2) + 1] & 0xFF)) {
                        // Past the last frame, flag 0x40000 loops back to frame 0; without it the
                        // effect finishes.
                        if ((flags & 0x80) != 0x0) {
                            if ((0x40000 & flags) != 0x0) {
                                effectTable[i][9] = 0;
                            } else {
                                finished = 1;
                            }
                        }
                    } else {
                        ++effectTable[i][9];
                    }
                }
                // Scale changes only while on the ground: 0x20 grows column 8 by frameData column
                // 10 shifted left by 8 each tick, and 0x40 shrinks it by the same amount,
                // finishing the effect once the scale is 0 or less.
                if (onGround != 0) {
                    if ((flags & 0x20) != 0x0) {
                        effectTable[i][8] += frameData[base + 10] << 8;
                    } else if ((flags & 0x40) != 0x0) {
                        if (effectTable[i][8] <= 0) {
                            finished = 1;
                        } else {
                            effectTable[i][8] -= frameData[base + 10] << 8;
                        }
                    }
                }
                // Flag 0x4000 spins the effect by frameData column 10 per tick.
                if ((flags & 0x4000) != 0x0) {
                    effectTable[i][11] += frameData[base + 10];
                }
                // Finishing releases the group count, spawns the type's follow-up from frameData
                // column 14 at the same position and scale, runs the type-specific endings, and
                // only then frees the slot by setting column 0 to -1.
                if (finished != 0) {
                    --activeCounts[frameData[base + 1]];
                    if (frameData[base + 14] != -1) {
                        tryAddEffect(effectTable[i][1], effectTable[i][2], effectTable[i][3], frameData[base + 14], 0, 0, 0, 0, effectTable[i][8], 0, 0, 0, 0, 0);
                    }
                    switch (effectTable[i][0]) {
                        case 25:
                        // Types 25 and 26 leave type 27 when at y 0 and type 28 anywhere else;
                        // type 27 in turn scatters a spawnFall of types 30 to 31 over a width of
                        // 36864.
                        case 26: {
                            int type = 27;
                            if (effectTable[i][2] != 0) {
                                type = 28;
                            }
                            tryAddEffect(effectTable[i][1], effectTable[i][2], effectTable[i][3], type, 0, 0, 0, 0, effectTable[i][8], 0, 0, 0, 0, 0);
                            break;
                        }
                        case 27: {
                            spawnFall(effectTable[i][1], 0, effectTable[i][3], 36864, 30, 31, true);
                            break;
                        }
                        case 84: {
                            BattleScreen.updateUnits(false);
                            break;
                        }
                    }
                    effectTable[i][0] = -1;
                }
            }
        }
    }

    /**
     * Draws only the screen-space effects, flagged 0x1000, in slot order; collectEffects queues
     * the others.
     */
    public static void drawEffects(final GlDrawer glDrawer) {
        for (int i = 0, length = effectTable.length; i < length; ++i) {
            if (effectTable[i][0] != -1 && (frameData[effectTable[i][0] * 16 + 15] & 0x1000) != 0x0) {
                drawEffect(glDrawer, i);
            }
        }
    }

    /**
     * Projects one slot to the screen, picks the draw routine by frameData column 11 and draws it.
     * Screen-space effects use x >> 8 and (y + z) >> 8 as offsets from the renderer origin and
     * keep the raw scale; world-space effects go through Battle's depth projection, and their
     * scale is depthScale times the slot scale with its 8 fraction bits dropped.
     */
    public static void drawEffect(final GlDrawer glDrawer, final int index) {
        final int base = EffectManager.effectTable[index][0] * 16;
        final int drawType = EffectManager.frameData[base + 11];
        final int flags = EffectManager.frameData[base + 15];
        int screenX;
        int screenY;
        int scale;
        if ((flags & 0x1000) != 0x0) {
            screenX = SpriteRenderer.originX + (EffectManager.effectTable[index][1] >> 8);
            screenY = SpriteRenderer.originY + (EffectManager.effectTable[index][2] + EffectManager.effectTable[index][3] >> 8);
            scale = EffectManager.effectTable[index][8];
        } else {
            final int depthScale = Battle.shadeForY(EffectManager.effectTable[index][3]);
            screenX = SpriteRenderer.originX + (Battle.toScreenWidth(EffectManager.effectTable[index][1], depthScale) >> 8);
            screenY = SpriteRenderer.originY + (Battle.zoomForY(EffectManager.effectTable[index][3]) + EffectManager.effectTable[index][2] >> 8);
            scale = depthScale * (EffectManager.effectTable[index][8] >> 8);
        }
        final int frameCount = EffectManager.frameData[base + 4];
        int colorBase = base + 6;
        // With flag 0x10 the colour list starts one entry later on odd ticks, so the default draw
        // types alternate between two colour sets from tick to tick.
        if ((Battle.tickCount & 0x1) != 0x0 && (flags & 0x10) != 0x0) {
            colorBase = base + 7;
        }
        switch (drawType) {
            case 0: {
                final int spriteId = EffectManager.frameData[base + 6];
                final int sheetIndex = EffectManager.frameData[base + 7];
                // vertexBuffer has length 3, so this loop fills one triple: the slot's angle
                // shifted left by 16, then screen x and y.
                for (int length = EffectManager.vertexBuffer.length, i = 0; i < length; i += 3) {
                    EffectManager.vertexBuffer[i + 1] = screenX;
                    EffectManager.vertexBuffer[i + 2] = screenY;
                    EffectManager.vertexBuffer[i + 0] = EffectManager.effectTable[index][11] << 16;
                }
                int frame;
                // Effects flagged 0x8000 or 0x20000 always show frame 0, since column 9 is not
                // used as their frame.
                if ((0x28000 & flags) == 0x0) {
                    frame = EffectManager.effectTable[index][9];
                } else {
                    frame = 0;
                }
                EffectManager.scaleBuffer[0] = scale;
                EffectManager.scaleBuffer[1] = scale;
                // Scale 65536 takes the plain sprite call; any other scale, including 0, goes
                // through the call that takes rotation and scale arrays.
                if (scale != 65536) {
                    final byte[] sheet = (byte[]) Assets.resources[SpriteManager.soundHandles[sheetIndex]];
                    SpriteRenderer.drawSpriteListArrays(glDrawer, screenX, screenY, spriteId, frame, -1, 0, sheet, null, 0, EffectManager.vertexBuffer, 0, EffectManager.scaleBuffer, 0);
                    break;
                }
                final byte[] sheet = (byte[]) Assets.resources[SpriteManager.soundHandles[sheetIndex]];
                SpriteRenderer.drawSpriteList(glDrawer, screenX, screenY, spriteId, frame, -1, 0, sheet);
                break;
            }
            case 7: {
                FontRenderer.drawIndexedText(glDrawer, 479, EffectManager.frameData[base + 6], screenX, screenY, 15, 0, EffectManager.frameData[base + 8]);
                break;
            }
            case 8: {
                // While needsRefresh is set, a marker sprite bobs 32 pixels above the effect,
                // moved by FastMath.sinScaled(16, tickCount << 2); the icon itself comes from
                // sheet 20 and is scaled but not rotated.
                if (Battle.needsRefresh) {
                    final int markerX = SpriteRenderer.originX + screenX;
                    final int markerY = SpriteRenderer.originY + screenY - 32 + FastMath.sinScaled(16L, Battle.tickCount << 2);
                    final byte[] sheet = (byte[]) Assets.resources[SpriteManager.soundHandles[24]];
                    SpriteRenderer.drawSpriteList(glDrawer, markerX, markerY, 5224, 0, -1, 0, sheet);
                }
                final int frame = EffectManager.effectTable[index][9];
                final short icon = Battle.unitIcons[EffectManager.effectTable[index][13]];
                EffectManager.scaleBuffer[0] = scale;
                EffectManager.scaleBuffer[1] = scale;
                final byte[] sheet = (byte[]) Assets.resources[SpriteManager.soundHandles[20]];
                SpriteRenderer.drawSpriteListArrays(glDrawer, screenX, screenY, icon, frame, -1, 0, sheet, null, 0, null, 0, EffectManager.scaleBuffer, 0);
                break;
            }
            case 9: {
                final byte[] sheet = (byte[]) Assets.resources[SpriteManager.soundHandles[24]];
                SpriteRenderer.drawSpriteList(glDrawer, SpriteRenderer.originX + screenX, SpriteRenderer.originY + screenY, 151, 1, -1, 0, sheet);
                break;
            }
            case 10: {
                final int spriteId = EffectManager.frameData[base + 6];
                final int sheetIndex = EffectManager.frameData[base + 7];
                for (int length2 = EffectManager.vertexBuffer.length, j = 0; j < length2; j += 3) {
                    EffectManager.vertexBuffer[j + 1] = screenX;
                    EffectManager.vertexBuffer[j + 2] = screenY;
                    EffectManager.vertexBuffer[j + 0] = EffectManager.effectTable[index][11] << 16;
                }
                int frame;
                if ((0x28000 & flags) == 0x0) {
                    frame = EffectManager.effectTable[index][9];
                } else {
                    frame = 0;
                }
                EffectManager.scaleBuffer[0] = scale;
                EffectManager.scaleBuffer[1] = scale;
                final byte[] sheet = (byte[]) Assets.resources[SpriteManager.soundHandles[sheetIndex]];
                SpriteRenderer.drawSpriteListArrays(glDrawer, screenX, screenY, spriteId, frame, -1, 0, sheet, null, 0, EffectManager.vertexBuffer, 0, EffectManager.scaleBuffer, 0);
                // Type 10 draws its sprite the same way as type 0 and then prints the number
                // stored in column 13, centred on it.
                FontRenderer.drawTextCentered(glDrawer, EffectManager.effectTable[index][13], screenX, screenY, 1, -1, 6);
                break;
            }
            default: {
                // The default types walk frameCount colour entries from colorBase, and the
                // do-while runs at least once even when frameCount is 0. Flag 0x100 blends each
                // colour with the next entry, passing column 9 times 32 as the weight, so a timer
                // of 4 gives 128.
                int step = 0;
                do {
                    int color = EffectManager.frameIndex[EffectManager.frameData[colorBase + step]];
                    if ((flags & 0x100) != 0x0) {
                        color = SpriteRenderer.blendColors(EffectManager.frameIndex[EffectManager.frameData[colorBase + step + 1]], color, EffectManager.effectTable[index][9] * 32);
                    }
                    switch (drawType) {
                        case 2:
                        case 4:
                        case 5:
                            GlDrawer.setColor(glDrawer, color);
                            break;
                        case 3:
                            GlDrawer.setColor(glDrawer, color);
                            break;
                        case 6: {
                            // Draws the number centred on the effect; the half width also ends the loop.
                            step = FontRenderer.drawInt(null, Math.abs(EffectManager.effectTable[index][8]), 0, 0, 0, -1, EffectManager.frameData[base + 6]) >> 1;
                            FontRenderer.drawInt(glDrawer, Math.abs(EffectManager.effectTable[index][8]), screenX - step, screenY, 0, -1, EffectManager.frameData[base + 6]);
                            break;
                        }
                        default:
                            break;
                    }
                    ++step;
                } while (step < frameCount);
                break;
            }
        }
    }
}
