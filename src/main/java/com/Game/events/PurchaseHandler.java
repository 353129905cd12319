/*
 * Credits store and offer-wall purchases to the save data. grantPurchases takes pending Tapjoy
 * points and matches purchased ids from PurchaseManager against the coin rows of
 * SaveManager.tableNumbers. markPendingPurchases sets bit 0x40 of saveData[0] when new purchases
 * exist, and queryPurchases starts the purchase manager's setup. Feature bit 0x8000 gates Tapjoy
 * and bit 0x400 gates the purchase manager; each grant is logged through EventLogger.
 */
package com.Game.events;

import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.tapjoy.TapjoyBridge;
import com.VelmeTec.purchase.GoogleCheckout.billing.PurchaseManager;
import com.Game.battle.Dispatcher;
import com.Game.battle.SaveManager;
import com.Game.battle.ShopPanel;
import com.Game.asset.ItemCatalog;
import com.Game.common.GameCallbacks;

public final class PurchaseHandler implements ItemCatalog, GameCallbacks {

    public static int identity(int i) {
        return i;
    }

    public static void grantPurchases() {
        if ((GameSurfaceView.stateFlags & 0x40) != 0 &&
                (FeatureFlags.featureFlags & 0x8000) != 0) {
            // Tap points are requested only when stateFlags bit 0x40 is also set, but pending
            // points are read whenever Tapjoy is enabled.
            TapjoyBridge.requestTapPoints();
        }
        if ((FeatureFlags.featureFlags & 0x8000) != 0) {
            int pendingPoints = TapjoyBridge.getPendingPoints();
            if (pendingPoints > 0) {
                // The pending points are passed negated, so 50 points become -50.
                Dispatcher.adjustBalance(-pendingPoints, 1, SaveManager.saveData);
                EventLogger.logEvent("Free completed");
                EventLogger.logIndexedEvent(4, "Free completed");
                EventLogger.logIndexedEvent(13, "Tapjoy");
            }
        }
        if ((SaveManager.saveData[0] & 0x40) != 0) {
            // 0xFFFFFFBF has every bit except 0x40, so this clears only the mark that
            // markPendingPurchases sets.
            SaveManager.saveData[0] &= 0xFFFFFFBF;
        }
        String[] savedSkus;
        if ((FeatureFlags.featureFlags & 0x400) != 0) {
            savedSkus = PurchaseManager.getPurchasedSkus();
        } else {
            savedSkus = null;
        }

        if (savedSkus != null) {
            // Each row is 13 ints wide, so the first coin row's index is scaled to an offset; row
            // 2 starts at 26.
            int firstEntry = ShopPanel.indexOfEntry(0) * 13;
            int numEntries = ShopPanel.countCoinEntries();

            for (int i = 0; i < savedSkus.length; i++) {
                // Each saved SKU is searched from the first coin entry
                int startIndex = firstEntry;
                for (int j = 0; j < numEntries; j++) {
                    // Within a row, field 3 is the id, field 5 the kind, field 7 the slot passed
                    // to showSlot and field 12 the save flag index.
                    int skuId = SaveManager.tableNumbers[startIndex + 3];
                    String skuString;
                    if ((FeatureFlags.featureFlags & 0x400) != 0) {
                        skuString = "com.calbevel.callofcookie.item";
                    } else {
                        skuString = null;
                    }
                    // The expected SKU is the prefix plus the row's id. For example, id 3 gives
                    // "com.calbevel.callofcookie.item3".
                    String expectedSku = new StringBuilder()
                            .append(skuString).append(skuId).toString();
                    if (savedSkus[i].equals(expectedSku)) {
                        // Kind 12 is granted once: only when its flag slot exists and is still 0,
                        // after which the slot is set to 1, so a repeated report grants nothing.
                        if (SaveManager.tableNumbers[startIndex + 5] == 12) {
                            int flagSlot = SaveManager.tableNumbers[startIndex + 12];
                            if (flagSlot != -1 && SaveManager.saveData[flagSlot] == 0) {
                                SaveManager.saveData[flagSlot] = 1;
                                EventLogger.logEvent("Coins bought");
                                EventLogger.logIndexedEvent(4, "Coins bought");
                                // Labels are indexed from id 1, so id 1 uses label 0.
                                EventLogger.logIndexedEvent(9, SaveManager.purchaseLabels[skuId - 1]);
                            }
                        } else if (SaveManager.tableNumbers[startIndex + 5] == 0) {
                            // Kind 0 has no flag check and shows its slot and logs on each call
                            // that reports the id.
                            SaveManager.showSlot(SaveManager.tableNumbers[startIndex + 7], true);
                            EventLogger.logEvent("Coins bought");
                            EventLogger.logIndexedEvent(4, "Coins bought");
                            EventLogger.logIndexedEvent(9, SaveManager.purchaseLabels[skuId - 1]);
                        }
                        // Stops at the first row whose id matches, even when its kind is neither
                        // 12 nor 0.
                        break;
                    }
                    startIndex += 13;
                }
            }
        }
    }

    public static void markPendingPurchases() {
        if ((FeatureFlags.featureFlags & 0x400) != 0 && PurchaseManager.hasNewPurchases()) {
            SaveManager.saveData[0] |= 0x40;
        }
    }

    public static void queryPurchases() {
        if ((FeatureFlags.featureFlags & 0x400) != 0) {
            // Setup is given the dish labels and keys from SaveManager.
            PurchaseManager.startSetup(SaveManager.dishLabels, SaveManager.dishKeys);
        }
    }
}
