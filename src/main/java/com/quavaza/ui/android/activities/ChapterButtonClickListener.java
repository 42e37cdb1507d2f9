/*
 * On a tap, reads the book from the activity's current location and passes onLocationSelected a
 * location with that book, chapter 0 and verse 0, with false as the second argument.
 */
package com.quavaza.ui.android.activities;

import android.view.View;

import com.quavaza.data.resources.locations.BookChapterVerse;

/**
 * Steps the navigation screen back to the chapter grid of the chosen book.
 */
public class ChapterButtonClickListener implements View.OnClickListener {
	private final NavigationActivity activity;

	/**
	 * @param activity The navigation screen, whose location holds the chosen book
	 * @param bookButton The button showing the chosen book
	 */
	public ChapterButtonClickListener(NavigationActivity activity, android.widget.Button bookButton) {
		this.activity = activity;
	}

	/**
	 * A location that is not a BookChapterVerse makes the tap do nothing. Only the book carries
	 * over; chapter and verse fall back to not chosen.
	 */
	@Override
	public void onClick(View view) {
		// The button is enabled only once a chapter is chosen, so the location holds a book.
		if (activity.location instanceof BookChapterVerse)
			activity.onLocationSelected(new BookChapterVerse(((BookChapterVerse) activity.location).getBook(), 0, 0), false);
	}
}
