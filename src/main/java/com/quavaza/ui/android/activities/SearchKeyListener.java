/*
 * Starts a full-screen search with the search field's text when Enter is released in it, and
 * consumes every Enter event so the field never receives one.
 */
package com.quavaza.ui.android.activities;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Searches for the text of the search field when Enter is pressed in it.
 */
class SearchKeyListener implements View.OnKeyListener {
	protected final SearchActivity activity;
	protected final TextView textView;

	SearchKeyListener(SearchActivity activity, TextView textView) {
		this.activity = activity;
		this.textView = textView;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Other keys return false and reach the field as usual.
		if (keyCode != KeyEvent.KEYCODE_ENTER)
			return false;
		// Both the press and the release are taken, so no new line goes into the field; the
		// release searches.
		if (event.getAction() == KeyEvent.ACTION_UP)
			SearchActivity.startSearch(textView.getText().toString(), activity, true);
		return true;
	}
}
