/*
 * Shows the bundled About page from the app's assets in a zoomable WebView whose link handling
 * goes through a WebViewLinkClient given this activity. Pressing the action-bar up button closes
 * this screen and returns to its parent activity.
 */
package com.quavaza.ui.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quavaza.androidbible.R;

public class AboutActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_webview);

    // Add an up button in the action bar.
    ActionBar actionbar = getActionBar();
    // getActionBar returns null when the theme has no action bar, so the up button is enabled only
    // when one exists.
    if (actionbar != null) {
      actionbar.setDisplayHomeAsUpEnabled(true);
    }

    // Set up the WebView.
    WebView webView = findViewById(R.id.webView);
    webView.setWebViewClient(new WebViewLinkClient(this));
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(true);
    webView.getSettings().setLoadsImagesAutomatically(true);
    webView.loadUrl("file:///android_asset/web/About.html");
  }

  /** Handle selection of an option menu item. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The up button finishes this screen and navigates to the intent from
        // getParentActivityIntent; every other item gets the default handling.
        finish();
        navigateUpTo(getParentActivityIntent());
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
}
