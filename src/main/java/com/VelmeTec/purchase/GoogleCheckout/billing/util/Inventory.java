/*
 * Holds SKU details and purchases keyed by SKU, and both getters return null for an unknown SKU.
 * getSkusByType lists the SKUs of held purchases whose itemType equals the given type. The
 * package-private constructor limits creation to this package.
 */
package com.VelmeTec.purchase.GoogleCheckout.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Inventory {
	Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public final SkuDetails getSkuDetails(String sku) {
		return this.skuDetailsMap.get(sku);
	}

	public final Purchase getPurchase(String sku) {
		return this.purchaseMap.get(sku);
	}

	final List<String> getSkusByType(String skuType) {
		List<String> result = new ArrayList<String>();
      for(Purchase p : this.purchaseMap.values()) {
         if(p.itemType.equals(skuType)) {
            result.add(p.sku);
         }
      }

      return result;
	}

	Inventory() {
	}
}
