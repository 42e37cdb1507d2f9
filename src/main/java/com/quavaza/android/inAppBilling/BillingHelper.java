/*
 * Wraps a BillingService for the app: startSetup creates the service and reports whether billing
 * is supported, queryInventoryAsync builds an Inventory from the service's purchases and product
 * details, and launchPurchaseFlow buys an item. The query and purchase methods use the service
 * that startSetup creates, so startSetup must run first. A query remembers its item list and
 * listener, and a successful purchase replays that query so the same listener sees the new
 * purchase.
 */
package com.quavaza.android.inAppBilling;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.BillingService;
import com.quavaza.core.Logger;

import java.util.List;
import java.util.Map;

/**
 * The app's side of in-app billing: it sets up the billing service, asks it for the inventory
 * (purchases and product details) and runs the purchase flow. The service answers at once, so a
 * listener is called before the method it was given to returns.
 */
public class BillingHelper {
	protected BillingService service;
	protected boolean debugLogging;
	// The last inventory query, made again after a purchase so that its listener records it
	protected List<String> moreSkus;
	protected OnQueryInventoryListener inventoryListener;

	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnSetupFinishedListener listener) {
		service = new BillingService();
		// The raw response code is passed on unchanged, so callers test it with
		// BillingResult.isSuccess.
		int response = service.isBillingSupported();
		listener.onIabSetupFinished(new BillingResult(response, (response == BillingService.RESULT_OK) ? "Setup successful." : "Billing is not available."));
	}

	/**
	 * Collects the purchases and, with querySkuDetails, the details of the items in moreSkus.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, OnQueryInventoryListener listener) {
		this.moreSkus = moreSkus;
		inventoryListener = listener;
		Inventory inventory = new Inventory();
		// Each entry's key becomes the inventory key, and its value becomes the purchase's product
		// id.
		for (Map.Entry<String, String> purchase : service.getPurchases().entrySet()) {
			inventory.purchases.put(purchase.getKey(), new Purchase(purchase.getValue()));
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				String[] details = service.getSkuDetails(sku);
				// Items the service has no details for are left out, so getSkuDetails returns null
				// for them.
				if (details != null)
					inventory.skuDetails.put(sku, new SkuDetails(details[0], details[1]));
			}
		}
		if (debugLogging)
			Logger.info("Inventory: " + inventory.purchases.size() + " purchases, " + inventory.skuDetails.size() + " product details");
		// This is reported as a success every time; the inventory holds whatever the service
		// returned, possibly nothing.
		listener.onQueryInventoryFinished(new BillingResult(BillingService.RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/**
	 * Runs the purchase flow for the item. After a purchase the last inventory query is made
	 * again, so its listener records the purchase.
	 */
	public BillingResult launchPurchaseFlow(Activity activity, String sku) {
		int response = service.buy(sku);
		// The replay always asks for details, even if the remembered query did not.
		if (response == BillingService.RESULT_OK && inventoryListener != null)
			queryInventoryAsync(true, moreSkus, inventoryListener);
		return new BillingResult(response, (response == BillingService.RESULT_OK) ? "Purchase successful." : "The purchase was not completed.");
	}
}
