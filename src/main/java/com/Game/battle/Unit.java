/*
 * Models one pooled battle entity in 8-bit fixed point. The kind field decides what it is: kind 0
 * entities fight, and the other kinds are board objects or pickups that equip units on contact.
 * initFrom loads a spawn record, and reset derives stats from Battle.unitSprites,
 * SaveManager.chanceTable and SaveManager.bonusTable. Each tick, tickAi runs status timers, a
 * state machine (2 moving, 3 attacking, 4 hit, 7 turning, 8 dead) and target search.
 * moveWithKnockback integrates movement, while collideWith and tickEffects route hits through
 * strikeTarget and applyDamage. Entities refer to each other only by index into
 * SpriteManager.sprites and claim attack slots in the target's slotsA or slotsB, which clearTarget
 * releases. The draw methods read screen coordinates, scales and bones that updateScreenPosition
 * or updatePosition must fill first.
 */
package com.Game.battle;

import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.math.fast.FastMath;
import com.VelmeTec.math.fast.Positionable;
import com.VelmeTec.sound.SoundChannels;
import com.Game.events.SpriteManager;
import com.Game.common.GameCallbacks;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.ui.assets.Collision;
import com.calnodor.font.FontRenderer;

/**
 * Battle entity: fighting units, items and placed objects, with AI, combat and drawing.
 */
public final class Unit extends Collision implements Positionable, Callback, GameCallbacks {
    /** 1 while the slot holds a unit of the battle, 0 when SpriteManager may hand it out again. */
    public int inUse;
    // Home position (fixed point)
    public int homeX;
    public int homeY;

    /**
     * Ticks of hit pause. While it is above zero, advanceAnimation holds the frame, and when it
     * reaches zero attackingFlag is cleared so the next action frame can strike again.
     */
    int hitTimer;
    /**
     * Base index into Battle.animationTable; updateAnimation adds the current state to it, and -1
     * turns that lookup off. Non-fighting kinds pass it straight to setAnimation.
     */
    int stateTableBase;
    /**
     * Bit set ORed from the type row (unitSprites column 19) and item rows (bonusTable column 18).
     * Bit 1 makes a unit hover at altitude -33280, bit 4 doubles its size and collision box, bit 8
     * makes it heal its own side, and 0x80, 0x100, 0x200 and 0x400 make its hits burn, poison,
     * stun and slow.
     */
    public int flags;
    public int initialFlags;
    /**
     * Start of this entity's 20-column row: typeId * 20 into Battle.unitSprites for kind 0 and
     * kind 2, and unitType * 20 for the item kind.
     */
    int dataOffset;
    /**
     * Index of the targeted entity in SpriteManager.sprites, or -1. targetSpot is a board cell for
     * area attacks, or -1; the AI treats the entity as untargeted only when both are -1.
     */
    public int targetIndex;
    int targetSpot;
    /**
     * For kind 0, selects the target-search rule in tickAi (0 to 10; 6 only retaliates and 7 heals
     * the most wounded). For item kinds, a bit mask of unit types that findNearestTarget accepts.
     */
    public int moveMode;
    /**
     * Attack style. 0 claims a slot in slotsA and leaves projectile icons on the victim. 2 and 7
     * charge and strike through resolveContact. 3 fires a projectile effect, 5 lobs an effect at
     * targetSpot, and 6 explodes at targetSpot.
     */
    int attackMode;
    int attackStat;
    int defenseStat;
    int rangeStat;
    int weight;
    int scale;
    int radius;
    /**
     * Pixel ranges scaled from the type row by screenWidth / 256. sightRange limits moveMode 3
     * area search, and reachRange limits the path search of flag 2 walkers.
     */
    public int sightRange;
    public int reachRange;
    /**
     * Team array of sprite indices, with -1 for empty entries. It is compared by reference against
     * Battle.allyTeam, Battle.enemyTeam and Battle.currentTeam to decide side and turn.
     */
    public int[] unitList;
    /** Influence maps of this unit's team: hpMap gets its hp, woundMap its lost hp (maxHp - hp). */
    public int[] hpMap;
    public int[] woundMap;
    /**
     * Ring index 0..3 into projectileSlots for the next received projectile icon; strikeTarget
     * wraps it at 4.
     */
    int spawnCount;
    int paletteTertiary;
    /**
     * Number of attackers holding a slot in slotsB (slotCountB) or slotsA (slotCountA). slotIndex
     * is this unit's own slot in its target's array, or -1.
     */
    int slotCountB;
    int slotCountA;
    int slotIndex;
    /**
     * Fixed-point point to walk to at double speed, with -1 meaning none. The AI fills it for
     * claimed items and for hovering melee units returning after a dive.
     */
    int lastTargetX;
    int lastTargetY;
    int scaleX;
    int scaleY;
    /**
     * Fixed-point centre of the enemy cell that a flag 2 walker heads for, with -1 meaning none
     * yet.
     */
    public int pathX;
    public int pathY;
    /**
     * Set to 16 or 24 by spawnHitSparks. It drives the squash wobble in updateScreenPosition and
     * ends state 4 when it runs out.
     */
    int attackTimer;
    /**
     * Status timers in ticks. Burn and poison deal damage each time they pass a multiple of 60.
     */
    int burnTimer;
    int poisonTimer;
    int stunTimer;
    int slowTimer;
    /**
     * Fixed-point distance walked per tick along heading by moveWithKnockback; setMoveGoal sets it
     * to 0 on arrival.
     */
    int moveSpeed;
    int knockbackX;
    int knockbackY;
    int heading;
    /**
     * For item kinds, which equipment slot this item fills: 0 weapon, 1 armor, 2 cachedSpot. It
     * also picks which of lastTargetIdA/B/C holds its claim.
     */
    int targetPriority;
    /**
     * Index of the item that claimed this unit for the weapon, armor or third slot (A, B, C), or
     * -1. findNearestTarget skips units whose matching claim is set.
     */
    int lastTargetIdA;
    int lastTargetIdB;
    int lastTargetIdC;
    /**
     * Sprite drawn by drawHealthBar: updateScreenPosition copies spriteId here on the active
     * team's turn and uses 4001 otherwise.
     */
    int spriteId;
    int displayId;
    int pendingAction;
    /**
     * Board cell index, column * boardRows + row, as produced by toGridIndex and consumed by
     * placeOnMap.
     */
    int placement;
    /**
     * Set on any contact and cleared every moveWithKnockback. While it is set, push decay in
     * states 2 and slow is skipped, and drawSelectionRing draws the ring.
     */
    boolean redrawFlag;
    /**
     * Set by setMoveGoal when the goal lies within one step, and read by the AI as arrival.
     */
    boolean needsRetarget;
    /**
     * Set by moveWithKnockback when the position was clamped this tick. blockedLeft marks the edge
     * the unit faces, and blockedDown marks a vertical clamp.
     */
    boolean blockedFlag;
    boolean blockedLeft;
    boolean blockedDown;
    boolean updatedFlag;
    boolean idleFlag;
    boolean retargetFlag;
    /**
     * True once the current attack animation has struck, so a single action frame cannot hit more
     * than once.
     */
    boolean attackingFlag;
    /**
     * False when updateBonePositions found fewer than three bone points; drawBones then uses the
     * stretched fallback weapon.
     */
    boolean hasBones;
    /**
     * Cleared after a ranged or lobbed shot. While it is set, a running cooldown keeps draining
     * even out of range.
     */
    boolean activeFlag;
    /**
     * Set when this unit counterattacks from strikeTarget. It keeps state 3 running on other
     * teams' turns until the animation ends.
     */
    boolean engagedFlag;
    boolean unusedFlag;
    /**
     * When set, clearTarget keeps a target that still has hp.
     */
    boolean ignoreTarget;
    public int width;
    public int height;
    int speed;
    /**
     * Holds a colour blended by updateScreenPosition from the palettes and the vertical position;
     * it is passed to setTint and setColor.
     */
    int depthSort;
    int typeId;
    int paletteA;
    int paletteB;
    /**
     * Unit type of the item equipped in the third slot, or -1.
     */
    int cachedSpot;
    int weaponSpriteId;
    int weaponIndex;
    int armorSpriteId;
    int armorIndex;
    /**
     * Pending area effect. pendingEffect and hasEffect select the two handling paths in
     * tickEffects, which resets all six fields to -1 or false after one use.
     */
    public boolean pendingEffect;
    public boolean hasEffect;
    public int effectType;
    public int effectX;
    public int effectPosY;
    public int effectY;
    // Screen position
    int screenX;
    int screenY;
    int screenZ;
    /**
     * Perspective factor from Battle.shadeForY. It multiplies the draw scales and the screen
     * position.
     */
    int depthScale;
    int drawScaleX;
    int drawScaleY;
    /**
     * Rotation passed to setRotation (shifted into the high 16 bits) by drawSprite and drawGhost.
     */
    int facing;
    /**
     * Remaining ticks of horizontal or vertical shake. tickAi turns them into alternating
     * shakeOffsetX and shakeOffsetY values.
     */
    int shakeXTicks;
    int shakeYTicks;
    /**
     * Nine value and duration pairs. An even index holds a bonus and the next odd index its
     * remaining time, which drops by 16 per tick. Indices 0, 2, 6, 8, 10 and 12 feed attack,
     * defense, damage, size, counterattack and cooldown.
     */
    int[] modifiers;
    /**
     * Four triples (sprite, scale, remaining frames) of received projectile icons, drawn and aged
     * by drawUnit; only the first 12 entries are used.
     */
    int[] projectileSlots;
    /**
     * Entries 0..5 hold three bone points in fixed point relative to the sprite, and entries 6..11
     * hold the same points scaled to screen size.
     */
    int[] bonePositions;
    /**
     * Multipliers in 256ths (256 is 1.0) matching the modifier indices. resetScales restores them,
     * and upgrade raises them.
     */
    int[] scaleFactors;
    /**
     * Separate drawable for the weapon, with its own animation, rotation and scale, drawn by
     * drawBones.
     */
    Collision sprite;
    /**
     * Attacker indices per slot around this unit, stored as bytes, with -1 meaning free.
     */
    byte[] slotsA;
    byte[] slotsB;
    /**
     * Three health-bar sprites picked by the level hp * 2 / maxHp in drawUnit.
     */
    int[] barColors;

    public Unit() {
        // initSprite comes from the superclass and must run before the arrays below exist;
        // resetAll calls it again when the slot is recycled.
        initSprite();
        modifiers = new int[18];
        projectileSlots = new int[24];
        bonePositions = new int[12];
        scaleFactors = new int[18];
        sprite = new Collision();
        slotsA = new byte[40];
        slotsB = new byte[40];
        barColors = new int[3];
    }

    /**
     * Determines the stance that faces the current target.
     *
     * @return 8 if the target lies to the left, otherwise 2
     */
    private int chooseStance() {
        // Stance 2 is the default; for a target at exactly the same x, the subtraction is 0 and
        // the unit still turns to 8.
        int result = 2;
        if (targetSpot != -1) {
            int spotX = Battle.cellCenterX(targetSpot);
            if (posX - spotX >= 0) {
                result = 8;
            }
        } else if (targetIndex != -1) {
            if (posX - SpriteManager.sprites[targetIndex].posX >= 0) {
                result = 8;
            }
        } else if (unitList != Battle.allyTeam) {
            result = 8;
        }
        return result;
    }

    /**
     * Switches between stance 2 (flip 0) and stance 8 (flip 2, mirrored) and refreshes the drawn
     * facing. tickAi calls it when a turn animation ends, and strikeTarget calls it when a counter
     * needs the other side.
     */
    private void toggleStance() {
        if (stance == 8) {
            stance = 2;
            flip = 0;
            refreshFacing(true);
        } else {
            stance = 8;
            flip = 2;
            refreshFacing(true);
        }
    }

    /**
     * Checks whether the current target is within attack reach.
     */
    private boolean isTargetInRange() {
        int reachSquared;
        int targetX;
        int targetY;
        if (targetSpot != -1) {
            int halfWidth = width >> 1;
            // Reach in pixels is the unit's radius (doubled for flag 1 or 4) plus half of its
            // width. For example, radius 30 and width 40 give 50, so reachSquared is 2500.
            int reach = ((flags & 5) != 0 ? radius << 1 : radius) + halfWidth;
            reachSquared = reach * reach;
            targetX = Battle.cellCenterX(targetSpot) >> 8;
            targetY = Battle.cellCenterY(targetSpot) >> 8;
        } else if (targetIndex != -1) {
            int targetHalfWidth = SpriteManager.sprites[targetIndex].width >> 1;
            int combined = (width >> 1) + targetHalfWidth;
            // Here the target's half-width is added as well. With radius 30, width 40 and a target
            // 20 wide, reach is 30 + 20 + 10 = 60.
            int reach = ((flags & 5) != 0 ? radius << 1 : radius) + combined;
            reachSquared = reach * reach;
            targetX = SpriteManager.sprites[targetIndex].posX >> 8;
            targetY = SpriteManager.sprites[targetIndex].posY >> 8;
        } else {
            // With no target, -1 is smaller than any squared distance, so the check always fails.
            reachSquared = -1;
            targetX = 0;
            targetY = 0;
        }
        // Positions are shifted down to whole pixels so the squared distance fits the same units
        // as reach.
        return reachSquared >= FastMath.squaredDistance(posX >> 8, posY >> 8, targetX, targetY);
    }

    /**
     * Drops the current target and frees this unit's slot in the target's slotsA (attackMode 0) or
     * slotsB, so other attackers can claim it. moveMode 7 units never claim slots and skip that
     * release. A live target is kept when ignoreTarget is set, and then nothing is cleared.
     */
    private void clearTarget() {
        boolean keepsTarget = moveMode == 7;
        if (targetIndex != -1 && !keepsTarget) {
            if (ignoreTarget && SpriteManager.sprites[targetIndex].hp > 0) {
                return;
            }
            ignoreTarget = false;
            if (slotIndex != -1) {
                if (attackMode == 0) {
                    SpriteManager.sprites[targetIndex].slotsA[slotIndex] = -1;
                    SpriteManager.sprites[targetIndex].slotCountA--;
                    slotIndex = -1;
                } else {
                    SpriteManager.sprites[targetIndex].slotsB[slotIndex] = -1;
                    SpriteManager.sprites[targetIndex].slotCountB--;
                    slotIndex = -1;
                }
            }
        }
        // Clearing needsRetarget here keeps a stale arrival from starting an attack on the next
        // target.
        needsRetarget = false;
        targetSpot = -1;
        targetIndex = -1;
    }

    /**
     * Reads up to three bone points of the current frame; slots 6..11 hold them scaled to screen size.
     */
    private void updateBonePositions() {
        // boneCount and bonePoint come from the superclass and describe the current animation
        // frame.
        int count = boneCount(this);
        hasBones = true;
        int slot = 0;
        int bone = 0;
        while (bone < 3) {
            if (bone < count) {
                // bonePoint packs x in the high and y in the low signed 16 bits; each is shifted
                // up into fixed point.
                bonePositions[slot] = (short) (bonePoint(bone) >> 16) << 8;
                bonePositions[slot + 1] = (short) bonePoint(bone) << 8;
                // Multiplies the pixel offset by the whole part of the draw scale. For example,
                // bone x 10 at drawScaleX 65536 gives 10 * 256, which is 10 px in fixed point.
                bonePositions[slot + 6] = (bonePositions[slot] >> 8) * (drawScaleX >> 8);
                bonePositions[slot + 6 + 1] = (bonePositions[slot + 1] >> 8) * (drawScaleY >> 8);
            } else {
                hasBones = false;
            }
            bone++;
            slot += 2;
        }
    }

    /**
     * Resolves contact with another entity.
     *
     * @param dx horizontal push
     * @param dy vertical push
     * @param other the entity touched
     */
    private void resolveContact(int dx, int dy, Unit other) {
        redrawFlag = true;
        int canPush;
        // Non-fighting entities touching another side are handled first. Type 13 bursts, type 11
        // lures the unit, and other types ignore the contact.
        if (kind != 0 && state != 8 && other.unitList != unitList) {
            if (unitType == 13) {
                if (unitList == Battle.enemyTeam) {
                    // Type 13 knocks back units of the other team within 96 px, records the event,
                    // and clears statusFlags bit 8, so collideWith no longer tests it.
                    Battle.pushUnitsAway(posX, posY, index, 96, Battle.allyTeam, true);
                } else {
                    Battle.pushUnitsAway(posX, posY, index, 96, Battle.enemyTeam, true);
                }
                EffectManager.spawnExplosion(posX, 0, posY);
                SaveManager.incrementVisits(unitType, Battle.battleData);
                statusFlags &= ~8;
                return;
            }
            if (unitType != 11) {
                return;
            }
            // Type 11 redirects the touching unit onto itself; canPush 0 keeps the item from being
            // shoved.
            other.clearTarget();
            other.targetIndex = index;
            canPush = 0;
        } else {
            canPush = 1;
        }
        boolean elevated;
        // Different altitudes only count when neither side has flag 4. strikeTarget then forces
        // the damage to 1.
        if (other.posZ != posZ && (other.flags & 4) == 0 && (flags & 4) == 0) {
            elevated = true;
        } else {
            elevated = false;
        }
        // A big (flag 4) unit of the active side that is walking tramples this entity every fifth
        // tick, as a non-direct hit of 10 damage.
        if (other.state == 2 && (other.flags & 4) != 0 && Battle.tickCount % 5 == 0 && other.hitTimer == 0
                && other.unitList != unitList && other.unitList == Battle.currentTeam) {
            strikeTarget(other, false, elevated);
        }
        // Burning spreads between teammates, and the longer of the two timers is kept.
        if (other.unitList == unitList && other.burnTimer != 0 && other.burnTimer > burnTimer) {
            burnTimer = other.burnTimer;
        }
        if (other.unitList != unitList || unitList == Battle.currentTeam) {
            if (other.unitList != unitList) {
                // Charging units (attackMode 2 in states 2 or 3, or attackMode 7) hit on their
                // action frame. attackingFlag limits this to one victim per frame.
                if ((attackMode == 2 && (state == 2 || state == 3) || attackMode == 7) && isActionFrame(this)
                        && !attackingFlag && kind == 0 && unitList == Battle.currentTeam) {
                    attackingFlag = true;
                    if (targetIndex == other.index) {
                        retargetFlag = true;
                    }
                    // The victim is struck with this unit as attacker. A kill queues state 5 as
                    // this unit's next action.
                    if (other.strikeTarget(this, true, elevated)) {
                        pendingAction = 5;
                    }
                    // attackMode 7 stops charging once it has struck its own target.
                    if (attackMode == 7 && other.index == targetIndex) {
                        clearTarget();
                    }
                    // The contact direction becomes the victim's knockback, which
                    // moveWithKnockback applies and decays.
                    other.knockbackX = dx;
                    other.knockbackY = dy;
                }
            } else if (canPush != 0) {
                // Same-team contacts add to the push offset, which drawing clamps and shows as
                // separation.
                pushX += dx;
                pushY += dy;
            }
        }
    }

    /**
     * Spawns hit sparks at bone 0 and starts the hit pause on both entities. Kind 2 is a heavy hit
     * with longer timers and a 6-frame global freeze; kinds 0 and 1 are light. A charging attacker
     * (attackMode 2 or 7) is paused only 2 ticks so the charge carries on.
     */
    private void spawnHitSparks(Unit other, int kind) {
        int count = (flags & 4) != 0 ? 2 : 1;
        EffectManager.spawnSparks(posX + bonePositions[0], posZ + bonePositions[1], posY + 1, drawScaleX, count);
        if (kind == 2) {
            attackTimer = 24;
            shakeXTicks = 8;
            hitTimer = 5;
            other.hitTimer = 5;
            Battle.freezeFrames = 6;
        } else {
            attackTimer = 16;
            shakeXTicks = 4;
            hitTimer = 3;
            other.hitTimer = 3;
        }
        if (other.attackMode == 2 || other.attackMode == 7) {
            other.hitTimer = 2;
        }
        EffectManager.tryAddEffect(posX, posZ + bonePositions[1], posY + 1, kind, 0, 0, 0, 0, 65536, 0, 0,
                Battle.tickCount & 0xff, 0, 0);
    }

    /**
     * Walks toward a standoff point beside the target so attackers spread out instead of stacking.
     * The point lies at offset plus the target's half-width from its centre, at an angle set by
     * the attacker's slot. Flag 0x40 approaches only from straight left or right, and other units
     * take the direct line.
     */
    private void moveTowardTarget(boolean useRadius, int speedMul) {
        if (targetIndex != -1 || targetSpot != -1) {
            int offset;
            if (useRadius) {
                if ((flags & 5) != 0) {
                    offset = radius << 1;
                } else {
                    offset = radius;
                }
            } else {
                offset = width >> 1;
            }
            int targetX;
            int targetY;
            int spread;
            int distance;
            int slotStep;
            if (targetIndex != -1) {
                targetX = SpriteManager.sprites[targetIndex].posX;
                targetY = SpriteManager.sprites[targetIndex].posY;
                // slotStep spaces the slot angles. For example, screenWidth 480 and offset 29 give
                // 240 / 30 = 8 units per slot.
                slotStep = SpriteRenderer.screenWidth / 2 / (offset + 1);
                // Spread centres the slot fan on the target. With 3 claimed slots and step 8,
                // spread is (2 * 8) >> 1 = 8.
                spread = (attackMode == 0 ? (SpriteManager.sprites[targetIndex].slotCountA - 1) * slotStep
                        : (SpriteManager.sprites[targetIndex].slotCountB - 1) * slotStep) >> 1;
                // The shift applies to the sum, so this is (offset + half-width) pixels converted
                // to fixed point.
                distance = offset + (SpriteManager.sprites[targetIndex].width >> 1) << 8;
            } else {
                targetX = Battle.cellCenterX(targetSpot);
                targetY = Battle.cellCenterY(targetSpot);
                spread = 0;
                distance = offset << 8;
                slotStep = 0;
            }
            int angle;
            if (slotIndex != -1) {
                if (stance == 2) {
                    // In stance 2, a half turn (128) puts the fan on the opposite side. With
                    // spread 8 and slot 1 at step 8, the angle is 136 - 8 = 128.
                    spread += 128;
                    angle = spread - slotStep * slotIndex;
                } else {
                    angle = slotStep * slotIndex + (0 - spread);
                }
            } else if ((flags & 0x40) != 0) {
                if (targetX > posX) {
                    angle = 128;
                } else {
                    angle = 0;
                }
            } else {
                angle = FastMath.angleDegrees(targetX - posX, targetY - posY);
            }
            // Wraps the angle back into the 0..256 circle used by the sinScaled and cosScaled
            // lookups.
            if (angle < 0) {
                angle += 256;
            } else if (angle > 256) {
                angle -= 256;
            }
            setMoveGoal(FastMath.sinScaled((long) distance, angle) + targetX,
                    FastMath.cosScaled((long) distance, angle) + targetY, speedMul);
        }
    }

    /**
     * Aims the unit at a fixed-point goal. When the goal lies within one step, it stops and sets
     * needsRetarget as the arrival signal, except for a charger in state 3. Otherwise it stores a
     * fixed-point speed and heading, and attackMode 2 headings are clamped to a forward cone for
     * the current stance.
     */
    private void setMoveGoal(int goalX, int goalY, int mul) {
        moveSpeed = speed;
        if (mul != 0) {
            // Speed is a whole-pixel step. For example, speed 3 with mul 2 is 6, so a goal 5 px
            // away (25 <= 36) counts as reached.
            moveSpeed *= mul;
        }
        if (moveSpeed * moveSpeed >= FastMath.squaredDistance(posX >> 8, posY >> 8, goalX >> 8, goalY >> 8)
                && (attackMode != 2 || state != 3)) {
            needsRetarget = true;
            moveSpeed = 0;
        } else {
            needsRetarget = false;
            // Converts the pixel step to fixed point for moveWithKnockback.
            moveSpeed <<= 8;
            heading = FastMath.angleDegrees(goalX - posX, goalY - posY);
            if (attackMode == 2) {
                if (stance == 2) {
                    if (heading >= 32 && heading < 180) {
                        heading = 32;
                    } else if (heading >= 180 && heading < 224) {
                        heading = 224;
                    }
                } else if (heading >= 160 && heading <= 360) {
                    heading = 160;
                } else if (heading >= 0 && heading < 96) {
                    heading = 96;
                }
            }
        }
    }

    /**
     * Applies the bonuses of an equipped item.
     *
     * @param item item row index
     */
    private void applyItemBonus(int item) {
        // Each bonusTable row has 20 columns. Columns 14, 15 and 10 replace modes and range unless
        // they hold -1, columns 9, 11, 12 and 13 add to stats, and column 18 ORs flags.
        int moveOverride = SaveManager.bonusTable[item * 20 + 15];
        if (moveOverride != -1) {
            moveMode = moveOverride;
        }
        int attackOverride = SaveManager.bonusTable[item * 20 + 14];
        if (attackOverride != -1) {
            attackMode = attackOverride;
        }
        speed = SaveManager.bonusTable[item * 20 + 9] + speed;
        attackStat = SaveManager.bonusTable[item * 20 + 11] + attackStat;
        defenseStat = SaveManager.bonusTable[item * 20 + 12] + defenseStat;
        if (SaveManager.bonusTable[item * 20 + 10] != -1) {
            rangeStat = SaveManager.bonusTable[item * 20 + 10];
        }
        int weightBonus = SaveManager.bonusTable[item * 20 + 13];
        weight += weightBonus;
        flags = SaveManager.bonusTable[item * 20 + 18] | flags;
        int radiusBonus = SaveManager.bonusTable[item * 20 + 7];
        int baseRadius = radius;
        // The radius bonus is scaled to the screen. For example, bonus 16 on a 480 px screen adds
        // 30 px.
        radius = (radiusBonus * SpriteRenderer.screenWidth >> 8) + baseRadius;
    }

    /**
     * Removes the bonuses of an item being taken off.
     *
     * @param item item row index
     */
    private void removeItemBonus(int item) {
        // moveMode is always restored from the type row, and attackMode and rangeStat only when
        // the item had replaced them, so the reverse matches applyItemBonus.
        moveMode = Battle.unitSprites[dataOffset + 13];
        if (SaveManager.bonusTable[item * 20 + 14] != -1) {
            attackMode = Battle.unitSprites[dataOffset + 9];
        }
        int speedBonus = SaveManager.bonusTable[item * 20 + 9];
        speed -= speedBonus;
        int attackBonus = SaveManager.bonusTable[item * 20 + 11];
        attackStat -= attackBonus;
        int defenseBonus = SaveManager.bonusTable[item * 20 + 12];
        defenseStat -= defenseBonus;
        if (SaveManager.bonusTable[item * 20 + 10] != -1) {
            rangeStat = Battle.unitSprites[dataOffset + 8];
        }
        int weightBonus = SaveManager.bonusTable[item * 20 + 13];
        weight -= weightBonus;
        // Clears every flag bit that the item's column 18 sets.
        flags = ~SaveManager.bonusTable[item * 20 + 18] & flags;
        int radiusBonus = SaveManager.bonusTable[item * 20 + 7];
        radius -= radiusBonus * SpriteRenderer.screenWidth >> 8;
    }

    /**
     * Applies damage (negative heals).
     *
     * @return {@code true} if the entity is still alive
     */
    private boolean applyDamage(int amount) {
        // Positive hits on a living entity show a team-coloured number and shake it vertically.
        // Heals and zero hits use effect 64.
        if (amount > 0 && hp > 0) {
            int color = unitList == Battle.allyTeam ? 63 : 3;
            shakeYTicks = 4;
            EffectManager.tryAddEffect(posX + bonePositions[0], posZ + bonePositions[1], posY + 1, color, 0, -8192, 0,
                    436, amount, 120, 0, 0, 0, 0);
        } else {
            EffectManager.tryAddEffect(posX + bonePositions[0], posZ + bonePositions[1], posY + 1, 64, 0, -8192, 0,
                    436, amount, 120, 0, 0, 0, 0);
        }
        boolean alive;
        // A dead entity reports not alive without its hp changing.
        if (state == 8) {
            alive = false;
        } else {
            hp -= amount;
            // Heals stop at maxHp. For example, hp 20 with amount -30 gives 50, which is clamped
            // to a maxHp of 40.
            if (hp > maxHp) {
                hp = maxHp;
            }
            if (hp <= 0) {
                // Fighting units run the full death sequence; other kinds just record the event
                // and clear statusFlags bit 8 so they stop colliding.
                if (kind == 0) {
                    die();
                } else {
                    SaveManager.incrementVisits(unitType, Battle.battleData);
                    statusFlags &= ~8;
                }
                alive = false;
            } else {
                alive = true;
            }
        }
        return alive;
    }

    /**
     * Assigns the team from the side of the board the entity stands on.
     */
    private void assignTeam() {
        // The entity joins the ally side when its centre lies left of panelX. Game mode 4 puts
        // every entity on the enemy side.
        if (((posX >> 8) + (BattleScreen.cellSize >> 1) < BattleScreen.panelX ? 0 : 1) <= 0
                && Battle.gameMode != 4) {
            unitList = Battle.allyTeam;
            hpMap = Battle.allyHpMap;
            woundMap = Battle.allyWoundMap;
            spriteId = 3961;
            paletteA = -2138852880;
            paletteB = -2145421587;
            paletteTertiary = -2146491817;
        } else {
            unitList = Battle.enemyTeam;
            hpMap = Battle.enemyHpMap;
            woundMap = Battle.enemyWoundMap;
            spriteId = 4007;
            paletteA = -2134937745;
            paletteB = -2133576652;
            paletteTertiary = -2142298337;
        }
    }

    /**
     * Loads the equipped weapon and applies its bonuses.
     */
    private void loadWeapon() {
        weaponSpriteId = -1;
        if (weaponIndex != -1) {
            applyItemBonus(weaponIndex);
            weaponSpriteId = SaveManager.bonusTable[weaponIndex * 20 + 1];
            sprite.setAnimation(weaponSpriteId);
            // If flag 0x2000 is set after the weapon bonuses are applied, flag 2 is removed.
            if ((flags & 2) != 0 && (flags & 0x2000) != 0) {
                flags &= ~2;
            }
        }
    }

    /**
     * Loads the equipped armor and applies its bonuses.
     */
    private void loadArmor() {
        if (armorIndex != -1) {
            applyItemBonus(armorIndex);
            // Armor gets only its sprite id here; drawOverlay draws it over layer 1.
            armorSpriteId = SaveManager.bonusTable[armorIndex * 20 + 1];
        }
    }

    private void resetScales() {
        // 256 is 1.0 in these 256ths; the palette is refreshed too because it depends on flags.
        scaleFactors[0] = 256;
        scaleFactors[2] = 256;
        scaleFactors[2] = 256;
        scaleFactors[6] = 256;
        scaleFactors[12] = 256;
        scaleFactors[14] = 256;
        scaleFactors[8] = 256;
        setColorPalette();
    }

    /**
     * Picks the health bar sprites by team and promotion (flag 0x10).
     */
    private void setColorPalette() {
        // The health-bar sprite set depends on side and on promotion flag 0x10.
        if (unitList == Battle.enemyTeam) {
            if ((flags & 0x10) != 0) {
                barColors[2] = 1552;
                barColors[1] = 5050;
                barColors[0] = 5102;
            } else {
                barColors[2] = 1500;
                barColors[1] = 4946;
                barColors[0] = 4998;
            }
        } else if ((flags & 0x10) != 0) {
            barColors[2] = 1448;
            barColors[1] = 4842;
            barColors[0] = 4894;
        } else {
            barColors[2] = 1396;
            barColors[1] = 4738;
            barColors[0] = 4790;
        }
    }

    /**
     * Effective size with modifier 8; doubled when flag 4 is set.
     */
    private int getScaledSize() {
        // The shift binds after the addition, so flag 4 doubles (scale + modifier). For example,
        // scale 128, modifier 0 and factor 256 give 128, or 256 with flag 4.
        return (flags & 4) != 0 ? (scale + modifiers[8] << 1) * scaleFactors[8] >> 8
                : (scale + modifiers[8]) * scaleFactors[8] >> 8;
    }

    /**
     * Converts a fixed point position to a grid cell index of the team's board.
     */
    public final int toGridIndex(int px, int py) {
        // Adding one cell matches the one-cell offset updatePosition adds when drawing the board.
        int pixelY = (py >> 8) + BattleScreen.cellSize;
        int pixelX = (px >> 8) + BattleScreen.cellSize;
        int cell;
        if (unitList != Battle.allyTeam) {
            pixelX -= 3;
            int relX = pixelX - BattleScreen.panelX;
            int relY = pixelY - BattleScreen.panelY;
            int column = relX / BattleScreen.cellSize;
            int row = relY / BattleScreen.cellSize;
            // Enemy columns count rightward from panelX, column-major with boardRows cells per
            // column.
            cell = column * BattleScreen.boardRows + row;
        } else {
            int relX = pixelX - BattleScreen.boardX;
            int relY = pixelY - BattleScreen.boardY;
            int column = relX / BattleScreen.cellSize;
            // Ally columns are mirrored so column 0 is the rightmost. With boardCols 4, pixel
            // column 2 becomes cell column 1.
            int mirrored = BattleScreen.boardCols - 1 - column;
            int row = relY / BattleScreen.cellSize;
            cell = mirrored * BattleScreen.boardRows + row;
        }
        return cell;
    }

    /**
     * Draws the weapon sprite on layer 0 and returns result unchanged. With bones, the weapon is
     * rotated along the line from bone 1 to bone 2. Without bones, a slot-0 shooter shows
     * animation 359 stretched toward its target, where 60 px maps to scale 65536 (a target 120 px
     * away gives 131072).
     */
    @Override
    public final int drawBones(GlDrawer gl, int result, int layer) {
        int visible = 0;
        if (layer == 0 && gl != null) {
            int weaponScale = drawScaleX;
            int boneX = screenX + bonePositions[8];
            int boneY = screenZ + bonePositions[9] + screenY;
            if (weaponIndex != -1) {
                int angle;
                if (!hasBones) {
                    if (attackMode == 0) {
                        sprite.advanceFrame();
                        if (animationOf(sprite) != 359) {
                            sprite.setAnimation(359);
                        }
                        if (targetIndex != -1) {
                            int targetX = SpriteManager.sprites[targetIndex].screenX
                                    + SpriteManager.sprites[targetIndex].bonePositions[6];
                            int targetZ = SpriteManager.sprites[targetIndex].screenZ
                                    + SpriteManager.sprites[targetIndex].bonePositions[7];
                            int targetY = SpriteManager.sprites[targetIndex].screenY + targetZ;
                            angle = FastMath.angleDegrees(targetX - boneX, targetY - boneY);
                            weaponScale = (FastMath.distanceSqrt(boneX >> 8, boneY >> 8, targetX >> 8,
                                    targetY >> 8) << 8) / 60 << 8;
                            visible = 1;
                        } else {
                            angle = 0;
                        }
                    } else {
                        angle = 0;
                    }
                } else {
                    if (animationOf(sprite) != weaponSpriteId) {
                        sprite.setAnimation(weaponSpriteId);
                    }
                    sprite.advanceFrame();
                    angle = FastMath.angleDegrees(bonePositions[10] - bonePositions[8],
                            bonePositions[11] - bonePositions[9]);
                    visible = 1;
                }
                if (visible != 0) {
                    sprite.flip = flip;
                    if (flip == 2) {
                        // A mirrored sprite needs the angle turned by half the 256-unit circle,
                        // wrapped back into range.
                        angle += 128;
                        if (angle < 0) {
                            angle += 256;
                        } else if (angle > 256) {
                            angle -= 256;
                        }
                    }
                    int rotation = angle << 16;
                    sprite.setRotation(rotation, boneX >> 8, boneY >> 8);
                    sprite.setScale(weaponScale, drawScaleY);
                    sprite.drawAt(gl, boneX, boneY);
                }
            }
        }
        return result;
    }

    /**
     * Frees the per-entity arrays and the weapon drawable after the superclass releases its own
     * data.
     */
    @Override
    public final void release() {
        super.release();
        modifiers = null;
        projectileSlots = null;
        bonePositions = null;
        scaleFactors = null;
        sprite.release();
        sprite = null;
        slotsA = null;
        slotsB = null;
        barColors = null;
    }

    /**
     * Places the entity on a grid cell of the chosen team.
     *
     * @param cell grid cell index
     * @param ally whether the entity joins the ally team
     */
    public final void spawnAt(int cell, boolean ally) {
        // Uses the same side setup as assignTeam but takes the side from the argument instead of
        // the position.
        if (!ally) {
            unitList = Battle.enemyTeam;
            hpMap = Battle.enemyHpMap;
            woundMap = Battle.enemyWoundMap;
            spriteId = 4007;
            paletteA = -2134937745;
            paletteB = -2133576652;
            paletteTertiary = -2142298337;
        } else {
            unitList = Battle.allyTeam;
            hpMap = Battle.allyHpMap;
            woundMap = Battle.allyWoundMap;
            spriteId = 3961;
            paletteA = -2138852880;
            paletteB = -2145421587;
            paletteTertiary = -2146491817;
        }
        placement = cell;
        // placeOnMap needs unitList set first, because the side chooses which board the cell index
        // refers to.
        placeOnMap();
        Battle.placeUnit(unitList, index, placement);
        stance = 2;
        flip = 0;
        refreshFacing(true);
        // Starts at stance 2 and flips once if chooseStance wants the other side.
        if (stance != chooseStance()) {
            if (stance == 8) {
                stance = 2;
                flip = 0;
                refreshFacing(true);
            } else {
                stance = 8;
                flip = 2;
                refreshFacing(true);
            }
        }
        setColorPalette();
    }

    /**
     * Draws a fighting unit with its overlays: the health-bar sprite, the body, and the slow icon,
     * no-target text and stun icon. Then it draws received projectile icons and active modifier
     * icons. Off-turn teams use tick 0, so their looping overlays stand still. It ends by setting
     * the GL colour by side.
     */
    public final void drawUnit(GlDrawer gl) {
        int tick;
        if (unitList != Battle.currentTeam) {
            tick = 0;
        } else {
            tick = Battle.tickCount;
        }
        if (kind == 0 && state != 8) {
            SpriteManager.spawnParams[0] = drawScaleX;
            SpriteManager.spawnParams[1] = drawScaleY;
            // The level is 0, 1 or 2, and reaches 2 only at full health. For example, hp 30 of 60
            // gives 1.
            int level = hp * 2 / maxHp;
            int x = screenX + bonePositions[6] >> 8;
            int y = screenZ + bonePositions[7] + screenY >> 8;
            int barSprite = barColors[level];
            int frame = tick % 12;
            int handle = SpriteManager.soundHandles[0];
            SpriteRenderer.drawSpriteListArrays(gl, x, y, barSprite, frame, -1, flip, (byte[]) Assets.resources[handle], null, 0,
                    null, 0, SpriteManager.spawnParams, 0);
        }
        if (state != 5) {
            // State 5 draws untinted; other states use the depth colour on both tint channels.
            setTint(depthSort, depthSort);
        } else {
            setTint(-1, -1);
        }
        setScale(drawScaleX, drawScaleY);
        drawAt(gl, screenX, screenY + screenZ);
        if (state != 8 && kind == 0) {
            if (slowTimer > 0) {
                int x = screenX + bonePositions[6] >> 8;
                int y = (screenZ + bonePositions[7] + screenY >> 8) - 20;
                int frame = Battle.tickCount % 12;
                int handle = SpriteManager.soundHandles[0];
                SpriteRenderer.drawSpriteListArrays(gl, x, y, 4412, frame, -1, flip, (byte[]) Assets.resources[handle], null, 0,
                        null, 0, SpriteManager.spawnParams, 0);
            }
            // Idle units of the active side without a target show text 479 bobbing up to 11 px.
            if (targetIndex == -1 && targetSpot == -1 && unitList == Battle.currentTeam && state != 5) {
                FontRenderer.drawIndexedText(gl, 479, 1, screenX + bonePositions[6] >> 8,
                        (screenZ + bonePositions[7] + screenY >> 8) - 40 - Battle.tickCount % 12, 0, 16777216, 1);
            }
            if (stunTimer > 0) {
                int x = screenX + bonePositions[6] >> 8;
                int y = screenZ + bonePositions[7] + screenY >> 8;
                int handle = SpriteManager.soundHandles[0];
                SpriteRenderer.drawSpriteListArrays(gl, x, y, 2345, tick & 1, -1, 0, (byte[]) Assets.resources[handle], null, 0,
                        null, 0, SpriteManager.spawnParams, 0);
            }
            SpriteManager.spawnParams[1] = screenX + bonePositions[6] >> 8;
            SpriteManager.spawnParams[2] = screenZ + bonePositions[7] + screenY >> 8;
            int step;
            // The icon parameter starts at 0 or 8388608 by stance and advances by step for each
            // icon drawn, so the icons spread in opposite directions for the two stances.
            if (stance != 8) {
                SpriteManager.spawnParams[0] = 0;
                step = -393216;
            } else {
                SpriteManager.spawnParams[0] = 8388608;
                step = 393216;
            }
            // Each projectile slot holds sprite id, scale and remaining life
            for (int slot = 0; slot < 4; slot++) {
                int base = slot * 3;
                if (projectileSlots[base + 0] != -1) {
                    SpriteManager.spawnParams[3] = (drawScaleX >> 8) * projectileSlots[base + 1];
                    SpriteManager.spawnParams[4] = (drawScaleY >> 8) * projectileSlots[base + 1];
                    int x = SpriteManager.spawnParams[1];
                    int y = SpriteManager.spawnParams[2];
                    int projectile = projectileSlots[base + 0];
                    int handle = SpriteManager.soundHandles[22];
                    SpriteRenderer.drawSpriteListArrays(gl, x, y, projectile, 0, -1, 0, (byte[]) Assets.resources[handle], null, 0,
                            SpriteManager.spawnParams, 0, SpriteManager.spawnParams, 3);
                    // Each projectile icon lives 60 draws, set in strikeTarget, and its slot is
                    // freed at 0.
                    projectileSlots[base + 2]--;
                    if (projectileSlots[base + 2] <= 0) {
                        projectileSlots[base + 0] = -1;
                    }
                    SpriteManager.spawnParams[0] += step;
                }
            }
            // The two scale parameters pulse in opposite phase with the tick count, giving
            // modifier icons a throbbing look.
            SpriteManager.spawnParams[0] = (FastMath.sinScaled(128L, Battle.tickCount * 5) >> 3) + 128 << 8;
            SpriteManager.spawnParams[1] = 128 - (FastMath.sinScaled(128L, Battle.tickCount * 5) >> 3) << 8;
            // Odd entries are durations, so an icon shows while time remains, with frame (mod - 1)
            // / 2 as the modifier number.
            for (int mod = 1; mod < modifiers.length; mod += 2) {
                if (modifiers[mod] > 0) {
                    int x = screenX >> 8;
                    int y = (screenZ + bonePositions[7] + screenY >> 8) - 80;
                    int handle = SpriteManager.soundHandles[19];
                    SpriteRenderer.drawSpriteListArrays(gl, x, y, 328, mod - 1 >> 1, -1, flip, (byte[]) Assets.resources[handle],
                            null, 0, null, 0, SpriteManager.spawnParams, 0);
                }
            }
        }
        if (unitList == Battle.enemyTeam) {
            GlDrawer.setColorRgb(gl, 255, 0, 0);
        } else {
            GlDrawer.setColorRgb(gl, 30, 30, 255);
        }
    }

    /**
     * Tests the collision boxes of both entities and resolves contact on overlap.
     *
     * @param other entity to test against
     */
    public final void collideWith(Unit other) {
        // Only entities with statusFlags bit 8 set take part; applyDamage and the item paths clear
        // that bit to drop them.
        if (other != this && other.state != 8 && (other.statusFlags & 8) != 0) {
            // The box half-width is a quarter of the width. The half-height is half the height for
            // non-fighting kinds, an eighth for this fighting unit and a sixth for the other.
            int halfWidth = width >> 1 >> 1;
            int halfHeight;
            if (kind != 0) {
                halfHeight = height >> 1;
            } else {
                halfHeight = height >> 1 >> 2;
            }
            if ((flags & 4) != 0) {
                halfWidth <<= 1;
                halfHeight <<= 1;
            }
            int otherHalfWidth = other.width >> 1 >> 1;
            int otherHalfHeight;
            if (other.kind != 0) {
                otherHalfHeight = other.height >> 1;
            } else {
                otherHalfHeight = (other.height >> 1) / 3;
            }
            if ((other.flags & 4) != 0) {
                otherHalfWidth <<= 1;
                otherHalfHeight <<= 1;
            }
            // Push offsets are included so units already shoved apart stop overlapping.
            int x = posX + pushX >> 8;
            int y = posY + pushY >> 8;
            int otherX = other.posX + other.pushX >> 8;
            int otherY = other.posY + other.pushY >> 8;
            if (x + halfWidth > otherX - otherHalfWidth && y + halfHeight > otherY - otherHalfHeight
                    && x - halfWidth < otherHalfWidth + otherX && y - halfHeight < otherY + otherHalfHeight) {
                // A unit-length (256) push along the line between centres is handed to both sides
                // in opposite directions.
                int angle = FastMath.angleDegrees(other.posX - posX, other.posY - posY);
                int pushDx = FastMath.sinScaled(256L, angle);
                int pushDy = FastMath.cosScaled(256L, angle);
                resolveContact(-pushDx, -pushDy, other);
                other.resolveContact(pushDx, pushDy, this);
            }
        }
    }

    /**
     * Clears the promotion flag, leaves the team list and rejoins by position.
     *
     * @param recomputePlacement forwarded to {@link #reset}
     */
    public final void respawn(boolean recomputePlacement) {
        // Demotes the unit and rebuilds side, lists and state from its current position.
        flags &= ~0x10;
        Battle.removeUnit(unitList, index);
        assignTeam();
        reset(true, recomputePlacement);
    }

    /**
     * Resets the battle state of this entity.
     *
     * @param assignSide         assign the team from the current position
     * @param recomputePlacement recompute the grid cell from the position
     */
    public final void reset(boolean assignSide, boolean recomputePlacement) {
        // Restores the per-battle state and then, by kind, the size and stats. kind 3 and kind 2
        // rebuild from fixed sizes and table rows, and kind 0 reloads everything from its type row
        // and equipment. The remaining item kind reads its bonusTable row. With assignSide, the
        // side comes from the position, and the cell is recomputed before the entity is registered
        // on its side.
        setColorPalette();
        pendingEffect = false;
        hasEffect = false;
        effectY = -1;
        effectPosY = -1;
        effectX = -1;
        effectType = -1;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        pushY = 0;
        pushX = 0;
        posZ = 0;
        // The flag assignments below end with hasBones, attackingFlag, retargetFlag, idleFlag,
        // updatedFlag, blockedFlag, redrawFlag and activeFlag true, and needsRetarget,
        // ignoreTarget, blockedDown and blockedLeft false.
        hasBones = true;
        attackingFlag = true;
        retargetFlag = true;
        idleFlag = true;
        updatedFlag = true;
        blockedFlag = true;
        needsRetarget = true;
        retargetFlag = true;
        redrawFlag = true;
        activeFlag = true;
        needsRetarget = false;
        ignoreTarget = false;
        blockedDown = false;
        blockedLeft = false;
        facing = 0;
        posZ = 0;
        hitTimer = 0;
        stepCounter = 0;
        pendingAction = -1;
        lastTargetIdA = -1;
        lastTargetIdB = -1;
        lastTargetIdC = -1;
        hitTimer = 0;
        slowTimer = 0;
        stunTimer = 0;
        poisonTimer = 0;
        burnTimer = 0;
        attackTimer = 0;
        targetIndex = -1;
        targetSpot = -1;
        weaponIndex = -1;
        armorIndex = -1;
        cachedSpot = -1;
        moveSpeed = 0;
        lastTargetY = -1;
        lastTargetX = -1;
        pathY = -1;
        pathX = -1;
        stepCounter = 0;
        facing = 0;
        knockbackY = 0;
        knockbackX = 0;
        moveSpeed = 0;
        engagedFlag = false;
        weaponSpriteId = -1;
        if (assignSide) {
            assignTeam();
            if (recomputePlacement) {
                placement = toGridIndex(posX, posY);
                placeOnMap();
            }
            // Battle.placeUnit is called even without a recomputed cell, using the stored
            // placement.
            Battle.placeUnit(unitList, index, placement);
        }
        if (kind == 3) {
            for (int n = 0; n < bonePositions.length; n++) {
                bonePositions[n] = 0;
            }
            heading = 0;
            pushY = 0;
            pushX = 0;
            posZ = 0;
            hasBones = true;
            attackingFlag = true;
            retargetFlag = true;
            idleFlag = true;
            updatedFlag = true;
            blockedFlag = true;
            needsRetarget = true;
            redrawFlag = true;
            activeFlag = true;
            needsRetarget = false;
            hitTimer = 0;
            attackTimer = 0;
            ignoreTarget = false;
            blockedDown = false;
            blockedLeft = false;
            moveSpeed = 0;
            lastTargetIdA = -1;
            weaponIndex = -1;
            armorIndex = -1;
            slotIndex = -1;
            slotCountB = 0;
            slotCountA = 0;
            lastTargetY = -1;
            lastTargetX = -1;
            pathY = -1;
            pathX = -1;
            // kind 3 has a fixed scale and a 2 x 2 cell footprint.
            scale = 39321;
            width = BattleScreen.cellSize * 2;
            height = BattleScreen.cellSize * 2;
            spawnCount = 0;
            stepCounter = 0;
            facing = 0;
            knockbackY = 0;
            knockbackX = 0;
            moveSpeed = 0;
            targetIndex = -1;
            targetSpot = -1;
            lastTargetIdA = -1;
            lastTargetIdB = -1;
            lastTargetIdC = -1;
            cachedSpot = -1;
            pendingAction = -1;
        } else if (kind == 2) {
            for (int n = 0; n < bonePositions.length; n++) {
                bonePositions[n] = 0;
            }
            heading = 0;
            // kind 2 takes its type from chanceTable column 0 and its health from column 6.
            typeId = SaveManager.chanceTable[unitType * 7 + 0];
            dataOffset = typeId * 20;
            pushY = 0;
            pushX = 0;
            posZ = 0;
            hasBones = true;
            attackingFlag = true;
            retargetFlag = true;
            idleFlag = true;
            updatedFlag = true;
            blockedFlag = true;
            needsRetarget = true;
            redrawFlag = true;
            activeFlag = true;
            needsRetarget = false;
            hitTimer = 0;
            attackTimer = 0;
            ignoreTarget = false;
            blockedDown = false;
            blockedLeft = false;
            moveSpeed = 0;
            lastTargetIdA = -1;
            weaponIndex = -1;
            armorIndex = -1;
            slotIndex = -1;
            for (int n = 0; n < slotsA.length; n++) {
                slotsA[n] = -1;
                slotsB[n] = -1;
            }
            slotCountB = 0;
            slotCountA = 0;
            lastTargetY = -1;
            lastTargetX = -1;
            pathY = -1;
            pathX = -1;
            scale = 98304;
            width = Battle.unitSprites[dataOffset + 17] * BattleScreen.cellSize;
            height = Battle.unitSprites[dataOffset + 18] * BattleScreen.cellSize;
            spawnCount = 0;
            stepCounter = 0;
            facing = 0;
            knockbackY = 0;
            knockbackX = 0;
            moveSpeed = 0;
            targetIndex = -1;
            targetSpot = -1;
            lastTargetIdA = -1;
            lastTargetIdB = -1;
            lastTargetIdC = -1;
            cachedSpot = -1;
            pendingAction = -1;
            hp = maxHp = SaveManager.chanceTable[unitType * 7 + 6];
        } else {
            resetScales();
            state = 0;
            if (kind == 0) {
                for (int n = 0; n < bonePositions.length; n++) {
                    bonePositions[n] = 0;
                }
                displayId = 4001;
                heading = 0;
                moveSpeed = 0;
                slotIndex = -1;
                for (int n = 0; n < slotsA.length; n++) {
                    slotsA[n] = -1;
                    slotsB[n] = -1;
                }
                slotCountB = 0;
                slotCountA = 0;
                lastTargetY = -1;
                lastTargetX = -1;
                pathY = -1;
                pathX = -1;
                scale = 128;
                width = Battle.unitSprites[dataOffset + 17] * BattleScreen.cellSize;
                height = Battle.unitSprites[dataOffset + 18] * BattleScreen.cellSize;
                spawnCount = 0;
                pendingAction = -1;
                // Base stats come from the type row before the equipment is loaded, so the item
                // bonuses add on top of them.
                maxHp = hp = Battle.unitSprites[dataOffset + 6];
                moveMode = Battle.unitSprites[dataOffset + 13];
                attackMode = Battle.unitSprites[dataOffset + 9];
                attackStat = Battle.unitSprites[dataOffset + 10];
                defenseStat = Battle.unitSprites[dataOffset + 11];
                rangeStat = Battle.unitSprites[dataOffset + 8];
                weight = Battle.unitSprites[dataOffset + 12];
                // ORed, so flags set by initFrom from the spawn record survive.
                flags |= Battle.unitSprites[dataOffset + 19];
                radius = Battle.unitSprites[dataOffset + 2] * SpriteRenderer.screenWidth >> 8;
                speed = Battle.unitSprites[dataOffset + 7] / 10;
                sightRange = Battle.unitSprites[dataOffset + 3] * SpriteRenderer.screenWidth >> 8;
                reachRange = Battle.unitSprites[dataOffset + 4] * SpriteRenderer.screenWidth >> 8;
                weaponIndex = SaveManager.chanceTable[unitType * 7 + 1];
                loadArmor();
                loadWeapon();
                // The attack cooldown is weight adjusted by modifier 12 and scaled in 256ths;
                // upgrade halves factor 12 to shorten it.
                attackCooldown = (weight - modifiers[12]) * scaleFactors[12] >> 8;
                stance = 2;
                flip = 0;
                refreshFacing(true);
                // Same face-the-target step as spawnAt, using chooseStance on the target fields
                // just cleared.
                if (stance != chooseStance()) {
                    if (stance == 8) {
                        stance = 2;
                        flip = 0;
                        refreshFacing(true);
                    } else {
                        stance = 8;
                        flip = 2;
                        refreshFacing(true);
                    }
                }
                scaleY = 256;
                scaleX = 256;
                for (int n = 0; n < modifiers.length; n++) {
                    modifiers[n] = 0;
                }
                for (int n = 0; n < projectileSlots.length; n++) {
                    projectileSlots[n] = -1;
                }
                updateAnimation();
            } else {
                for (int n = 0; n < bonePositions.length; n++) {
                    bonePositions[n] = 0;
                }
                heading = 0;
                ignoreTarget = false;
                pushY = 0;
                pushX = 0;
                dataOffset = unitType * 20;
                weaponSpriteId = -1;
                // Item kinds use their own bonusTable row: column 19 is the unit-type mask, column
                // 0 the slot, and column 18 replaces flags outright.
                moveMode = SaveManager.bonusTable[unitType * 20 + 19];
                scale = 128;
                rangeStat = SaveManager.bonusTable[unitType * 20 + 10];
                // attackMode 5 here is fixed for every item.
                attackMode = 5;
                width = SaveManager.bonusTable[unitType * 20 + 16] * BattleScreen.cellSize;
                height = SaveManager.bonusTable[unitType * 20 + 17] * BattleScreen.cellSize;
                targetPriority = SaveManager.bonusTable[unitType * 20 + 0];
                flags = SaveManager.bonusTable[unitType * 20 + 18];
                spawnCount = 0;
                scaleY = 256;
                scaleX = 256;
                setAnimation(stateTableBase);
                maxHp = hp = SaveManager.bonusTable[unitType * 20 + 8];
            }
        }
    }

    /**
     * Initializes this entity from its spawn record.
     *
     * @param config spawn record
     */
    public final void initFrom(int[] config) {
        // Spawn record layout: 0 kind, 1 unitType, 2 animation base, 3 status flags, 4 and 5 pixel
        // position, 6 spawn parameter, and 13 initial flags for kind 0.
        kind = config[0];
        unitType = config[1];
        stateTableBase = config[2];
        statusFlags = config[3];
        posX = config[4];
        posY = config[5];
        posZ = 0;
        spawnParam = config[6];
        // The position arrives in whole pixels and is stored in 8-bit fixed point.
        posX <<= 8;
        posY <<= 8;
        placement = 0;
        if (kind == 0) {
            typeId = SaveManager.chanceTable[unitType * 7 + 0];
            dataOffset = typeId * 20;
            initialFlags = flags = config[13];
        }
        inUse = 1;
        // Sets status bits 1 and 8; bit 8 makes collideWith test this entity.
        statusFlags |= 9;
        resourceSlot = SpriteManager.same(resourceId);
        int handle = SpriteManager.soundHandles[resourceSlot];
        imageData = (byte[]) Assets.resources[handle];
        int weaponHandle = SpriteManager.soundHandles[22];
        sprite.imageData = (byte[]) Assets.resources[weaponHandle];
        // The side is left as it was; spawnAt, respawn or reset(true, ...) assign it.
        reset(false, false);
    }

    /**
     * Draws the armor sprite at the centre of the part rectangle on layer 1, scaled with the body
     * and mirrored by the flip bits. It returns true for layer 1 even when no armor is worn.
     */
    @Override
    public final boolean drawOverlay(GlDrawer gl, int layer, int x, int y, int w, int h) {
        boolean drawn;
        if (layer == 1) {
            if (armorIndex != -1) {
                SpriteManager.spawnParams[0] = drawScaleX;
                SpriteManager.spawnParams[1] = drawScaleY;
                int offsetX = ((x >> 8) + (w >> 1)) * (drawScaleX >> 8);
                int offsetY = ((y >> 8) + (h >> 1)) * (drawScaleY >> 8);
                int flippedX = (flip & 2) != 0 ? -offsetX : offsetX;
                int flippedY = (flip & 1) != 0 ? -offsetY : offsetY;
                int drawX = flippedX + screenX >> 8;
                int drawY = screenZ + flippedY + screenY >> 8;
                int handle = SpriteManager.soundHandles[22];
                SpriteRenderer.drawSpriteListArrays(gl, drawX, drawY, armorSpriteId, 0, -1, flip, (byte[]) Assets.resources[handle],
                        null, 0, null, 0, SpriteManager.spawnParams, 0);
            }
            drawn = true;
        } else {
            drawn = false;
        }
        return drawn;
    }

    /**
     * Hits this entity with an attack from another one.
     *
     * @param attacker the attacking entity
     * @param direct   whether the hit carries the attacker's damage
     * @param elevated forces the damage to 1
     * @return {@code true} if this entity was killed
     */
    public final boolean strikeTarget(Unit attacker, boolean direct, boolean elevated) {
        boolean killed = false;
        if (state != 8) {
            if (kind != 0) {
                // Non-fighting targets take the attacker's scaled range damage without defense.
                applyDamage((attacker.rangeStat + attacker.modifiers[6]) * attacker.scaleFactors[6] >> 8);
                spawnHitSparks(attacker, 0);
            } else {
                // Light sparks alternate between kinds 0 and 1 by tick.
                int sparkKind = (Battle.tickCount & 1) + 0;
                int showHit;
                int canCounter;
                int damage;
                if (direct) {
                    // modifiers[6] counts twice: once inside the scaled range and once added
                    // after. For example, range 20, modifier 4 and factor 256 give 24 + 4 = 28.
                    damage = ((attacker.rangeStat + attacker.modifiers[6]) * attacker.scaleFactors[6] >> 8)
                            + attacker.modifiers[6];
                    if (elevated) {
                        damage = 1;
                    }
                    if ((attacker.flags & 0x80) != 0) {
                        burnTimer = 1200;
                    }
                    if ((attacker.flags & 0x100) != 0) {
                        poisonTimer = 1200;
                    }
                    if ((attacker.flags & 0x200) != 0) {
                        stunTimer = 1800;
                    }
                    // Slow only takes on units without flag 4.
                    if ((flags & 4) == 0 && (attacker.flags & 0x400) != 0) {
                        slowTimer = 600;
                    }
                    // A flag 8 attacker heals: the amount is negated, with no sparks and no
                    // counter.
                    if ((attacker.flags & 8) != 0) {
                        EffectManager.spawnFall(posX, posZ, posY, 12288, 39, 40, false);
                        showHit = 0;
                        canCounter = 0;
                        damage = -damage;
                    } else {
                        Battle.freezeFrames = 6;
                        // 1: reduced by attackStat, 2: reduced by defenseStat
                        int defense;
                        switch (attacker.attackMode) {
                            case 0: {
                                // Against flag 1 (hovering) victims, slot shooters ignore defense
                                // and cause heavy sparks.
                                if ((flags & 1) != 0) {
                                    defense = 0;
                                    sparkKind = 2;
                                } else {
                                    defense = 2;
                                }
                                int projectile = SaveManager.bonusTable[attacker.weaponIndex * 20 + 3];
                                int base = spawnCount * 3;
                                projectileSlots[base + 0] = projectile;
                                if ((attacker.flags & 4) != 0) {
                                    projectileSlots[base + 1] = 512;
                                } else {
                                    projectileSlots[base + 1] = 256;
                                }
                                if ((flags & 4) != 0) {
                                    projectileSlots[base + 1] >>= 1;
                                }
                                projectileSlots[base + 2] = 60;
                                spawnCount++;
                                if (spawnCount >= 4) {
                                    spawnCount = 0;
                                }
                                canCounter = 0;
                                break;
                            }
                            case 1:
                                if (unitType == 4 || armorIndex == 12) {
                                    SoundChannels.allocate(30, 5);
                                }
                                if (attackMode == 0) {
                                    sparkKind = 2;
                                }
                                canCounter = 1;
                                defense = 1;
                                break;
                            case 2:
                            case 7:
                                // A charger that runs into an attackMode 4 victim is forced into
                                // its turn state and given a cooldown computed from this victim's
                                // weight.
                                if (attackMode == 4) {
                                    attacker.setState(7, false);
                                    attacker.attackCooldown = (weight - modifiers[12]) * scaleFactors[12] >> 8;
                                }
                                canCounter = 1;
                                defense = 1;
                                break;
                            case 3:
                                canCounter = 0;
                                defense = 2;
                                break;
                            case 4: {
                                int gap = FastMath.distanceSqrt(posX >> 8, 0, attacker.posX >> 8, 0);
                                // Knockback grows as the gap shrinks, pushing the victim away from
                                // the attacker. For example, screenWidth 480 and a gap of 100 give
                                // 3040.
                                int push = (SpriteRenderer.screenWidth - gap) * 8;
                                knockbackX = posX < attacker.posX ? -push : push;
                                knockbackY = 0;
                                clearTarget();
                                if (attackMode == 2) {
                                    sparkKind = 2;
                                }
                                canCounter = 1;
                                defense = 1;
                                break;
                            }
                            case 5:
                                if (modifiers[2] > 0) {
                                    canCounter = 0;
                                    defense = 2;
                                    break;
                                }
                                // falls through
                            default:
                                canCounter = 0;
                                defense = 0;
                                break;
                            case 6:
                                canCounter = 0;
                                defense = 0;
                                break;
                        }
                        if (defense == 1) {
                            // Defense 1 removes a share of the damage equal to this unit's scaled
                            // attackStat out of 256. For example, damage 28 and attackStat 64 give
                            // 28 - 7 = 21.
                            damage -= ((attackStat + modifiers[0]) * scaleFactors[0] >> 8) * damage >> 8;
                        } else if (defense == 2) {
                            int armor = defenseStat + modifiers[2];
                            // Defense 2 uses defenseStat plus modifier 2 the same way.
                            damage -= (scaleFactors[2] * armor >> 8) * damage >> 8;
                        }
                        // Regular hits always deal at least 1.
                        if (damage <= 1) {
                            showHit = 1;
                            damage = 1;
                        } else {
                            showHit = 1;
                        }
                    }
                } else {
                    canCounter = 0;
                    // Non-direct hits, such as trampling from resolveContact, deal a flat 10.
                    damage = 10;
                    showHit = 1;
                }
                if (showHit != 0) {
                    // moveMode 6 units retaliate against whoever hits them.
                    if (moveMode == 6 && (attacker.attackMode == 1 || unitType != 4)) {
                        clearTarget();
                        targetIndex = attacker.index;
                    }
                    spawnHitSparks(attacker, sparkKind);
                }
                boolean survived = applyDamage(damage);
                if (!survived) {
                    // Only promoted attackers (flag 0x10) add to the side's kill count.
                    if ((attacker.flags & 0x10) != 0) {
                        if (attacker.unitList == Battle.allyTeam) {
                            Battle.leftKillCount++;
                        } else {
                            Battle.rightKillCount++;
                        }
                    }
                } else if (damage > 0) {
                    // Units with flag 0x20 or an active modifier 10 counter at once, turning to
                    // face the attacker and entering state 3 instead of the hit state.
                    if (canCounter != 0 && ((flags & 0x20) != 0 || modifiers[10] > 0)) {
                        engagedFlag = true;
                        if (unitType == 5 || unitType == 13) {
                            SoundChannels.allocate(44, 5);
                        }
                        attackTimer = 0;
                        clearTarget();
                        targetIndex = attacker.index;
                        if (stance != chooseStance()) {
                            toggleStance();
                        }
                        setState(3, false);
                        if (!survived) {
                            killed = true;
                        }
                        return killed;
                    }
                    setState(4, false);
                }
                if (!survived) {
                    killed = true;
                }
            }
        }
        return killed;
    }

    @Override
    public final void onUpdate() {
        super.onUpdate();
    }

    /**
     * Draws the ground shadow, fading with altitude.
     */
    public final void drawHealthBar(GlDrawer gl) {
        int alpha = 256;
        // posZ is negative above the ground. lift is 256 on the ground and falls with height; for
        // example, 128 px up gives alpha 128, halving the sprite.
        int lift = (posZ >> 8) + 256;
        if (lift <= 0) {
            lift = 0;
        }
        if (lift < 256) {
            alpha = lift;
        }
        // The frame counts damage in ninths, from 0 at full health to 9 at zero hp.
        int frame = (maxHp - hp) * 9 / maxHp;
        SpriteManager.spawnParams[0] = drawScaleX * alpha >> 8;
        SpriteManager.spawnParams[1] = alpha * drawScaleY >> 8;
        int x = screenX >> 8;
        int y = screenY >> 8;
        int handle = SpriteManager.soundHandles[0];
        SpriteRenderer.drawSpriteListArrays(gl, x, y, displayId, frame, -1, 0, (byte[]) Assets.resources[handle], null, 0, null, 0,
                SpriteManager.spawnParams, 0);
    }

    /**
     * Picks the nearest unit of the team list whose type is in the moveMode mask and
     * which has not yet been claimed for the slot given by targetPriority.
     *
     * @param includeBehind also accept units behind this one
     */
    public final void findNearestTarget(boolean includeBehind) {
        // Candidates compete on vertical gap first, then on horizontal position.
        int bestDx = -SpriteRenderer.screenWidth;
        int bestDySquared = SpriteRenderer.screenHeight * SpriteRenderer.screenHeight;
        int best = -1;
        for (int n = 0; n < unitList.length; n++) {
            if (unitList[n] != -1 && SpriteManager.sprites[unitList[n]].kind == 0) {
                switch (targetPriority) {
                    case 0:
                        if (SpriteManager.sprites[unitList[n]].lastTargetIdA != -1) {
                            continue;
                        }
                        break;
                    case 1:
                        if (SpriteManager.sprites[unitList[n]].lastTargetIdB != -1) {
                            continue;
                        }
                        break;
                    case 2:
                        if (SpriteManager.sprites[unitList[n]].lastTargetIdC != -1) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                if (SpriteManager.sprites[unitList[n]].state != 8
                        && (moveMode & 1 << SpriteManager.sprites[unitList[n]].unitType) != 0) {
                    int dy = SpriteManager.sprites[unitList[n]].posY - posY >> 8;
                    int dySquared = dy * dy;
                    // 17424 is 132 squared, so only units within 132 px vertically are considered.
                    if (dySquared <= bestDySquared && dySquared <= 17424) {
                        int dx;
                        // dx is positive for units ahead of this entity on its side; units behind
                        // count only with includeBehind.
                        if (unitList != Battle.allyTeam) {
                            dx = SpriteManager.sprites[unitList[n]].posX - posX >> 8;
                        } else {
                            dx = posX - SpriteManager.sprites[unitList[n]].posX >> 8;
                        }
                        boolean pick = dx > 0 || includeBehind;
                        if (dySquared == bestDySquared && bestDx > 0 && dx > bestDx) {
                            pick = false;
                        }
                        // A unit behind is skipped if it is farther behind than the current best.
                        if (dx < 0 && dx < bestDx) {
                            pick = false;
                        }
                        if (pick) {
                            best = unitList[n];
                            bestDx = dx;
                            bestDySquared = dySquared;
                        }
                    }
                }
            }
        }
        targetIndex = best;
        if (targetIndex != -1) {
            // The claim is written into the target so other entities with the same slot skip it
            // and the unit's AI walks toward this entity.
            switch (targetPriority) {
                case 0:
                    SpriteManager.sprites[targetIndex].lastTargetIdA = index;
                    break;
                case 1:
                    SpriteManager.sprites[targetIndex].lastTargetIdB = index;
                    break;
                case 2:
                    SpriteManager.sprites[targetIndex].lastTargetIdC = index;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Changes state and restarts its animation. Without force, a dead entity is refused and false
     * is returned; otherwise the result is true. States 0 and 5 also play a sound chosen by the
     * type's height column, which is skipped on screen state 19 after tick 30.
     */
    public final boolean setState(int newState, boolean force) {
        boolean result = false;
        if (!force) {
            if (state == 8) {
                return result;
            }
            force = true;
        }
        switch (newState) {
            case 0:
            case 5:
                if (Battle.screenState == 19 && Battle.tickCount > 30) {
                    break;
                }
                switch (Battle.unitSprites[dataOffset + 18]) {
                    case 1:
                        SoundChannels.allocate(52, 21);
                        break;
                    case 2:
                        SoundChannels.allocate(19, 21);
                        break;
                    case 3:
                        SoundChannels.allocate(20, 21);
                        break;
                    default:
                        SoundChannels.allocate(21, 5);
                        break;
                }
                break;
            default:
                break;
        }
        if (force) {
            attackingFlag = false;
            idleFlag = false;
            // updatedFlag makes updateAnimation reapply the animation even when the new state maps
            // to the same one.
            updatedFlag = true;
            blockedFlag = false;
            state = newState;
            updateAnimation();
        }
        return true;
    }

    @Override
    public final void resetAll() {
        woundMap = null;
        hpMap = null;
        unitList = null;
        heading = 0;
        placement = 0;
        posX = 0;
        posZ = 0;
        posY = 0;
        pushY = 0;
        pushX = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        hasBones = true;
        attackingFlag = true;
        retargetFlag = true;
        idleFlag = true;
        updatedFlag = true;
        blockedFlag = true;
        needsRetarget = true;
        redrawFlag = true;
        activeFlag = true;
        needsRetarget = false;
        hitTimer = 0;
        attackTimer = 0;
        ignoreTarget = false;
        blockedDown = false;
        blockedLeft = false;
        moveSpeed = 0;
        lastTargetIdA = -1;
        weaponIndex = -1;
        armorIndex = -1;
        slotIndex = -1;
        slotCountB = 0;
        slotCountA = 0;
        lastTargetY = -1;
        lastTargetX = -1;
        pathY = -1;
        pathX = -1;
        spawnCount = 0;
        stepCounter = 0;
        facing = 0;
        knockbackY = 0;
        knockbackX = 0;
        moveSpeed = 0;
        targetIndex = -1;
        targetSpot = -1;
        lastTargetIdA = -1;
        lastTargetIdB = -1;
        lastTargetIdC = -1;
        cachedSpot = -1;
        pendingAction = -1;
        if (bonePositions != null) {
            for (int n = 0; n < bonePositions.length; n++) {
                bonePositions[n] = 0;
            }
        }
        super.resetAll();
        initSprite();
    }

    @Override
    public final void drawSprite(GlDrawer gl) {
        updatePosition();
        setColor(depthSort);
        setRotation(facing << 16, screenX >> 8, screenY + screenZ >> 8);
        setScale(drawScaleX, drawScaleY);
        int halfWidth = width >> 1 << 8;
        int halfHeight = height >> 1 << 8;
        if (GameSurfaceView.pendingState == 3) {
            drawAt(gl, screenX, screenY + screenZ);
        } else {
            hasBones = false;
            if (screenY + screenZ >> 8 < SpriteRenderer.screenHeight - 40) {
                if (kind < 2) {
                    if (Battle.gameMode != 2 && GameSurfaceView.pendingState != 3) {
                        drawRegion(gl, screenX - halfWidth, screenY - halfHeight, screenX + halfWidth,
                                screenY + halfHeight);
                        if ((flags & 0x10) != 0) {
                            SpriteManager.spawnParams[0] = getScaledSize() << 8;
                            SpriteManager.spawnParams[1] = getScaledSize() << 8;
                            // The marker sits halfway along bone 0's offset.
                            int x = bonePositions[0] * 50 / 100 + screenX >> 8;
                            int y = bonePositions[1] * 50 / 100 + screenY + screenZ >> 8;
                            int handle = SpriteManager.soundHandles[21];
                            SpriteRenderer.drawSpriteListArrays(gl, x, y, 71, 0, -1, 0, (byte[]) Assets.resources[handle], null, 0,
                                    null, 0, SpriteManager.spawnParams, 0);
                        }
                    } else {
                        drawAt(gl, screenX, screenY + screenZ);
                    }
                } else if (kind == 2) {
                    drawScaleX = drawScaleY = scale * 80 / 100;
                    drawAt(gl, screenX, screenY + screenZ);
                }
            }
        }
    }

    /**
     * Promotes this unit: raises health and scale factors and sets flag 0x10.
     */
    public final void upgrade() {
        // Integer math: maxHp 100 becomes 110, and 15 becomes 16.
        maxHp *= 110;
        maxHp /= 100;
        hp = maxHp;
        // 268/256 is about 1.05; factor 12 at 128 halves the attack cooldown.
        scaleFactors[0] = 268;
        scaleFactors[2] = 268;
        scaleFactors[6] = 281;
        scaleFactors[12] = 128;
        scaleFactors[14] = 271;
        flags |= 0x10;
        assignTeam();
        setColorPalette();
    }

    /**
     * Draws the sprite enlarged to 120%.
     */
    public final void drawGhost(GlDrawer gl) {
        // Uses the flat board coordinates from updatePosition.
        updatePosition();
        if (screenY + screenZ >> 8 <= SpriteRenderer.screenHeight - 40) {
            setColor(depthSort);
            hasBones = false;
            setRotation(facing << 16, screenX >> 8, screenY + screenZ >> 8);
            setScale(drawScaleX * 120 / 100, drawScaleY * 120 / 100);
            drawAt(gl, screenX, screenY + screenZ);
        }
    }

    /**
     * Restores base health, clears the promotion flag and resets the scale factors.
     */
    final void resetStats() {
        // Health returns to the type row's value and the promotion scale factors are dropped.
        hp = maxHp = Battle.unitSprites[dataOffset + 6];
        flags &= ~0x10;
        resetScales();
        setColorPalette();
    }

    /**
     * Shows a kind 2 object's hp as a percentage once its animation has finished or shows
     * animation 2133.
     */
    public final void drawMarker(GlDrawer gl) {
        if (kind == 2 && (isAnimationDone(this) || animationOf(this) == 2133)) {
            FontRenderer.drawInt(gl, hp, screenX >> 8, screenY + screenZ >> 8, 2, 0, 1);
            FontRenderer.drawChar(gl, '%', (screenX >> 8) + 24, screenY + screenZ >> 8, 1, -1, true);
        }
    }

    /**
     * Moves the entity to the pixel position of its grid cell on its team's board.
     */
    public final void placeOnMap() {
        // Starts at the side's first column: panelX for enemies (moving right) and the rightmost
        // board column for allies (moving left). Game mode 2 uses the ally board for every entity.
        int column;
        int rowOrigin;
        if (unitList != Battle.allyTeam && Battle.gameMode != 2) {
            column = BattleScreen.panelX;
            rowOrigin = BattleScreen.panelY;
        } else {
            int boardX = BattleScreen.boardX;
            rowOrigin = BattleScreen.boardY;
            column = boardX + (BattleScreen.boardCols - 1) * BattleScreen.cellSize;
        }
        int rowStart = rowOrigin - BattleScreen.cellSize;
        int row = rowStart;
        // Steps down the column and wraps every boardRows cells, ending at row placement %
        // boardRows in column placement / boardRows. For example, boardRows 5 and placement 7 give
        // column 1, row 2 from rowStart.
        for (int n = 0; n < placement; n++) {
            row += BattleScreen.cellSize;
            if (row >= BattleScreen.boardRows * BattleScreen.cellSize + rowStart) {
                if (unitList == Battle.allyTeam) {
                    column -= BattleScreen.cellSize;
                    row = rowStart;
                } else {
                    column += BattleScreen.cellSize;
                    row = rowStart;
                }
            }
        }
        int halfWidth;
        int halfHeight;
        if (kind != 1) {
            short type = SaveManager.chanceTable[unitType * 7 + 0];
            halfWidth = Battle.unitSprites[type * 20 + 17] * BattleScreen.cellSize >> 1;
            halfHeight = Battle.unitSprites[type * 20 + 18] * BattleScreen.cellSize >> 1;
        } else {
            halfWidth = SaveManager.bonusTable[unitType * 20 + 16] * BattleScreen.cellSize >> 1;
            halfHeight = SaveManager.bonusTable[unitType * 20 + 17] * BattleScreen.cellSize >> 1;
        }
        int x;
        int y;
        if (unitList != Battle.allyTeam && Battle.gameMode != 2) {
            // The half-size remainder shifts footprints that are not a whole number of cells so
            // they sit centred on their cells.
            x = column - halfWidth % BattleScreen.cellSize;
            y = row + halfHeight % BattleScreen.cellSize;
        } else {
            x = column - BattleScreen.cellSize + halfWidth % BattleScreen.cellSize;
            y = row + halfHeight % BattleScreen.cellSize;
        }
        // The home position is kept alongside the live position.
        homeX = posX = x << 8;
        homeY = posY = y << 8;
    }

    /**
     * Draws the ring with the three equipment slots above a selected object.
     */
    public final void drawSelectionRing(GlDrawer gl) {
        // Only kind 2 objects show the ring, during phase 2, when touched this tick or hovered.
        if (kind == 2 && (redrawFlag || BattleScreen.hoverUnit == index) && BattleScreen.phase == 2) {
            int x = screenX >> 8;
            int y = screenY + screenZ >> 8;
            int ringHandle = SpriteManager.soundHandles[28];
            SpriteRenderer.drawSpriteList(gl, x, y, 2058, 0, -1, 0, (byte[]) Assets.resources[ringHandle]);
            int slotX = x - 80;
            for (int slot = 0; slot < 3; slot++) {
                // Slots the save has unlocked show the icon of the chanceTable item (columns
                // 3..5); locked slots show sprite 179.
                if (SaveManager.hasBit(unitType, slot, Battle.battleData)) {
                    SpriteManager.spawnParams[0] = 32768;
                    SpriteManager.spawnParams[1] = 32768;
                    short item = SaveManager.chanceTable[unitType * 7 + 3 + slot];
                    int icon = Battle.unitPortraits[item];
                    int handle = SpriteManager.soundHandles[28];
                    SpriteRenderer.drawSpriteListArrays(gl, slotX, y - 94, icon, 0, -1, 0, (byte[]) Assets.resources[handle], null, 0,
                            null, 0, SpriteManager.spawnParams, 0);
                } else {
                    int handle = SpriteManager.soundHandles[24];
                    SpriteRenderer.drawSpriteList(gl, slotX, y - 90, 179, 0, -1, 0, (byte[]) Assets.resources[handle]);
                }
                slotX += 83;
            }
        }
        // Cleared unconditionally, so a contact shows the ring only until the next draw.
        redrawFlag = false;
    }

    /**
     * Maps the current state through Battle.animationTable and restarts the animation when it
     * differs or when setState has flagged a change. A stateTableBase of -1 keeps the current
     * animation.
     */
    public final void updateAnimation() {
        if (stateTableBase != -1) {
            short animation = Battle.animationTable[stateTableBase + state];
            if (animationOf(this) != animation || updatedFlag) {
                if (unitType == 2 && state != 5) {
                    SoundChannels.allocate(28, 21);
                }
                setAnimation(animation);
                updatedFlag = false;
            }
        }
    }

    /**
     * Draws the health bar above the entity.
     */
    public final void drawShadow(GlDrawer gl) {
        // The bar spans half the entity's width. For example, width 80 gives a 40 px frame.
        int half = width >> 1 >> 1;
        int x = (screenX >> 8) - half;
        int barWidth = half << 1;
        int y = (screenY >> 8) - 8;
        int edgeColor;
        int frameColor;
        if (unitList == Battle.allyTeam) {
            frameColor = -1073659754;
            edgeColor = -1070780362;
        } else {
            frameColor = -1063911105;
            edgeColor = -1070191306;
        }
        int lightColor;
        int darkColor;
        // Above half health one colour pair is used, and below it another.
        if (Battle.allyHp == maxHp) {
            lightColor = -256;
            darkColor = -25600;
            frameColor = -1066294339;
        } else if (hp >= maxHp >> 1) {
            lightColor = -256;
            darkColor = -25600;
        } else {
            lightColor = -25600;
            darkColor = -65536;
        }
        GlDrawer.drawQuadColors(gl, x, y, barWidth, 7, frameColor, edgeColor, edgeColor, frameColor);
        // For example, barWidth 40 and hp 30 of 60 fill (40 - 4) * 30 / 60 = 18 px inside the 2 px
        // border.
        int fill = (barWidth - 4) * hp / maxHp;
        x += 2;
        y += 2;
        GlDrawer.drawQuadColors(gl, x, y, fill, 3, darkColor, lightColor, lightColor, darkColor);
    }

    /**
     * Counts down the hit pause and advances the animation, twice as fast while modifier 12 is active.
     */
    public final void advanceAnimation() {
        if (hitTimer > 0) {
            hitTimer--;
            if (hitTimer == 0) {
                attackingFlag = false;
            }
        }
        // statusFlags bit 4 freezes the animation entirely.
        if (hitTimer <= 0 && (statusFlags & 4) == 0) {
            advanceFrame();
            // The extra step is skipped on action frames so an attack's hit frame is never jumped
            // over.
            if (!isActionFrame(this) && (state == 2 && modifiers[12] != 0 || state == 3 && modifiers[12] != 0)) {
                advanceFrame();
            }
        }
    }

    /**
     * Applies gravity to the altitude.
     *
     * @return {@code true} when an idle entity has come to rest on the ground
     */
    public final boolean stepPhysics() {
        boolean resting = true;
        advanceAnimation();
        // Gravity adds 512 (2 px per tick) to the vertical speed each tick; posZ grows downward.
        velocityY += 512;
        posZ += velocityY;
        int ground;
        boolean bounces;
        if ((flags & 1) != 0) {
            // Flag 1 entities rest at -33280 (130 px up) and stop dead there instead of bouncing.
            ground = -33280;
            bounces = false;
        } else {
            bounces = true;
            ground = 0;
        }
        if (posZ >= ground) {
            posZ = ground;
            if (bounces) {
                // A bounce keeps a quarter of the speed, reversed.
                velocityY >>= 2;
                velocityY = -velocityY;
            } else {
                velocityY = 0;
            }
            // Speeds under about 2 px per tick are zeroed so bouncing ends.
            if (velocityY >> 8 >= -1 && velocityY >> 8 <= 1) {
                velocityY = 0;
            }
        }
        // Only an idle (state 1) entity at rest on its ground counts as resting.
        if (state == 1 && posZ == ground && velocityY == 0) {
            posZ = 0;
            velocityY = 0;
        } else {
            resting = false;
        }
        return resting;
    }

    /**
     * Per-tick AI: status effects, state transitions, targeting and movement.
     */
    public final void tickAi() {
        // Only fighting units run the AI; other kinds take the item branch further down.
        if (kind == 0) {
            if (state == 8) {
                advanceAnimation();
                // Dead units sink and their push offsets fade by half each tick.
                posZ >>= 1;
                pushX >>= 1;
                pushY >>= 1;
                updateAnimation();
            } else {
                int finished = 0;
                // Each lost flag is 1 while an item that claimed this unit carries a type not yet
                // equipped in the matching slot, so the unit walks to it. States 4 and 5 clear
                // them.
                int lostC = lastTargetIdC != -1
                        ? cachedSpot != SpriteManager.sprites[lastTargetIdC].unitType ? 1 : 0 : 0;
                int lostB = lastTargetIdB != -1
                        ? armorIndex != SpriteManager.sprites[lastTargetIdB].unitType ? 1 : 0 : 0;
                int lostA = lastTargetIdA != -1
                        ? weaponIndex != SpriteManager.sprites[lastTargetIdA].unitType ? 1 : 0 : 0;
                if (burnTimer > 0) {
                    // Burn deals 3 damage whenever the timer is a multiple of 60. From 1200 that
                    // is 20 hits, 60 damage; poison from 1200 deals 20 x 10 = 200.
                    if (burnTimer % 60 == 0) {
                        applyDamage(3);
                    }
                    burnTimer--;
                    EffectManager.spawnTrail(posX, posZ, posY + pushY + 4, 12288, 6144, 1, 32, 21845);
                }
                if (poisonTimer > 0) {
                    if (poisonTimer % 60 == 0) {
                        applyDamage(10);
                    }
                    poisonTimer--;
                    EffectManager.spawnTrail(posX, posZ, posY + pushY + 4, 12288, 6144, 1, 47, 32768);
                }
                if (attackTimer > 0) {
                    attackTimer--;
                }
                int nextState;
                stateCheck:
                {
                    if (stunTimer > 0) {
                        stunTimer--;
                        EffectManager.spawnTrail(posX, posZ, posY + pushY + 4, 12288, 6144, 1, 62, 65536);
                        // A stunned unit skips its whole AI every third tick.
                        if (stunTimer % 3 == 0) {
                            nextState = -1;
                            break stateCheck;
                        }
                    }
                    if (slowTimer > 0) {
                        slowTimer--;
                        // A slowed unit keeps a light shake and its AI is skipped.
                        // moveWithKnockback also stops its movement.
                        if (shakeXTicks < 3) {
                            shakeXTicks = 2;
                        }
                        if (!redrawFlag) {
                            pushX -= pushX >> 2;
                            pushY -= pushY >> 2;
                            nextState = -1;
                        } else {
                            nextState = -1;
                        }
                    } else if (Battle.screenState == 19 || unitList == Battle.currentTeam || state == 4
                            || state == 3 && ((flags & 0x20) != 0 || modifiers[10] != 0) && engagedFlag) {
                        advanceAnimation();
                        for (int mod = 1; mod < modifiers.length; mod += 2) {
                            if (modifiers[mod] > 0) {
                                // Durations drop by 16 per tick, so 160 lasts 10 ticks. On expiry
                                // the paired value is cleared, and modifier 9 instead drops flag 4
                                // unless the type has it.
                                modifiers[mod] -= 16;
                                if (modifiers[mod] <= 0) {
                                    if (mod == 9) {
                                        if ((Battle.unitSprites[dataOffset + 19] & 4) == 0) {
                                            flags &= ~4;
                                        }
                                    } else {
                                        modifiers[mod - 1] = 0;
                                    }
                                } else if (mod == 9) {
                                    flags |= 4;
                                }
                            }
                        }
                        if ((flags & 1) != 0 && (state != 3 || idleFlag)) {
                            // Hovering units ease an eighth of the way toward altitude -33280 each
                            // tick.
                            posZ -= posZ - -33280 >> 3;
                        }
                        int shouldMove;
                        int canSeek;
                        decided:
                        {
                            noAction:
                            {
                                // Exits: 'break decided' keeps the values set in the case. 'break
                                // noAction' zeroes nextState, shouldMove and canSeek but keeps
                                // finished and the lost flags. A plain break also clears lostA,
                                // lostB and finished.
                                switch (state) {
                                    case 0:
                                    case 1:
                                        moveSpeed = 0;
                                        canSeek = 1;
                                        nextState = -1;
                                        shouldMove = 0;
                                        finished = 1;
                                        break decided;
                                    case 2: {
                                        // While walking, the unit stands still in this tick's AI;
                                        // movement comes from moveTowardTarget or setMoveGoal
                                        // further down.
                                        moveSpeed = 0;
                                        if (!redrawFlag) {
                                            pushX -= pushX >> 2;
                                            pushY -= pushY >> 2;
                                        }
                                        if (isAnimationDone(this)) {
                                            if ((flags & 2) != 0) {
                                                SoundChannels.allocate(36, 21);
                                            }
                                            if (attackMode == 6) {
                                                targetSpot = -1;
                                            }
                                            finished = 1;
                                        } else {
                                            finished = 0;
                                        }
                                        // Between footstep frames the unit may keep moving and
                                        // searching; the action frame plays a step sound instead.
                                        if (!isActionFrame(this)) {
                                            nextState = -1;
                                            canSeek = 1;
                                            shouldMove = 1;
                                            break decided;
                                        }
                                        SoundChannels.allocate(12, 21);
                                        nextState = -1;
                                        canSeek = 0;
                                        shouldMove = 0;
                                        break decided;
                                    }
                                    case 3:
                                        if (unitType == 6) {
                                            SoundChannels.allocate(23, 21);
                                        }
                                        // A lob launches on its action frame toward the target
                                        // cell from bone 2.
                                        if (attackMode == 5 && isActionFrame(this)) {
                                            activeFlag = false;
                                            int spotX = Battle.cellCenterX(targetSpot);
                                            int spotY = Battle.cellCenterY(targetSpot);
                                            int boneX = (short) (bonePoint(2) >> 16) << 8;
                                            int boneZ = (short) bonePoint(2) << 8;
                                            int angle = FastMath.angleDegrees(spotX - (posX + boneX), spotY - posY);
                                            int effect;
                                            int lift;
                                            if ((flags & 8) != 0) {
                                                effect = 80;
                                                lift = 0;
                                            } else {
                                                effect = SaveManager.bonusTable[weaponIndex * 20 + 5];
                                                int distance = FastMath.distanceSqrt(spotX >> 8, spotY >> 8,
                                                        posX + boneX >> 8, posY >> 8) << 8;
                                                // Nearer cells get a higher launch. For example,
                                                // screenWidth 480 and distance 240 px give -(61440 /
                                                // 3 + 16384) = -36864.
                                                lift = -(((SpriteRenderer.screenWidth << 8) - distance) / 3 + 16384);
                                                // Otherwise the horizontal speed covers the distance
                                                // in about 60 ticks.
                                                spotX = FastMath.sinScaled((long) (distance / 60), angle);
                                                spotY = FastMath.cosScaled((long) (distance / 60), angle);
                                            }
                                            EffectManager.tryAddEffect(boneX + posX, posZ + boneZ, posY, effect, spotX,
                                                    lift, spotY, 436, 65536, 0, boneZ / 60, angle, 192, index);
                                            targetSpot = -1;
                                        } else if (attackMode == 7) {
                                            if (targetIndex == -1) {
                                                finished = 1;
                                            } else {
                                                // attackMode 7 keeps chasing its target at normal
                                                // speed while the attack animation runs.
                                                setMoveGoal(SpriteManager.sprites[targetIndex].posX,
                                                        SpriteManager.sprites[targetIndex].posY, 1);
                                            }
                                        } else if (attackMode == 2 && blockedLeft) {
                                            finished = 1;
                                            pendingAction = 7;
                                            attackCooldown = (weight - modifiers[12]) * scaleFactors[12] >> 8;
                                            clearTarget();
                                        }
                                        // Hovering attackMode 1 units dive: hitTimer holds the
                                        // animation while they close in at triple speed, then
                                        // their altitude averages toward the target's and the
                                        // swing resumes within 5 px.
                                        if (attackMode == 1 && (flags & 1) != 0) {
                                            if (targetIndex == -1) {
                                                idleFlag = true;
                                                hitTimer = 0;
                                            } else {
                                                if (!idleFlag) {
                                                    hitTimer = 2;
                                                    moveTowardTarget(false, 3);
                                                }
                                                if (needsRetarget || idleFlag || retargetFlag || blockedFlag) {
                                                    idleFlag = true;
                                                    posZ = posZ + SpriteManager.sprites[targetIndex].posZ >> 1;
                                                    if (posZ - SpriteManager.sprites[targetIndex].posZ >> 8 >= -5
                                                            && posZ - SpriteManager.sprites[targetIndex].posZ >> 8 < 5) {
                                                        hitTimer = 0;
                                                    }
                                                }
                                            }
                                        }
                                        if (isAnimationDone(this)) {
                                            engagedFlag = false;
                                            finished = 1;
                                            attackCooldown = (weight - modifiers[12]) * scaleFactors[12] >> 8;
                                            // Units other than moveMode 6 or flag 0x4000 drop
                                            // their target after each attack.
                                            if (moveMode != 6 && (flags & 0x4000) == 0) {
                                                clearTarget();
                                                nextState = -1;
                                                shouldMove = 0;
                                                canSeek = 0;
                                                finished = 1;
                                                break decided;
                                            }
                                        }
                                        break noAction;
                                    case 4:
                                        moveSpeed = 0;
                                        lostC = 0;
                                        // The hit reaction lasts until spawnHitSparks' attackTimer
                                        // runs out.
                                        if (attackTimer <= 0) {
                                            nextState = -1;
                                            lostB = 0;
                                            shouldMove = 0;
                                            lostA = 0;
                                            canSeek = 0;
                                            finished = 1;
                                            break decided;
                                        }
                                        break;
                                    case 5:
                                        moveSpeed = 0;
                                        lostC = 0;
                                        if (isAnimationDone(this)) {
                                            if (Battle.screenState != 19) {
                                                nextState = -1;
                                                lostB = 0;
                                                shouldMove = 0;
                                                lostA = 0;
                                                canSeek = 0;
                                                finished = 1;
                                                break decided;
                                            }
                                            // On the battle-end screen, state 5 loops instead of
                                            // returning to idle.
                                            nextState = 5;
                                            lostB = 0;
                                            shouldMove = 0;
                                            lostA = 0;
                                            canSeek = 0;
                                            finished = 0;
                                            break decided;
                                        }
                                        break;
                                    case 6:
                                        moveSpeed = 0;
                                        posZ >>= 1;
                                        if (isAnimationDone(this) && Battle.screenState == 19) {
                                            // Leaves the AI without a state change once the
                                            // animation ends on the battle-end screen.
                                            nextState = -1;
                                            break stateCheck;
                                        }
                                        break noAction;
                                    case 7:
                                        moveSpeed = 0;
                                        canSeek = 0;
                                        // Turning finishes by mirroring the stance, then the unit
                                        // may search again.
                                        if (isAnimationDone(this)) {
                                            toggleStance();
                                            canSeek = 1;
                                            nextState = -1;
                                            shouldMove = 0;
                                            finished = 1;
                                            break decided;
                                        }
                                        nextState = -1;
                                        shouldMove = 0;
                                        finished = 0;
                                        break decided;
                                    default:
                                        break noAction;
                                }
                                nextState = -1;
                                lostB = 0;
                                shouldMove = 0;
                                lostA = 0;
                                canSeek = 0;
                                finished = 0;
                                break decided;
                            }
                            nextState = -1;
                            shouldMove = 0;
                            canSeek = 0;
                        }
                        // An equipped item was taken over: walk back to the unit holding it
                        if (lostA != 0) {
                            pathX = -1;
                            if (speed != 0) {
                                lastTargetX = SpriteManager.sprites[lastTargetIdA].posX;
                                lastTargetY = SpriteManager.sprites[lastTargetIdA].posY;
                                shouldMove = 1;
                            }
                        } else if (lostB != 0) {
                            pathX = -1;
                            if (speed != 0) {
                                lastTargetX = SpriteManager.sprites[lastTargetIdB].posX;
                                lastTargetY = SpriteManager.sprites[lastTargetIdB].posY;
                                shouldMove = 1;
                            }
                        } else if (lostC != 0) {
                            pathX = -1;
                            if (speed != 0) {
                                lastTargetX = SpriteManager.sprites[lastTargetIdC].posX;
                                lastTargetY = SpriteManager.sprites[lastTargetIdC].posY;
                                shouldMove = 1;
                            }
                        } else {
                            // A remembered walk point takes priority over searching.
                            if (lastTargetX != -1 && canSeek != 0) {
                                shouldMove = 1;
                                canSeek = 0;
                                needsRetarget = false;
                                finished = 0;
                            }
                            // Dead targets are dropped, except mid-attack so the swing completes.
                            if (targetIndex != -1 && SpriteManager.sprites[targetIndex].state == 8 && state != 3) {
                                clearTarget();
                            }
                            if (finished != 0) {
                                // A pending action (5 after a kill, 7 after a charger hits an
                                // edge) replaces the return to idle.
                                if (pendingAction != -1) {
                                    nextState = pendingAction;
                                    pendingAction = -1;
                                    shouldMove = 0;
                                    needsRetarget = false;
                                    canSeek = 0;
                                } else {
                                    nextState = 1;
                                }
                            }
                            // Flag 0x1000 units cannot search without a weapon.
                            if ((weaponIndex == -1 && (flags & 0x1000) != 0 ? 0 : canSeek) != 0) {
                                search:
                                {
                                    if (targetIndex == -1 && targetSpot == -1) {
                                        int candidateOk = 1;
                                        int firstPass = 1;
                                        int preferred = 0;
                                        slotIndex = -1;
                                        ignoreTarget = false;
                                        int[] candidates;
                                        int[] spots;
                                        // Flag 8 units pick from their own side using its wound
                                        // map; others pick from the opposing side and its hp map.
                                        if ((flags & 8) != 0) {
                                            candidates = unitList;
                                            spots = woundMap;
                                        } else if (unitList == Battle.allyTeam) {
                                            candidates = Battle.enemyTeam;
                                            spots = Battle.enemyHpMap;
                                        } else {
                                            candidates = Battle.allyTeam;
                                            spots = Battle.allyHpMap;
                                        }
                                        int bestDistance = SpriteRenderer.screenWidth << 8;
                                        int sharedTarget;
                                        // moveMode 7 and chargers share targets and never claim a
                                        // slot around them.
                                        if (moveMode != 7 && attackMode != 2 && attackMode != 7) {
                                            sharedTarget = 0;
                                        } else {
                                            sharedTarget = 1;
                                        }
                                        if (moveMode == 3) {
                                            // moveMode 3 aims at a board cell instead of a unit.
                                            targetSpot = Battle.findTargetInRange(spots, posX, posY, sightRange, 1024);
                                        } else {
                                            int best = -1;
                                            int bestRow = 1000;
                                            int farthestMode = 0;
                                            for (int n = 0; n < candidates.length; n++) {
                                                if (candidates[n] != -1
                                                        && SpriteManager.sprites[candidates[n]].kind == 0) {
                                                    int taken;
                                                    int capacity;
                                                    if (attackMode == 0) {
                                                        taken = SpriteManager.sprites[candidates[n]].slotCountA;
                                                        capacity = SpriteManager.sprites[candidates[n]].slotsA.length;
                                                    } else {
                                                        taken = SpriteManager.sprites[candidates[n]].slotCountB;
                                                        capacity = SpriteManager.sprites[candidates[n]].slotsA.length;
                                                    }
                                                    if (SpriteManager.sprites[candidates[n]].state != 8
                                                            && (taken < capacity || sharedTarget != 0)) {
                                                        switch (moveMode) {
                                                            case 0:
                                                                if ((SpriteManager.sprites[candidates[n]].flags
                                                                        & 1) != 0) {
                                                                    // Modes 0, 1, 2, 5 and 9 prefer one trait. The first
                                                                    // matching unit replaces any pick regardless of
                                                                    // distance; after that, units without the trait are
                                                                    // skipped and matches compete by distance.
                                                                    if (firstPass != 0) {
                                                                        preferred = 1;
                                                                    }
                                                                    firstPass = 0;
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                if (firstPass != 0) {
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                continue;
                                                            case 1:
                                                                if (SpriteManager.sprites[candidates[n]].attackMode
                                                                        == 0) {
                                                                    if (firstPass != 0) {
                                                                        preferred = 1;
                                                                    }
                                                                    firstPass = 0;
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                if (firstPass != 0) {
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                continue;
                                                            case 2:
                                                                if (SpriteManager.sprites[candidates[n]].attackMode
                                                                        == 1) {
                                                                    if (firstPass != 0) {
                                                                        preferred = 1;
                                                                    }
                                                                    firstPass = 0;
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                if (firstPass != 0) {
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                continue;
                                                            case 4:
                                                                firstPass = 0;
                                                                candidateOk = 1;
                                                                break;
                                                            case 5:
                                                                if (SpriteManager.sprites[candidates[n]].attackMode
                                                                        == 2) {
                                                                    if (firstPass != 0) {
                                                                        preferred = 1;
                                                                    }
                                                                    firstPass = 0;
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                if (firstPass != 0) {
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                continue;
                                                            case 6:
                                                                // moveMode 6 never searches; it only gets targets by
                                                                // retaliating in strikeTarget.
                                                                break search;
                                                            case 7:
                                                                // Most damaged unit
                                                                if (SpriteManager.sprites[candidates[n]].maxHp
                                                                        - SpriteManager.sprites[candidates[n]].hp
                                                                        != 0) {
                                                                    // Picks the unit missing the most hp, with later
                                                                    // units winning ties; healthy units are ignored.
                                                                    if (best != -1) {
                                                                        if (SpriteManager.sprites[candidates[n]].maxHp
                                                                                - SpriteManager.sprites[candidates[n]].hp
                                                                                >= SpriteManager.sprites[best].maxHp
                                                                                - SpriteManager.sprites[best].hp) {
                                                                            best = candidates[n];
                                                                            firstPass = 0;
                                                                        }
                                                                        continue;
                                                                    }
                                                                    best = candidates[n];
                                                                }
                                                                continue;
                                                            case 8:
                                                                // moveMode 8 turns the distance test below into a
                                                                // search for the farthest unit.
                                                                farthestMode = 1;
                                                                break;
                                                            case 9:
                                                                if ((SpriteManager.sprites[candidates[n]].flags
                                                                        & 0x10) != 0) {
                                                                    if (firstPass != 0) {
                                                                        preferred = 1;
                                                                    }
                                                                    firstPass = 0;
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                if (firstPass != 0) {
                                                                    candidateOk = 1;
                                                                    break;
                                                                }
                                                                continue;
                                                            case 10:
                                                                // moveMode 10 ranks full-health units by maxHp and
                                                                // wounded ones by remaining hp, mostly without the
                                                                // distance test.
                                                                if (SpriteManager.sprites[candidates[n]].maxHp
                                                                        == SpriteManager.sprites[candidates[n]].hp) {
                                                                    if (best != -1) {
                                                                        if (SpriteManager.sprites[candidates[n]].maxHp
                                                                                > SpriteManager.sprites[best].maxHp) {
                                                                            best = candidates[n];
                                                                            firstPass = 0;
                                                                            break;
                                                                        }
                                                                        if (SpriteManager.sprites[candidates[n]].maxHp
                                                                                == SpriteManager.sprites[best].maxHp) {
                                                                            candidateOk = 1;
                                                                        }
                                                                        break;
                                                                    }
                                                                    best = candidates[n];
                                                                    continue;
                                                                }
                                                                if (best != -1) {
                                                                    if (SpriteManager.sprites[candidates[n]].hp
                                                                            > SpriteManager.sprites[best].hp) {
                                                                        best = candidates[n];
                                                                    }
                                                                    continue;
                                                                }
                                                                best = candidates[n];
                                                                continue;
                                                            default:
                                                                break;
                                                        }
                                                        if (candidateOk != 0 || firstPass != 0 || preferred != 0
                                                                || farthestMode != 0) {
                                                            int dy = SpriteManager.sprites[candidates[n]].posY
                                                                    - posY >> 8;
                                                            // Vertical gaps are bucketed: dy 40 gives 0 and dy
                                                            // 50 gives 1. A smaller bucket wins first, then a
                                                            // smaller horizontal distance.
                                                            int rowDistance = dy * dy / 2200;
                                                            if (farthestMode != 0) {
                                                                int distance = FastMath.squaredDistance(posX >> 8,
                                                                        posY >> 8,
                                                                        SpriteManager.sprites[candidates[n]].posX >> 8,
                                                                        SpriteManager.sprites[candidates[n]].posY >> 8);
                                                                if (best == -1 || distance > bestDistance
                                                                        || distance == bestDistance
                                                                        && rowDistance >> 4 >= bestRow >> 4) {
                                                                    best = candidates[n];
                                                                    bestDistance = distance;
                                                                }
                                                            } else if (rowDistance <= bestRow || best == -1
                                                                    || preferred != 0) {
                                                                int distance = FastMath.squaredDistance(posX >> 8, 0,
                                                                        SpriteManager.sprites[candidates[n]].posX >> 8,
                                                                        0);
                                                                if (!(rowDistance == bestRow && preferred == 0
                                                                        && bestDistance < distance)) {
                                                                    best = candidates[n];
                                                                    bestRow = rowDistance;
                                                                    bestDistance = distance;
                                                                }
                                                            }
                                                            preferred = 0;
                                                            candidateOk = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            targetIndex = best;
                                            // Claim a free attack slot around the chosen target
                                            if (targetIndex != -1 && sharedTarget == 0) {
                                                if (attackMode == 0) {
                                                    // Claims the first free slot around the target; if
                                                    // none is free, slotIndex stays -1.
                                                    for (int n = 0; n < SpriteManager.sprites[targetIndex].slotsA.length;
                                                            n++) {
                                                        if (SpriteManager.sprites[targetIndex].slotsA[n] == -1) {
                                                            SpriteManager.sprites[targetIndex].slotsA[n] = (byte) index;
                                                            slotIndex = n;
                                                            SpriteManager.sprites[targetIndex].slotCountA++;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    for (int n = 0; n < SpriteManager.sprites[targetIndex].slotsB.length;
                                                            n++) {
                                                        if (SpriteManager.sprites[targetIndex].slotsB[n] == -1) {
                                                            SpriteManager.sprites[targetIndex].slotsB[n] = (byte) index;
                                                            slotIndex = n;
                                                            SpriteManager.sprites[targetIndex].slotCountB++;
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (sharedTarget != 0) {
                                                slotIndex = -1;
                                            }
                                        }
                                    }
                                }
                                // A charger with nothing to hit goes idle.
                                if (targetIndex == -1 && attackMode == 2) {
                                    shouldMove = 0;
                                    nextState = 1;
                                } else if (stance != chooseStance() && (targetIndex != -1 || targetSpot != -1)
                                        && targetIndex != index) {
                                    if (speed != 0) {
                                        shouldMove = 0;
                                        nextState = 7;
                                    } else {
                                        shouldMove = 0;
                                        nextState = 1;
                                        clearTarget();
                                    }
                                } else if (targetIndex != -1 || targetSpot != -1) {
                                    int charging;
                                    // Cooldown drains on area attacks, or while a shooter with
                                    // nonzero damage is still active.
                                    if (targetSpot != -1) {
                                        charging = 1;
                                    } else if (attackCooldown > 0 && activeFlag
                                            && (rangeStat + modifiers[6]) * scaleFactors[6] >> 8 != 0) {
                                        charging = 1;
                                    } else {
                                        charging = 0;
                                    }
                                    int attackNow;
                                    if (attackMode != 2 && attackMode != 7) {
                                        if (!needsRetarget) {
                                            // An arrived unit (needsRetarget) attacks at once. In
                                            // range, flag 0x40 units also need to be blocked
                                            // against an edge.
                                            if (isTargetInRange()
                                                    && ((flags & 0x40) == 0 || blockedLeft || blockedDown
                                                    || blockedFlag)) {
                                                if (charging != 0) {
                                                    attackCooldown -= 16;
                                                }
                                                // Being blocked lets the attack start before the
                                                // cooldown runs out.
                                                attackNow = !blockedFlag && attackCooldown > 0 ? 0 : 1;
                                            } else {
                                                shouldMove = 1;
                                                attackNow = 0;
                                            }
                                        } else {
                                            attackNow = 1;
                                        }
                                    } else {
                                        attackNow = 1;
                                    }
                                    if (attackNow != 0) {
                                        shouldMove = 0;
                                        moveSpeed = 0;
                                        if (charging != 0) {
                                            attackCooldown -= 16;
                                        }
                                        if (attackCooldown <= 0) {
                                            attackCooldown = 0;
                                            nextState = 3;
                                            // A diving hover unit remembers where it started so it
                                            // flies back afterwards.
                                            if ((flags & 1) != 0 && attackMode == 1) {
                                                lastTargetX = posX;
                                                lastTargetY = posY;
                                            }
                                            if (attackMode == 2) {
                                                setMoveGoal(SpriteManager.sprites[targetIndex].posX,
                                                        SpriteManager.sprites[targetIndex].posY, 1);
                                            }
                                        } else if ((flags & 2) == 0) {
                                            nextState = 1;
                                        }
                                    }
                                }
                            }
                            // Flag 2 walkers keep advancing whenever they are not attacking or
                            // turning.
                            if ((flags & 2) != 0 && nextState != 3 && nextState != 2 && nextState != 7 && state != 2
                                    && state != 7 && state != 3) {
                                shouldMove = 1;
                            }
                        }
                        if (shouldMove != 0) {
                            if (lastTargetX != -1) {
                                // Remembered points are walked at double speed.
                                setMoveGoal(lastTargetX, lastTargetY, 2);
                            } else if ((flags & 2) != 0) {
                                if (pathX == -1) {
                                    int spot;
                                    if (unitList == Battle.allyTeam) {
                                        // Flag 2 walkers head for the nearest opposing cell within
                                        // reachRange and then move at a fixed 2304 (9 px per
                                        // tick).
                                        spot = Battle.findNearestTarget(Battle.enemyHpMap, posX, posY, reachRange);
                                    } else {
                                        spot = Battle.findNearestTarget(Battle.allyHpMap, posX, posY, reachRange);
                                    }
                                    if (spot != -1) {
                                        pathX = Battle.cellCenterX(spot);
                                        pathY = Battle.cellCenterY(spot);
                                        needsRetarget = false;
                                    }
                                }
                                if (pathX != -1) {
                                    if (needsRetarget && !blockedFlag) {
                                        needsRetarget = true;
                                    } else {
                                        setMoveGoal(pathX, pathY, 0);
                                        moveSpeed = 2304;
                                    }
                                } else {
                                    needsRetarget = true;
                                }
                            } else if (targetIndex != -1 || targetSpot != -1) {
                                moveTowardTarget(true, 1);
                            }
                            if (!needsRetarget) {
                                // The walk animation restarts only after the current one finishes.
                                if (state != 2 || isAnimationDone(this)) {
                                    nextState = 2;
                                }
                            } else {
                                // On arrival, the remembered points are cleared, and a unit that
                                // had walked to a remembered point also drops its target.
                                if (lastTargetX != -1) {
                                    needsRetarget = false;
                                    clearTarget();
                                }
                                lastTargetY = -1;
                                lastTargetX = -1;
                                pathY = -1;
                                pathX = -1;
                            }
                        }
                    } else {
                        nextState = -1;
                    }
                }
                if (nextState != -1) {
                    setState(nextState, false);
                }
            }
        } else if (state != 8 && unitList == Battle.currentTeam) {
            // Items of the active side equip their claimed unit when within both half-widths plus
            // 48 px; types 13 and 11 only animate.
            if (unitType != 13 && unitType != 11) {
                if (targetIndex != -1) {
                    int reach = (width >> 1) + (SpriteManager.sprites[targetIndex].width >> 1) + 48;
                    if (FastMath.squaredDistance(posX >> 8, posY >> 8,
                            SpriteManager.sprites[targetIndex].posX + SpriteManager.sprites[targetIndex].pushX >> 8,
                            SpriteManager.sprites[targetIndex].posY + SpriteManager.sprites[targetIndex].pushY >> 8)
                            <= reach * reach) {
                        // Picked up: swap this item into the unit's equipment
                        SpriteManager.sprites[targetIndex].clearTarget();
                        int oldArmor = SpriteManager.sprites[targetIndex].armorIndex;
                        int oldWeapon = SpriteManager.sprites[targetIndex].weaponIndex;
                        Unit target = SpriteManager.sprites[targetIndex];
                        target.weaponIndex = SaveManager.chanceTable[target.unitType * 7 + 1];
                        if (target.weaponIndex != -1) {
                            target.removeItemBonus(target.weaponIndex);
                            target.weaponSpriteId = -1;
                            target.weaponIndex = -1;
                        }
                        Unit holder = SpriteManager.sprites[targetIndex];
                        if (holder.armorIndex != -1) {
                            holder.removeItemBonus(holder.armorIndex);
                            holder.armorSpriteId = -1;
                            holder.armorIndex = -1;
                        }
                        // The slot from targetPriority receives this item's type (0 weapon, 1
                        // armor, 2 cachedSpot); the other slots keep their previous items.
                        switch (targetPriority) {
                            case 0:
                                SpriteManager.sprites[targetIndex].armorIndex = oldArmor;
                                SpriteManager.sprites[targetIndex].weaponIndex = unitType;
                                break;
                            case 1:
                                SpriteManager.sprites[targetIndex].armorIndex = unitType;
                                SpriteManager.sprites[targetIndex].weaponIndex = oldWeapon;
                                break;
                            case 2:
                                // Type 10 in the third slot also makes the unit big (flag 4).
                                if (unitType == 10) {
                                    SoundChannels.allocate(27, 5);
                                    SpriteManager.sprites[targetIndex].flags |= 4;
                                    EffectManager.spawnDust(SpriteManager.sprites[targetIndex].posX,
                                            SpriteManager.sprites[targetIndex].posZ,
                                            SpriteManager.sprites[targetIndex].posY, 12288, 16, 53, 54, 196608);
                                }
                                SpriteManager.sprites[targetIndex].armorIndex = oldArmor;
                                SpriteManager.sprites[targetIndex].weaponIndex = oldWeapon;
                                SpriteManager.sprites[targetIndex].cachedSpot = unitType;
                                break;
                            default:
                                break;
                        }
                        if (SaveManager.bonusTable[unitType * 20 + 1] != animationOf(this)) {
                            setAnimation(SaveManager.bonusTable[unitType * 20 + 1]);
                            EffectManager.tryAddEffect(posX, posZ, posY + 1, 43, 0, 0, 0, 0, 65536, 0, 0,
                                    Battle.tickCount & 0xff, 0, 0);
                        }
                        // The weapon is loaded before the armor.
                        SpriteManager.sprites[targetIndex].loadWeapon();
                        SpriteManager.sprites[targetIndex].loadArmor();
                        // Idle, walking or hit units play the state 5 pickup animation.
                        if (SpriteManager.sprites[targetIndex].state == 1 || SpriteManager.sprites[targetIndex].state == 2
                                || SpriteManager.sprites[targetIndex].state == 0
                                || SpriteManager.sprites[targetIndex].state == 4) {
                            SpriteManager.sprites[targetIndex].setState(5, false);
                        }
                        Unit receiver = SpriteManager.sprites[targetIndex];
                        SpriteManager.sprites[targetIndex].lastTargetY = -1;
                        receiver.lastTargetX = -1;
                        // The item drops out of collision and becomes dead, so it does not equip
                        // again.
                        statusFlags &= ~8;
                        state = 8;
                    }
                }
            } else {
                setAnimation(SaveManager.bonusTable[unitType * 20 + 1]);
            }
            advanceAnimation();
        }
        if (shakeXTicks > 0) {
            // The shake alternates sign every tick with a shrinking size. For example, 4 ticks
            // give offsets of 4, 3, 2 and 1 px on alternating sides.
            shakeOffsetX = -shakeOffsetX;
            if (shakeOffsetX > 0) {
                shakeOffsetX = shakeXTicks << 8;
            } else {
                shakeOffsetX = -shakeXTicks << 8;
            }
            shakeXTicks--;
        }
        if (shakeYTicks > 0) {
            shakeOffsetY = -shakeOffsetY;
            if (shakeOffsetY > 0) {
                shakeOffsetY = shakeYTicks << 8;
            } else {
                shakeOffsetY = -shakeYTicks << 8;
            }
            shakeYTicks--;
        }
    }

    /**
     * Animates kind 2 and kind 3 objects while they are being placed. kind 2 eases its shown hp
     * halfway toward maxHp each tick, and kind 3 eases its scale toward 65536 when not selected.
     * The selected object is held on frame 0 (kind 2) or its own animation (kind 3).
     */
    public final void tickSpawn() {
        int animation = stateTableBase;
        int frame;
        if (kind == 2) {
            // For example, hp 0 with maxHp 100 shows 50, 75, 87 and so on.
            hp = maxHp + hp >> 1;
            if ((statusFlags & 4) == 0) {
                if (BattleScreen.selected != index) {
                    advanceFrame();
                    frame = -1;
                } else {
                    frame = 0;
                }
            } else {
                frame = -1;
            }
        } else {
            if (kind != 3) {
                return;
            }
            if (BattleScreen.selected != index) {
                scale = 65536 + scale >> 1;
                animation = 1682;
                frame = unitType;
            } else {
                frame = -1;
            }
        }
        if (animationOf(this) != animation) {
            setAnimation(animation);
        }
        if (frame != -1) {
            setFrame(frame);
        }
    }

    /**
     * Runs the death sequence: global pause timers, sounds by the type's height column, side
     * statistics, effects and drops. The unit is then forced into state 8.
     */
    public final void die() {
        Battle.delayTimer = 30;
        Battle.pendingSteps = 0;
        Battle.freezeFrames = 12;
        attackTimer = 0;
        clearTarget();
        SoundChannels.allocate(35, 5);
        switch (Battle.unitSprites[dataOffset + 18]) {
            case 1:
                SoundChannels.allocate(53, 5);
                break;
            case 2:
                SoundChannels.allocate(41, 5);
                break;
            case 3:
                SoundChannels.allocate(42, 5);
                break;
            default:
                SoundChannels.allocate(41, 5);
                break;
        }
        // Losing a promoted unit sets the retreat flag of its side.
        if ((flags & 0x10) != 0) {
            if (unitList == Battle.allyTeam) {
                Battle.leftRetreat = true;
            } else {
                Battle.rightRetreat = true;
            }
        }
        if (unitList != Battle.activeTeam) {
            SaveManager.incrementLong1276(Battle.battleData);
        } else {
            SaveManager.pendingLosses++;
            SaveManager.incrementLong1284(Battle.battleData);
        }
        if (unitList == Battle.allyTeam) {
            Battle.allyDeaths++;
        } else {
            Battle.enemyDeaths++;
        }
        SpriteRenderer.frameCounter = 6;
        EffectManager.tryAddEffect(posX, -10, posY, 20, 0, 0, 0, 0, getScaledSize(), 0, 0, 0, 0, 0);
        EffectManager.tryAddEffect(posX, posZ, posY, (Battle.tickCount & 1) + 17, 0, 0, 0, 0, getScaledSize(), 0, 0,
                0, 0, 0);
        EffectManager.spawnDebris(posX, posZ, posY + pushY + 4, bodyWidth << 8, bodyHeight << 8,
                getScaledSize() * 256);
        if (SaveManager.hasMask(1, Battle.battleData) && Battle.stageId != 7 && Battle.gameMode != 1) {
            int z = posY + pushY + 4;
            // Drops are a random count below the width in half cells. A one-cell-wide unit gives
            // 2, so 0 or 1 drop; a width under half a cell gives none.
            int dropRange = width * 2 / BattleScreen.cellSize;
            int drops;
            if (dropRange == 0) {
                drops = 0;
            } else {
                int roll = Math.abs(FastMath.nextRandom());
                drops = roll % dropRange;
            }
            EffectManager.spawnBurst(posX, posZ, z, bodyWidth << 8, bodyHeight << 8, drops, unitType);
        }
        attackCooldown = 30;
        // Forced so the state is applied even though die can be reached from any state.
        setState(8, true);
    }

    /**
     * Applies knockback and walking movement and clamps to the field.
     *
     * @return always 0
     */
    @Override
    public final int moveWithKnockback() {
        // The block flags are cleared first so they describe only this tick's clamps.
        redrawFlag = false;
        retargetFlag = false;
        blockedFlag = false;
        blockedLeft = false;
        blockedDown = false;
        // statusFlags bit 2 or an active slow freezes all movement, knockback included.
        if ((statusFlags & 2) == 0 && slowTimer <= 0) {
            posX += knockbackX;
            posY += knockbackY;
            // Knockback decays to 256/350 of itself each tick. For example, 1000 becomes 731.
            knockbackX = (knockbackX << 8) / 350;
            knockbackY = (knockbackY << 8) / 350;
            // Only the side whose turn it is walks; others move only by knockback.
            if (unitList == Battle.currentTeam) {
                velocityX = FastMath.sinScaled((long) moveSpeed, heading);
                velocityY = FastMath.cosScaled((long) moveSpeed, heading);
                if (stunTimer > 0) {
                    velocityX >>= 1;
                    velocityY >>= 1;
                }
                posX += velocityX;
                posY += velocityY;
            }
            // blockedLeft is set when the unit is pressed against the edge it faces: stance 8 at
            // the left, stance 2 at the right.
            if (posX < 0) {
                posX = 0;
                blockedFlag = true;
                if (stance == 8) {
                    blockedLeft = true;
                }
            } else if (posX > SpriteRenderer.screenWidth << 8) {
                if (stance == 2) {
                    blockedLeft = true;
                }
                posX = SpriteRenderer.screenWidth << 8;
                blockedFlag = true;
            }
            if (posY < 0) {
                blockedDown = true;
                posY = 0;
                blockedFlag = true;
            } else if (posY > 90112) {
                blockedDown = true;
                posY = 90112;
                blockedFlag = true;
            }
        }
        return 0;
    }

    /**
     * Applies pending area effects and triggers the attack on the action frame of state 3.
     */
    public final void tickEffects() {
        if (pendingEffect) {
            int area;
            // Area: 144 px for effect 80, 96 px otherwise.
            if (effectType == 80) {
                area = 144;
            } else {
                area = 96;
            }
            int[] victims;
            if ((flags & 8) != 0) {
                victims = unitList;
            } else if (unitList == Battle.allyTeam) {
                victims = Battle.enemyTeam;
            } else {
                victims = Battle.allyTeam;
            }
            if ((flags & 8) != 0) {
                Battle.pushUnitsAway(effectX, effectY, index, area, victims, false);
                Battle.pushUnitsAway(effectX, effectY, index, area, victims, true);
            } else if (effectPosY > -1280) {
                Battle.pushUnitsAway(effectX, effectY, index, area, victims, true);
            } else {
                Battle.pushUnitsAway(effectX, effectY, index, area, victims, false);
            }
            pendingEffect = false;
            hasEffect = false;
            effectY = -1;
            effectPosY = -1;
            effectX = -1;
            effectType = -1;
        } else if (hasEffect) {
            int[] victims;
            if (unitList == Battle.allyTeam) {
                victims = Battle.enemyTeam;
            } else {
                victims = Battle.allyTeam;
            }
            int area;
            // Effects 50 and 49 raise dust with areas 48 and 96; any other type explodes.
            if (effectType == 50) {
                EffectManager.spawnDust(effectX, 0, effectY, 12288, 10, 53, 54, 65536);
                area = 48;
            } else if (effectType == 49) {
                EffectManager.spawnDust(effectX, 0, effectY, 24576, 10, 32, 33, 65536);
                area = 96;
            } else {
                area = 96;
                EffectManager.spawnExplosion(effectX, effectPosY, effectY);
            }
            if ((flags & 8) != 0) {
                Battle.pushUnitsAway(effectX, effectY, index, area, victims, false);
            }
            Battle.pushUnitsAway(effectX, effectY, index, area, victims, true);
            pendingEffect = false;
            hasEffect = false;
            effectY = -1;
            effectPosY = -1;
            effectX = -1;
            effectType = -1;
        }
        if (state != 8) {
            switch (state) {
                case 3:
                    // The attack fires once per animation, on its action frame, and only with a
                    // target.
                    if (targetIndex == -1 && targetSpot == -1 || attackingFlag || !isActionFrame(this)) {
                        break;
                    }
                    if (weaponIndex != -1) {
                        SoundChannels.allocate(SaveManager.bonusTable[weaponIndex * 20 + 6], 5);
                    }
                    switch (unitType) {
                        case 1:
                            SoundChannels.allocate(11, 5);
                            break;
                        case 12:
                            // Type 12 falls through to the sounds of type 5 and then type 2.
                            SoundChannels.allocate(7, 69);
                            // falls through
                        case 5:
                            SoundChannels.allocate(11, 5);
                            // falls through
                        case 2:
                        case 13:
                            SoundChannels.allocate(29, 5);
                            break;
                        case 3:
                            SoundChannels.allocate(51, 5);
                            break;
                        case 11:
                            SoundChannels.allocate(24, 5);
                            break;
                        default:
                            SoundChannels.allocate(24, 21);
                            break;
                    }
                    // Charge and lob modes strike elsewhere (resolveContact and tickAi).
                    switch (attackMode) {
                        case 2:
                        case 5:
                        case 7:
                            break;
                        case 3: {
                            int projectile = (flags & 8) != 0 ? 79 : 25;
                            attackingFlag = true;
                            int aim = FastMath.angleDegrees(SpriteManager.sprites[targetIndex].posX - posX,
                                    SpriteManager.sprites[targetIndex].posY - posY);
                            // The shot tilts along the line from bone 1 to bone 2.
                            int tilt = FastMath.angleDegrees(bonePositions[4] - bonePositions[2],
                                    bonePositions[5] - bonePositions[3]);
                            activeFlag = false;
                            EffectManager.tryAddEffect(posX + bonePositions[4], posZ + bonePositions[5], posY,
                                    projectile, targetIndex, 0, 0, 8192, 65536, 0, 0, aim, tilt, index);
                            break;
                        }
                        case 6: {
                            attackingFlag = true;
                            int spotX = Battle.cellCenterX(targetSpot);
                            int spotY = Battle.cellCenterY(targetSpot);
                            EffectManager.spawnExplosion(spotX, 0, spotY);
                            int[] victims;
                            if (unitList == Battle.allyTeam) {
                                victims = Battle.enemyTeam;
                            } else {
                                victims = Battle.allyTeam;
                            }
                            Battle.pushUnitsAway(spotX, spotY, index, 96, victims, true);
                            Battle.pushUnitsAway(spotX, spotY, index, 96, victims, false);
                            break;
                        }
                        default: {
                            attackingFlag = true;
                            // A target that moved out of reach clears arrival, so the AI walks
                            // again.
                            if (!isTargetInRange()) {
                                needsRetarget = false;
                                break;
                            }
                            // A target more than 15 px higher (smaller posZ) takes only 1 damage
                            // from close-range modes, unless this unit hovers or is big.
                            boolean elevated = SpriteManager.sprites[targetIndex].posZ + 3840 < posZ
                                    && (flags & 5) == 0 && attackMode != 0 && attackMode != 3 && attackMode != 5
                                    && attackMode != 6;
                            if (SpriteManager.sprites[targetIndex].strikeTarget(this, true, elevated)) {
                                pendingAction = 5;
                            }
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void updateScreenPosition() {
        // The push offset is clamped to 32 px either way.
        int clampedX = pushX;
        if (clampedX < -8192) {
            clampedX = -8192;
        } else if (clampedX > 8192) {
            clampedX = 8192;
        }
        pushX = clampedX;
        int clampedY = pushY;
        pushY = clampedY >= -8192 ? clampedY > 8192 ? 8192 : clampedY : -8192;
        depthScale = Battle.shadeForY(posY + pushY);
        int blendTo;
        int blendFrom;
        if (unitList == Battle.currentTeam) {
            blendTo = -1;
            blendFrom = paletteA;
            displayId = spriteId;
        } else {
            blendTo = paletteA;
            blendFrom = paletteB;
            displayId = 4001;
        }
        // The colour blends by vertical position from 0 at the top to 256 at the bottom of the
        // screen.
        depthSort = SpriteRenderer.blendColors(blendFrom, blendTo, posY * 256 / (SpriteRenderer.screenHeight << 8));
        // The perspective scale applies only to the horizontal field position; shake, camera and
        // board scroll are added after it.
        screenX = Battle.toScreenWidth(posX + pushX, depthScale) + shakeOffsetX + (SpriteRenderer.cameraX << 8);
        screenY = Battle.zoomForY(posY + pushY);
        screenZ = Battle.scaleFixed(posZ + shakeOffsetY, depthScale) + (SpriteRenderer.cameraY << 8);
        screenY += BattleScreen.scrollY << 8;
        if (unitList == Battle.allyTeam) {
            screenX += BattleScreen.scrollX << 8;
        } else {
            screenX += BattleScreen.panelScrollX << 8;
        }
        int size = getScaledSize();
        drawScaleX = (scaleX * size >> 8) * depthScale;
        drawScaleY = (size * scaleY >> 8) * depthScale;
        // Promotion and fighting kinds each add 20 percent, so a promoted unit draws at 144
        // percent.
        if ((flags & 0x10) != 0) {
            drawScaleX = drawScaleX * 120 / 100;
            drawScaleY = drawScaleY * 120 / 100;
        }
        if (kind == 0) {
            drawScaleX = drawScaleX * 120 / 100;
            drawScaleY = drawScaleY * 120 / 100;
        }
        // Squash and stretch while the hit timer runs
        int wobble = FastMath.sinScaled((long) (attackTimer * 800), attackTimer * 17);
        drawScaleX += wobble;
        drawScaleY -= wobble;
        // Zoom is in 256ths, removed by the shift that follows.
        drawScaleX *= BattleScreen.zoom;
        drawScaleY *= BattleScreen.zoom;
        drawScaleX >>= 8;
        drawScaleY >>= 8;
        updateBonePositions();
    }

    /**
     * Computes flat board coordinates without perspective: the fixed-point position plus one cell
     * and the board scroll. Kinds 0 and 1 draw at 1.0 (65536) except in pendingState 3; other
     * kinds use their own scale. The bones are refreshed for these scales.
     */
    public final void updatePosition() {
        depthSort = -1;
        screenX = posX + shakeOffsetX + (BattleScreen.cellSize << 8);
        screenY = posY + shakeOffsetY + (BattleScreen.cellSize << 8);
        screenZ = posZ;
        screenY += BattleScreen.scrollY << 8;
        if (unitList == Battle.allyTeam) {
            screenX += BattleScreen.scrollX << 8;
        } else {
            screenX += BattleScreen.panelScrollX << 8;
        }
        if (kind < 2 && GameSurfaceView.pendingState != 3) {
            drawScaleX = 65536;
            drawScaleY = 65536;
        } else {
            drawScaleX = drawScaleY = scale;
        }
        updateBonePositions();
    }

    /**
     * Stops a unit where it stands at the end of a round: drops its target and its walk speed.
     */
    public final void stopMoving() {
        clearTarget();
        moveSpeed = 0;
    }
}
