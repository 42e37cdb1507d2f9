/*
 * Runs a search as an AsyncTask and also serves as the click listener of the info popup it opens.
 * doInBackground parses the query and runs it against the shared index manager's index;
 * onPostExecute turns the hits into a reference list and either shows it in the reading activity's
 * popup or moves to the first hit. The parsed query and the first hit are kept in fields because
 * the UI thread step and the later click need them.
 */
package com.quavaza.ui.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.core.Logger;
import com.quavaza.data.VersifiedWordLocation;
import com.quavaza.search.PostingMerger;
import com.quavaza.search.SearchIndexManager;
import com.quavaza.search.util.OccurrenceNumbersAndBookChapterVerseConvertor;
import com.quavaza.search.util.SearchQuery;

import java.io.IOException;

/**
 * Searches off the UI thread (building the index first if needed). A full-screen search then
 * takes the reading view to the first hit and tells how many hits there are; a lookup from the
 * reading view shows the hits' references in its info popup, and a tap there goes to the first
 * hit. No hits, or a query that does not parse, is told and leaves the location.
 */
class SearchTask extends AsyncTask<Void, Void, int[][]> implements View.OnClickListener {
	protected final Activity sourceActivity;
	protected final String searchText;
	protected final boolean fullScreen;
	/**
	 * Set in the background step, read in onPostExecute for the parsing status.
	 */
	protected SearchQuery query;
	/**
	 * The location of the first hit in array order; stays null until onPostExecute finds hits.
	 */
	protected VersifiedWordLocation firstHit;

	SearchTask(Activity sourceActivity, String searchText, boolean fullScreen) {
		this.sourceActivity = sourceActivity;
		this.searchText = searchText;
		this.fullScreen = fullScreen;
	}

	@Override
	protected int[][] doInBackground(Void... params) {
		query = SearchQuery.parse(searchText);
		try {
			SearchIndexManager manager = SearchIndexManager.getInstance();
			return query.search(manager.getIndex(), new PostingMerger(manager.getConvertor()));
		} catch (IOException e) {
			Logger.warnWithThrowable("Search failed", e);
			// Null also stands for a failed search, so the message below then depends on the
			// query's parsing status.
			return null;
		}
	}

	@Override
	protected void onPostExecute(int[][] hits) {
		if (hits == null) {
			// Status 0 is a query that parsed and found nothing.
			String message = query.getParsingStatus() == 0 ? "No hits for " + searchText
					: "Cannot search for \"" + searchText + "\" (status " + query.getParsingStatus() + ")";
			Toast.makeText(sourceActivity, message, Toast.LENGTH_LONG).show();
			return;
		}
		// A hit's first occurrence number is where it starts; each verse is named once, on a line
		// of its own below the count, so the popup's natural height holds the whole list.
		OccurrenceNumbersAndBookChapterVerseConvertor convertor = SearchIndexManager.getInstance().getConvertor();
		// Example: one hit gives "1 hit:", three give "3 hits:"; the full-screen toast later keeps
		// only the text before the colon.
		StringBuilder references = new StringBuilder(hits.length + (hits.length == 1 ? " hit:" : " hits:"));
		String lastVerse = null;
		for (int[] hit : hits) {
			VersifiedWordLocation location = new VersifiedWordLocation();
			convertor.fillLocation(hit[0], location);
			if (firstHit == null)
				firstHit = location;
			String verse = location.getVerse().toString();
			// Only hits next to each other in the same verse are merged, since only the previous
			// verse is compared.
			if (!verse.equals(lastVerse))
				references.append('\n').append(verse);
			lastVerse = verse;
		}
		// The popup is used only for a lookup from the reading activity; a full-screen search, or
		// a lookup from any other activity, moves to the first hit.
		if (!fullScreen && sourceActivity instanceof ReadingActivity)
			((ReadingActivity) sourceActivity).showInfoPopup(new Rect(), references.toString(), this);
		else {
			if (sourceActivity instanceof ReadingActivity)
				((ReadingActivity) sourceActivity).loadLocation(firstHit, true);
			else {
				// The reading view below comes back to the top and loads the stored location.
				BibleApplication.getInstance().getStateData().setLocation(firstHit);
				sourceActivity.startActivity(new Intent(sourceActivity, ReadingActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			Toast.makeText(sourceActivity, references.substring(0, references.indexOf(":")) + " for " + searchText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Goes to the first hit from the info popup.
	 */
	@Override
	public void onClick(View v) {
		((ReadingActivity) sourceActivity).loadLocation(firstHit, true);
	}
}
