/*
 * Holds one resource's bookmarks and notes in two tables keyed by verse hash code. The lookup
 * methods compute that key from the verse, and a verse counts as annotated when either table holds
 * it.
 */
package com.quavaza.data.annotations;

import com.quavaza.data.resources.locations.BookChapterVerse;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The user's bookmarks and notes for one resource, keyed by verse. StorageManager reads it from
 * the resource's annotations file.
 */
public class AnnotationManager implements Serializable {

	private static final long serialVersionUID = 1L;

	// Guards loading and replacing the annotations of the current resource
	public static Object lock = new Object();

	protected int resourceID;
	// Keys are the verses' hash codes, which BookChapterVerse keeps unique for each verse
	protected Hashtable<Integer, UserAnnotationBookmark> bookmarks = new Hashtable<Integer, UserAnnotationBookmark>();
	protected Hashtable<Integer, UserAnnotationNote> notes = new Hashtable<Integer, UserAnnotationNote>();
	/**
	 * This field is transient, so it is null after the manager is read back and must be set again
	 * with setFile.
	 */
	protected transient File file;

	public AnnotationManager(int resourceID) {
		this.resourceID = resourceID;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/** @return whether the verse has a bookmark or a note */
	public boolean isAnnotated(BookChapterVerse verse) {
		return isBookmarked(verse) || getNote(verse) != null;
	}

	public boolean isBookmarked(BookChapterVerse verse) {
		return bookmarks.containsKey(verse.hashCode());
	}

	public UserAnnotationNote getNote(BookChapterVerse verse) {
		// Returns null when the verse has no note, which isAnnotated relies on.
		return notes.get(verse.hashCode());
	}

	/** @return the verse's bookmark, or null */
	public UserAnnotationBookmark getBookmark(BookChapterVerse verse) {
		return bookmarks.get(verse.hashCode());
	}
}
