/*
 * Runs as a started service that binds to the market's billing service and routes forwarded
 * billing intents to PurchaseHandler. onCreate creates a stop intent and binds with
 * BIND_AUTO_CREATE. The connection callbacks publish the interface to PurchaseHandler and clear it
 * again, and onDestroy unbinds. onStartCommand dispatches on the intent action and passes this
 * service's own interface field to the matching PurchaseHandler call.
 */
package com.VelmeTec.purchase.GoogleCheckout.v1;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.VelmeTec.purchase.GoogleCheckout.v1.BillingConstants.ResponseCode;
import com.market.billing.service.IMarketBillingService;

public class P_CBillingService extends Service implements ServiceConnection {
	/**
	 * Static, so it outlives a single instance. It is set only in onCreate and doubles as the flag
	 * onStartCommand checks before handling any request.
	 */
	private static Intent stopServiceIntent; // Used to stop the service.
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected.
	 */
	private IMarketBillingService marketBillingService; // The Android Market In-app Billing Service
										// interface.

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means no client can bind here; the service is reached only through
		// startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = this.getBaseContext();
		if (context != null) {
			stopServiceIntent = new Intent(context, P_CBillingService.class);
			try {
				Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
				// A service intent must name its app (the market) to be bound.
				intent.setPackage("com.android.vending");
				// Binding completes asynchronously, so marketBillingService stays null until
				// onServiceConnected is called.
				context.bindService(intent, this, Context.BIND_AUTO_CREATE);

			} catch (SecurityException e) {
				// If the bind is refused, the service stops itself with the stop intent it just
				// created.
				if (stopServiceIntent != null) {
					context.stopService(stopServiceIntent);
				}
			} catch (Exception e) {
				if (stopServiceIntent != null) {
					context.stopService(stopServiceIntent);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			Context context = this.getBaseContext();
			if (context != null) {
				// unbindService throws IllegalArgumentException when this connection was never
				// registered, for example when binding failed in onCreate. Such exceptions are
				// swallowed below.
				context.unbindService(this);
			}
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface wraps the raw binder in the AIDL proxy used for sendBillingRequest.
		marketBillingService = IMarketBillingService.Stub.asInterface(service);
		IMarketBillingService connectedService = marketBillingService;
		getBaseContext();

		PurchaseHandler.setMarketService(connectedService);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		marketBillingService = null;

		PurchaseHandler.clearMarketService();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Requests are only handled while a stop intent is set
		if ((intent != null) && (stopServiceIntent != null)) {
			String action = intent.getAction();
			if ("com.calbevel.callofcookie.CONFIRM_NOTIFICATION".equals(action)) {
				// CONFIRM_NOTIFICATION carries an array of ids, while GET_PURCHASE_INFORMATION
				// carries one id that is wrapped below.
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				PurchaseHandler.confirmNotifications(marketBillingService, notifyIds);
			} else if ("com.calbevel.callofcookie.GET_PURCHASE_INFORMATION".equals(action)) {
				String notifyId = intent.getStringExtra("notification_id");
				String[] notifyIds = { notifyId };
				PurchaseHandler.requestPurchaseInformation(marketBillingService, notifyIds);
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				PurchaseHandler.handlePurchaseStateChanged(marketBillingService, signedData, signature);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				long requestId = intent.getLongExtra("request_id", -1);

				int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
				ResponseCode responseCode = ResponseCode.fromOrdinal(responseCodeIndex);

			}
		}

		// 1 is START_STICKY: if the process is killed, the system restarts the service without
		// redelivering the intent. onStartCommand can then see a null intent, which the guard
		// above skips.
		return 1;
	}
}
