/*
 * Wraps an in-app billing helper in a static singleton. init must run first, since the other
 * static calls dereference instance or iabHelper. startSetup stores the SKU list and types and
 * starts helper setup, and a successful setup triggers an inventory query. The query fills
 * skuDetails with parsed prices. It also handles each owned item whose payload verifies, the same
 * way as a finished purchase: "NonConsumable" items are saved at once, and others are consumed
 * first and saved once consumption succeeds. Saved purchases stay in the "gb_prefs" preferences
 * until getPurchasedSkus drains them.
 */
package com.VelmeTec.purchase.GoogleCheckout.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.RandomIdGenerator;
import com.VelmeTec.purchase.GoogleCheckout.billing.util.IabHelper;
import com.VelmeTec.purchase.GoogleCheckout.billing.util.IabResult;
import com.VelmeTec.purchase.GoogleCheckout.billing.util.Inventory;
import com.VelmeTec.purchase.GoogleCheckout.billing.util.Purchase;
import com.VelmeTec.purchase.GoogleCheckout.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PurchaseManager implements IabHelper.OnSetupListener, IabHelper.OnInventoryListener, IabHelper.OnPurchaseListener, IabHelper.OnConsumeListener {
   IabHelper helper;
   static PurchaseManager instance;
   static IabHelper iabHelper;
   /**
    * Payload of the last purchase, kept only when no account is available, so that verifyPayload
    * has something to compare against.
    */
   static String pendingPayload;
   /**
    * Maps each SKU to its price as a plain number string from PriceFormatter.
    */
   public HashMap<String, String> skuDetails;
   /**
    * Set when a purchase has been saved and not yet drained by takeSavedSkus.
    */
   boolean dirty;
   /**
    * Flag raised by savePurchase and takeSavedSkus around their updates of dirty.
    */
   boolean busy;
   public ArrayList<String> skuList;
   /**
    * Maps each SKU to the type given in startSetup. "NonConsumable" items are saved directly, and
    * any other type is consumed first.
    */
   public HashMap<String, String> skuTypes;
   boolean setupReady;

   private PurchaseManager(IabHelper helper) {
      this.helper = helper;
      this.dirty = false;
      this.busy = false;
      this.setupReady = false;
   }

   // Payload: the account name before '@' (or a generated id) followed by the SKU.
   private static String makePayload(String googleAccount, String sku) {
      int atIndex = -1;
      if(googleAccount != null) {
         atIndex = googleAccount.indexOf(64);
      }

      String payload;
      if(atIndex != -1) {
         // For account "name@host" and SKU "gold", the payload is "name_gold".
         payload = googleAccount.substring(0, atIndex) + "_" + sku;
      }
      else {
         payload = RandomIdGenerator.generate() + "_" + sku;
      }

      return payload;
   }

   /**
    * Does nothing when not initialized. Afterwards both statics are null, so init must run again
    * before any other call.
    */
   public static void dispose() {
      if(PurchaseManager.iabHelper != null) {
         PurchaseManager.iabHelper.dispose();
         PurchaseManager.iabHelper = null;
         PurchaseManager current = PurchaseManager.instance;
         current.skuList.clear();
         current.skuTypes.clear();
         current.skuDetails.clear();
         current.skuList = null;
         current.skuTypes = null;
         current.skuDetails = null;
         PurchaseManager.instance = null;
      }
   }

   public static void init(Activity activity) {
      PurchaseManager.iabHelper = new IabHelper(activity, "YOUR_BASE64_PUBLIC_KEY");
      PurchaseManager.iabHelper.initialize();
      PurchaseManager.instance = new PurchaseManager(PurchaseManager.iabHelper);
   }

   public static void purchase(Activity activity, String sku) {
      PurchaseManager.pendingPayload = null;
      String account = DeviceUtils.getGoogleAccount();
      String payload = PurchaseManager.makePayload(account, sku);
      // A generated id can't be rebuilt later, so it is remembered for verifyPayload.
      if(account == null) {
         PurchaseManager.pendingPayload = payload;
      }

      try {
         PurchaseManager.iabHelper.launchPurchaseFlow(activity, sku, "inapp", 10001, PurchaseManager.instance, payload);
      }
      catch(IllegalStateException e) {
         PurchaseManager.pendingPayload = null;
      }
   }

   public static void startSetup(String[] skuList, String[] targetTypes) {
      // Setup may be restarted while it is not ready. Once it is ready, the whole call does
      // nothing.
      if(!PurchaseManager.instance.setupReady) {
         PurchaseManager instance = PurchaseManager.instance;
         // The lists are built only on the first call. targetTypes must be at least as long as
         // skuList and match it index for index.
         if(instance.skuList == null) {
            instance.skuList = new ArrayList<>();
            instance.skuDetails = new HashMap<>();
            instance.skuTypes = new HashMap<>();
            int i = 0;
            while(i < skuList.length) {
               instance.skuList.add(skuList[i]);
               instance.skuTypes.put(skuList[i], targetTypes[i]);
               ++i;
            }
         }

         PurchaseManager.iabHelper.startSetup(PurchaseManager.instance);
      }
   }

   public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
      boolean handled;
      // Results that arrive before setup succeeds are reported as unhandled.
      if(PurchaseManager.instance.setupReady && PurchaseManager.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
         handled = true;
      }
      else {
         handled = false;
      }

      return handled;
   }

   @Override
   public final void onSetupFinished(IabResult result) {
      // After a failed setup nothing is queried and setupReady stays false.
      if(result.isSuccess() && this.helper != null) {
         this.setupReady = true;
         this.helper.queryInventoryAsync(this.skuList, this);
      }
   }

   private void savePurchase(String purchaseToken, String sku) {
      SharedPreferences.Editor editor = GameSurfaceView.getActivity().getSharedPreferences("gb_prefs", 0).edit();
      // The purchase token is the key, so saving the same token twice keeps a single entry.
      editor.putString(purchaseToken, sku);
      editor.commit();
      // Wait while takeSavedSkus holds the flag, then mark new data as pending.
      while(this.busy) {
         Thread.yield();
      }

      this.busy = true;
      this.dirty = true;
      this.busy = false;
   }

   @Override
   public final void onQueryInventoryFinished(IabResult result, Inventory inv) {
      if(this.helper != null && !result.isFailure()) {
         // Prices are rebuilt from scratch. SKUs with no details are left out, and a price such as
         // "12,99 €" is stored as "12.99".
         this.skuDetails.clear();

         for(int i = 0; i < this.skuList.size(); ++i) {
            String sku = this.skuList.get(i);
            SkuDetails details = inv.getSkuDetails(sku);
            if(details != null) {
               PriceFormatter price = PriceFormatter.parse(details.getPrice());
               this.skuDetails.put(sku, price.getAmountString());
            }
         }

         for(int i = 0; i < this.skuList.size(); ++i) {
            String sku = this.skuList.get(i);
            Purchase purchase = inv.getPurchase(sku);
            if(purchase != null && PurchaseManager.verifyPayload(purchase)) {
               // Every SKU in skuList got a type in startSetup, so this lookup finds one.
               if(this.skuTypes.get(sku).equals("NonConsumable")) {
                  this.savePurchase(purchase.getToken(), sku);
               }
               else {
                  this.helper.consumeAsync(purchase, this);
               }
            }
         }
      }
   }

   @Override
   public final void onConsumeFinished(Purchase purchase, IabResult result) {
      if(this.helper != null) {
         if(result.isSuccess()) {
            this.savePurchase(purchase.getToken(), purchase.getSku());
         }
      }
   }

   @Override
   public final void onPurchaseFinished(IabResult result, Purchase purchase) {
      // A purchase whose payload doesn't match is ignored, so it is neither saved nor consumed.
      if(this.helper != null && !result.isFailure() && PurchaseManager.verifyPayload(purchase)) {
         String sku = purchase.getSku();
         if(this.skuTypes.get(sku).equals("NonConsumable")) {
            this.savePurchase(purchase.getToken(), sku);
         }
         else {
            this.helper.consumeAsync(purchase, this);
         }
      }
   }

   public static String[] getPurchasedSkus() {
      return PurchaseManager.instance.takeSavedSkus();
   }

   public static boolean isReady() {
      return PurchaseManager.iabHelper.isReady();
   }

   public static boolean hasNewPurchases() {
      return PurchaseManager.instance.dirty;
   }

   // Returns the SKUs saved since the last call and clears them; null when nothing new is pending.
   private String[] takeSavedSkus() {
      String[] skus = null;
      try {
         SharedPreferences prefs = GameSurfaceView.getActivity().getSharedPreferences("gb_prefs", 0);
         SharedPreferences.Editor editor = prefs.edit();
         // If savePurchase holds the flag, this returns null at once. dirty stays set, so a later
         // call picks up the data.
         if(this.busy) {
            return skus;
         }

         this.busy = true;
         if(!this.dirty) {
            this.busy = false;
            return skus;
         }

         // dirty is cleared before reading, so a purchase saved after this point raises it again
         // for the next call.
         this.dirty = false;
         this.busy = false;
         Map<String, ?> all = prefs.getAll();
         if(all.size() == 0) {
            return skus;
         }

         skus = new String[all.size()];
         Iterator<String> keys = all.keySet().iterator();
         int index = 0;
         while(keys.hasNext()) {
            // The values are the SKUs. The tokens are only the keys and are dropped.
            skus[index] = (String) all.get(keys.next());
            ++index;
         }

         // The whole "gb_prefs" file is cleared, so each saved purchase is returned once.
         editor.clear();
         editor.commit();
      }
      catch(Exception e) {
         return null;
      }

      return skus;
   }

   private static boolean verifyPayload(Purchase purchase) {
      String payload = purchase.getDeveloperPayload();
      String account = DeviceUtils.getGoogleAccount();
      // With an account, the expected payload is rebuilt from the account and SKU. Without one,
      // the stored pendingPayload is the reference.
      return payload.equals(account == null ? PurchaseManager.pendingPayload : PurchaseManager.makePayload(account, purchase.getSku()));
   }
}
