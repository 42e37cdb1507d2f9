/*
 * Builds a TextFlowLayout that writes into the given component, with the width fixed to the
 * caller's value rather than taken from the view. highlightRange is the single entry point: it
 * lays out the data, then marks the TextElements whose numbers fall inside the range.
 */
package com.quavaza.ui.text;

import com.quavaza.data.display.LineBuilder;
import com.quavaza.data.display.TextElement;
import com.quavaza.data.options.TextOptions;
import com.quavaza.data.resources.ResourceBody;
import com.quavaza.ui.android.fonts.FontManager;
import com.quavaza.ui.android.views.FormattedTextComponent;

/**
 * Lays out a range of a resource's reference data (as an auxiliary note) into a popup's text
 * component of a fixed width.
 */
public class AuxiliaryTextManager {
	protected TextFlowLayout layout;
	protected FormattedTextComponent textComponent;

	public AuxiliaryTextManager(ResourceBody referenceData, String title, String language, FontManager fontManager, TextOptions textOptions, FormattedTextComponent textComponent, int width) {
		this.textComponent = textComponent;
		layout = new TextFlowLayout(referenceData, referenceData.getPropertiesManager(), referenceData.getAttributesManager(),
				new FontFactory(fontManager, language), textOptions, textComponent);
		layout.viewWidth = width;
		layout.useFixedWidth = true;
	}

	/**
	 * Lays out the reference data from the range's start through the node holding its end, and
	 * draws the range's text boxed.
	 */
	public void highlightRange(int startBit, int lengthInBits) {
		// The range end is passed as the third argument, so a start of 800 and a length of 64 lays
		// out through bit 864.
		layout.moveTo(startBit, true, startBit + lengthInBits);
		// Elements are matched against the half-open range, so with start 800 and length 64 the
		// numbers 800 through 863 are boxed and 864 is not.
		for (Object row : textComponent.getDisplayLines().getRows())
			for (Object item : ((LineBuilder) row).getItems())
				if (item instanceof TextElement && ((TextElement) item).getNumber() >= startBit
						&& ((TextElement) item).getNumber() < startBit + lengthInBits)
					((TextElement) item).setBoxed(true);
		// requestLayout, not just invalidate, so that onMeasure takes its height from the new
		// column before the next draw.
		textComponent.requestLayout();
	}
}
