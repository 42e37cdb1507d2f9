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
		paint.setTypeface(typeface);
		return paint.measureText("M");
	}

	/**
	 * Gets the style for text with these properties. font-size may be in em (15), percent (23) or
	 * pixels (17, scaled as dip) and scales the options' font size; bold and italic are read.
	 */
	public FontStyle getFontStyle(Set properties, TextOptions options) {
		float size = options.getFontSize();
		int style = Typeface.NORMAL;
		Iterator iter = properties.iterator();
		while (iter.hasNext()) {
			Property prop = (Property) iter.next();
			org.a.a.a.n value = prop.getValue();
			if (value == null)
				continue;
			if ("font-size".equals(prop.getName())) {
				if (value.a() == 15)
					size = size * value.c();
				else if (value.a() == 23)
					size = size * value.c() / 100;
				else if (value.a() == 17)
					size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.c(), Resources.getSystem().getDisplayMetrics());
			} else if ("font-weight".equals(prop.getName()) && "bold".equals(value.d()))
				style |= Typeface.BOLD;
			else if ("font-style".equals(prop.getName()) && "italic".equals(value.d()))
				style |= Typeface.ITALIC;
		}
		return new FontStyle(Typeface.create(baseTypeface, style), Math.min(127, Math.round(size)));
	}
}
