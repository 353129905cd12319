package com.VelmeTec.purchase.GoogleCheckout.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.VelmeTec.purchase.GoogleCheckout.v1.Security;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (version 3): binds to it, checks support, starts a
 * purchase and reads its result, lists owned items with their prices, and consumes items. Every
 * purchase the service reports must carry a signature that verifies with the app's public key;
 * one that does not is refused. Codes 0..8 are the service's, codes from -1000 down are this
 * helper's own.
 */
public final class IabHelper {
	private static final String[] SERVICE_DESCS = { "OK", "User canceled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };
	private static final String[] HELPER_DESCS = { "OK", "Remote exception", "Bad response from the service",
			"Purchase signature verification failed", "Purchase intent could not be sent", "User canceled",
			"Unknown purchase response", "Purchase has no token", "Purchase data or signature missing" };

	Context context;
	String publicKey;
	String packageName;
	Handler handler;
	IInAppBillingService service;
	ServiceConnection connection;
	OnSetupListener setupListener;
	OnPurchaseListener purchaseListener;
	String purchaseItemType;
	int purchaseRequestCode;
	boolean setupDone;
	boolean disposed;

	public IabHelper(Context ctx, String base64PublicKey) {
		this.context = ctx.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	// Takes the package name the service calls are made for and the main-thread handler that the
	// asynchronous results are reported on.
	public void initialize() {
		this.packageName = this.context.getPackageName();
		this.handler = new Handler(Looper.getMainLooper());
		this.disposed = false;
	}

	/**
	 * Binds to the billing service and reports whether it supports in-app items. While a bind is
	 * pending a second call only replaces the listener; once bound it checks support again.
	 */
	public void startSetup(OnSetupListener listener) {
		this.setupListener = listener;
		if (this.service != null) {
			finishSetup();
			return;
		}
		if (this.connection != null) {
			return;
		}
		this.connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (!disposed) {
					service = IInAppBillingService.Stub.asInterface(binder);
					finishSetup();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				setupDone = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			this.connection = null;
			listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	private void finishSetup() {
		int response;
		try {
			response = this.service == null ? 3 : this.service.isBillingSupported(3, this.packageName, "inapp");
		} catch (Exception e) {
			response = -1001;
		}
		this.setupDone = response == 0;
		if (this.setupListener != null) {
			this.setupListener.onSetupFinished(new IabResult(response, this.setupDone ? "Setup successful." : "Billing v3 not supported."));
		}
	}

	public boolean isReady() {
		return this.setupDone && this.service != null && !this.disposed;
	}

	private void checkReady() {
		if (!isReady()) {
			throw new IllegalStateException("IabHelper is not set up.");
		}
	}

	/**
	 * Asks the service for a purchase screen and starts it; the result comes back through
	 * handleActivityResult. A refusal by the service is reported to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnPurchaseListener listener, String developerPayload) {
		checkReady();
		try {
			Bundle buy = this.service.getBuyIntent(3, this.packageName, sku, itemType, developerPayload);
			int response = getResponseCode(buy);
			if (response != 0) {
				listener.onPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pending = buy.getParcelable("BUY_INTENT");
			this.purchaseRequestCode = requestCode;
			this.purchaseListener = listener;
			this.purchaseItemType = itemType;
			act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (android.content.IntentSender.SendIntentException e) {
			this.purchaseListener = null;
			listener.onPurchaseFinished(new IabResult(-1004, null), null);
		} catch (android.os.RemoteException e) {
			listener.onPurchaseFinished(new IabResult(-1001, null), null);
		}
	}

	/**
	 * Reads the result of the purchase screen. Returns false when the result is not for the purchase
	 * this helper started. A purchase is reported only when its signature verifies.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.purchaseRequestCode || this.purchaseListener == null) {
			return false;
		}
		OnPurchaseListener listener = this.purchaseListener;
		this.purchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		if (data == null) {
			result = new IabResult(-1002, "No data in the purchase result.");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode == Activity.RESULT_OK && response == 0) {
				if (purchaseData == null || signature == null) {
					result = new IabResult(-1008, null);
				} else if (!Security.verify(this.publicKey, purchaseData, signature)) {
					result = new IabResult(-1003, null);
				} else {
					try {
						purchase = new Purchase(this.purchaseItemType, purchaseData);
						result = new IabResult(0, "Success");
					} catch (Exception e) {
						result = new IabResult(-1002, "Unreadable purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(response, "Purchase failed.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(-1005, null);
			} else {
				result = new IabResult(-1006, null);
			}
		}
		listener.onPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * On a worker thread: lists the owned in-app items whose signature verifies and the details of
	 * the given SKUs, then reports both on the main thread.
	 */
	public void queryInventoryAsync(final ArrayList<String> skus, final OnInventoryListener listener) {
		checkReady();
		final IInAppBillingService billing = this.service;
		new Thread(new Runnable() {
			public final void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(billing, inv);
					if (response == 0) {
						response = querySkuDetails(billing, inv, skus);
					}
					result = new IabResult(response, response == 0 ? "Inventory refreshed." : "Inventory refresh failed.");
				} catch (android.os.RemoteException e) {
					result = new IabResult(-1001, null);
				} catch (Exception e) {
					result = new IabResult(-1002, null);
				}
				final IabResult done = result;
				handler.post(new Runnable() {
					public final void run() {
						if (!disposed) {
							listener.onQueryInventoryFinished(done, inv);
						}
					}
				});
			}
		}).start();
	}

	// Owned items page by page; an item whose signature does not verify is left out.
	int queryPurchases(IInAppBillingService billing, Inventory inv) throws Exception {
		String continueToken = null;
		do {
			Bundle owned = billing.getPurchases(3, this.packageName, "inapp", continueToken);
			int response = getResponseCode(owned);
			if (response != 0) {
				return response;
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (dataList == null || signatureList == null) {
				return -1002;
			}
			for (int i = 0; i < dataList.size() && i < signatureList.size(); i++) {
				if (Security.verify(this.publicKey, dataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase("inapp", dataList.get(i));
					inv.purchaseMap.put(purchase.getSku(), purchase);
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return 0;
	}

	// The service takes at most 20 SKUs per call.
	int querySkuDetails(IInAppBillingService billing, Inventory inv, ArrayList<String> skus) throws Exception {
		for (int start = 0; skus != null && start < skus.size(); start += 20) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + 20, skus.size()))));
			Bundle reply = billing.getSkuDetails(3, this.packageName, "inapp", query);
			ArrayList<String> details = reply.getStringArrayList("DETAILS_LIST");
			if (details == null) {
				int response = getResponseCode(reply);
				return response != 0 ? response : -1002;
			}
			for (int i = 0; i < details.size(); i++) {
				SkuDetails sku = new SkuDetails("inapp", details.get(i));
				inv.skuDetailsMap.put(sku.sku, sku);
			}
		}
		return 0;
	}

	// On a worker thread: consumes the item so it can be bought again, then reports on the main thread.
	public void consumeAsync(final Purchase purchase, final OnConsumeListener listener) {
		checkReady();
		final IInAppBillingService billing = this.service;
		new Thread(new Runnable() {
			public final void run() {
				IabResult result;
				String token = purchase.getToken();
				if (token == null || token.length() == 0) {
					result = new IabResult(-1007, null);
				} else {
					try {
						int response = billing.consumePurchase(3, packageName, token);
						result = new IabResult(response, response == 0 ? "Consumed " + purchase.getSku() : "Consume failed for " + purchase.getSku());
					} catch (Exception e) {
						result = new IabResult(-1001, null);
					}
				}
				final IabResult done = result;
				handler.post(new Runnable() {
					public final void run() {
						if (!disposed) {
							listener.onConsumeFinished(purchase, done);
						}
					}
				});
			}
		}).start();
	}

	public void dispose() {
		this.disposed = true;
		this.setupDone = false;
		if (this.connection != null) {
			try {
				this.context.unbindService(this.connection);
			} catch (IllegalArgumentException e) {
				// Not bound any more.
			}
		}
		this.connection = null;
		this.service = null;
		this.setupListener = null;
		this.purchaseListener = null;
	}

	// RESPONSE_CODE may come as an int or a long; a missing one means OK.
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return 0;
		}
		return o instanceof Number ? ((Number) o).intValue() : -1002;
	}

	public static String getResponseDesc(int code) {
		if (code <= -1000) {
			int i = -1000 - code;
			return i < HELPER_DESCS.length ? HELPER_DESCS[i] : code + ": unknown helper error";
		}
		return code >= 0 && code < SERVICE_DESCS.length ? SERVICE_DESCS[code] : code + ": unknown";
	}

	public interface OnSetupListener {
		void onSetupFinished(IabResult result);
	}

	public interface OnInventoryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnPurchaseListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
