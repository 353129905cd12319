package com.VelmeTec.purchase.GoogleCheckout.v1;

/**
 * Codes of the market billing service (version 1). Both travel as ordinals: the service sends
 * RESPONSE_CODE as a ResponseCode ordinal and each order's purchaseState as a PurchaseState one.
 */
public final class BillingConstants {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		// An ordinal out of range is read as RESULT_ERROR.
		public static ResponseCode fromOrdinal(int ordinal) {
			ResponseCode[] values = ResponseCode.values();
			return ordinal < 0 || ordinal >= values.length ? RESULT_ERROR : values[ordinal];
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		// An ordinal out of range is read as CANCELED, so it never counts as paid.
		public static PurchaseState fromOrdinal(int ordinal) {
			PurchaseState[] values = PurchaseState.values();
			return ordinal < 0 || ordinal >= values.length ? CANCELED : values[ordinal];
		}
	}

	private BillingConstants() {
	}
}
