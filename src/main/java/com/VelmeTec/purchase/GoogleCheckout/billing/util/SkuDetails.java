/*
 * Parses a product's JSON description into fields and keeps the raw JSON for toString. optString
 * yields an empty string for any missing key.
 */
package com.VelmeTec.purchase.GoogleCheckout.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
	String json;
	String itemType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String priceCurrencyCode;
	Double priceAmount;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		this.json = jsonSkuDetails;
		JSONObject o = new JSONObject(this.json);
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
		priceCurrencyCode = o.optString("price_currency_code");

		// Micros become units by inserting a dot six digits from the end: "12990000" gives 12.99
		// and "990000" gives 0.99. A string shorter than six characters leaves priceAmount null.
		String string = o.optString("price_amount_micros");
		if (string != null && string.length() >= 6) {
			string = new StringBuilder(string).insert(string.length() - 6, ".").toString();
			try {
				priceAmount = Double.parseDouble(string);
			} catch (Exception e) {
				priceAmount = 0.0;
			}
		}
	}

	public final String getPrice() {
		return this.price;
	}

	@Override
	public final String toString() {
		return "SkuDetails:" + this.json;
	}
}
