/*
 * Reuses TextNavigationMenuListener with a null menu item, which that listener never reads, to
 * open the navigation screen.
 */
package com.quavaza.ui.android.activities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Opens the navigation screen when the reference spinner (API 11 to 18) is touched, in place of
 * its list.
 */
class SpinnerTouchListener implements View.OnTouchListener {
	protected final ReadingActivity activity;

	SpinnerTouchListener(ReadingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			new TextNavigationMenuListener(activity).onMenuItemClick(null);
		// Every touch is consumed, so the spinner never opens its own list.
		return true;
	}
}
