/*
 * Pairs a billing response code with a message; isSuccess compares the code with 0, and toString
 * gives, for code 3 and message "Failed", "BillingResult: Failed (response 3)".
 */
package com.quavaza.android.inAppBilling;

/**
 * The outcome of a billing operation: the service's response code (0 is success) and a message.
 */
public class BillingResult {
	final int response;
	final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
