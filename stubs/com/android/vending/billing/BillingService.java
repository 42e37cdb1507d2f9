package com.android.vending.billing;

import java.util.Hashtable;

/**
 * A plain stand-in for the Play billing service, which can't be had here (it is not the real
 * service or its interface). Setup succeeds, it lists no product details, it reports no purchase,
 * and a purchase flow ends without one, as if the user cancelled. Only a test's own call to
 * setPurchase makes it report a purchase.
 */
public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	// Purchases set by a test: the item asked for -> the product id its purchase carries
	private static Hashtable<String, String> purchases = new Hashtable<String, String>();

	/**
	 * For tests only: the service reports a purchase of the item, carrying the product id; a null
	 * product id takes it back.
	 */
	public static void setPurchase(String item, String productId) {
		if (productId == null)
			purchases.remove(item);
		else
			purchases.put(item, productId);
	}

	public int isBillingSupported() {
		return RESULT_OK;
	}

	/** @return the product id of the purchase for each purchased item */
	public Hashtable<String, String> getPurchases() {
		return new Hashtable<String, String>(purchases);
	}

	/** @return the item's title and price, or null: the stand-in lists no products */
	public String[] getSkuDetails(String item) {
		return null;
	}

	/** The purchase flow, which ends without a purchase. */
	public int buy(String item) {
		return RESULT_USER_CANCELED;
	}
}
