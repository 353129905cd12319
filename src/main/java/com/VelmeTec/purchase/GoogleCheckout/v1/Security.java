package com.VelmeTec.purchase.GoogleCheckout.v1;

import android.util.Base64;

import com.VelmeTec.purchase.GoogleCheckout.v1.BillingConstants.PurchaseState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the signature the billing service puts on purchase data (SHA1withRSA, with the app's
 * base64 X.509 public key) and the nonce of each request. Data that is unsigned, signed with
 * another key, or checked with no usable key is refused.
 */
public final class Security {
	// The app's public key from the developer console goes here, as in PurchaseManager.init. While
	// it is the placeholder, no key can be read from it and every signature is refused.
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	// The nonce is kept until purchase data carrying it comes back.
	static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (knownNonces) {
			knownNonces.add(nonce);
		}
		return nonce;
	}

	/**
	 * Returns the orders of signed purchase data, or null when the signature does not verify, the
	 * nonce is not one of ours, or the data cannot be read.
	 */
	static ArrayList<PurchaseRecord> verifyPurchase(String signedData, String signature) {
		if (!verify(BASE64_PUBLIC_KEY, signedData, signature)) {
			return null;
		}
		try {
			JSONObject data = new JSONObject(signedData);
			synchronized (knownNonces) {
				if (!knownNonces.remove(data.optLong("nonce"))) {
					return null;
				}
			}
			ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
			JSONArray orders = data.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				records.add(new PurchaseRecord(PurchaseState.fromOrdinal(order.getInt("purchaseState")),
						order.optString("notificationId", null), signedData, order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", null)));
			}
			return records;
		} catch (Exception e) {
			return null;
		}
	}

	/** True only when signature is a valid SHA1withRSA signature of signedData under the key. */
	public static boolean verify(String base64PublicKey, String signedData, String signature) {
		if (base64PublicKey == null || base64PublicKey.length() == 0 || signedData == null
				|| signature == null || signature.length() == 0) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(signedData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// An unreadable key or signature is refused.
			return false;
		}
	}

	private Security() {
	}
}
