/*
 * Runs text scripts in a dimmed panel. initState resets the script state, loads two sound
 * resources and creates the cursor component. It also reads layout offsets from the animation
 * behind soundHandles[30], so it must run before drawPanel. updateScript is called each tick:
 * while a pager is open it advances pages and handles taps, otherwise it starts a queued or
 * pending script once waitTicks runs out. All state lives in static fields shared by the three
 * methods.
 */
package com.Game.events;

import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.cache.ResourceCache;
import com.Game.battle.Battle;
import com.Game.battle.Dispatcher;
import com.Game.battle.RoutePlayer;
import com.Game.common.GameCallbacks;
import com.bravotix.PointerTracker;
import com.bravotix.SpriteRenderer;
import com.bravotix.TileMap;
import com.bravotix.assets.Assets;
import com.ui.assets.Collision;
import com.bravotix.text.TextRenderer;
import com.calnodor.font.FontRenderer;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;

final public class ScriptRunner implements GameCallbacks {

    /**
     * Taken as the registry's next index just before createComponent, and used afterwards to reach
     * the cursor component.
     */
    public static int cursorSlot;

    /**
     * Script waiting to start; -1 means none, and only ids 460 to 1379 start text.
     */
    public static int activeScript;

    /**
     * Set to 180 when a script is dequeued or toggleFlag succeeds, and to 0 on a tap or at text
     * end; toggleFlag is tried only while it is at most 0.
     */
    public static int idleFrames;

    /**
     * Counted down once per updateScript call while no pager is open.
     */
    public static int waitTicks;

    public static int pendingTarget;

    public static int savedTarget;

    public static int spriteId;

    /**
     * Integer x,y pairs from the animation's table: 2-3 text origin, 4 scroll target, 5 sprite y
     * offset, 8-9 page cue, 10-11 cursor.
     */
    public static int[] layoutOffsets;

    public static int boundWidth;

    public static int boundHeight;

    public static int boundLeft;

    public static int boundTop;

    /**
     * Script waiting to replace activeScript on the next update with no pager open.
     */
    public static int queuedScript;

    public static int cooldownTicks;

    public static void initState() {
        cooldownTicks = 0;
        pendingTarget = 0;
        // -1 is the empty queue, which leaves the start script below to run.
        queuedScript = -1;
        idleFrames = 0;
        TextRenderer.reset();
        // With cycleLength -1 the start script is -1 (none); otherwise it is cycleLength plus 460,
        // so 5 gives 465, inside the range updateScript starts as text.
        activeScript = 0 + TileMap.cycleLength + (TileMap.cycleLength != -1 ? 460 : 0);
        waitTicks = 0;
        spriteId = 33;
        SpriteManager.loadSound(30, 30, 0);
        SpriteManager.loadSound(26, 26, 0);
        cursorSlot = ComponentRegistry.currentIndex + 1;
        ComponentRegistry.createComponent(33, SpriteManager.soundHandles, true);
        ComponentRegistry.components[cursorSlot].height = 40;
        ComponentRegistry.components[cursorSlot].posX = SpriteRenderer.screenWidth - 100;
        ComponentRegistry.components[cursorSlot].posY = 64;
        int chunkHandle = SpriteManager.soundHandles[30];
        Collision animPreview = new Collision();
        animPreview.imageData = (byte[]) Assets.resources[chunkHandle];
        animPreview.setAnimation(0);
        // The preview is drawn once at 0,0 with a null drawer before its frame size and bounds are
        // read.
        animPreview.drawAt(null, 0, 0);
        boundWidth = animPreview.frameWidth;
        boundHeight = animPreview.frameHeight;
        boundLeft = animPreview.boundsX;
        boundTop = animPreview.boundsY;
        int subFrameCount = Collision.boneCount(animPreview);
        if (subFrameCount > 0) {
            // Two ints per bone, one x and one y.
            layoutOffsets = new int[subFrameCount * 2];
            animPreview.readTable(layoutOffsets, 0);
            // Offsets are read in fixed point; keep only the integer part
            int i = 0;
            do {
                if (i >= subFrameCount) {
                    break;
                }
                int b = i * 2;
                // Shifting right by 8 drops eight fraction bits; 4736 (0x1280) becomes 18.
                layoutOffsets[b + 0] >>= 8;
                b = i * 2;
                layoutOffsets[b + 1] >>= 8;
                i++;
            } while (true);
        }
        // scrollX is the x gap from the text origin to pair 3; offsets 40 and 12 give 28.
        TextRenderer.scrollX = layoutOffsets[6] - ((layoutOffsets[2]));
        animPreview.release();
        waitTicks = 0;
    }

    /**
     * While pagerState is not -1, the screen is dimmed with black at alpha 172. Text and sprites are
     * drawn only when layoutFlags bits 1 and 2 are set and pagerState is 5.
     */
    public static void drawPanel(GlDrawer g, int drawX, int drawY) {
        boolean panelOpen = TextRenderer.pagerState != -1;
        if (panelOpen) {
            GlDrawer.drawQuadAlpha(g, SpriteRenderer.originX, SpriteRenderer.originY, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, 0xff000000, 172);
            int animClock = SpriteRenderer.savedLoopCount;
            if ((TextRenderer.layoutFlags & 1) != 0 && (TextRenderer.layoutFlags & 2) != 0) {
                if (TextRenderer.pagerState != 5) {
                    int i = boundTop;
                } else {
                    FontRenderer.strings = TextRenderer.textLines;
                    int pageIdx = TextRenderer.pageIndex;
                    // Clamps to the last page; index 3 of 3 pages draws page 2.
                    if (pageIdx >= TextRenderer.pageTotal) {
                        pageIdx = TextRenderer.pageTotal - 1;
                    }
                    // The first layoutText call uses a null drawer; the call that passes g comes
                    // after the sprites.
                    TextRenderer.layoutText(null, 0, 0, pageIdx);
                    int drawY2 = drawY + layoutOffsets[5];
                    // scrollY moves halfway to layoutOffsets[4] each frame; from 0 toward 40 it
                    // goes 20, 30, 35.
                    TextRenderer.scrollY = ((TextRenderer.scrollY) + (layoutOffsets[4])) >> 1;
                    // A style index of -1 keeps the last prevIndex, so the sprite frame stays
                    // after the style is cleared.
                    if (FontRenderer.styleIndex != -1) {
                        TextRenderer.prevIndex = FontRenderer.styleIndex;
                    }
                    if (TextRenderer.prevIndex != -1) {
                        int nextSlide = SpriteRenderer.originX + drawX;
                        int statusX = nextSlide + TextRenderer.scrollY;
                        int drawY3 = SpriteRenderer.originY + drawY2;
                        int sprH = spriteId;
                        int holdTick = TextRenderer.prevIndex;
                        int cHandle = SpriteManager.soundHandles[30];
                        SpriteRenderer.drawSpriteList(g, statusX, drawY3, sprH, holdTick, -1, 0, (byte[]) Assets.resources[cHandle]);
                    }
                    // Layout flag 0x80 passes flip value 2 to the panel sprite.
                    int flipFlag = (TextRenderer.layoutFlags & 0x80) != 0 ? 2 : 0;
                    int drawX2 = SpriteRenderer.originX + drawX;
                    int drawY4 = SpriteRenderer.originY + drawY;
                    int cHandle = SpriteManager.soundHandles[30];
                    SpriteRenderer.drawSpriteList(g, drawX2, drawY4, 0, 0, -1, flipFlag, (byte[]) Assets.resources[cHandle]);
                    TextRenderer.layoutText(g, drawX + layoutOffsets[2], drawY + layoutOffsets[3], pageIdx);
                    if (TextRenderer.pageTotal > 1) {
                        int cueX = drawX + layoutOffsets[8];
                        int cueY = drawY + layoutOffsets[9];
                        // The page cue cycles through 3 frames, changing every 14 loops; loop 30
                        // gives frame 2.
                        int frameIdx = (SpriteRenderer.savedLoopCount / 14) % 3;
                        int cueHandle = SpriteManager.soundHandles[24];
                        SpriteRenderer.drawSpriteList(g, cueX, cueY, 5071, frameIdx, -1, 0, (byte[]) Assets.resources[cueHandle]);
                    }
                    if (TextRenderer.prevIndex >= 0) {
                        int[] txInfo = SpriteManager.spawnParams;
                        int transformHandle = SpriteManager.soundHandles[30];
                        SpriteRenderer.loadFrameTransform(1, txInfo, 0, (byte[]) Assets.resources[transformHandle]);
                        // x uses the midpoint of transform entries 0 and 2, scaled down by 8 bits
                        // (sum shifted by 9); 2560 and 5120 give 15.
                        TextRenderer.drawIndexedText(g, 463, TextRenderer.prevIndex, drawX + ((txInfo[0] + txInfo[2]) >> 9), drawY + (txInfo[1] >> 8), 0, 0, 1);
                    }
                    if (TextRenderer.textState != 0) {
                        // While nonzero, textState grows by 2 each drawn frame.
                        TextRenderer.textState += 2;
                    }
                    if (!(Dispatcher.isReady())) {
                        int i = boundTop;
                    } else {
                        // The cursor is placed and drawn only when Dispatcher reports ready.
                        ComponentView cursor = (ComponentView) ComponentRegistry.components[cursorSlot];
                        cursor.posX = drawX + layoutOffsets[10];
                        cursor.posY = drawY + layoutOffsets[11];
                        cursor.draw(g, 0, cursor.posX, cursor.posY, ComponentRegistry.renderBuffer);
                        int i = boundTop;
                    }
                }
            } else {
                int i = boundTop;
            }
        }
    }

    /**
     * Returns false only when no pager is open and no script is queued or active.
     */
    public static boolean updateScript() {
        boolean keepRunning = true;
        if (TextRenderer.pagerState != -1) {
            boolean lineEnd = false;
            // When the text finishes, Battle bits 1 and 64 are cleared, bit 8 is set and
            // activeScript is dropped.
            if (TextRenderer.advance()) {
                RoutePlayer.tryAdvance(6, -1);
                ResourceCache.resetCaches(68);
                Battle.flags &= ~65;
                Battle.flags |= 8;
                activeScript = -1;
                lineEnd = true;
            } else {
                if (TextRenderer.pagerState == 2) {
                    TextRenderer.pagerState = 3;
                }
            }
            if (lineEnd) {
                idleFrames = 0;
            } else {
                // A tap with pointer flag 2 either sets a running textState to 0 or, if it is
                // already 0, clears idleFrames so toggleFlag can run this tick.
                if ((PointerTracker.getFlags() & 2) != 0) {
                    if (TextRenderer.textState == 0) {
                        idleFrames = 0;
                    } else {
                        TextRenderer.textState = 0;
                    }
                }
                if (TextRenderer.textState == 0 && idleFrames <= 0) {
                    if (TextRenderer.toggleFlag(true, false)) {
                        idleFrames = 180;
                    }
                }
            }
        } else {
            if (queuedScript != -1) {
                // Dequeueing moves queuedScript into activeScript and pendingTarget into
                // savedTarget, then empties both and sets the 180-tick counters.
                activeScript = queuedScript;
                savedTarget = pendingTarget;
                idleFrames = 180;
                queuedScript = -1;
                pendingTarget = 0;
                cooldownTicks = 180;
            }
            if (activeScript == -1) {
                keepRunning = false;
            } else if (--waitTicks <= 0) {
                waitTicks = 0;
                int scriptId = activeScript;
                if (scriptId >= 460 && scriptId <= 1379) {
                    // Both indices are reset so drawPanel draws no indexed sprite until the new
                    // text sets a style.
                    FontRenderer.styleIndex = -1;
                    TextRenderer.prevIndex = -1;
                    int[] dataArr = SpriteManager.soundHandles;
                    TextRenderer.start(scriptId);
                    // Bit 1 stays set while the text runs and is cleared when advance reports the
                    // end.
                    Battle.flags |= 1;
                }
                activeScript = -1;
            }
        }
        return keepRunning;
    }

}
