/*
 * Listens for media-mounted broadcasts and reruns the application's initialization only while it
 * has not yet succeeded.
 */
package com.quavaza.androidbible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Retries the application's initialization when external storage gets mounted.
 */
public class MediaMountReceiver extends BroadcastReceiver {
	final BibleApplication app;
	
	public MediaMountReceiver(BibleApplication application) {
		super();
		app = application;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The unlocked check only skips needless calls; initialize checks the flag again under its
		// lock.
		if (!app.initialized) {
			app.initialize();
		}
	}
}
