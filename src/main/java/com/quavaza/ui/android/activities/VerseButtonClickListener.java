/*
 * Sends the navigation screen a reference with verse 0, built from its current book and chapter,
 * as an unfinished selection, which brings back that chapter's verse grid.
 */
package com.quavaza.ui.android.activities;

import android.view.View;

import com.quavaza.data.resources.locations.BookChapterVerse;

/**
 * Steps the navigation screen back to the verse grid of the chosen chapter.
 */
public class VerseButtonClickListener implements View.OnClickListener {
	private final NavigationActivity activity;

	/**
	 * @param activity The navigation screen, whose location holds the chosen book and chapter
	 * @param bookButton The button showing the chosen book
	 * @param chapterButton The button showing the chosen chapter
	 */
	public VerseButtonClickListener(NavigationActivity activity, android.widget.Button bookButton, android.widget.Button chapterButton) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Nothing happens while the current location is not a BookChapterVerse, including when it
		// is null.
		if (activity.location instanceof BookChapterVerse) {
			BookChapterVerse bcv = (BookChapterVerse) activity.location;
			activity.onLocationSelected(new BookChapterVerse(bcv.getBook(), bcv.getChapter(), 0), false);
		}
	}
}
