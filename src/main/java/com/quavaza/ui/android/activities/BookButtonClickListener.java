/*
 * On a tap, passes NavigationActivity.onLocationSelected a location whose book, chapter and verse
 * are all 0, the not-chosen value, with false as the second argument.
 */
package com.quavaza.ui.android.activities;

import android.view.View;

import com.quavaza.data.resources.locations.BookChapterVerse;

/**
 * Steps the navigation screen back to its book grid, with nothing chosen.
 */
public class BookButtonClickListener implements View.OnClickListener {
	private final NavigationActivity activity;

	public BookButtonClickListener(NavigationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onLocationSelected(new BookChapterVerse(), false);
	}
}
