/*
 * Receives the asynchronous inventory result that SetupFinishedListener requested. When the query
 * succeeds and the purchase belongs to this app, it records ownership in the manifest, saves it
 * and sets the purchase flags. Otherwise it clears isPremium, and on a failed query it only logs,
 * leaving all flags unchanged.
 */
package com.quavaza.androidbible;

import com.quavaza.android.inAppBilling.BillingResult;
import com.quavaza.android.inAppBilling.Inventory;
import com.quavaza.android.inAppBilling.OnQueryInventoryListener;
import com.quavaza.core.Logger;
import com.quavaza.data.ManifestManager;

import java.io.IOException;

class QueryInventoryListener implements OnQueryInventoryListener {
	final SetupFinishedListener setupListener;
	
	QueryInventoryListener(SetupFinishedListener listener) {
		setupListener = listener;
	}
	
	@Override
	public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
		// Called once the billing helper has retrieved the app's inventory; records whether the user owns the app's product.
    	if (result.isSuccess()) {
    		Logger.verbose("In onQueryInventoryFinished 1");
    		
    		BibleApplication.purchase = inventory.getPurchase("");
            BibleApplication.skuDetails = inventory.getSkuDetails("");
    		Logger.verbose("In onQueryInventoryFinished 2");
	        
    		// A null purchase or one whose SKU lacks the app's prefix falls to the else branch.
    		if ((BibleApplication.purchase != null) && BibleApplication.isAppProductPurchase(BibleApplication.purchase))
            {
                // The in-memory record is updated before saving, so a failed save only logs a
                // warning and ownership still holds for this run.
                ManifestManager.peekInstance().addOwnedResource(100102);
                BibleApplication.isPurchased = true;
                BibleApplication.isPremium = true;
                
                try {
                	ManifestManager.peekInstance().save();
				} catch (IOException e) {
					Logger.warnWithThrowable("Unable to write ManifestManager to disk to record the user purchasing a product in BibleApplication.initializeInAppBilling.IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished()", e);
				}
            	Logger.verbose("In onQueryInventoryFinished 3");
	        }
            else
            {
            	Logger.verbose("In onQueryInventoryFinished 4");
            	BibleApplication.isPremium = false;
            }
    		Logger.verbose("In onQueryInventoryFinished 5");
        }
        else
        {
        	Logger.verbose("In onQueryInventoryFinished 6");
        	Logger.warn("Failed to query inventory: " + result);
        }
	}
};
