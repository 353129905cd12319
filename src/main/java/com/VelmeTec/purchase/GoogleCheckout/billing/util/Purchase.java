package com.VelmeTec.purchase.GoogleCheckout.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service reports it: the JSON purchase data, whose signature
 * IabHelper has already checked.
 */
public final class Purchase {
	String itemType;
	String sku;
	String token;
	String developerPayload;

	Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		this.itemType = itemType;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		sku = o.optString("productId");
		// The service names the token "purchaseToken"; "token" is read when that is absent.
		token = o.optString("token", o.optString("purchaseToken"));
		developerPayload = o.optString("developerPayload");
	}

	public final String getSku() {
		return this.sku;
	}

	public final String getToken() {
		return this.token;
	}

	public final String getDeveloperPayload() {
		return this.developerPayload;
	}
}
