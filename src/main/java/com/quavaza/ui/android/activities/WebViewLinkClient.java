/*
 * Decides for the About screen's WebView where each link loads: returning false lets the WebView
 * load the URL itself, returning true means the activity has handled it.
 */
package com.quavaza.ui.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the app's own pages (file:///android_asset/...) in the About view and hands every other
 * link to the system, which opens it in a browser.
 */
class WebViewLinkClient extends WebViewClient {
	final AboutActivity activity;

	WebViewLinkClient(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("file:///android_asset/"))
			return false;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
