package com.bravotix;

import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.draw.GlDrawer;
import com.Game.battle.Battle;
import com.Game.battle.Dispatcher;
import com.Game.battle.SaveManager;
import com.Game.battle.ShopPanel;
import com.Game.net.fields.OnlineMenu;
import com.calnodor.font.FontRenderer;
import com.ui.widget.ComponentRegistry;

/**
 * The scene of the front-end states 0..7 that Dispatcher runs. The rows of DataTable say what
 * each state shows and where its exits lead; this class draws the two buttons, the wallet, the
 * shop list and the popups, and routes taps that no actor takes.
 */
public final class FrontScene extends GameScene {

    /** Palette record of the scene: the id itself (no palette: record 0). */
    @Override
    public int getPaletteRecord(int id) {
        return id < 0 ? 0 : id;
    }

    /** The component type of a map actor is the kind of its shortTable row. */
    @Override
    public int getActorType(int spriteId, int kind) {
        return kind;
    }

    /** Markers (5) and overlays (6) have nothing to draw. */
    @Override
    public int drawActor(GlDrawer drawer, int index, int mode) {
        int type = ComponentRegistry.components[index].type;
        return type == 5 || type == 6 ? -1 : 0;
    }

    /**
     * On a scene without map actors or buttons, a tap leaves like the secondary button when the
     * row allows it (word 3 bit 1).
     */
    @Override
    public void handlePointer(int x, int y, boolean flag) {
        // The shop list scrolls with drags; without a map (canActivate isn't asked) it takes its
        // own taps.
        if (ShopPanel.scroller != null) {
            ShopPanel.scroller.handleTouch(x, y);
            if (GameScene.targetActor != -1 && GameScene.stateTable[63] == -1) {
                ShopPanel.handleTap(GameScene.targetActor);
            }
        }
        // A tap that no actor or popup took.
        if (x != -1 && GameScene.targetActor == -1 && (PointerTracker.getFlags() & 1) != 0 && Dispatcher.menu.depth == 0) {
            if (GameScene.stateTable[63] == -1 && (GameScene.stateTable[2] & 262144) == 0 && (GameScene.stateTable[3] & 1) != 0) {
                GameScene.stateTable[53] |= 2;
            }
            // The multiplayer screen's challenge list takes the taps between its actors.
            if (GameSurfaceView.pendingState == 4) {
                OnlineMenu.tapInbox(x, y);
            }
        }
    }

    /** The wallet, drawn between the actors under and over the map background. */
    @Override
    public void drawBackground(GlDrawer drawer) {
        Dispatcher.drawIcon(drawer, SpriteRenderer.screenWidth - 160, 40, SaveManager.saveData);
    }

    /** Fade: a black veil that thins as step rises. */
    @Override
    public void drawFade(GlDrawer drawer, int step) {
        GlDrawer.drawQuadAlpha(drawer, SpriteRenderer.originX, SpriteRenderer.originY,
                SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, 0xFF000000, 255 - step * 64);
    }

    /** Before the text: the shop list when it is open (its captions leave another string table selected, so the scene's is selected again); after it: the wallet. */
    @Override
    public void drawLayerEnabled(GlDrawer drawer, boolean enabled) {
        if (enabled) {
            if (ShopPanel.scroller != null) {
                ShopPanel.drawEntries(drawer);
                FontRenderer.selectStringTable(478);
            }
        } else {
            Dispatcher.drawIcon(drawer, SpriteRenderer.screenWidth - 160, 40, SaveManager.saveData);
        }
    }

    /** The primary (left) and secondary (right) buttons, then the popups. */
    @Override
    public void drawForeground(GlDrawer drawer) {
        RectBuffer hits = GameScene.controller.scrollOffset == 0 && Dispatcher.menu.depth == 0 ? ComponentRegistry.renderBuffer : null;
        int y = SpriteRenderer.screenHeight - 60;
        if (GameScene.stateTable != null && (GameScene.stateTable[2] & 262144) != 0) {
            // The buttons of this row (word 3, as reset creates them); both come from template 0,
            // so the primary (Back) takes its own word.
            if (GameScene.primaryActor != null && (GameScene.stateTable[3] & 62) != 0) {
                if (GameScene.primaryActor.label0Index != 13) {
                    GameScene.primaryActor.label0Table = 478;
                    GameScene.primaryActor.setLabel(13, 2, 0);
                }
                GameScene.primaryActor.draw(drawer, 0, SpriteRenderer.screenWidth >> 3, y, hits);
            }
            if (GameScene.secondaryActor != null && (GameScene.stateTable[3] & 1) != 0) {
                GameScene.secondaryActor.draw(drawer, 0, SpriteRenderer.screenWidth - (SpriteRenderer.screenWidth >> 3), y, hits);
            }
        }
        if (GameSurfaceView.pendingState == 4) {
            OnlineMenu.drawInbox(drawer);
        }
        if (Dispatcher.menu.depth != 0) {
            Dispatcher.menu.draw(drawer);
        }
    }

    /** Marks the pressed actor with a light square. */
    @Override
    public void drawIndexedLayer(GlDrawer drawer, int index) {
        if (index == GameScene.focusActor) {
            GlDrawer.drawQuadAlpha(drawer, ComponentRegistry.components[index].posX - 32,
                    ComponentRegistry.components[index].posY - 32, 64, 64, 0xFFFFFFFF, 60);
        }
    }

    /** While a popup is open it takes the keys. */
    @Override
    public boolean handleKey(int key) {
        return Dispatcher.menu.depth != 0;
    }

    /** A popup takes the tap; a shop row selects its entry, its selection buys it. */
    @Override
    public boolean canActivate(int index, int x) {
        if (Dispatcher.menu.depth != 0) {
            return true;
        }
        // An actor whose row leads to the battle chooses its mode and stage (row words 2 and 5).
        int row = ComponentRegistry.components[index].spriteIndex * 7;
        if (row >= 0 && GameScene.shortTable[row] == 8) {
            Battle.gameMode = GameScene.shortTable[row + 2];
            Battle.currentStage = GameScene.shortTable[row + 5];
        }
        // One that leads to the shop opens it on its category (row word 5).
        if (row >= 0 && GameScene.shortTable[row] == 7) {
            ShopPanel.itemType = GameScene.shortTable[row + 5];
        }
        return ShopPanel.scroller != null && ShopPanel.handleTap(index);
    }

    /** Leaving the state: popups close and the shop list is freed. */
    @Override
    public void onLeave() {
        Dispatcher.menu.flush();
        ShopPanel.dispose();
        Dispatcher.pressedKey = -1;
    }

    /** Counts the level-up animation up to its end. */
    @Override
    public int getPhase() {
        if (Dispatcher.levelUpTimer < 200) {
            Dispatcher.levelUpTimer++;
        }
        return Dispatcher.levelUpTimer;
    }
}
