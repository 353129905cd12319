/*
 * Relays the three in-app billing broadcasts from the market app to P_CBillingService. For each
 * one it copies the extras into an explicit service intent and starts the service. Response codes
 * and purchase-state changes keep their action. An in-app notification is renamed to the service's
 * custom purchase-information action, so the service answers it by asking the market for the
 * purchase details. Broadcasts with any other action are ignored.
 */
package com.VelmeTec.purchase.GoogleCheckout.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.VelmeTec.purchase.GoogleCheckout.v1.BillingConstants.ResponseCode;

public class P_CBillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			if (context != null && intent != null) {
				// A missing request id arrives as -1 and is passed on unchanged.
				long requestId = intent.getLongExtra("request_id", -1L);
				// A missing response code defaults to the ordinal of RESULT_ERROR, so the service
				// decodes it as an error.
				int responseCodeIndex = intent.getIntExtra("response_code",
						ResponseCode.RESULT_ERROR.ordinal());

				// forward the broadcast to the billing service
				Intent proxYactiVityservYceIntent = new Intent();
				proxYactiVityservYceIntent
						.setClass(context, P_CBillingService.class);
				proxYactiVityservYceIntent
						.setAction("com.android.vending.billing.RESPONSE_CODE");
				proxYactiVityservYceIntent
						.putExtra("request_id", requestId);
				proxYactiVityservYceIntent
						.putExtra("response_code", responseCodeIndex);
				// startService creates P_CBillingService if it is not running, and its onCreate
				// binds to the market. The system then delivers this intent to onStartCommand, so
				// the work runs in the service rather than in the short-lived receiver.
				context.startService(proxYactiVityservYceIntent);
			}
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			if (context != null && intent != null) {
				// Only the single notification id is forwarded; the service wraps it in a
				// one-element array before requesting the purchase details.
				String notificationId = intent.getStringExtra("notification_id");

				// forward the broadcast to the billing service
				Intent proxYactiVityservYceIntent = new Intent();
				proxYactiVityservYceIntent
						.setClass(context, P_CBillingService.class);
				proxYactiVityservYceIntent
						.setAction("com.calbevel.callofcookie.GET_PURCHASE_INFORMATION");
				proxYactiVityservYceIntent
						.putExtra("notification_id", notificationId);
				context.startService(proxYactiVityservYceIntent);
			}
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED"
				.equals(action)) {
			if (context != null && intent != null) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");

				// forward the broadcast to the billing service
				Intent proxYactiVityservYceIntent = new Intent();
				proxYactiVityservYceIntent
						.setClass(context, P_CBillingService.class);
				proxYactiVityservYceIntent
						.setAction("com.android.vending.billing.PURCHASE_STATE_CHANGED");
				proxYactiVityservYceIntent.putExtra("inapp_signed_data",
						signedData);
				proxYactiVityservYceIntent.putExtra("inapp_signature", signature);
				context.startService(proxYactiVityservYceIntent);
			}
		}

	}
}
