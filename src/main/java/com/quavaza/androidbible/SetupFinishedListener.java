package com.quavaza.androidbible;

import com.quavaza.android.inAppBilling.BillingResult;
import com.quavaza.android.inAppBilling.OnSetupFinishedListener;
import com.quavaza.core.Logger;

import java.util.ArrayList;
import java.util.List;

class SetupFinishedListener implements OnSetupFinishedListener {
	final BibleApplication application;
	
	SetupFinishedListener(BibleApplication app) {
		application = app;
	}
	
	// Callback for when setup process is finished
    @Override
    public void onIabSetupFinished(BillingResult result) {
    	if (result.isSuccess() == false) {
            // Oh noes, there was a problem.
            Logger.warn("Problem setting up in-app billing: " + result);
            Logger.verbose("In onIabSetupFinished 1");
            
            return;
        }
        
        // The setup for in-app billing was successful. Now we will query the inventory and add a listener (callback) for
        // when that process finishes.  That way, we will actually get the inventory, and onIabSetupFinished can exit here
        // without us having to wait for the inventory async task to finish.
        Logger.verbose("In onIabSetupFinished 2");
        
        try {
            List<String> additionalSkuList = new ArrayList<String>(1);
            
            additionalSkuList.add("");
            BibleApplication.billingHelper.queryInventoryAsync(true, additionalSkuList, new QueryInventoryListener(this));
        } catch (RuntimeException e) {
            Logger.errorWithThrowable("Error querying in-app-billing inventory", e);
            Logger.verbose("In onIabSetupFinished 3");
        }
        
        Logger.verbose("In onIabSetupFinished 4");
    }
};
