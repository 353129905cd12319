/*
 * Holds one parsed purchase from the signed billing data. Static SharedPreferences helpers store
 * each order's signed data under its order id. PurchaseHandler calls hasPreference before
 * storePreference, so each order id is written once. The static prefs and editor must be set
 * before either helper is called.
 */
package com.VelmeTec.purchase.GoogleCheckout.v1;

import android.content.SharedPreferences;

import com.VelmeTec.purchase.GoogleCheckout.v1.BillingConstants.PurchaseState;

public final class PurchaseRecord {
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
    private static boolean committed;
    private static boolean writeInProgress;
    
	/**
	 * Fields are filled only through the constructor and read directly by PurchaseHandler in the
	 * same package.
	 */
	protected PurchaseState purchaseState;
	protected String notificationId;
	protected String signedData;
	protected String orderId;
	protected long purchaseTime;
	protected String developerPayload;
	
	protected PurchaseRecord(PurchaseState purchaseState,
			String notificationId, String signedData, String orderId,
			long purchaseTime, String developerPayload) {
		this.purchaseState = purchaseState;
		this.notificationId = notificationId;
		this.signedData = signedData;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	protected static void storePreference(String key, String value) {
		prefsEditor.putString(key, value);
		// commit writes to storage synchronously before the method continues.
		prefsEditor.commit();
	      
	      // If another commit is in progress, wait...
	      while (writeInProgress) {
	        Thread.yield();
	      }
	      
	      // One writer at a time here.
	      writeInProgress = true;
	      
	      // Mark the write as committed.
	      committed = true;
	      
	      // Done, clear writer status, next writer can proceed
	      writeInProgress = false;
	}

	protected static boolean hasPreference(String key) {
		// A key counts as present only when its stored string is non-null; null is also the
		// default returned for a missing key.
		return prefs.getString(key, null) != null;
	}
    
}
