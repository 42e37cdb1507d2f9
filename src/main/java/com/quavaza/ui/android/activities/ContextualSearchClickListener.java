/*
 * Turns a tap on the contextual search popup's search button into a search, keeping the popup, the
 * picked word and the full-screen flag until the click.
 */
package com.quavaza.ui.android.activities;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Searches for the touched word from the contextual search popup, and closes the popup.
 */
class ContextualSearchClickListener implements View.OnClickListener {
	protected final ReadingActivity activity;
	protected final String searchText;
	protected final boolean fullScreenSearch;
	protected final PopupWindow popupWindow;

	ContextualSearchClickListener(ReadingActivity activity, String searchText, boolean fullScreenSearch, PopupWindow popupWindow) {
		this.activity = activity;
		this.searchText = searchText;
		this.fullScreenSearch = fullScreenSearch;
		this.popupWindow = popupWindow;
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before the search starts, so it is gone whatever the search then
		// shows.
		popupWindow.dismiss();
		SearchActivity.startSearch(searchText, activity, fullScreenSearch);
	}
}
