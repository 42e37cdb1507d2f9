/*
 * Lays out the reading view again in the background from a known first-line offset, then snaps to
 * the nearest structure point on the UI thread.
 */
package com.quavaza.ui.android.activities;

import com.quavaza.ui.android.views.FormattedTextComponent;

/**
 * Lays out the screen again from the offset of its first line in the background (after the text
 * options or the view's size changed), then sets the stored location from the new first line.
 */
class ReferenceLoadTask extends ResourceLoadTask {
	protected final int firstLineOffset;
	protected final FormattedTextComponent textComponent;

	ReferenceLoadTask(ReadingActivity activity, int firstLineOffset, FormattedTextComponent textComponent) {
		super(activity);
		this.firstLineOffset = firstLineOffset;
		this.textComponent = textComponent;
		// Done in the constructor, on the UI thread, so the display lines are capped at the view's
		// current height before the background layout starts.
		textComponent.getDisplayLines().setMaxHeight(textComponent.getHeight());
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		activity.textLayoutManager.showBitset(firstLineOffset, false, 0);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean done) {
		activity.jumpToNearestStructurePoint();
	}
}
