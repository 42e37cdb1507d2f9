/*
 * Shows a long toast on the failing activity when no resource loads. AppTest matches the message's
 * opening words, so keep them when rewording it.
 */
package com.quavaza.ui.android.errors;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user about errors the app cannot get past.
 */
public class ErrorHandler {

	/**
	 * Tells the user that no resource could be loaded.
	 * @param activity The activity that failed to load a resource
	 */
	public static void handleError(Activity activity) {
		Toast.makeText(activity, "No resource could be loaded. Check that storage is available and restart the app.", Toast.LENGTH_LONG).show();
	}
}
