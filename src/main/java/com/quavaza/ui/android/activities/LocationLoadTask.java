/*
 * Runs one location load through the activity's layout manager off the UI thread, then, back on
 * the UI thread, stores the location and asks for a UI update only when the layout manager reports
 * success.
 */
package com.quavaza.ui.android.activities;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.data.resources.locations.ResourceLocation;

/**
 * Lays out the screen at a location in the background, then makes it the stored location. A
 * location the resource doesn't have leaves the stored location and the screen as they were.
 * The previous location is kept by ReadingActivity.loadLocation() before this task starts.
 */
class LocationLoadTask extends ResourceLoadTask {
	protected final ResourceLocation location;

	LocationLoadTask(ReadingActivity activity, boolean setPrevious, ResourceLocation location) {
		super(activity);
		this.location = location;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// A missing layout manager counts as not found, so the store and update below are skipped.
		return activity.textLayoutManager != null && activity.textLayoutManager.showLocation(location);
	}

	@Override
	protected void onPostExecute(Boolean found) {
		if (found) {
			BibleApplication.getInstance().getStateData().setLocation(location);
			activity.postUiUpdate();
		}
	}
}
