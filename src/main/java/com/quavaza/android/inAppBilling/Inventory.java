/*
 * Holds two tables keyed by item id, which BillingHelper fills directly and callers read through
 * the two getters; an item missing from a table reads as null.
 */
package com.quavaza.android.inAppBilling;

import java.util.Hashtable;

/**
 * The purchases and product details an inventory query found, each under the item it was asked
 * for.
 */
public class Inventory {
	/**
	 * Hashtable accepts no null keys, so a lookup with a null item id throws.
	 */
	final Hashtable<String, Purchase> purchases = new Hashtable<String, Purchase>();
	final Hashtable<String, SkuDetails> skuDetails = new Hashtable<String, SkuDetails>();

	/** @return the item's purchase, or null when it is not owned */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** @return the item's details, or null when the service lists none */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
