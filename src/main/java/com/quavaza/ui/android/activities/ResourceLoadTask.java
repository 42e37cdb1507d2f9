/*
 * Base for the reading view's background loads, each giving a Boolean result.
 */
package com.quavaza.ui.android.activities;

import android.os.AsyncTask;

/**
 * A background load of the reading view's text. The newest one is the activity's loadTask, which
 * ReadingActivity.cancelLoad() cancels.
 */
abstract class ResourceLoadTask extends AsyncTask<Void, Void, Boolean> {
	protected final ReadingActivity activity;

	ResourceLoadTask(ReadingActivity activity) {
		this.activity = activity;
		// Registered on construction, so creating a task replaces the previous one.
		activity.loadTask = this;
	}
}
