package com.Game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.VelmeTec.GameSurfaceView;
import com.android.vending.billing.IInAppBillingService;
import com.bravotix.RectBuffer;
import com.bravotix.SpriteRenderer;
import com.market.billing.service.IMarketBillingService;
import com.tapjoy.TapjoyConnect;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ComponentView;

import host.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shop of issue 8 through the game's start (host.GameHost) with the shipped features.txt: the
 * kitchen's actors open it on a category; a tap on a row selects it, a tap on its selection ("Buy",
 * 120 px above the row) buys it. Cells sit at x 335, 585, 835 and y 300, 600.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    static final String COINS = "tap 512 320", ITEMS = "tap 252 320", UNITS = "tap 772 320";

    /** Title, mode select, kitchen, then the kitchen's actor for a shop category. */
    static void openShop(String actor) {
        GameHost.start();
        GameHost.play(Arrays.asList("frames 20", "key ENTER", "frames 10", "tap 412 240", "frames 10", actor, "frames 10"));
    }

    /** Selects the row drawn at x, y, then taps its selection. */
    static void buy(int x, int y) {
        GameHost.play(Arrays.asList("tap " + x + " " + y, "frames 3", "tap " + x + " " + (y - 120), "frames 5"));
    }

    static int coins() {
        return SpriteRenderer.readIntLE(SaveManager.saveData, 1352);
    }

    static int itemStock(int id) {
        return SpriteRenderer.readIntLE(SaveManager.saveData, 3664 + 4 * id);
    }

    @Test
    public void kitchenOpensTheShopOnACategoryWhoseRowsAreDrawnSelectedAndScrolled() {
        openShop(ITEMS);
        assertEquals(7, GameSurfaceView.pendingState);
        assertEquals(1, ShopPanel.itemType);
        // Category 1 holds rows 3..6: three on the first line, the fourth below.
        int[] at = { 335, 300, 585, 300, 835, 300, 335, 560 };
        for (int i = 0; i < 4; i++) {
            assertEquals(ShopPanel.firstSpriteBase + 3 + i, RectBuffer.findRect(ComponentRegistry.renderBuffer, at[2 * i], at[2 * i + 1]) & 0xFFFF);
        }
        GameHost.play(Arrays.asList("tap 585 300", "frames 3"));
        assertEquals(4, ShopPanel.selectedIndex);
        // A drag scrolls the list up to its end (two lines of 300 in 440 visible) and selects nothing.
        GameHost.play(Arrays.asList("drag 835 500 835 200", "frames 10"));
        assertEquals(-160, ShopPanel.scroller.getSmoothOffsetY());
        assertEquals(4, ShopPanel.selectedIndex);
        assertEquals(ShopPanel.firstSpriteBase + 6, RectBuffer.findRect(ComponentRegistry.renderBuffer, 335, 400) & 0xFFFF);
    }

    @Test
    public void aCoinPurchaseWithEnoughCoinsRaisesTheStockOnceAndIsSaved() {
        openShop(ITEMS);
        TapjoyConnect.earnPoints(300);
        GameHost.frames(2);
        int stock = itemStock(0);
        buy(335, 300);
        assertEquals(250, coins());
        assertEquals(stock + 5, itemStock(0));
        assertEquals(3, Dispatcher.menu.count);
        // The one-time row (column 12 slot 6051) is granted once, then owned: a second buy does nothing.
        GameHost.play(Arrays.asList("tap 512 320", "frames 20"));
        buy(335, 600);
        GameHost.play(Arrays.asList("tap 512 320", "frames 20"));
        buy(335, 600);
        assertEquals(130, coins());
        assertEquals(5, itemStock(3));
        assertEquals(1, SaveManager.saveData[6051]);
        // A restart loads what the purchase saved.
        SaveManager.loadGame();
        assertEquals(130, coins());
        assertEquals(stock + 5, itemStock(0));
        assertEquals(1, SaveManager.saveData[6051]);
    }

    @Test
    public void withoutEnoughCoinsOrOnALockedRowNothingChanges() {
        openShop(ITEMS);
        int stock = itemStock(0);
        buy(335, 300);
        assertEquals(0, coins());
        assertEquals(stock, itemStock(0));
        assertEquals(ShopPanel.NO_COINS, Dispatcher.menu.count);
        // A unit row stays locked ('?') until its unit is unlocked: no purchase, no refusal popup.
        GameHost.play(Arrays.asList("tap 512 320", "frames 20", "key BACK", "frames 10", UNITS, "frames 10"));
        TapjoyConnect.earnPoints(500);
        GameHost.frames(2);
        buy(335, 300);
        assertEquals(500, coins());
        assertEquals(0, SaveManager.saveData[6045]);
        assertEquals(0, Dispatcher.menu.depth);
    }

    @Test
    public void theFreeRowOpensTheOfferWallWhosePointsAreCreditedAndSaved() {
        openShop(COINS);
        buy(835, 300);
        assertEquals(1, TapjoyConnect.offerWallShown);
        TapjoyConnect.earnPoints(30);
        GameHost.play(Arrays.asList("frames 2", "pause"));
        SaveManager.loadGame();
        assertEquals(30, coins());
    }

    @Test
    public void aRealMoneyPurchaseEndsUnpaidAndAPaidOneWithoutAValidSignatureIsNotGranted() {
        // Paid at the store before the shop opens (its billing setup lists owned items), but with
        // an absent and a bad signature; the app's key is a placeholder, so nothing verifies.
        IInAppBillingService.Stub.setPurchasePaid("com.calbevel.callofcookie.item1",
                "{\"productId\":\"com.calbevel.callofcookie.item1\",\"purchaseToken\":\"t1\"}", null);
        IInAppBillingService.Stub.setPurchasePaid("com.calbevel.callofcookie.item2",
                "{\"productId\":\"com.calbevel.callofcookie.item2\",\"purchaseToken\":\"t2\"}", "c2lnbmF0dXJl");
        openShop(COINS);
        buy(335, 300);
        buy(585, 300);
        GameHost.frames(10);
        assertEquals(Arrays.asList("com.calbevel.callofcookie.item1", "com.calbevel.callofcookie.item2"),
                IInAppBillingService.Stub.buyRequests);
        assertEquals(0, coins());
        assertEquals(0, SaveManager.saveData[6044]);
        assertEquals(0, Dispatcher.menu.depth);
        assertEquals(7, GameSurfaceView.pendingState);
    }

    @Test
    public void billingV1AsksTheMarketWhichAnswersUnpaidAndAnUnsignedStateChangeIsRefused() {
        GameHost.start();
        // The market connects at once when P_CBillingService binds it (the code doesn't wait for it).
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
        GameHost.frames(2);
        GameHost.activity.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        GameHost.frames(2);
        GameHost.activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"purchaseState\":0,\"purchaseTime\":1}]}")
                .putExtra("inapp_signature", "c2lnbmF0dXJl"));
        GameHost.frames(2);
        // Asked once; no notification is confirmed, since nothing passed the signature check.
        assertEquals(Arrays.asList("GET_PURCHASE_INFORMATION"), IMarketBillingService.Stub.requests);
        assertFalse(GameHost.activity.isFinishing());
    }

    /**
     * An unlocked unit row with no owned-flag slot (column 12 -1) is drawn unowned; a category
     * whose rows, the table's last, are all hidden (kind 6 without its feature) lists none.
     */
    @Test
    public void aUnitRowWithoutSlotAndHiddenLastRowsAreDrawn() {
        GameHost.start();
        SaveManager.tableNumbers = SaveManager.tableNumbers.clone();
        SaveManager.tableNumbers[7 * 13 + 12] = -1;
        SaveManager.saveData[1360] |= 1;
        GameHost.play(Arrays.asList("frames 20", "key ENTER", "frames 10", "tap 412 240", "frames 10", UNITS, "frames 10"));
        assertEquals(2, ShopPanel.itemType);
        assertEquals(63, ((ComponentView) ComponentRegistry.components[ShopPanel.firstSpriteBase + 7]).idleAnimation);
        ShopPanel.itemType = 6;
        assertEquals(0, ShopPanel.drawEntries(null));
        GameHost.frames(2);
    }
}
