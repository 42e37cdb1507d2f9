/*
 * Holds a product's title and price as strings; BillingHelper builds it from the first two entries
 * of the service's detail array.
 */
package com.quavaza.android.inAppBilling;

/**
 * A product's title and price as the billing service lists them.
 */
public class SkuDetails {
	final String title;
	final String price;

	public SkuDetails(String title, String price) {
		this.title = title;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
