/*
 * Reuses ChapterListAdapter's number handling with a chapter's verse numbers, adding the chapter
 * so a click can build a full reference.
 */
package com.quavaza.ui.android.adapters;

import android.content.Context;
import android.view.View;

import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.listeners.LocationSelectionListener;

/**
 * Lists the verses of one chapter, each as a numbered button. Choosing one hands the whole
 * reference to the listener as a finished selection.
 */
public class VerseListAdapter extends ChapterListAdapter {
	private int chapter;

	public VerseListAdapter(Context context, LocationSelectionListener listener) {
		super(context, listener);
	}

	/**
	 * Sets the chapter whose verses are listed.
	 * @param book The book number
	 * @param chapter The chapter number
	 */
	public void setBookChapter(int book, int chapter) {
		// book is the inherited field, so book and chapter are both set before the verse numbers
		// are loaded.
		this.book = book;
		this.chapter = chapter;
		Resource resource = ResourceManager.getInstance().getResource();
		setNumbers(resource == null ? null : resource.getBody().getStructure().getChapterVerseIndices(book, chapter));
	}

	/** Hands the reference of the clicked button to the listener as a finished selection. */
	@Override
	public void onClick(View view) {
		// getItem already adds first to the position and returns the boxed verse number, which is
		// unboxed here.
		listener.onLocationSelected(new BookChapterVerse(book, chapter, (Integer) getItem((Integer) view.getTag())), true);
	}
}
