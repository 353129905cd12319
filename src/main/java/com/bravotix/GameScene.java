/*
 * GameScene is the shared, static runtime of one screen built from table data. The implemented
 * interfaces supply the data arrays. load binds those arrays, allocates the state table and must
 * run first. reset(actions) fills the state table from the level record chosen by
 * GameSurfaceView.engine.pendingState, loads sprites and the tile level, and creates a component
 * for each actor entry. After that, render draws a frame and update advances logic, reading
 * pointer input through handleInput, until update returns 3 or 4 to leave. release frees what
 * reset loaded, and subclasses plug in through the abstract hooks, reached through the static
 * current.
 */
package com.bravotix;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.GameRenderer;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.Sprite;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.graphics.texture.TextureBinder;
import com.VelmeTec.math.fast.FastMath;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.sound.SoundChannels;
import com.Game.asset.AssetManifest;
import com.Game.asset.DataTable;
import com.Game.asset.Effects;
import com.Game.asset.GameConstants;
import com.Game.asset.SpriteTable;
import com.bravotix.assets.Assets;
import com.ui.widget.AnimationPlayer;
import com.ui.widget.BaseAnimation;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;
import com.ui.widget.Interactive;
import com.bravotix.text.TextRenderer;

public abstract class GameScene implements GameConstants, SpriteTable, Effects, AssetManifest, DataTable, Interactive, Tables {
    /**
     * Two sprite handles, -1 when empty: index 0 holds the sprite named by state word 7 and index
     * 1 the tiled background named by word 57; release puts both back to -1, which lets the next
     * reset load word 7's sprite again.
     */
    public static int[] loadedModelIds;
    /**
     * Together with endActorIndex this is the half-open range of registry indices that reset
     * filled from the tile level's actor entries; render and the depth passes walk only this
     * range, and both stay 0 when no level is loaded.
     */
    public static int firstActorIndex;
    public static int endActorIndex;
    /**
     * Built by reset only when state word 2 has bit 262144 set, and then only if word 3 selects
     * it; null otherwise, and a tap on its hitId becomes key code 28.
     */
    public static ComponentView primaryActor;
    static ComponentView secondaryActor;
    public static int hoverActor;
    public static int focusActor;
    public static int pressedActor;
    /**
     * Written at the end of every handleInput call with the component chosen by that call, or -1
     * when none was.
     */
    public static int targetActor;
    /**
     * Reset sets this to -1; when it is not -1, render draws only that tile layer at offset (0,
     * 80) instead of every layer.
     */
    public static int selectedAction;
    public static int lastX;
    public static int lastY;
    public static GameScene current;
    public static int dragX;
    public static int dragY;
    /**
     * Sum of pointer steps since the last press, measured by FastMath.distanceSqrt on each move;
     * handleInput rejects a tap on a focusable component once this passes 30.
     */
    public static int dragDistance;
    public static int[] actionData;
    public static DrawSurface controller;
    /**
     * Slot-major array of 66 ints per slot; reset refills it for each new state and update, render
     * and handleInput read and write it by fixed word offsets, with word 53 holding the run and
     * redraw flags.
     */
    public static int[] stateTable;
    public static short[] shortTable;
    public static int[] intTable;
    public static String[] stringTable;
    public static byte[] frameBytes;
    public static byte[] mapBytes;
    public static byte[] tileBytes;
    public static short[] levelShorts;
    /**
     * Non-zero makes render draw only a black screen plus the subclass fade, passing drawFade the
     * step 4 - fadeStep; update also ignores subclass key handling while it is non-zero.
     */
    static int fadeStep;
    /**
     * Copied from state word 10 in reset and handed to TextRenderer.setBaseHeight before each
     * render and active update.
     */
    public static int baseHeight;
    static int[] paletteColors;

    static int spriteOffsetA;
    static int spriteOffsetB;
    static int slotCount;

    protected GameScene() {
    }

    /**
     * Maps the midpoint of from..to from a 0..range design space into 0..maxValue, scaling the
     * midpoint's offset by maxValue/maxDepth from the left edge, the centre or the right edge.
     * Which one is picked by which third of range `from` falls in. For example, with range and
     * maxDepth 1024 and maxValue 800: from 100, to 300 gives midpoint 200 and 200*800/1024 = 156.
     * From 400, to 600 gives 400 - 12*800/1024 = 391. From 800, to 1000 gives 800 - 124*800/1024 =
     * 704.
     */
    public static int interpolate(int from, int to, int range, int maxDepth, int maxValue) {
        int m = (from + to) >> 1;
        int n = range / 3;
        if (from < n) {
            return m * maxValue / maxDepth;
        }
        if (from < (range / 3) << 1) {
            return ((maxValue >> 1) - (((range >> 1) - m) * maxValue / maxDepth));
        }
        return maxValue - ((range - m) * maxValue / maxDepth);
    }

    /**
     * Must run before reset or update, which index stateTable. It only binds the
     * interface-supplied arrays, records the scene and surface and sizes the state table for
     * slotCount slots; nothing is loaded from the level yet.
     */
    public static void load(GameScene scene, DrawSurface surface) {
        GameScene.tileBytes = tileSource;
        GameScene.mapBytes = mapSource;
        GameScene.levelShorts = levelSource;
        GameScene.frameBytes = frameSource;
        GameScene.intTable = intSource;
        GameScene.shortTable = shortSource;
        GameScene.stringTable = levelFiles;
        GameScene.slotCount = 1;
        GameScene.current = scene;
        GameScene.controller = surface;
        // Each slot occupies 66 words of the state table
        GameScene.stateTable = new int[GameScene.slotCount * 66];
        // Two entries are enough for the single slot, because reset uses slot + 0 and slot + 1.
        GameScene.loadedModelIds = new int[2];
        for (int i = 0; i < GameScene.loadedModelIds.length; i++) {
            GameScene.loadedModelIds[i] = -1;
        }
    }

    /**
     * Rebuilds every scene object for the state in GameSurfaceView.engine.pendingState, and
     * actions is kept for component creation. The state table is zeroed first so no word from the
     * previous state survives. The method copies the level record into the state table, loads the
     * sprites and tile level, creates the actor components, sizes the palette and then clears the
     * surface's drawn-frame bit so update waits for a fresh frame.
     */
    public static void reset(int[] actions) {
        GameScene.selectedAction = -1;
        GameScene.actionData = actions;
        GameScene.fadeStep = 0;
        GameScene.focusActor = GameScene.pressedActor = (GameScene.hoverActor = -1);
        for (int i = 0; i < GameScene.stateTable.length; i++) {
            GameScene.stateTable[i] = 0;
        }

        GameScene.spriteOffsetA = GameSurfaceView.engine.pendingState * 36;
        GameScene.spriteOffsetB = GameSurfaceView.engine.pendingState * 2;
        for (int slot = 0; slot < GameScene.slotCount; slot++) {
            // Level records are 36 shorts and int records 2 ints per state, and slot n reads the
            // record n states before pendingState; with the one slot this is just pendingState's
            // record.
            int levelBase = (GameSurfaceView.engine.pendingState - slot) * 36;
            int intBase = (GameSurfaceView.engine.pendingState - slot) * 2;
            int base = slot * 66;
            GameScene.stateTable[base + 0] = GameScene.levelShorts[levelBase + 0];
            GameScene.stateTable[base + 1] = GameScene.levelShorts[levelBase + 1];
            GameScene.stateTable[base + 3] = GameScene.levelShorts[levelBase + 2];
            GameScene.stateTable[base + 10] = GameScene.levelShorts[levelBase + 3];
            GameScene.stateTable[base + 14] = GameScene.levelShorts[levelBase + 4];
            GameScene.stateTable[base + 16] = GameScene.levelShorts[levelBase + 5];
            GameScene.stateTable[base + 60] = GameScene.levelShorts[levelBase + 6];
            GameScene.stateTable[base + 62] = GameScene.levelShorts[levelBase + 7];
            GameScene.stateTable[base + 42] = GameScene.levelShorts[levelBase + 8];
            GameScene.stateTable[base + 40] = GameScene.levelShorts[levelBase + 9];
            GameScene.stateTable[base + 55] = GameScene.levelShorts[levelBase + 10];
            GameScene.stateTable[base + 38] = GameScene.levelShorts[levelBase + 11];
            GameScene.stateTable[base + 37] = GameScene.levelShorts[levelBase + 12];
            GameScene.stateTable[base + 5] = GameScene.levelShorts[levelBase + 13];
            GameScene.stateTable[base + 6] = GameScene.levelShorts[levelBase + 15];
            GameScene.stateTable[base + 43] = GameScene.levelShorts[levelBase + 16];
            GameScene.stateTable[base + 50] = GameScene.levelShorts[levelBase + 17];
            GameScene.stateTable[base + 51] = GameScene.levelShorts[levelBase + 18];
            GameScene.stateTable[base + 7] = GameScene.levelShorts[levelBase + 19];
            GameScene.stateTable[base + 47] = GameScene.levelShorts[levelBase + 20];
            GameScene.stateTable[base + 48] = GameScene.levelShorts[levelBase + 21];
            GameScene.stateTable[base + 36] = GameScene.levelShorts[levelBase + 22];
            // The stored count is multiplied by 60 because update decrements word 8 once per pass
            // while word 2 has bit 2048; a record value of 3 gives 180 passes.
            GameScene.stateTable[base + 8] = GameScene.levelShorts[levelBase + 23] * 60;
            GameScene.stateTable[base + 57] = GameScene.levelShorts[levelBase + 24];
            GameScene.stateTable[base + 58] = GameScene.levelShorts[levelBase + 25];
            GameScene.stateTable[base + 59] = GameScene.levelShorts[levelBase + 26];
            GameScene.stateTable[base + 49] = GameScene.levelShorts[levelBase + 28];
            GameScene.stateTable[base + 52] = GameScene.levelShorts[levelBase + 27];
            GameScene.stateTable[base + 27] = GameScene.levelShorts[levelBase + 29];
            GameScene.stateTable[base + 44] = GameScene.levelShorts[levelBase + 30];
            GameScene.stateTable[base + 45] = GameScene.levelShorts[levelBase + 31];
            GameScene.stateTable[base + 61] = GameScene.levelShorts[levelBase + 14];
            GameScene.stateTable[base + 63] = GameScene.levelShorts[levelBase + 34];
            GameScene.stateTable[base + 64] = GameScene.levelShorts[levelBase + 35];
            GameScene.stateTable[base + 9] = GameScene.intTable[intBase + 0];
            GameScene.stateTable[base + 2] = GameScene.intTable[intBase + 1];
            // Word 65 is the font argument passed to every TextRenderer call in drawOverlay.
            GameScene.stateTable[base + 4] = 2;
            GameScene.stateTable[base + 65] = 2;
            GameScene.stateTable[base + 53] = 0;
            // With more than one slot the last slot's word 10 would win here.
            GameScene.baseHeight = GameScene.stateTable[base + 10];
            int entryBase = slot * 66;
            // Word 2 bit 128 sets word 33 to 34; otherwise bit 67108864 sets it to 0. In both
            // cases word 32 becomes 34 only when word 6 names a text.
            if ((GameScene.stateTable[entryBase + 2] & 128) != 0) {
                if (GameScene.stateTable[entryBase + 6] != -1) {
                    GameScene.stateTable[entryBase + 32] = 34;
                }

                GameScene.stateTable[entryBase + 33] = 34;
            } else {
                if ((GameScene.stateTable[entryBase + 2] & 67108864) != 0) {
                    if (GameScene.stateTable[entryBase + 6] != -1) {
                        GameScene.stateTable[entryBase + 32] = 34;
                    }

                    GameScene.stateTable[entryBase + 33] = 0;
                }
            }

            // Word 7 names the sprite that render draws at words 47 and 48. It is loaded only
            // while the handle is still -1, so a second reset without a release in between keeps
            // the old handle.
            if (GameScene.stateTable[entryBase + 7] != -1) {
                if (GameScene.loadedModelIds[slot + 0] == -1) {
                    int spriteId;
                    int spriteType;
                    // Word 2 bit 8 selects sprite type 6, whose ids are offset by 1381 into the
                    // asset table.
                    if ((GameScene.stateTable[entryBase + 2] & 8) != 0) {
                        spriteType = 6;
                        spriteId = GameScene.stateTable[entryBase + 7] + 1381;
                    } else {
                        spriteType = 0;
                        spriteId = GameScene.stateTable[entryBase + 7];
                    }

                    GameScene.loadedModelIds[slot + 0] = Assets.loadSprite(spriteId, -1, spriteType, "");
                }

                // When word 36 has bit 1 set and bit 4 clear, word 32 takes the sprite's Y from
                // word 48.
                if ((GameScene.stateTable[entryBase + 36] & 1) != 0 && (GameScene.stateTable[entryBase + 36]
                        & 4) == 0) {
                    GameScene.stateTable[entryBase + 32] = GameScene.stateTable[entryBase + 48];
                }
            }

            // The background sprite named by word 57 is tiled over the screen by render using the
            // tile size in words 58 and 59.
            if (GameScene.stateTable[base + 57] != -1) {
                GameScene.loadedModelIds[slot + 1] = Assets.loadSprite(GameScene.stateTable[base + 57], -1, 0, null);
            }

            // Word 63 names the tile level; -1 means the scene has no level, and render, update,
            // handleInput and release all test this word before touching TileMap or the
            // controller.
            if (GameScene.stateTable[base + 63] != -1) {
                TileMap.loadLevel(GameScene.stateTable[base + 63]);
                for (int layer = 0; layer < TileMap.layerCount; layer++) {
                    TextureBinder.bind(TileMap.layers[layer * 5]);
                    TileMap.setViewPosition(layer, 0, 0, true, true);
                }
            }

            // Bit 1 lets update run the scene and bit 8 asks render to draw it.
            GameScene.stateTable[base + 53] |= 9;
        }

        TextRenderer.reset();
        // The registry is set up for up to 1000 components, and one empty component is created
        // before any actor; render later calls drawSprite on components[0].
        ComponentRegistry.initialize(1000);
        for (int i = 0; i <= 0; i++) {
            ComponentRegistry.createEmpty();
        }

        // An actor of the last scene must not answer for this one's, whose index it may share.
        GameScene.primaryActor = GameScene.secondaryActor = null;
        // Word 2 bit 262144 enables the two actors: word 3 bits 62 select the primary and bit 1
        // the secondary, and both are built from template 0.
        if ((GameScene.stateTable[2] & 262144) != 0) {
            int maxHeight;
            if ((GameScene.stateTable[3] & 62) != 0) {
                GameScene.primaryActor = (ComponentView) ComponentRegistry.createComponent(0, GameScene.actionData, true);
                // It is drawn once with no drawer in mode 4 before its height is read, and the
                // same happens in update after a template change.
                GameScene.primaryActor.draw(null, 4, 0, 0, null);
                maxHeight = GameScene.primaryActor.height;
            } else {
                maxHeight = 0;
            }

            if ((GameScene.stateTable[3] & 1) != 0) {
                GameScene.secondaryActor = (ComponentView) ComponentRegistry.createComponent(0, GameScene.actionData, true);
                GameScene.secondaryActor.draw(null, 4, 0, 0, null);
                if (maxHeight < GameScene.secondaryActor.height) {
                    maxHeight = GameScene.secondaryActor.height;
                }
            }

            // Only scenes with word 2 bit 128 grow word 33 to the tallest actor; for example, word
            // 33 of 34 and actor heights 40 and 52 make it 52.
            if (GameScene.stateTable[33] < maxHeight && (GameScene.stateTable[2] & 128) != 0) {
                GameScene.stateTable[33] = maxHeight;
            }
        }

        GameScene.firstActorIndex = GameScene.endActorIndex = 0;
        if (GameScene.stateTable[63] != -1) {
            // currentIndex + 1 is the index the next created component takes, so the range starts
            // at the first actor made below.
            GameScene.firstActorIndex = ComponentRegistry.currentIndex + 1;
            int offset = 0;
            int[] frame = (int[]) TileMap.frameData[TileMap.lastLayer];

            // Each frame entry is 13 words; only actor entries create components
            for (int entry = 0; entry < TileMap.frameCounts[TileMap.lastLayer]; entry++, offset += 13) {
                // Bits 16 to 18 of word 0 (mask 0x70000) must equal 3 for an actor entry, and the
                // low 16 bits are its sprite id.
                if ((frame[offset + 0] & 458752) == 196608) {
                    int spriteId = frame[offset + 0] & 65535;
                    int left = frame[offset + 1];
                    int top = frame[offset + 2];
                    int right = frame[offset + 3];
                    int bottom = frame[offset + 4];
                    // shortTable has 7 shorts per sprite id: 0 next state, 1 controller position,
                    // 3 kind, 4 action or template id, 5 the extra id for type 10 and 6 the depth
                    // pass.
                    int row = spriteId * 7;
                    short kind = GameScene.shortTable[row + 3];
                    short actionId = GameScene.shortTable[row + 4];
                    int type = GameScene.current.getActorType(spriteId, kind);
                    // A getActorType result of -1 skips the entry, so no component is created for
                    // it.
                    if (type != -1) {
                        // Types 4 and 9 both build a template component and differ only in
                        // enabled; type 10 builds a sprite component. Types 5 and 6 build a marker
                        // and an overlay, 27 builds a grid and any other value builds an empty
                        // component holding the template id.
                        switch (type) {
                            case 4:
                                ComponentRegistry.createComponent(actionId, GameScene.actionData, true);
                                ComponentRegistry.components[ComponentRegistry.currentIndex].enabled = false;
                                break;
                            case 5:
                                ComponentRegistry.createMarker().templateId = actionId;
                                break;
                            case 6:
                                ComponentRegistry.createOverlay().templateId = actionId;
                                break;
                            case 9:
                                ComponentRegistry.createComponent(actionId, GameScene.actionData, true);
                                ComponentRegistry.components[ComponentRegistry.currentIndex].enabled = true;
                                break;
                            case 10:
                                ComponentRegistry.createSprite(GameScene.shortTable[row + 5],
                                        actionId, GameScene.actionData, true);
                                ComponentRegistry.components[ComponentRegistry.currentIndex].enabled = true;
                                break;
                            case 27:
                                ComponentRegistry.createGrid(actionId, GameScene.actionData);
                                break;
                            default:
                                ComponentRegistry.createEmpty().templateId = actionId;
                                break;
                        }

                        ComponentRegistry.components[ComponentRegistry.currentIndex].spriteIndex = spriteId;
                        // At a fixed resolution the centre of the entry's box is used as is;
                        // otherwise each axis goes through interpolate from a 1024 by 640 design
                        // space to the view size.
                        if (GameRenderer.isFixedResolution()) {
                            ComponentRegistry.components[ComponentRegistry.currentIndex].posX = (left + right) >> 1;
                            ComponentRegistry.components[ComponentRegistry.currentIndex].posY = (top + bottom) >> 1;
                        } else {
                            ComponentRegistry.components[ComponentRegistry.currentIndex].posX = interpolate(left,
                                    right,
                                    1024,
                                    1024,
                                    SpriteRenderer.viewWidth);
                            ComponentRegistry.components[ComponentRegistry.currentIndex].posY = interpolate(top,
                                    bottom,
                                    640,
                                    640,
                                    SpriteRenderer.viewHeight);
                        }
                    }
                }
            }

            GameScene.endActorIndex = ComponentRegistry.currentIndex + 1;
        }

        // The controller's colours come from the action data only when a level is loaded.
        if (GameScene.stateTable[63] != -1) {
            GameScene.controller.setColors(GameScene.actionData);
        }

        // Word 27 comes from level short 29 and is passed with 2 to SoundChannels.allocate.
        SoundChannels.allocate(GameScene.stateTable[27], 2);
        int paletteId = GameScene.stateTable[40];
        if (paletteId != -1) {
            // Palette records are 22 bytes in frameBytes, one count byte and then 3 bytes per
            // colour, so a record holds at most 7 colours.
            int paletteBase = GameScene.current.getPaletteRecord(paletteId) * 22;
            byte colorCount = GameScene.frameBytes[paletteBase + 0];
            GameScene.paletteColors = new int[colorCount];
            int color = 0;
            int colorOffset = paletteBase + 1;

            while (color < GameScene.paletteColors.length) {
                // Byte 1 goes to bits 16 to 23, byte 0 to bits 8 to 15 and byte 2 to bits 0 to 7;
                // bytes 0x10, 0x20, 0x30 give 0x201030.
                GameScene.paletteColors[color] = ((GameScene.frameBytes[colorOffset + 1] & 255) << 16)
                        | ((GameScene.frameBytes[colorOffset + 0] & 255) << 8)
                        | (GameScene.frameBytes[colorOffset + 2] & 255);
                color++;
                colorOffset += 3;
            }

            // Word 16 is clamped to the colour count, and -1 also means all of them; for example,
            // 5 colours and word 16 of 8 give 5, which is mirrored into word 41.
            if (GameScene.stateTable[16] == -1) {
                GameScene.stateTable[16] = colorCount;
            }

            if (GameScene.stateTable[16] > colorCount) {
                GameScene.stateTable[16] = colorCount;
            }

            GameScene.stateTable[41] = GameScene.stateTable[16];
        } else {
            // With no palette the hook is still called with -1, and its result is discarded.
            GameScene.current.getPaletteRecord(-1);
        }

        // Clearing bit 24 (mask 16777216) of the surface flags makes update treat the scene as
        // undrawn until render sets the bit again.
        GameSurfaceView.stateFlags &= -16777217;
        SpriteRenderer.resetState();
    }

    public static void updateFlags(boolean enabled) {
        if ((GameScene.stateTable[53] & 1) == 0) {
            ;
        }
    }

    /**
     * Draws one frame from the state table. A fade shows black plus the subclass fade; otherwise
     * the scene is drawn only while word 53 has bit 8. The order is fill, tiled background, level
     * layers and actors in depth order, word 7's sprite with its effect, dimming, text, then the
     * subclass foreground. Each drawing path ends by setting surface flag bit 24, which update
     * waits for.
     */
    public static void render(GlDrawer drawer) {
        // -16777216 is 0xFF000000, the opaque black used for the fade fill and for dimming.
        if (GameScene.fadeStep != 0) {
            GlDrawer.setColor(drawer, -16777216);
            GlDrawer.drawQuad(drawer,
                    SpriteRenderer.originX,
                    SpriteRenderer.originY,
                    SpriteRenderer.screenWidth,
                    SpriteRenderer.screenHeight);
            GameScene.current.drawFade(drawer, 4 - GameScene.fadeStep);
        } else {
            TextRenderer.setBaseHeight(GameScene.baseHeight);
            // When no redraw is pending only the drawn-frame bit is set, so nothing is drawn and
            // update may go on.
            if ((GameScene.stateTable[53] & 8) == 0) {
                GameSurfaceView.stateFlags |= 16777216;
            } else {
                // The fill colour comes from int record 0 (word 9), and it is skipped once word 2
                // bit 16 is set at the end of a frame.
                if ((GameScene.stateTable[2] & 16) == 0) {
                    GlDrawer.setColor(drawer, GameScene.stateTable[9]);
                    GlDrawer.drawQuad(drawer,
                            SpriteRenderer.originX,
                            SpriteRenderer.originY,
                            SpriteRenderer.screenWidth,
                            SpriteRenderer.screenHeight);
                }

                RectBuffer.clear(ComponentRegistry.renderBuffer);
                // Everything up to the foreground is skipped while the controller is visible.
                if (!GameScene.controller.visible) {
                    if (GameScene.stateTable[57] != -1) {
                        int width = SpriteRenderer.screenWidth;
                        int height = SpriteRenderer.screenHeight;
                        int spriteHandle = GameScene.loadedModelIds[1];
                        Sprite background = (Sprite) Assets.resources[spriteHandle];
                        int tileWidth = GameScene.stateTable[58];
                        int tileHeight = GameScene.stateTable[59];
                        int startX = SpriteRenderer.originX + 0;
                        int startY = SpriteRenderer.originY + 0;
                        int sourceX = tileWidth * 0;

                        // Tile the background sprite over the visible area
                        for (int y = startY; y < startY + height; y += tileHeight) {
                            for (int x = startX; x < startX + width; x += tileWidth) {
                                Sprite.drawRegion(drawer, background, x, y, sourceX, 0, tileWidth, tileHeight, 0);
                            }
                        }
                    }

                    if (GameScene.stateTable[63] != -1) {
                        if (GameScene.selectedAction != -1) {
                            TileMap.drawLayerAt(GameScene.selectedAction, drawer, 0, 80);
                        } else {
                            for (int layer = 0; layer < TileMap.layerCount; layer++) {
                                TileMap.drawLayer(layer, drawer);
                            }
                        }

                        if (ResourceCache.lowResolution) {
                            Sprite.followDoubleSize(TileMap.tileSprites[0], true);
                        }

                        // Enabled views are given the shared render buffer only while the
                        // controller is not scrolled.
                        boolean useBuffer = GameScene.controller.scrollOffset == 0;

                        // Actors are drawn in five depth passes; the background goes in before pass 3
                        for (int depth = 0; depth < 5; depth++) {
                            if (depth == 3) {
                                GameScene.current.drawBackground(drawer);
                            }

                            for (int index = GameScene.firstActorIndex; index < GameScene.endActorIndex; index++) {
                                // An actor is drawn only in the pass equal to its sprite's depth
                                // short, and only when drawActor does not return -1.
                                if (GameScene.shortTable[ComponentRegistry.components[index].spriteIndex * 7 + 6] == depth
                                        && GameScene.current.drawActor(drawer, index, -1) != -1) {
                                    switch (ComponentRegistry.components[index].type) {
                                        case 9:
                                        case 10:
                                            ComponentView view = (ComponentView) ComponentRegistry.components[index];
                                            view.setLabel(view.label0Index, view.getLabel0Font(), 0);
                                            // Enabled views draw into the render buffer when it is
                                            // in use; disabled ones always draw without it.
                                            if (ComponentRegistry.components[index].enabled) {
                                                view.draw(drawer, 0, ComponentRegistry.components[index].posX, ComponentRegistry.components[index].posY, useBuffer ? ComponentRegistry.renderBuffer : null);
                                                break;
                                            }
                                            view.draw(drawer, 0, ComponentRegistry.components[index].posX, ComponentRegistry.components[index].posY, null);
                                            break;
                                        case 27:
                                            AnimationPlayer player = (AnimationPlayer) ComponentRegistry.components[index];
                                            player.draw(drawer,
                                                    ComponentRegistry.components[index].posX,
                                                    ComponentRegistry.components[index].posY);
                                            break;
                                        default:
                                            break;
                                    }

                                    // Called for each actor accepted in this pass, whatever its
                                    // type.
                                    GameScene.current.drawIndexedLayer(drawer, index);
                                }
                            }
                        }
                    }

                    // Word 2 bit 65536 calls drawLayerEnabled(true) before word 7's sprite, and
                    // bit 131072 calls it with false after the text.
                    if ((GameScene.stateTable[2] & 65536) != 0) {
                        GameScene.current.drawLayerEnabled(drawer, true);
                    }

                    // The sprite is drawn at words 47 and 48 with word 36 as its mode, then drawn
                    // again with an effect when word 2 has bit 2 (262144, mode 3) or else bit 4
                    // (524288, mode 12).
                    if (GameScene.stateTable[7] != -1) {
                        int spriteX = GameScene.stateTable[47];
                        int spriteY = GameScene.stateTable[48];
                        BaseAnimation first = ComponentRegistry.components[0];
                        int spriteHandle = GameScene.loadedModelIds[0];
                        first.drawSprite(drawer, 0, (Sprite) Assets.resources[spriteHandle], spriteX, spriteY, GameScene.stateTable[36]);
                        int effect = 0;
                        int effectMode = 0;
                        if ((GameScene.stateTable[2] & 2) != 0) {
                            effect = 262144;
                            effectMode = 3;
                        } else if ((GameScene.stateTable[2] & 4) != 0) {
                            effect = 524288;
                            effectMode = 12;
                        }

                        if (effect != 0) {
                            int effectX = GameScene.stateTable[47];
                            int effectY = GameScene.stateTable[48];
                            BaseAnimation effectTarget = ComponentRegistry.components[0];
                            int effectHandle = GameScene.loadedModelIds[0];
                            effectTarget.drawSprite(drawer, effect, (Sprite) Assets.resources[effectHandle], effectX, effectY, effectMode);
                        }
                    }

                    // Word 2 bit 1 dims the whole screen with black at alpha 80.
                    if ((GameScene.stateTable[2] & 1) != 0) {
                        GlDrawer.drawQuadAlpha(drawer,
                                SpriteRenderer.originX, SpriteRenderer.originY, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
                                -16777216,
                                80);
                    }

                    if ((GameScene.stateTable[2] & 0x10000000) == 0) {
                        GameScene.drawOverlay(drawer);
                    }

                    if ((GameScene.stateTable[2] & 0x10000000) != 0) {
                        GameScene.drawOverlay(drawer);
                    }

                    if ((GameScene.stateTable[2] & 131072) != 0) {
                        GameScene.current.drawLayerEnabled(drawer, false);
                    }

                    // Without word 2 bit 32 the scene is drawn once: bit 8 is cleared until
                    // markDirty sets it again, and bit 16 stops the fill on later frames.
                    if ((GameScene.stateTable[2] & 32) == 0) {
                        GameScene.stateTable[53] &= -9;
                        GameScene.stateTable[2] |= 16;
                    }
                }

                // The foreground is drawn even while the controller is visible.
                GameScene.current.drawForeground(drawer);
                GameSurfaceView.stateFlags |= 16777216;
            }
        }
    }

    /**
     * Sets redraw bit 8 in word 53 of the first slot, or of every slot when mode is 1, stepping 66
     * words per slot.
     */
    public static void markDirty(int mode) {
        int count = 1;
        int base = 0;
        if (mode == 1) {
            count = GameScene.slotCount;
        }

        for (int slot = 0; slot < count; slot++) {
            GameScene.stateTable[base + 53] |= 8;
            GameScene.stateTable[base + 53] &= ~0;
            base += 66;
        }
    }

    /**
     * Draws two optional texts with font word 65. Word 6 is placed at words 50 and 51 and aligned
     * by word 43. Word 5 is centred near the bottom edge. A text index of -1 skips the first text,
     * while any negative index skips the second.
     */
    private static void drawOverlay(GlDrawer drawer) {
        if (GameScene.stateTable[6] != -1) {
            int textWidth = TextRenderer.getStringWidth(GameScene.stateTable[65], GameScene.stateTable[6]);
            int x = GameScene.stateTable[50];
            int y = GameScene.stateTable[51];
            int anchor = 0;
            // Alignment 11 centres the text; the subtraction binds before the shift, so a width of
            // 200 on a 480 screen adds 140. Alignment 3 moves the x start to the right edge.
            if (GameScene.stateTable[43] == 11) {
                x += SpriteRenderer.screenWidth - textWidth >> 1;
            } else if (GameScene.stateTable[43] == 3) {
                x += SpriteRenderer.screenWidth;
            } else if (GameScene.stateTable[43] == 15) {
                // Without a drawer the call only measures the wrapped text
                int textHeight = TextRenderer.drawStringIndex(null,
                        GameScene.stateTable[6],
                        0,
                        0,
                        0,
                        16777216 | SpriteRenderer.screenWidth,
                        GameScene.stateTable[65]);
                anchor = 11;
                int ascent = TextRenderer.getGlyphAdvance(GameScene.stateTable[65]);
                int descent = TextRenderer.getLineHeight(GameScene.stateTable[65]);
                // The measuring call's result is multiplied by the per-line step, and one trailing
                // line height is removed. For example, 3 lines with advance 20 and line height 4
                // give 3*24 - 4 = 68, which on a 480 high screen adds (480 - 68) >> 1 = 206 to y.
                textHeight *= ascent + descent;
                textHeight -= TextRenderer.getLineHeight(GameScene.stateTable[65]);
                x += SpriteRenderer.screenWidth >> 1;
                y += SpriteRenderer.screenHeight - textHeight >> 1;
            }

            TextRenderer.drawStringIndex(drawer,
                    GameScene.stateTable[6],
                    x,
                    y,
                    anchor,
                    16777216 | SpriteRenderer.screenWidth,
                    GameScene.stateTable[65]);
        }

        // The second text is centred horizontally, and its top sits one glyph advance above the
        // bottom edge plus the offset in word 61.
        if (GameScene.stateTable[5] >= 0) {
            int textWidth = TextRenderer.getStringWidth(GameScene.stateTable[65], GameScene.stateTable[5]);
            int x = SpriteRenderer.screenWidth - textWidth >> 1;
            int bottom = SpriteRenderer.screenHeight;
            int y = bottom + GameScene.stateTable[61] - TextRenderer.getGlyphAdvance(GameScene.stateTable[65]);
            TextRenderer.drawStringIndex(drawer,
                    GameScene.stateTable[5],
                    x,
                    y,
                    0,
                    16777216 | SpriteRenderer.screenWidth,
                    GameScene.stateTable[65]);
        }
    }

    /**
     * Undoes reset: the controller and tile buffers only when a level was loaded, then all
     * components, text lines and both sprite handles; it reads stateTable, so load must have run.
     */
    public static void release() {
        GameScene.paletteColors = null;
        if (GameScene.stateTable[63] != -1) {
            GameScene.controller.flush();
            TileMap.releaseBuffers();
        }

        ComponentRegistry.releaseAll();
        TextRenderer.clearLines();
        // Putting the handles back to -1 lets the next reset load the word 7 sprite again.
        if (GameScene.loadedModelIds != null) {
            for (int i = 0; i < GameScene.loadedModelIds.length; i++) {
                Assets.release(GameScene.loadedModelIds[i], 0);
                GameScene.loadedModelIds[i] = -1;
            }
        }

        DeviceUtils.requestGcFlag();
    }

    /**
     * One logic step. It returns 0 while the scene runs, and 3 or 4 on the pass where the scene
     * stops, with 4 when the next state is 9. Nothing happens before load or after word 53 bit 1
     * has been cleared.
     */
    public static int update() {
        int result = 0;
        if (GameScene.stateTable != null) {
            if ((GameScene.stateTable[53] & 1) != 0) {
                TextRenderer.setBaseHeight(GameScene.baseHeight);
                // Normal logic runs until a frame has been drawn since reset (surface bit 24) and
                // word 53 holds a leave request (bit 2 or 4); only then does the leave branch
                // below run.
                if ((GameSurfaceView.stateFlags & 16777216) == 0 || (GameScene.stateTable[53] & 6) == 0) {
                    // A true result means a tap already chose the next state, so the rest of this
                    // pass is skipped.
                    if (!handleInput()) {
                        if (GameScene.stateTable[63] != -1) {
                            GameScene.controller.getState();
                        }

                        GameScene.current.getPhase();
                        // keyPending is set by handleInput when one of the two actors was tapped.
                        // keyCode then holds 28 for the primary actor or 66 for the secondary.
                        if (GameScene.stateTable != null && SpriteRenderer.keyPending) {
                            SpriteRenderer.keyPending = false;
                            if ((GameScene.stateTable[53] & 16) != 0) {
                                if (TextRenderer.pagerState == 5) {
                                    TextRenderer.toggleFlag(false, false);
                                }
                            } else if ((GameScene.stateTable[2] & 32768) != 0
                                    && GameScene.fadeStep == 0
                                    && GameScene.current.handleKey(SpriteRenderer.keyCode)) {
                                if (GameSurfaceView.engine.targetState != 9) {
                                }
                            } else {
                                // Key 28 from the primary actor requests leaving by word 1 (bit 4)
                                // when word 3 has bits 6, or by word 0 (bit 2) when it has bits
                                // 24. Keys 66 and 23 leave by word 0 when the secondary actor
                                // exists.
                                if (SpriteRenderer.keyCode == 28) {
                                    if ((GameScene.stateTable[3] & 6) != 0) {
                                        GameScene.stateTable[53] |= 4;
                                    } else if ((GameScene.stateTable[3] & 24) != 0) {
                                        GameScene.stateTable[53] |= 2;
                                    }
                                } else if (SpriteRenderer.keyCode == 66 || SpriteRenderer.keyCode == 23) {
                                    if ((GameScene.stateTable[3] & 1) != 0) {
                                        GameScene.stateTable[53] |= 2;
                                    }
                                }

                                markDirty(0);
                            }
                        }

                        // Every branch picks template 0, and these bit tests match the ones reset
                        // used to create the actors, so the actor dereferenced below exists; a
                        // reload happens only when its template differs.
                        if ((GameScene.stateTable[2] & 262144) != 0) {
                            SpriteRenderer.primaryTemplateId = -1;
                            SpriteRenderer.secondaryTemplateId = -1;
                            if ((GameScene.stateTable[3] & 1) != 0) {
                                SpriteRenderer.secondaryTemplateId = 0;
                            }

                            if ((GameScene.stateTable[3] & 12) != 0) {
                                SpriteRenderer.primaryTemplateId = 0;
                            } else if ((GameScene.stateTable[3] & 2) != 0) {
                                SpriteRenderer.primaryTemplateId = 0;
                            } else if ((GameScene.stateTable[3] & 16) != 0) {
                                SpriteRenderer.primaryTemplateId = 0;
                            } else if ((GameScene.stateTable[3] & 32) != 0) {
                                SpriteRenderer.primaryTemplateId = 0;
                            }

                            if (SpriteRenderer.secondaryTemplateId != -1
                                    && SpriteRenderer.secondaryTemplateId != GameScene.secondaryActor.templateId) {
                                GameScene.secondaryActor.loadComponent(SpriteRenderer.secondaryTemplateId, GameScene.actionData);
                                GameScene.secondaryActor.draw(null, 4, 0, 0, null);
                            }

                            if (SpriteRenderer.primaryTemplateId != -1 && SpriteRenderer.primaryTemplateId != GameScene.primaryActor.templateId) {
                                GameScene.primaryActor.loadComponent(SpriteRenderer.primaryTemplateId, GameScene.actionData);
                                GameScene.primaryActor.draw(null, 4, 0, 0, null);
                            }
                        }

                        // With word 2 bit 2048 word 8 counts down to 0 and stays there; with bit
                        // 4096 as well, reaching 0 requests leaving by word 0.
                        if ((GameScene.stateTable[2] & 2048) != 0) {
                            GameScene.stateTable[8]--;
                            if (GameScene.stateTable[8] <= 0) {
                                GameScene.stateTable[8] = 0;
                                if ((GameScene.stateTable[2] & 4096) != 0) {
                                    GameScene.stateTable[53] |= 2;
                                }
                            }
                        }
                    }
                } else {
                    // Word 53 bit 64 holds the leave until the registry update shows either actor
                    // no longer pending.
                    if ((GameScene.stateTable[53] & 64) != 0) {
                        GameScene.stateTable[13] = ComponentRegistry.updateAll();
                        if (GameScene.primaryActor != null && !GameScene.primaryActor.isPending()
                                || GameScene.secondaryActor != null && !GameScene.secondaryActor.isPending()) {
                            GameScene.stateTable[53] &= -65;
                        }
                    } else {
                        // Clearing bit 1 stops further updates, and the next state comes from word
                        // 0 when bit 2 was requested, else from word 1.
                        GameScene.stateTable[53] &= -2;
                        GameSurfaceView.lastCode = GameSurfaceView.engine.pendingState;
                        if ((GameScene.stateTable[53] & 2) != 0) {
                            GameSurfaceView.targetState = GameScene.stateTable[0];
                        } else {
                            GameSurfaceView.targetState = GameScene.stateTable[1];
                        }

                        // Target state 8 also sets surface flag bit 27 (134217728).
                        if (GameSurfaceView.targetState == 8) {
                            GameSurfaceView.stateFlags |= 134217728;
                        }

                        GameScene.current.onLeave();
                        result = GameSurfaceView.targetState == 9 ? 4 : 3;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads PointerTracker once and resolves press, move and release into one selected component.
     * A selection with a level either starts a state change, which returns true and requests
     * leaving by word 0, or moves the controller. A tap on an actor is passed to update as a key.
     * handlePointer always gets the last coordinates, or -1 and -1 when the pointer did nothing.
     */
    public static boolean handleInput() {
        GameScene.stateTable[13] = ComponentRegistry.updateAll();
        // Surface flag bit 6 (0x40) drops all pointer tracking in the registry and here, so no
        // stale press or hover survives.
        if ((GameSurfaceView.stateFlags & 0x40) != 0) {
            ComponentRegistry.pressedIndex = -1;
            ComponentRegistry.hitIndex = -1;
            ComponentRegistry.focusIndex = -1;
            ComponentRegistry.resetComponentsByTag(-2);
            GameScene.hoverActor = GameScene.focusActor = -1;
            GameScene.lastY = 0;
            GameScene.lastX = 0;
            GameScene.dragY = 0;
            GameScene.dragX = 0;
        }

        int pointerFlags = PointerTracker.flags;
        int pressed;
        short y;
        short x;
        int selected;
        // Pointer bit 2 is a press: the drag distance restarts, and a pressed component with flag
        // 256 is selected at once instead of on release.
        if ((pointerFlags & 2) != 0) {
            selected = ComponentRegistry.pressedIndex;
            GameScene.dragDistance = 0;
            // Each coordinate word packs x in the high 16 bits and y in the low 16 as signed
            // shorts; 0x00640032 gives x 100 and y 50.
            x = (short) (PointerTracker.coords[1] >> 16);
            GameScene.lastX = x;
            y = (short) PointerTracker.coords[1];
            GameScene.lastY = y;
            GameScene.focusActor = -1;
            if (selected != -1 && (ComponentRegistry.components[selected].flags & 256) != 0) {
                pressed = selected;
            } else {
                pressed = selected;
                selected = -1;
            }
        } else {
            // Bit 8 without a press only drops focus, and all other values fall to -1.
            if ((pointerFlags & 8) != 0) {
                GameScene.focusActor = -1;
            }
            y = -1;
            x = -1;
            selected = -1;
            pressed = -1;
        }

        // Pointer bit 4 is a move, which accumulates the drag distance from the last point and
        // hands focus to the registry's focused component.
        if ((pointerFlags & 4) != 0) {
            int focused = ComponentRegistry.focusIndex;
            x = (short) (PointerTracker.coords[2] >> 16);
            y = (short) PointerTracker.coords[2];
            GameScene.dragDistance += FastMath.distanceSqrt(GameScene.lastX, GameScene.lastY, x, y);
            GameScene.lastX = x;
            GameScene.lastY = y;
            if (focused != -1) {
                GameScene.focusActor = focused;
            }
        } else if ((pointerFlags & 1) != 0) {
            // Pointer bit 1 is a release: the hit counts only if it is the component that was
            // pressed. One already fired on press through flag 256 is not fired again, and
            // hitIndex is cleared so a release is used once.
            selected = ComponentRegistry.hitIndex;
            x = (short) (PointerTracker.coords[0] >> 16);
            y = (short) PointerTracker.coords[0];
            if (selected != -1) {
                int active = ComponentRegistry.pressedIndex;
                if (selected != active) {
                    selected = -1;
                    active = -1;
                }

                GameScene.dragX = x;
                GameScene.dragY = y;
                GameScene.hoverActor = selected;
                if (active != -1 && (ComponentRegistry.components[selected].flags & 256) != 0) {
                    GameScene.hoverActor = -1;
                    selected = -1;
                }
            }

            ComponentRegistry.hitIndex = -1;
        }

        // A pressed component with the top flag bit (0x80000000) keeps focus while held.
        if (pressed != -1) {
            if ((ComponentRegistry.components[pressed].flags & 0x80000000) != 0) {
                GameScene.focusActor = pressed;
            } else {
                GameScene.focusActor = -1;
            }
        }

        // hoverActor persists across calls: components with the top flag bit become a tap if the
        // drag stayed within 30. Those with bit 29 wait until transform[2] reaches 256. Any other
        // hover is selected on release itself.
        if (GameScene.hoverActor != -1) {
            if ((ComponentRegistry.components[GameScene.hoverActor].flags & 0x80000000) == 0) {
                if ((ComponentRegistry.components[GameScene.hoverActor].flags & 536870912) != 0) {
                    if (ComponentRegistry.components[GameScene.hoverActor].transform[2] >= 256) {
                        selected = GameScene.hoverActor;
                        GameScene.hoverActor = -1;
                    } else {
                        selected = -1;
                    }
                } else {
                    GameScene.hoverActor = -1;
                }
            } else {
                // A tap only counts when the pointer barely moved
                selected = GameScene.dragDistance <= 30 ? GameScene.hoverActor : -1;
                GameScene.hoverActor = -1;
                GameScene.focusActor = -1;
            }
        }

        if (selected != -1) {
            // Only components made from the tile level have sprite rows to route a selection
            // through.
            if (GameScene.stateTable[63] != -1) {
                boolean handled;
                if (selected != -1) {
                    short nextState;
                    short position;
                    if (ComponentRegistry.components[selected].spriteIndex != -1) {
                        nextState = GameScene.shortTable[ComponentRegistry.components[selected].spriteIndex * 7 + 0];
                        position = GameScene.shortTable[ComponentRegistry.components[selected].spriteIndex * 7 + 1];
                    } else {
                        position = -1;
                        nextState = -1;
                    }

                    // When canActivate returns true the selection still reaches the actor check
                    // and handlePointer, but it starts no state change and moves nothing.
                    if (GameScene.current.canActivate(selected, x)) {
                        ComponentRegistry.pressedIndex = -1;
                        position = -1;
                        nextState = -1;
                    }

                    // A next state wins over a position: it becomes word 0 and sets bit 2, so
                    // update leaves through it once a frame has been drawn.
                    if (nextState != -1) {
                        ComponentRegistry.lastIndex = nextState;
                        ComponentRegistry.pressedIndex = -1;
                        handled = true;
                    } else {
                        if (position != -1) {
                            GameScene.controller.setPosition(position, 0);
                        }
                        handled = false;
                    }
                } else {
                    handled = false;
                }

                if (handled) {
                    GameScene.stateTable[0] = ComponentRegistry.lastIndex;
                    GameScene.stateTable[53] |= 2;
                    return true;
                }
            }

            // Taps on the two actors are reported to update() through keyCode and keyPending.
            if ((GameScene.stateTable[2] & 262144) != 0) {
                boolean hit;
                if (GameScene.primaryActor != null && selected == GameScene.primaryActor.hitId) {
                    SpriteRenderer.keyCode = 28;
                    hit = true;
                } else if (GameScene.secondaryActor != null && selected == GameScene.secondaryActor.hitId) {
                    SpriteRenderer.keyCode = 66;
                    hit = true;
                } else {
                    hit = false;
                }

                if (hit) {
                    SpriteRenderer.keyPending = true;
                }
            }
        }

        // targetActor and handlePointer see the selection even when it was routed above without a
        // state change.
        GameScene.targetActor = selected;
        GameScene.current.handlePointer(x, y, false);
        return false;
    }

    /**
     * Returns a palette record index, which reset multiplies by 22 to address frameBytes; it is
     * also called with -1 when word 40 names no palette, and the result is then discarded.
     */
    public abstract int getPaletteRecord(int id);

    /**
     * Returns the component type for a level actor entry, or -1 to create nothing for it.
     */
    public abstract int getActorType(int spriteId, int kind);

    /**
     * Called with mode -1 for each actor in its depth pass; a result of -1 skips the actor's
     * drawing and drawIndexedLayer.
     */
    public abstract int drawActor(GlDrawer drawer, int index, int mode);

    public abstract void handlePointer(int x, int y, boolean flag);

    public abstract void drawBackground(GlDrawer drawer);

    public abstract void drawFade(GlDrawer drawer, int step);

    public abstract void drawLayerEnabled(GlDrawer drawer, boolean enabled);

    public abstract void drawForeground(GlDrawer drawer);

    public abstract void drawIndexedLayer(GlDrawer drawer, int index);

    /**
     * Called only when word 2 has bit 32768 and no fade is running; returning true consumes the
     * key, so it neither requests leaving nor marks a redraw.
     */
    public abstract boolean handleKey(int key);

    /**
     * Returning true cancels the press and both the next state and the position for the selected
     * component.
     */
    public abstract boolean canActivate(int index, int x);

    /**
     * Called once when update stops the scene, after the target state is set and before 3 or 4 is
     * returned.
     */
    public abstract void onLeave();

    public abstract int getPhase();
}
