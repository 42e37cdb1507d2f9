/*
 * Binds a table-of-contents location to a click: the navigation screen gets it through
 * onLocationSelected as a finished selection, the same path a chosen verse takes, so the reading
 * view opens there directly.
 */
package com.quavaza.ui.android.activities;

import android.view.View;

import com.quavaza.data.resources.locations.ResourceLocation;

/**
 * Opens the reading view at the resource's table of contents.
 */
public class TableOfContentsClickListener implements View.OnClickListener {
	private final NavigationActivity activity;
	private final ResourceLocation toc;

	/**
	 * @param activity The navigation screen
	 * @param toc The location of the resource's table of contents
	 */
	public TableOfContentsClickListener(NavigationActivity activity, ResourceLocation toc) {
		this.activity = activity;
		this.toc = toc;
	}

	@Override
	public void onClick(View view) {
		activity.onLocationSelected(toc, true);
	}
}
