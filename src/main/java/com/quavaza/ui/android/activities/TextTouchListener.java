/*
 * Extends ComponentTouchListener, whose hitTest maps a touch to an element. A single tap is sorted
 * by its x position across the view's width; a long press opens the reading activity's contextual
 * search popup for the touched word.
 */
package com.quavaza.ui.android.activities;

import android.view.MotionEvent;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.data.display.ElementHit;
import com.quavaza.data.display.TextElement;
import com.quavaza.data.display.VerseElement;
import com.quavaza.ui.android.views.FormattedTextComponent;

/**
 * Handles touches on the reading view's text. A link is followed wherever it is touched. Else a
 * touch in the right quarter shows the next screen and one in the left quarter the previous one,
 * and the stored location follows; in between, a word's lexeme is shown. A long touch on a word
 * offers a search for its search form, or else its text.
 */
class TextTouchListener extends ComponentTouchListener {

	TextTouchListener(ReadingActivity activity, FormattedTextComponent textComponent) {
		super(activity, textComponent);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		ElementHit hit = hitTest(e);
		// A followed link ends the tap; without a layout manager there is nothing to scroll.
		if (followLink(hit) || activity.textLayoutManager == null)
			return true;
		// Example: on an 800 pixel wide view, x above 600 goes forward and x below 200 goes back.
		if (e.getX() > textComponent.getWidth() * 3 / 4)
			activity.textLayoutManager.scrollForward();
		else if (e.getX() < textComponent.getWidth() / 4)
			activity.textLayoutManager.scrollBackward();
		else
			return showLexeme(hit);
		// Only page turns reach this; a tap in the middle returns showLexeme's result instead.
		activity.jumpToNearestStructurePoint();
		return true;
	}

	/**
	 * Offers a lookup (not a full screen search), with the store button while the app is unpaid.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		ElementHit hit = hitTest(e);
		// Verse elements are skipped, so only other text elements offer a search.
		if (hit != null && hit.getElement() instanceof TextElement && !(hit.getElement() instanceof VerseElement)) {
			TextElement word = (TextElement) hit.getElement();
			String text = word.getLabel() != null ? word.getLabel() : word.getText();
			activity.showContextualSearchPopup(hit.getBounds(), text, false, !BibleApplication.isPurchased);
		}
	}
}
