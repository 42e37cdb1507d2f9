/*
 * Owns the reading view's TextFlowLayout and turns navigation into layout calls. The body's
 * structure turns a location into a starting bit, and the layout moves there. Scrolling steps the
 * layout by one screen and redraws. After a forward scroll a background task adds lines, which is
 * why the view draws under the rows' lock.
 */
package com.quavaza.ui.text;

import android.os.AsyncTask;

import com.quavaza.data.options.TextOptions;
import com.quavaza.data.resources.BibleBody;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.ui.android.fonts.FontManager;
import com.quavaza.ui.android.views.FormattedTextComponent;

/**
 * Lays out the body of a resource into the reading view's text component, one screen at a time.
 */
public class TextLayoutManager {
	protected TextFlowLayout layout;
	protected BibleBody body;
	protected FormattedTextComponent textComponent;

	public TextLayoutManager(BibleBody body, String title, String language, FontManager fontManager, TextOptions textOptions, FormattedTextComponent textComponent) {
		this.body = body;
		this.textComponent = textComponent;
		layout = new TextFlowLayout(body, body.getPropertiesManager(), body.getAttributesManager(),
				new FontFactory(fontManager, language), textOptions, textComponent);
	}

	public void showVerse(BookChapterVerse verse) {
		showLocation(verse);
	}

	/**
	 * Shows the screen starting at a location. A location the body doesn't have leaves the screen
	 * as it is.
	 * @return true if the location was found
	 */
	public boolean showLocation(ResourceLocation location) {
		// A negative bit means the body has no such location.
		int bit = body.getStructure().getStartBitOfLocation(location);
		if (bit >= 0)
			showBitset(bit, false, 0);
		return bit >= 0;
	}

	/**
	 * Shows the screen starting at a bit of the content. May run off the UI thread.
	 * @see TextFlowLayout#moveTo(int, boolean, int)
	 */
	public void showBitset(int bitIndex, boolean fillScreen, int startLimit) {
		layout.moveTo(bitIndex, fillScreen, startLimit);
		// postInvalidate rather than invalidate because this may run off the UI thread; the redraw
		// is queued to the UI thread.
		textComponent.postInvalidate();
	}

	/**
	 * Shows the next screen, then lays out more lines in the background. Runs on the UI thread.
	 */
	public void scrollForward() {
		layout.scrollForward();
		textComponent.invalidate();
		// The loading starts only after the new screen is drawn, so the scroll does not wait for
		// it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Changes the rows off the UI thread. FormattedTextComponent.onDraw locks the
				// rows, so these changes land between draws.
				layout.loadMoreLines(this);
				return null;
			}
		}.execute();
	}

	/**
	 * Shows the previous screen. Runs on the UI thread.
	 */
	public void scrollBackward() {
		// Unlike scrollForward, no background load follows.
		layout.scrollBackward();
		textComponent.invalidate();
	}
}
