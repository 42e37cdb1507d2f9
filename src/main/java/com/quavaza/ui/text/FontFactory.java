/*
 * Turns a set of CSS properties into a FontStyle. The size starts from the text options and each
 * font-size property scales or replaces it. Bold and italic are ORed into one style flag, and the
 * result is a variant of the language's base typeface. Each layout is given its own factory.
 */
package com.quavaza.ui.text;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.quavaza.data.css.Property;
import com.quavaza.data.options.TextOptions;
import com.quavaza.ui.android.fonts.FontManager;

import java.util.Iterator;
import java.util.Set;

import org.w3c.css.sac.LexicalUnit;

/**
 * Makes font styles from the text options and the CSS properties font-size, font-weight and
 * font-style, over the typeface the font manager gives for the resource's language.
 */
public class FontFactory {
	protected Typeface baseTypeface;

	public FontFactory(FontManager fontManager, String language) {
		baseTypeface = fontManager.getTypeface(language);
	}

	/**
	 * Gets the width of an em, the width of "M", in the paint's text size.
	 */
	public static float getEmWidth(Typeface typeface, Paint paint) {
		// Sets the typeface on the paint passed in, and the paint keeps it after the call.
		paint.setTypeface(typeface);
		return paint.measureText("M");
	}

	/**
	 * Gets the style for text with these properties. font-size may be in em (15), percent (23) or
	 * pixels (17, scaled as dip) and scales the options' font size; bold and italic are read.
	 */
	public FontStyle getFontStyle(Set properties, TextOptions options) {
		// Scalings compound, so on a size of 20, 1.5em and then 50% gives 15. A pixel value
		// replaces whatever came before it, and other unit types leave the size unchanged.
		float size = options.getFontSize();
		int style = Typeface.NORMAL;
		Iterator iter = properties.iterator();
		while (iter.hasNext()) {
			Property prop = (Property) iter.next();
			LexicalUnit value = prop.getValue();
			if (value == null)
				continue;
			if ("font-size".equals(prop.getName())) {
				if (value.getLexicalUnitType() == LexicalUnit.SAC_EM)
					size = size * value.getFloatValue();
				else if (value.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE)
					size = size * value.getFloatValue() / 100;
				else if (value.getLexicalUnitType() == LexicalUnit.SAC_PIXEL)
					size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.getFloatValue(), Resources.getSystem().getDisplayMetrics());
			} else if ("font-weight".equals(prop.getName()) && "bold".equals(value.getStringValue()))
				style |= Typeface.BOLD;
			else if ("font-style".equals(prop.getName()) && "italic".equals(value.getStringValue()))
				style |= Typeface.ITALIC;
		}
		// The size is rounded, then capped at 127. Both flags together give BOLD_ITALIC.
		return new FontStyle(Typeface.create(baseTypeface, style), Math.min(Byte.MAX_VALUE, Math.round(size)));
	}
}
