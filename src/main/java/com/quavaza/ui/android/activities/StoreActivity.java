/*
 * Shows the store screen and runs purchases through BibleApplication's shared billing state:
 * skuDetails, isPurchased and billingHelper are read on every refresh. showProduct is called on
 * creation and after each purchase attempt, so the labels and the Buy button's enabled state
 * follow the latest values of those fields.
 */
package com.quavaza.ui.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavaza.android.inAppBilling.BillingResult;
import com.quavaza.android.inAppBilling.SkuDetails;
import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;

/**
 * The store: the app's product with its price as billing lists it, whether it is owned, and a Buy
 * button that starts the purchase flow.
 */
public class StoreActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);

		// Add an up button in the action bar.
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
		findViewById(R.id.storeBuyButton).setOnClickListener(this);
		showProduct();
	}

	/**
	 * Shows the product, its price and whether it is owned. Buying needs billing set up and the
	 * product not owned yet.
	 */
	void showProduct() {
		// Null details show "not available" for both title and price instead of failing.
		SkuDetails details = BibleApplication.skuDetails;
		((TextView) findViewById(R.id.storeProductTitle)).setText((details != null) ? details.getTitle() : "not available");
		((TextView) findViewById(R.id.storeProductPrice)).setText((details != null) ? details.getPrice() : "not available");
		((TextView) findViewById(R.id.storeOwnedStatus)).setText(BibleApplication.isPurchased ? "Owned" : "Not owned");
		// The disabled button keeps onClick from running without a billing helper or after the
		// product is owned.
		findViewById(R.id.storeBuyButton).setEnabled(BibleApplication.billingHelper != null && !BibleApplication.isPurchased);
	}

	/** The Buy button: runs the purchase flow for the app's product. */
	@Override
	public void onClick(View view) {
		BillingResult result = BibleApplication.billingHelper.launchPurchaseFlow(this, "");
		// A failed result shows its message briefly; the screen is refreshed either way.
		if (!result.isSuccess())
			Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
		showProduct();
	}

	/** Handle selection of an option menu item. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up in the action bar closes the store and goes to the parent activity declared in
			// the manifest.
			finish();
			navigateUpTo(getParentActivityIntent());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
