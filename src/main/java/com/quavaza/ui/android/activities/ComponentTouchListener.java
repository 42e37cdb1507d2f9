/*
 * Sends every touch on a formatted text component to a GestureDetector that calls back into this
 * listener. On a single tap it finds the element under the finger and acts on it. followLink is
 * tried first and showLexeme only if it declines. A link whose target is a type-2 bit position
 * opens the auxiliary popup at the element's bounds; other targets load in the reading activity
 * with true as the second argument. Hit testing holds the lock on the column's row list, so the
 * rows stay unchanged while they are searched.
 */
package com.quavaza.ui.android.activities;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quavaza.data.display.ElementHit;
import com.quavaza.data.display.ResourceHolder;
import com.quavaza.data.display.TextColumn;
import com.quavaza.data.display.TextElement;
import com.quavaza.data.resources.ResourceRange;
import com.quavaza.data.resources.locations.BitsetIndexLocation;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.ui.android.views.FormattedTextComponent;

/**
 * Follows what is touched in a text component (as in the auxiliary popup): a cross-reference
 * loads its target, keeping the previous location; an auxiliary note opens its popup; a word with
 * a lexeme shows the lexeme.
 */
class ComponentTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
	protected final ReadingActivity activity;
	protected final FormattedTextComponent textComponent;
	protected final GestureDetector gestureDetector;

	ComponentTouchListener(ReadingActivity activity, FormattedTextComponent textComponent) {
		this.activity = activity;
		this.textComponent = textComponent;
		gestureDetector = new GestureDetector(activity, this);
		// quick taps in a row (as in paging) are each a tap, not a double tap
		gestureDetector.setOnDoubleTapListener(null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true makes onTouchEvent report the down event as handled. The view then keeps
		// sending the rest of the gesture, so onSingleTapUp can fire.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		ElementHit hit = hitTest(e);
		// Because of the short circuit, a lexeme is looked up only when the element is not a link.
		return followLink(hit) || showLexeme(hit);
	}

	/**
	 * Holds the rows while testing, as FormattedTextComponent.onDraw does.
	 * @return the element under the touch with its bounds in the component, or null
	 */
	protected ElementHit hitTest(MotionEvent e) {
		TextColumn column = textComponent.getDisplayLines();
		// With no laid-out lines yet, nothing can be hit.
		if (column == null)
			return null;
		synchronized (column.getRows()) {
			// Touch coordinates are cut to whole pixels before testing.
			return column.hitTest(new Point((int) e.getX(), (int) e.getY()));
		}
	}

	/**
	 * Follows the link of a touched link element.
	 * @return true if the element was a link
	 */
	protected boolean followLink(ElementHit hit) {
		// Elements that are not resource holders, and holders without a resource, are not links,
		// which lets showLexeme try next.
		if (hit == null || !(hit.getElement() instanceof ResourceHolder) || ((ResourceHolder) hit.getElement()).getResource() == null)
			return false;
		ResourceRange range = ((ResourceHolder) hit.getElement()).getResource();
		ResourceLocation target = range.getStartLocation();
		// Type 2 marks a position in the auxiliary data, so these targets open in the popup
		// instead of replacing the reading view.
		if (target instanceof BitsetIndexLocation && ((BitsetIndexLocation) target).getType() == 2)
			activity.showAuxiliaryPopup(range, hit.getBounds());
		else
			activity.loadLocation(target, true);
		return true;
	}

	/**
	 * Shows the lexeme of a touched word, if it has one.
	 * @return true if it had one
	 */
	protected boolean showLexeme(ElementHit hit) {
		String lexeme = null;
		if (hit != null && hit.getElement() instanceof TextElement)
			lexeme = ((TextElement) hit.getElement()).translate("lexeme");
		// Both a null hit and a word that translate gives no lexeme for leave lexeme null, so the
		// tap is reported unhandled.
		if (lexeme != null)
			activity.showInfoPopup(hit.getBounds(), lexeme, null);
		return lexeme != null;
	}
}
