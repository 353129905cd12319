/*
 * Builds and sends market billing requests and processes signed purchase-state data. All requests
 * reuse one static Bundle. setBillingRequest clears the per-request keys and sets BILLING_REQUEST,
 * then the caller adds its own keys before sendBillingRequest, so request calls must not overlap.
 * handlePurchaseStateChanged verifies the data through Security and stores each new PURCHASED
 * order via PurchaseRecord. It then confirms every notification id it saw. Remote and other
 * exceptions from the requests are caught and discarded.
 */
package com.VelmeTec.purchase.GoogleCheckout.v1;

import android.os.Bundle;
import android.os.RemoteException;

import com.VelmeTec.purchase.GoogleCheckout.v1.BillingConstants.PurchaseState;
import com.VelmeTec.purchase.GoogleCheckout.v1.BillingConstants.ResponseCode;
import com.market.billing.service.IMarketBillingService;

import java.util.ArrayList;
import java.util.Iterator;

public final class PurchaseHandler {
	/**
	 * Connected interface published by P_CBillingService; null before connection and after
	 * disconnection.
	 */
	private static IMarketBillingService marketService;
	/**
	 * Cleared at the start of each verified payload, so it holds only ids from the current call.
	 */
	private static ArrayList<String> pendingNotificationIds = new ArrayList<String>();
	/**
	 * Shared request bundle. Keys left from an earlier request are removed by setBillingRequest
	 * before reuse.
	 */
	private static Bundle requestBundle = new Bundle();

	protected static void clearMarketService() {
		marketService = null;
	}

	protected static void setMarketService(IMarketBillingService marketService) {
		PurchaseHandler.marketService = marketService;
	}

	protected static void handlePurchaseStateChanged(IMarketBillingService marketBillingService, String signedData, String signature) {
		
		// A null result skips both storing and confirming.
		ArrayList<PurchaseRecord> records = Security.verifyPurchase(signedData, signature);
		if (records != null) {
			pendingNotificationIds.clear();

			Iterator<PurchaseRecord> iter = records.iterator();
			while (iter.hasNext()) {
				PurchaseRecord record = iter.next();
				String notificationId = record.notificationId;
				String signedData2 = record.signedData;
				PurchaseState purchaseState = record.purchaseState;
				long purchaseTime = record.purchaseTime;
				// Records without a notification id are neither stored nor confirmed.
				if (notificationId != null) {
					pendingNotificationIds.add(notificationId);

					// The id is already queued for confirmation before this check, so
					// notifications are confirmed whatever their purchase state.
					if (purchaseState == PurchaseState.PURCHASED) {
						/* accept the purchase and store the receipt */
						String orderId = record.orderId;
						// Only the first arrival of an order id is stored, so a repeated
						// notification for the same order keeps the signed data saved first.
						if (!PurchaseRecord.hasPreference(orderId)) {
							PurchaseRecord.storePreference(orderId, signedData2);
						}
					}
				}
			}
			// Confirm the received notifications.
			if (!pendingNotificationIds.isEmpty()) {
				// For example, records with ids a, b and c yield one CONFIRM_NOTIFICATIONS request
				// carrying {a, b, c}.
				confirmNotifications(marketBillingService, pendingNotificationIds.toArray(new String[pendingNotificationIds.size()]));
			}
		}
	}

	protected static void requestPurchaseInformation(IMarketBillingService marketBillingService, String[] notificationId) {
		
		setBillingRequest("GET_PURCHASE_INFORMATION");
		
		// Each purchase-information request carries a new nonce from Security.
		requestBundle.putLong("NONCE", Security.generateNonce());
		requestBundle.putStringArray("NOTIFY_IDS", notificationId);

		
		try {
			Bundle responseBundle = marketBillingService.sendBillingRequest(requestBundle); // Sends
																			// the
																			// request

	

			ResponseCode response;
			Object o = responseBundle.get("REQUEST_ID");
			o = responseBundle.get("RESPONSE_CODE");
			response = ResponseCode.fromOrdinal((Integer) o);
			
	
		} catch (RemoteException e) {

		} catch (Exception e) {

		}
	}

	/**
	 * Removes every optional key any request here sets. For example, the NONCE from an information
	 * request does not carry over into a following CONFIRM_NOTIFICATIONS request.
	 */
	private static void setBillingRequest(String request) {

		requestBundle.remove("ITEM_ID");
		requestBundle.remove("NONCE");
		requestBundle.remove("NOTIFY_IDS");
		requestBundle.remove("DEVELOPER_PAYLOAD");
		requestBundle.putString("BILLING_REQUEST", request);
	}

	
	protected static void confirmNotifications(IMarketBillingService marketBillingService, String[] notificationId) {
		
		// Resetting first guarantees the bundle holds only BILLING_REQUEST and NOTIFY_IDS when
		// sent.
		setBillingRequest("CONFIRM_NOTIFICATIONS");
		requestBundle.putStringArray("NOTIFY_IDS", notificationId);
		
		try {
			Bundle responseBundle = marketBillingService.sendBillingRequest(requestBundle); // Sends
																			// the
																			// request

		
			ResponseCode response;
			Object o = responseBundle.get("REQUEST_ID");
			o = responseBundle.get("RESPONSE_CODE");
			response = ResponseCode.fromOrdinal((Integer) o);


		} catch (RemoteException e) {

		} catch (Exception e) {

		}
	}
}
