package com.VelmeTec.purchase.GoogleCheckout.billing.util;

/*
*  Represents the result of an in-app billing operation.
*  A result is composed of a response code (an integer) and possibly a
*  message (String). You can inquire whether a result is a success or a
*  failure by calling {@link #isSuccess()} and {@link #isFailure()}.
*/
public final class IabResult {
	String message;
	int responseCode;

	public IabResult(int response, String message) {
		this.responseCode = response;
		// A null or blank message is replaced by the description of the response code. Otherwise
		// that description is appended in parentheses.
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(response);
		} else {
			this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public final boolean isSuccess() {
		// Only response code 0 counts as success.
		return responseCode == 0;
	}

	public final boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public final String toString() {
		return "IabResult: " + message;
	}
}
