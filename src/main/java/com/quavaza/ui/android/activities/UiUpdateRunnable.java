/*
 * Refreshes the reading activity's location label and its text view, using whichever label holder
 * the activity has.
 */
package com.quavaza.ui.android.activities;

import android.view.View;

import com.quavaza.androidbible.R;

/**
 * Shows the current location's label in the action bar and redraws the text. Runs on the UI
 * thread.
 */
class UiUpdateRunnable implements Runnable {
	protected final ReadingActivity activity;

	UiUpdateRunnable(ReadingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String label = activity.getCurrentLocationLabel();
		// The adapter takes precedence; the menu item's title is set only when there is no
		// adapter.
		if (activity.referenceAdapter != null)
			activity.referenceAdapter.setLabel(label);
		else if (activity.spinnerMenuItem != null)
			activity.spinnerMenuItem.setTitle(label);
		View textComponent = activity.findViewById(R.id.formattedTextComponentBelowLabel);
		// findViewById returns null when the view is not in the layout, so the redraw is skipped
		// then.
		if (textComponent != null)
			textComponent.invalidate();
	}
}
