/*
 * Starts NavigationActivity from the reading activity after marking it as navigating away; the
 * menu item argument is never read, so callers may pass null.
 */
package com.quavaza.ui.android.activities;

import android.content.Intent;
import android.view.MenuItem;

/**
 * Opens the navigation screen from the action bar's location label, as a menu screen.
 */
class TextNavigationMenuListener implements MenuItem.OnMenuItemClickListener {
	protected final ReadingActivity activity;

	TextNavigationMenuListener(ReadingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ReadingActivity.navigatingAway = true;
		activity.startActivity(new Intent(activity, NavigationActivity.class));
		return true;
	}
}
