package com.Game.battle;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.draw.GlDrawer;
import com.Game.asset.ItemCatalog;
import com.Game.events.DrawOrder;
import com.Game.events.SpriteManager;
import com.Game.net.fields.OnlineMenu;
import com.Game.net.fields.SessionState;
import com.bravotix.DrawSurface;
import com.bravotix.FrontScene;
import com.bravotix.GameScene;
import com.bravotix.PointerTracker;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.calnodor.font.FontRenderer;

import java.util.Vector;

/**
 * Driver of the front-end states (0..7) and the helpers the screens share: the popup/menu
 * surface, the resource groups per state, balances and stock, and the layout scaling.
 * dispatch() returns the poll codes GameRunner.pollEvents maps: 0 end the frame, 1 step again,
 * 2 change to targetState, 3 the same plus bits 2 and 4, 4 stop.
 */
public final class Dispatcher {

    /** The popup stack. menu, menus, surface and activePanel are the same object. */
    public static Menu menu;
    public static Menu menus;
    public static Menu surface;
    public static Menu activePanel;
    /** The scene GameScene runs for the front-end states. */
    public static FrontScene scene;
    static boolean sceneLoaded;
    static boolean sceneActive;

    /** Resource handles the front-end components index (SpriteManager.soundHandles). */
    public static int[] componentLayout;
    /** Seven handle slots per state (SpriteManager.loadSounds), groups 0..9. */
    public static int[] spawnSlots;
    /** Six effect slots per state (SpriteManager.loadEffects), groups 0..9. */
    public static int[] effectSlots;

    /** Reference extents of the 1024 x 640 design that the layout helpers map from. */
    public static int scaleFactorX;
    public static int scaleFactorY;
    public static int layoutModeX;
    public static int layoutModeY;
    public static int layoutX;
    public static int layoutY;

    public static int levelUpTimer;
    public static int heroBonus;
    /** Chapter of the campaign stage being fought (Battle sets currentStage / 4). */
    public static int campaign;
    public static int firstButton;
    public static int buttonEnd;
    public static int pressedKey;

    // Online state machines: Facebook login, social refresh, save sync.
    public static int facebookRequest;
    public static int facebookStep;
    public static boolean facebookPending;
    public static boolean facebookReady;
    public static int socialTimer;
    public static boolean socialPending;
    public static boolean socialReady;
    public static int syncStep;
    public static boolean syncPending;
    public static boolean syncReady;

    /** Pending state changes, each an int[] {state, closeMenus}. */
    public static Vector<int[]> queue;
    public static Object listeners;

    public static void init() {
        menu = menus = surface = activePanel = new Menu();
        scene = new FrontScene();
        sceneLoaded = false;
        sceneActive = false;
        componentLayout = SpriteManager.soundHandles;
        // States 0..7 keep the UI sheet (24) and the item icons (22); the battle (8) adds its
        // sheets; group 9 keeps nothing, so releasing to it frees every handle.
        spawnSlots = new int[] {
                24, 22, -1, -1, -1, -1, -1,
                24, 22, -1, -1, -1, -1, -1,
                24, 22, -1, -1, -1, -1, -1,
                24, 22, -1, -1, -1, -1, -1,
                24, 22, -1, -1, -1, -1, -1,
                24, 22, -1, -1, -1, -1, -1,
                24, 22, -1, -1, -1, -1, -1,
                24, 22, -1, -1, -1, -1, -1,
                24, 25, 28, 29, 30, 22, -1,
                -1, -1, -1, -1, -1, -1, -1 };
        effectSlots = new int[60];
        for (int i = 0; i < effectSlots.length; i++) {
            effectSlots[i] = -1;
        }
        scaleFactorX = layoutModeX = layoutX = 1024;
        scaleFactorY = layoutModeY = layoutY = 640;
        levelUpTimer = heroBonus = campaign = 0;
        firstButton = buttonEnd = 0;
        pressedKey = -1;
        facebookRequest = -1;
        queue = new Vector<int[]>();
        listeners = new Vector<Object>();
        DrawOrder.drawList = new int[444][4];
    }

    /**
     * Entering a front-end state: the scene is loaded the first time, the previous one is
     * released, and the row of the new state is applied.
     */
    public static void reset() {
        menu.flush();
        // The front-end runs the effects every step (GameRunner.pollEvents); leaving a battle
        // released them.
        EffectManager.init();
        // The daily combination is rolled on entering the front-end: once a day, or after a sent turn cleared it.
        SaveManager.initRandomState();
        if (!sceneLoaded) {
            GameScene.load(scene, menu);
            sceneLoaded = true;
        } else if (sceneActive) {
            GameScene.release();
        }
        componentLayout = SpriteManager.soundHandles;
        GameScene.reset(componentLayout);
        sceneActive = true;
        // A scene that draws a layer before its text (word 2 bit 65536) hosts the shop list.
        ShopPanel.dispose();
        if ((GameScene.stateTable[2] & 65536) != 0) {
            ShopPanel.initPanel();
        }
    }

    /** One logic step of the front-end; returns the poll code. */
    public static int dispatch() {
        OnlineMenu.step(GameSurfaceView.pendingState);
        SaveManager.takeEnteredName();
        // The route marker steps here too; touch scrolling (the shop list) is on while none runs.
        RoutePlayer.stepMovement();
        if (!queue.isEmpty()) {
            int[] change = queue.remove(0);
            if (change[1] != 0) {
                menu.flush();
            }
            GameSurfaceView.targetState = change[0];
            return leave(GameSurfaceView.targetState == 9 ? 4 : 3);
        }
        if (menu.depth != 0 && menu.getState() != 0) {
            return 0;
        }
        return leave(GameScene.update());
    }

    // Leaving the front-end for the battle frees the scene's sprites and components first.
    private static int leave(int poll) {
        if (poll >= 3 && GameSurfaceView.targetState >= 8 && sceneActive) {
            GameScene.release();
            sceneActive = false;
        }
        return poll;
    }

    /** Queues a change to state (the title when negative); mode 1 also closes the popups. */
    public static void changeState(int state, int mode) {
        queue.addElement(new int[] { state < 0 ? 0 : state, mode });
    }

    /** Subtracts cost from the balance of currency in data; a negative cost credits it. */
    public static void dispatch(int cost, int currency, byte[] data) {
        int offset = balanceOffset(currency);
        SpriteRenderer.writeIntLE(data, offset, SpriteRenderer.readIntLE(data, offset) - cost);
    }

    public static void addCurrency(int cost, int currency, byte[] data) {
        dispatch(cost, currency, data);
    }

    public static void adjustBalance(int cost, int currency, byte[] data) {
        dispatch(cost, currency, data);
    }

    // Currency 3 (picked up in battle) is the silver count at 1348, the others are coins at 1352.
    static int balanceOffset(int currency) {
        return currency == 3 ? 1348 : 1352;
    }

    /** Buys one unit of kind/typeId with coins when the balance covers its price. */
    public static boolean canAfford(int kind, int typeId, byte[] data) {
        int price = getUnitValue(kind, typeId);
        if (SpriteRenderer.readIntLE(data, balanceOffset(1)) < price) {
            return false;
        }
        dispatch(price, 1, data);
        return true;
    }

    /** Stock held of a unit (kinds 0 and 2), an item (1) or an extra (3). */
    public static int getUnitCost(int kind, int id) {
        byte[] data = Battle.battleData != null ? Battle.battleData : SaveManager.saveData;
        switch (kind) {
            case 0:
            case 2:
                return SpriteRenderer.readIntLE(data, 1424 + 17 * id);
            case 1:
                return SpriteRenderer.readIntLE(data, 3664 + 4 * id);
            case 3:
                return SpriteRenderer.readIntLE(data, 2512 + 17 * id);
            default:
                return 0;
        }
    }

    /** Coin price of one unit of kind/id: coinPrices rows of 4, one column per kind. */
    public static int getUnitValue(int kind, int id) {
        return ItemCatalog.coinPrices[id * 4 + kind];
    }

    /** Cost of a placed unit (kind 0) or bonus (kind 1) record of the given level. */
    public static int costOf(int kind, int level) {
        return ItemCatalog.levelCosts[level * 2 + kind];
    }

    /** Grants a reward row: unit (0), item (1), extra (3) or unlocked unit (10) stock, or currency (4). */
    public static void applySlot(int type, int state, int amount) {
        byte[] data = SaveManager.saveData;
        switch (type) {
            case 0:
                SaveManager.addToCounter(state, amount, false, data);
                break;
            case 1:
                SaveManager.addSlotCount(state, amount, data);
                break;
            case 3:
                SaveManager.addCapped(state, amount, data);
                break;
            case 4:
                dispatch(-amount, state, data);
                break;
            case 10:
                data[1360 + state] |= 1;
                SaveManager.addToCounter(state, amount, false, data);
                break;
            default:
                break;
        }
    }

    /** The wallet: coin icon and coin balance of data at x, y. */
    public static void drawIcon(GlDrawer g, int x, int y, byte[] data) {
        if (SpriteManager.soundHandles[24] != -1) {
            SpriteRenderer.drawSpriteList(g, x, y, 151, 2, 1, 0, (byte[]) Assets.resources[SpriteManager.soundHandles[24]]);
        }
        FontRenderer.drawInt(g, SpriteRenderer.readIntLE(data, balanceOffset(1)), x + 24, y - 14, 0, -1, 2);
    }

    /** A level badge with its number centred on it. */
    public static void drawValueIcon(GlDrawer g, int x, int y, int value) {
        if (SpriteManager.soundHandles[24] != -1) {
            SpriteRenderer.drawSpriteList(g, x, y, 4847, 0, -1, 0, (byte[]) Assets.resources[SpriteManager.soundHandles[24]]);
        }
        FontRenderer.drawTextCentered(g, value, x, y - 8, 0, -1, 2);
    }

    public static int scaleValue(int from, int to, int range, int reference, int actual) {
        return GameScene.interpolate(from, to, range, reference, actual);
    }

    public static int scaleCoordinate(int from, int to, int range, int reference, int actual) {
        return GameScene.interpolate(from, to, range, reference, actual);
    }

    public static int layout(int from, int to, int range, int reference, int actual) {
        return GameScene.interpolate(from, to, range, reference, actual);
    }

    /** No popup is sliding. */
    public static boolean isReady() {
        return menu.scrollOffset == 0;
    }

    /** A popup is sliding or a state change is queued. */
    public static boolean isBusy() {
        return menu.scrollOffset != 0 || !queue.isEmpty();
    }

    public static boolean isInputReady() {
        return !isBusy();
    }

    /** Redraws the scene: every slot when all, else slot 0; popups stop sliding. */
    public static void refresh(boolean all) {
        if (GameScene.stateTable != null) {
            GameScene.markDirty(all ? 1 : 0);
        }
        menu.scrollOffset = 0;
    }

    /**
     * Saves, and uploads when the session allows it, once a sent turn was not delivered
     * (SessionState.syncRequested); the battle asks every step of its setup.
     */
    public static void syncSave() {
        if (!SessionState.syncRequested) {
            return;
        }
        SessionState.syncRequested = false;
        syncPending = true;
        SaveManager.saveGame(false);
        syncPending = false;
        syncReady = true;
        syncStep++;
    }

    /**
     * The popup stack (open = setPosition, close = flush, update = getState, load = setColors).
     * count is the id of the top popup, depth the number open; the result pages 65..68 cover
     * the screen (visible / hidden).
     */
    public static final class Menu extends DrawSurface {
        public int depth;
        public boolean hidden;
        public int[] handles;
        final int[] ids = new int[16];
        final int[] args = new int[16];

        public void open(int id, int arg) {
            setPosition(id, arg);
        }

        public void close() {
            flush();
        }

        public int update() {
            return getState();
        }

        public void load(int[] data) {
            setColors(data);
        }

        @Override
        public void setPosition(int id, int arg) {
            // Page 47 is the name entry: its text dialog instead of a popup.
            if (id == 47) {
                SaveManager.startNameEntry();
                return;
            }
            // Page 40 is a library page: its comic opens once the library got its address.
            if (id == 40) {
                DeviceUtils.openUrl(SessionState.serverMessage);
            }
            // Page 48 is the friend search: its login id dialog.
            if (id == 48) {
                OnlineMenu.findFriend();
                return;
            }
            if (depth == ids.length) {
                // A full stack drops its oldest popup.
                depth--;
                System.arraycopy(ids, 1, ids, 0, depth);
                System.arraycopy(args, 1, args, 0, depth);
            }
            ids[depth] = id;
            args[depth] = arg;
            depth++;
            // Slides in from a quarter screen below.
            scrollOffset = SpriteRenderer.screenHeight >> 2;
            top();
        }

        @Override
        public void draw(GlDrawer g) {
            int w = SpriteRenderer.screenWidth;
            int h = SpriteRenderer.screenHeight;
            for (int i = 0; i < depth; i++) {
                int left = w >> 2;
                int top = (h >> 2) + (i == depth - 1 ? scrollOffset : 0);
                GlDrawer.drawQuadAlpha(g, SpriteRenderer.originX, SpriteRenderer.originY, w, h, 0xFF000000, 80);
                GlDrawer.drawQuadAlpha(g, left, top, w >> 1, h >> 1, 0xFF203040, 220);
                if (Battle.drawMenu(g, ids[i], args[i], left, top, w >> 1, h >> 1)) continue;
                if (ids[i] == 3) {
                    SaveManager.drawSlot(g, left, top, left + (w >> 1), top + (h >> 1), args[i], 65536, -1);
                } else if (ids[i] == 34) {
                    OnlineMenu.drawLoginMenu(g, left, top, w >> 1, h >> 1);
                } else if (ids[i] == ShopPanel.NO_COINS) {
                    ShopPanel.drawRefusal(g, left, top, w >> 1, h >> 1, args[i]);
                } else {
                    FontRenderer.drawStringIndex(g, 1, (w - FontRenderer.getStringWidth(2, 1)) >> 1, top + (h >> 2), 0, 0x1000000 | w, 2);
                }
            }
        }

        @Override
        public void setColors(int[] data) {
            handles = data;
        }

        /** Closes every popup. */
        @Override
        public void flush() {
            depth = 0;
            scrollOffset = 0;
            top();
        }

        /**
         * Slides the top popup in, then a tap or Back/Enter closes it. Returns 1 while a popup
         * takes the step's input.
         */
        @Override
        public int getState() {
            if (depth == 0) {
                return 0;
            }
            if (scrollOffset > 0) {
                scrollOffset -= SpriteRenderer.screenHeight >> 4;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                return 1;
            }
            boolean key = SpriteRenderer.keyPending && (SpriteRenderer.keyCode == 28 || SpriteRenderer.keyCode == 66 || SpriteRenderer.keyCode == 23);
            if (key || (PointerTracker.getFlags() & 1) != 0) {
                SpriteRenderer.keyPending = false;
                if (count == 34 && !key) {
                    OnlineMenu.tapLoginMenu(PointerTracker.getX1(), SpriteRenderer.screenWidth >> 2, SpriteRenderer.screenWidth >> 1);
                }
                pop();
                if (!key) Battle.menuChoice(ids[depth], PointerTracker.getX0() * (ids[depth] == 15 ? 3 : 2) / SpriteRenderer.screenWidth);
            }
            return 1;
        }

        private void pop() {
            depth--;
            top();
        }

        // count, the covering flags, Overlay and WidgetScreen follow the top popup.
        private void top() {
            count = depth > 0 ? ids[depth - 1] : 0;
            visible = hidden = depth > 0 && count >= 65 && count <= 68;
            Overlay.activeId = visible ? count : -1;
            if (WidgetScreen.widgetState != null) {
                WidgetScreen.widgetState[1258] = depth > 0 ? count : -1;
            }
        }
    }
}
