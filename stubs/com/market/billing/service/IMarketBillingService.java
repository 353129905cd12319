/*
 * Stand-in for the market's in-app billing service interface, version 1 (an AIDL interface that
 * P_CBillingService binds to). Only sendBillingRequest and Stub.asInterface are here. Stub is a
 * plain local binder that gives each request an id and answers "not paid": purchase information is
 * refused (item unavailable) for every notification a test has not marked paid with its own call
 * to setPurchasePaid. It never sends purchase data of its own.
 */
package com.market.billing.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;

public interface IMarketBillingService extends IInterface {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    class Stub extends Binder implements IMarketBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        private static final HashSet<String> paidNotifications = new HashSet<String>();
        private static long nextRequestId = 1;
        /** The BILLING_REQUEST of each request the app sent, in order (for a test to read). */
        public static final ArrayList<String> requests = new ArrayList<String>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** For a test only: purchase information for this notification id is then answered OK. */
        public static synchronized void setPurchasePaid(String notificationId) {
            paidNotifications.add(notificationId);
        }

        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService) {
                return (IMarketBillingService) local;
            }
            // A binder from elsewhere is answered by the local stand-in.
            return new Stub();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Bundle reply = new Bundle();
            // Response codes are BillingConstants.ResponseCode ordinals: 0 OK, 4 item unavailable,
            // 5 developer error.
            int code;
            synchronized (Stub.class) {
                reply.putLong("REQUEST_ID", nextRequestId++);
                String kind = request.getString("BILLING_REQUEST");
                requests.add(kind);
                if ("GET_PURCHASE_INFORMATION".equals(kind)) {
                    String[] ids = request.getStringArray("NOTIFY_IDS");
                    code = 0;
                    for (int i = 0; ids == null || i < ids.length; i++) {
                        if (ids == null || !paidNotifications.contains(ids[i])) {
                            code = 4;
                            break;
                        }
                    }
                } else if ("CONFIRM_NOTIFICATIONS".equals(kind)) {
                    code = 0;
                } else {
                    code = 5;
                }
            }
            reply.putInt("RESPONSE_CODE", code);
            return reply;
        }
    }
}
