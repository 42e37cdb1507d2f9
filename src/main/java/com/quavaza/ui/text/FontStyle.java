/*
 * Pairs a typeface with an integer pixel size. FontFactory builds it, the layout reads it, and no
 * method changes the fields after construction.
 */
package com.quavaza.ui.text;

import android.graphics.Typeface;

/**
 * The typeface and pixel size a piece of text is drawn with.
 */
public class FontStyle {
	protected Typeface typeface;
	protected int textSize;

	public FontStyle(Typeface typeface, int textSize) {
		this.typeface = typeface;
		this.textSize = textSize;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Layout elements keep the size in a byte, so it is at most 127 pixels.
	 */
	public int getTextSize() {
		return textSize;
	}
}
