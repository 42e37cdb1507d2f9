/*
 * Holds the product id of one owned item, taken from the service's purchase list.
 */
package com.quavaza.android.inAppBilling;

/**
 * A purchase the billing service reports, with the product id it carries.
 */
public class Purchase {
	final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
