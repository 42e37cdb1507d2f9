/*
 * Lazily creates one shared instance that gives the base typeface for a language. FontFactory asks
 * it once, when built, and styles every font it makes from that typeface.
 */
package com.quavaza.ui.android.fonts;

import android.graphics.Typeface;

/**
 * Hands out the typefaces the text is drawn with. The app carries no font files: the platform
 * typefaces cover the scripts of its resources.
 */
public class FontManager {
	private static FontManager instance;

	/**
	 * Synchronized so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized FontManager getInstance() {
		if (instance == null)
			instance = new FontManager();
		return instance;
	}

	/**
	 * Gets the typeface for a language.
	 * @param language The language code, e.g. "en" or "el"
	 * @return The platform serif typeface, whose fonts cover Latin and Greek alike
	 */
	public Typeface getTypeface(String language) {
		// The language is ignored, so every code, null included, gets the same typeface.
		return Typeface.SERIF;
	}
}
