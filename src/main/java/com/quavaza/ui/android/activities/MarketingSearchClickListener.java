/*
 * Holds the reading activity and its popup; on click it closes the popup, marks the reading
 * activity as navigating away and starts StoreActivity.
 */
package com.quavaza.ui.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Opens the store from the contextual search popup's marketing button (shown while unpaid), and
 * closes the popup.
 */
class MarketingSearchClickListener implements View.OnClickListener {
	protected final ReadingActivity activity;
	protected final PopupWindow popupWindow;

	MarketingSearchClickListener(ReadingActivity activity, PopupWindow popupWindow) {
		this.activity = activity;
		this.popupWindow = popupWindow;
	}

	@Override
	public void onClick(View v) {
		popupWindow.dismiss();
		// The flag is static, so it is set on the ReadingActivity class, not on this activity
		// instance.
		ReadingActivity.navigatingAway = true;
		activity.startActivity(new Intent(activity, StoreActivity.class));
	}
}
