/*
 * Builds, draws and handles taps on a scrolling three-column grid of shop rows taken from
 * SaveManager.tableNumbers, where each row is 13 ints. initPanel creates two components per table
 * row, one for the row and one for its selection overlay, and then sizes the scroller by calling
 * drawEntries with no drawer. drawEntries shows the contiguous block of rows whose column 0 equals
 * itemType. handleTap selects a row with the first tap and buys it with a tap on the overlay.
 * handleClick chooses the payment path from column 5: an in-app purchase, the offer wall, or
 * buyWithCoins. initPanel must run before drawEntries or handleTap, and dispose releases the
 * scroller.
 */
package com.Game.battle;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.tapjoy.TapjoyBridge;
import com.VelmeTec.purchase.GoogleCheckout.billing.PurchaseManager;
import com.VelmeTec.draw.GlDrawer;
import com.Game.asset.Effects;
import com.Game.asset.ItemCatalog;
import com.Game.asset.SpriteTable;
import com.Game.events.EventLogger;
import com.Game.events.SpriteManager;
import com.bravotix.SpriteRenderer;
import com.bravotix.Tables;
import com.bravotix.assets.Assets;
import com.bravotix.text.SegmentStack;
import com.calnodor.font.FontRenderer;
import com.calnodor.font.TextRenderable;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;
import com.ui.widget.ScrollController;

/**
 * Shop panel listing the purchasable entries of the shop table.
 */
public final class ShopPanel implements SpriteTable, ItemCatalog, Effects, TextRenderable, Tables {
    /**
     * Registry index of the overlay for table row 0; row r's overlay sits at secondSpriteBase + r.
     */
    static int secondSpriteBase;
    /**
     * Registry index of the component attached to the scroller's right edge.
     */
    static int bannerSpriteIndex;
    /**
     * Created by initPanel and set to null by dispose; drawEntries reads its scroll offset
     * whenever it is given a drawer.
     */
    public static ScrollController scroller;
    /**
     * Registry index of the row component for table row 0; row r sits at firstSpriteBase + r.
     */
    public static int firstSpriteBase;
    /**
     * Column 0 value of the rows drawEntries lists.
     */
    public static int itemType;
    /**
     * Index of the selected table row, counted over the whole table rather than within itemType.
     */
    public static int selectedIndex;
    /** Popup opened when the coins don't cover the price of a coin row (its arg is the price). */
    public static final int NO_COINS = 41;

    /**
     * Linear scan that returns the first row whose column 0 equals type, or -1 if there is none.
     */
    public static int indexOfEntry(int type) {
        int idx = -1;
        int offset = 0;
        // The shop table holds rows of 13 ints; column 0 is the entry type.
        for (int i = 0; i < SaveManager.tableNumbers.length / 13; ++i) {
            if (SaveManager.tableNumbers[offset + 0] == type) {
                idx = i;
                break;
            }
            offset += 13;
        }
        return idx;
    }

    /**
     * With a null drawer, only lays the rows out and returns the list height. With a drawer, it
     * also draws the visible rows, the header strip and the scroller. Each grid row adds 300, so
     * seven shown entries give three rows and a height of 900.
     */
    public static int drawEntries(GlDrawer drawer) {
        int posY = drawer != null ? scroller.getSmoothOffsetY() + 300 : 0;
        final int first = indexOfEntry(itemType);
        // Left column x, scaled from 335 in a 1024-wide layout.
        final int rowStartX = Dispatcher.scaleCoordinate(335, 335, 1024,
                Dispatcher.layoutModeX, SpriteRenderer.viewWidth);
        int column = 0;
        int entry = 0;
        // locked, iconOffset and tint carry over from one entry to the next; only item types 2 and
        // 6 rewrite them.
        int locked = 0;
        int iconOffset = 0;
        int tint = -1;
        int posX = rowStartX;
        // Ends at the first row of another type, or at the table end (also after a hidden row).
        while (first + entry < SaveManager.tableNumbers.length / 13
                && SaveManager.tableNumbers[(first + entry) * 13 + 0] == itemType) {

            boolean shouldSkip = false;

            // Column 5 can hide a row: 7 when bit 8 of saveData[0] is set, 4 when feature flag
            // 0x8000 is clear, and 6 when 0x20000 is clear. A hidden row takes no grid cell.
            switch (SaveManager.tableNumbers[(first + entry) * 13 + 5]) {
                case 7:
                    shouldSkip = 0 != (SaveManager.saveData[0] & 8);
                    break;

                case 4:
                    shouldSkip = 0 == (FeatureFlags.featureFlags & 0x8000);
                    break;

                case 6:
                    shouldSkip = 0 == (FeatureFlags.featureFlags & 0x20000);
                    break;
            }

            if (shouldSkip) {
                entry++;
            } else {

                // Rows outside -40 to screenHeight + 150 are not drawn, but they still take their
                // place in the layout.
                if (null != drawer && posY > -40 && posY <= SpriteRenderer.screenHeight + 150) {
                    if (itemType == 2 || itemType == 6) {

                        // Column 3 picks a save byte at 1360 + owner (32 * 42 + 16 = 1360). A row
                        // is locked while bit 0 of that byte is clear, the same test buyWithCoins
                        // applies.
                        final int owner = SaveManager.tableNumbers[(first + entry) * 13 + 3];
                        if (0 == (0x01 & SaveManager.saveData[32 * 42 + 16 + owner])) {
                            if (itemType == 2) {
                                locked = 1;
                                iconOffset = 45;
                                tint = -14145496;
                            } else {
                                locked = 1;
                                iconOffset = 100;
                            }
                        } else {
                            locked = 0;
                            tint = -1;
                        }
                    }

                    // The row component initPanel created for this table row.
                    final ComponentView view = (ComponentView) ComponentRegistry.components[firstSpriteBase + first + entry];
                    final int row = (first + entry) * 13;
                    final int labelFlag = SaveManager.tableNumbers[row + 9];
                    final int labelId = SaveManager.tableNumbers[row + 8];
                    view.label0Table = labelFlag;
                    view.setLabel(labelId, view.getLabel0Font(), 0);
                    if (locked != 0) {
                        // A locked row is drawn without the render buffer and keeps its current
                        // idle animation.
                        view.draw(drawer, 0, posX, posY, null);
                    } else {
                        if (itemType == 2 || itemType == 6) {
                            // Column 12 names a saveData slot (-1 none). A nonzero value there
                            // picks frame 153, otherwise frame 63.
                            if (SaveManager.tableNumbers[(first + entry) * 13 + 12] != -1
                                    && SaveManager.saveData[SaveManager.tableNumbers[(first + entry) * 13 + 12]] != 0) {
                                view.idleAnimation = 153;
                            } else {
                                view.idleAnimation = 63;
                            }
                        }
                        view.draw(drawer, 0, posX, posY,
                                Dispatcher.activePanel.mode == 26 ? ComponentRegistry.renderBuffer : null);
                    }

                    final int spriteId = SaveManager.tableNumbers[(first + entry) * 13 + 7];
                    int shadowScale;
                    // An unlocked type 6 row also draws the pack sprite chosen by column 3, placed
                    // column 6 below posY, and its slot sprite then uses shadowScale 49152 instead
                    // of 65536.
                    if (itemType == 6 && locked == 0) {
                        SpriteManager.spawnParams[0] = 39321;
                        SpriteManager.spawnParams[1] = 39321;
                        SpriteManager.spawnParams[2] = tint;
                        SpriteManager.spawnParams[3] = tint;
                        SpriteManager.spawnParams[4] = tint;
                        SpriteManager.spawnParams[5] = tint;
                        final int packY = posY + SaveManager.tableNumbers[(first + entry) * 13 + 6];
                        final int packId = SaveManager.tableNumbers[(first + entry) * 13 + 3];
                        final int sheet = SpriteManager.soundHandles[24];
                        SpriteRenderer.drawSpriteListArrays(drawer, posX, packY, 5840, packId, -1, 0,
                                (byte[]) Assets.resources[sheet], SpriteManager.spawnParams,
                                2, null, 0,
                                SpriteManager.spawnParams, 0);
                        shadowScale = 49152;
                    } else {
                        shadowScale = 65536;
                    }

                    // Draws the column 7 sprite 16 above the row position.
                    SaveManager.drawSlot(drawer, posX, posY - 16, posX, posY - 16, spriteId, shadowScale, tint);

                    final int textY = posY - 6;
                    final int slot = (first + entry) * 13;
                    // Column 5 decides the price line: 4 draws text 127 of table 480, 0 and 12
                    // draw the purchase label chosen by column 2, and any other value draws a coin
                    // icon and the column 2 price.
                    if (SaveManager.tableNumbers[slot + 5] == 4) {
                        FontRenderer.drawIndexedTextCentered(drawer, 480, 127, posX, textY + 96,
                                0, 0, 11);
                    } else if (SaveManager.tableNumbers[slot + 5] == 0 || SaveManager.tableNumbers[slot + 5] == 12) {
                        final int labelIndex = SaveManager.tableNumbers[slot + 2];
                        final String label = SaveManager.pricePurchaseLabels[labelIndex];
                        // A missing label leaves the price line empty.
                        if (null != label) {
                            final int halfWidth = FontRenderer.textWidth(11, label, 0, label.length()) >> 1;
                            FontRenderer.drawText(drawer, label, 0,
                                    label.length(), posX - halfWidth, textY + 96, 11);
                        }
                    } else {
                        int price = SaveManager.tableNumbers[slot + 2];
                        // An owned row, whose column 12 slot is nonzero, shows no price.
                        if (SaveManager.tableNumbers[slot + 12] != -1
                                && 0 != SaveManager.saveData[SaveManager.tableNumbers[slot + 12]]) {
                            price = -1;
                        }
                        if (-1 != price) {
                            int sheet = SpriteManager.soundHandles[24];
                            // Reads frame 266 into spawnParams. Element 0 places the coin icon 17
                            // to the right of it, and element 2 gives the right edge of the price.
                            SpriteRenderer.loadFrameTransform(2, SpriteManager.spawnParams, 266, (byte[]) Assets.resources[sheet]);
                            final int iconX = (SpriteManager.spawnParams[0] >> 8) + posX + 17;
                            sheet = SpriteManager.soundHandles[24];
                            SpriteRenderer.drawSpriteList(drawer, iconX, textY + 116, 5790, 0, -1, 0,
                                    (byte[]) Assets.resources[sheet]);
                            FontRenderer.drawInt(null, price, 0, 0, 0, -1, 11);
                            FontRenderer.drawTextRight(drawer, price,
                                    (SpriteManager.spawnParams[2] >> 8) + posX, textY + 96, 11);
                        }
                    }

                    final int resourceLeft = SaveManager.tableNumbers[slot + 11];
                    final int resourceMax = SaveManager.tableNumbers[slot + 10];
                    // Columns 11 and 10 draw extra text only for the pair 14 and 482, with
                    // placeholder "~1" bound to column 1.
                    if (resourceLeft != -1 && resourceMax != -1) {
                        if (resourceLeft == 14 && resourceMax == 482) {
                            SegmentStack.rewind();
                            FontRenderer.bindPlaceholder(resourceLeft,
                                    "~1", SaveManager.tableNumbers[slot + 1], null, 0, resourceMax);
                            FontRenderer.drawIndexedTextCentered(drawer, resourceMax, resourceLeft, posX,
                                    textY + 125 - 52, 0, 0, 16);
                        }
                    }

                    // The selected row also draws its overlay component 120 above it; that overlay
                    // is what handleTap treats as the buy button.
                    if (selectedIndex == first + entry) {
                        ((ComponentView) ComponentRegistry.components[secondSpriteBase + first + entry]).draw(drawer, 0,
                                posX, posY - 120,
                                Dispatcher.activePanel.mode == 26 ? ComponentRegistry.renderBuffer : null);
                    }

                    // A locked row shows a '?' iconOffset above it, and an owned row shows sprite
                    // 4825.
                    if (locked != 0) {
                        FontRenderer.drawChar(drawer, '?', posX, posY - iconOffset, 6, 0,
                                false);
                    } else if (SaveManager.tableNumbers[(first + entry) * 13 + 12] != -1
                            && 0 != SaveManager.saveData[SaveManager.tableNumbers[(first + entry) * 13 + 12]]) {
                        final int sheet = SpriteManager.soundHandles[24];
                        SpriteRenderer.drawSpriteList(drawer, posX, posY, 4825, 0, -1, 0,
                                (byte[]) Assets.resources[sheet]);
                    }
                }

                // Entries are laid out three per row.
                ++entry;
                // Cells are 250 apart across and 300 apart down.
                ++column;
                if (column == 3) {
                    column = 0;
                    posY += 300;
                    posX = rowStartX;
                } else {
                    posX += 250;
                }
                if (first + entry >= SaveManager.tableNumbers.length / 13) {
                    break;
                }
            }
        }

        // Counts a partly filled last row, so seven entries end at 900 and not 600.
        if (column > 0) {
            posY += 300;
        }
        if (drawer != null) {
            // Header strip tiled across the screen width.
            final int sheet = SpriteManager.soundHandles[24];
            SpriteRenderer.drawSpriteList(null, 0, 0, 5918, 0, -1, 0,
                    (byte[]) Assets.resources[sheet]);
            // Ceiling of screenWidth / boundsWidth: 1280 and 512 give (1280 + 511) / 512 = 3
            // tiles.
            final int tiles = (SpriteRenderer.screenWidth + SpriteRenderer.boundsWidth - 1) / SpriteRenderer.boundsWidth;
            int tileX = 0;
            for (int i = 0; i < tiles; ++i) {
                final int tileSheet = SpriteManager.soundHandles[24];
                SpriteRenderer.drawSpriteList(drawer, tileX, 0, 5918, 0, -1, 0,
                        (byte[]) Assets.resources[tileSheet]);
                tileX += SpriteRenderer.boundsWidth;
            }
            final int centerX = SpriteRenderer.screenWidth >> 1;
            final int titleSheet = SpriteManager.soundHandles[24];
            // The title sprite is drawn centered at the top, and the scroller is drawn last, over
            // everything else.
            SpriteRenderer.drawSpriteList(drawer, centerX, 0, 4989, 0, -1, 0, (byte[]) Assets.resources[titleSheet]);
            scroller.draw(drawer);
        }
        return posY;
    }

    public static void initPanel() {
        // One row component is made for every table row, whatever its type, so index arithmetic
        // with firstSpriteBase lines up with table rows.
        firstSpriteBase = ComponentRegistry.currentIndex + 1;
        for (int i = 0; i < SaveManager.tableNumbers.length / 13; ++i) {
            ComponentRegistry.createComponent(63, Dispatcher.componentLayout, true);
            ComponentRegistry.components[ComponentRegistry.currentIndex].enabled = true;
            ComponentRegistry.components[ComponentRegistry.currentIndex].spriteIndex = 73;
        }

        // The overlays are created right after the row components, so they occupy a second
        // contiguous block.
        secondSpriteBase = ComponentRegistry.currentIndex + 1;
        for (int i = 0; i < SaveManager.tableNumbers.length / 13; ++i) {
            ComponentRegistry.createComponent(136, Dispatcher.componentLayout, true);
            ComponentRegistry.components[ComponentRegistry.currentIndex].enabled = true;
            ComponentRegistry.components[ComponentRegistry.currentIndex].spriteIndex = 153;
        }

        // The row and overlay components have to exist before the measuring pass, because
        // drawEntries indexes them.
        scroller = new ScrollController(SpriteManager.soundHandles);
        // A null drawer only measures the height of the list.
        scroller.setScrollRangeY(drawEntries(null));

        // The banner is created after both blocks, so it doesn't shift either base index.
        bannerSpriteIndex = ComponentRegistry.currentIndex + 1;
        ComponentRegistry.createComponent(141, Dispatcher.componentLayout, true);
        scroller.attachRightPanel((ComponentView) ComponentRegistry.components[bannerSpriteIndex],
                SpriteRenderer.screenWidth - 24);
        // 0x1a is 26, the mode drawEntries checks before it passes the render buffer.
        scroller.mode = 0x1a;
        // The shop list is now the panel that takes the taps.
        Dispatcher.activePanel.mode = scroller.mode;
    }

    /**
     * The null check makes repeated calls harmless.
     */
    public static void dispose() {
        if (null != scroller) {
            scroller.release();
            scroller = null;
        }
    }

    /**
     * entry is a table row index; negative values and owned rows do nothing.
     */
    public static void handleClick(int entry) {
        if (entry >= 0) {
            final int provider = SaveManager.tableNumbers[entry * 13 + 5];
            int productId = SaveManager.tableNumbers[entry * 13 + 3];

            int unlockSlot = SaveManager.tableNumbers[entry * 13 + 12];
            if (unlockSlot == -1 || 0 == SaveManager.saveData[unlockSlot]) {
                switch (provider) {
                    case 0:
                    case 12:
                        // An in-app purchase needs feature flag 0x400, a ready purchase manager
                        // and a non-negative column 3. The SKU is a fixed prefix followed by that
                        // number, so 3 gives a SKU ending in "item3".
                        if (0 != (FeatureFlags.featureFlags & 0x400)
                                && PurchaseManager.isReady() && 0 <= productId) {
                            EventLogger.logEvent("Coins clicked");
                            EventLogger.logIndexedEvent(4, "Coins clicked");
                            EventLogger.logIndexedEvent(5, SaveManager.purchaseLabels[productId - 1]);

                            final String skuName = "com.calbevel.callofcookie.item" + productId;
                            PurchaseManager.purchase(GameSurfaceView.activity, skuName);
                        }
                        break;

                    case 4:
                        // Column 5 value 4 goes to the offer wall instead of being charged.
                        claimFreeReward();
                        break;

                    default:
                        // Every other column 5 value is a coin purchase.
                        buyWithCoins(entry, unlockSlot);
                        break;
                }
            }
        }
    }

    /**
     * A tap on a shop component: a row (spriteIndex 73) selects it, and the selection drawn over
     * the selected row (spriteIndex 153) buys it through handleClick. Returns false for any other
     * component.
     */
    public static boolean handleTap(int index) {
        final int rows = SaveManager.tableNumbers.length / 13;
        // A row tap only selects; buying takes a second tap on that row's overlay.
        if (index >= firstSpriteBase && index < firstSpriteBase + rows) {
            selectedIndex = index - firstSpriteBase;
            return true;
        }
        if (index == secondSpriteBase + selectedIndex) {
            handleClick(selectedIndex);
            return true;
        }
        return false;
    }

    /**
     * A coin row: column 2 is its price, column 7 the reward row granted (with popup 3), and its
     * column 12 slot, when there is one, marks it owned. A row drawn locked can't be bought. When
     * the coins don't cover the price nothing changes and popup NO_COINS opens.
     */
    static void buyWithCoins(int entry, int unlockSlot) {
        final int category = SaveManager.tableNumbers[entry * 13 + 0];
        // Rejects locked rows silently, with no popup, using the same ownership bit drawEntries
        // tests.
        if ((category == 2 || category == 6)
                && 0 == (0x01 & SaveManager.saveData[32 * 42 + 16 + SaveManager.tableNumbers[entry * 13 + 3]])) {
            return;
        }
        final int price = SaveManager.tableNumbers[entry * 13 + 2];
        // The coin balance is a little-endian int at Dispatcher.balanceOffset(1) in the save data.
        if (SpriteRenderer.readIntLE(SaveManager.saveData, Dispatcher.balanceOffset(1)) < price) {
            Dispatcher.menu.open(NO_COINS, price);
            return;
        }
        Dispatcher.adjustBalance(price, 1, SaveManager.saveData);
        if (unlockSlot != -1) {
            // Setting the slot hides the row's price and makes handleClick ignore it from then on.
            SaveManager.saveData[unlockSlot] = 1;
        }
        SaveManager.showSlot(SaveManager.tableNumbers[entry * 13 + 7], true);
        // Saved once, after the balance, the owned slot and the reward have all been updated.
        SaveManager.saveGame(true);
    }

    /**
     * Popup NO_COINS in its box: the refusal (string 32 of table 478) over the price the coins
     * don't cover.
     */
    public static void drawRefusal(GlDrawer g, int x, int y, int w, int h, int price) {
        // The text is centered on the screen rather than on the box, a quarter of the way down the
        // box.
        FontRenderer.drawStringIndex(g, 32, (SpriteRenderer.screenWidth - FontRenderer.getStringWidth(2, 32)) >> 1,
                y + (h >> 2), 0, 0x1000000 | SpriteRenderer.screenWidth, 2);
        // The coin icon sits 40 left of the box center, and the price is drawn 16 left of center,
        // a little higher.
        SpriteRenderer.drawSpriteList(g, x + (w >> 1) - 40, y + (h >> 1) + 20, 5790, 0, -1, 0,
                (byte[]) Assets.resources[SpriteManager.soundHandles[24]]);
        FontRenderer.drawInt(g, price, x + (w >> 1) - 16, y + (h >> 1) + 6, 0, -1, 2);
    }

    /**
     * Scans the whole table, so coin rows count even when they are not contiguous; a table with
     * rows of types 0, 2, 0 gives 2.
     */
    public static int countCoinEntries() {
        int ret = 0;
        int offset = 0;
        for (int i = 0; i < SaveManager.tableNumbers.length / 13; ++i) {
            if (SaveManager.tableNumbers[offset + 0] == 0) {
                ++ret;
            }
            offset += 13;
        }
        return ret;
    }

    public static void claimFreeReward() {
        // Events are logged only when flag 0x8000 is set, but the offers open either way;
        // drawEntries hides type 4 rows while that flag is clear.
        if (0 != (FeatureFlags.featureFlags & 0x8000)) {
            EventLogger.logEvent("Free clicked");
            EventLogger.logIndexedEvent(4, "Free clicked");
            EventLogger.logIndexedEvent(5, "Tapjoy");
        }
        TapjoyBridge.showOffers();
    }
}
