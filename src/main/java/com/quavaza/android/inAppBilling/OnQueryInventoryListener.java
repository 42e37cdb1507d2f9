/*
 * BillingHelper calls this once per inventory query, on the caller's thread, before the query
 * method returns.
 */
package com.quavaza.android.inAppBilling;

/**
 * Told when an inventory query has finished; the inventory is null when the query failed.
 */
public interface OnQueryInventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
