/*
 * Holds back the navigation screen's first selection until the book grid has been laid out. The
 * activity registers it on the grid's view tree observer; on the first global layout it
 * unregisters itself, reads any location kept under NavigationActivity.startOnReferenceKey and
 * hands it, or an empty BookChapterVerse, to onLocationSelected as an unfinished selection.
 */
package com.quavaza.ui.android.activities;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;

import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;

/**
 * Finishes the navigation screen's setup once it is laid out, when the grids can be sized to the
 * screen's width: shows the selection kept in the saved state, or the book grid, then removes
 * itself.
 */
public class ReferenceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final NavigationActivity activity;
	private final GridView bookGrid;
	/**
	 * Null on a fresh start; then no kept location is looked up.
	 */
	private final Bundle savedInstanceState;

	/**
	 * @param activity The navigation screen
	 * @param bookGrid The book grid this listener is registered on
	 * @param savedInstanceState The state kept by onSaveInstanceState, or null
	 * @param bookButton The Book button
	 * @param chapterButton The Chapter button
	 * @param verseButton The Verse button
	 */
	public ReferenceLayoutListener(NavigationActivity activity, GridView bookGrid, Bundle savedInstanceState,
			Button bookButton, Button chapterButton, Button verseButton) {
		this.activity = activity;
		this.bookGrid = bookGrid;
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	public void onGlobalLayout() {
		// Removed first: the selection below changes the layout, which would call this again.
		bookGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		ResourceLocation location = null;
		// getSerializable returns null when the key is absent, so a bundle without a kept location
		// also falls back to the empty reference.
		if (savedInstanceState != null)
			location = (ResourceLocation) savedInstanceState.getSerializable(NavigationActivity.startOnReferenceKey);
		activity.onLocationSelected(location != null ? location : new BookChapterVerse(), false);
	}
}
