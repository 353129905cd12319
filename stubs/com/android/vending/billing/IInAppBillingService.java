/*
 * Stand-in for the Play Store's in-app billing service interface (version 3, an AIDL interface)
 * that IabHelper binds to. Only the calls IabHelper makes are here. Stub is a plain local binder:
 * it answers that billing is supported, knows no prices, and owns no purchase, so every purchase
 * stays unpaid. Only a test's own call to setPurchasePaid adds an owned purchase; its data and
 * signature are handed back as given and IabHelper still checks the signature with the app's key.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        // Owned purchases set by a test: parallel lists of SKU, purchase data (JSON) and signature.
        private static final ArrayList<String> paidSkus = new ArrayList<String>();
        private static final ArrayList<String> paidData = new ArrayList<String>();
        private static final ArrayList<String> paidSignatures = new ArrayList<String>();
        /** The SKUs the app asked to buy, in order (for a test to read). */
        public static final ArrayList<String> buyRequests = new ArrayList<String>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** For a test only: the service then reports this purchase as owned until it is consumed. */
        public static synchronized void setPurchasePaid(String sku, String purchaseData, String signature) {
            paidSkus.add(sku);
            paidData.add(purchaseData);
            paidSignatures.add(signature);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // A binder from elsewhere is answered by the local stand-in.
            return new Stub();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 = OK, 3 = billing unavailable for this version or type.
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return reply;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle reply = new Bundle();
            buyRequests.add(sku);
            // No purchase screen: an owned SKU answers 7 (already owned), any other 1 (canceled,
            // so nothing is paid).
            reply.putInt("RESPONSE_CODE", paidSkus.contains(sku) ? 7 : 1);
            return reply;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            boolean inapp = "inapp".equals(type);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", inapp ? new ArrayList<String>(paidSkus) : new ArrayList<String>());
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", inapp ? new ArrayList<String>(paidData) : new ArrayList<String>());
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
                    inapp ? new ArrayList<String>(paidSignatures) : new ArrayList<String>());
            return reply;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (int i = 0; i < paidData.size(); i++) {
                String token;
                try {
                    token = new JSONObject(paidData.get(i)).optString("purchaseToken", null);
                } catch (JSONException e) {
                    token = null;
                }
                if (purchaseToken != null && purchaseToken.equals(token)) {
                    paidSkus.remove(i);
                    paidData.remove(i);
                    paidSignatures.remove(i);
                    return 0;
                }
            }
            // 8 = item not owned.
            return 8;
        }
    }
}
