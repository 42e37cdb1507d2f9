/*
 * startSetup calls this once, with the outcome of checking billing support.
 */
package com.quavaza.android.inAppBilling;

/**
 * Told when the billing setup has finished, successfully or not.
 */
public interface OnSetupFinishedListener {
	void onIabSetupFinished(BillingResult result);
}
