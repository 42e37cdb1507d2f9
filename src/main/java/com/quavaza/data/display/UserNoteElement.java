package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quavaza.data.annotations.UserAnnotationNote;

/**
 * 
 * A user annotation element.  This shows an icon
 * to indicate there is a user note available.
 *
 */
public class UserNoteElement extends LayoutElement {
	
	/**
	 * Reference to the annotation posted
	 */
	protected UserAnnotationNote note;

	public UserNoteElement(Typeface tf, 
						   byte size,
						   Paint paint,
						   UserAnnotationNote note) {
		super(tf, size);
		this.note = note;
		measured = false;
		enabled = false;
		// The icon is sized at construction, so the paint must already carry the intended text
		// size.
		applyPaint(paint);
	}
	
	
	
	
	protected void applyPaint(Paint paint) {
		measure(paint);
	}




	/**
	 * Measure the note icon
	 */
	public void measure(Paint paint) {
		// Width is two thirds of an "M" and the gap is one space, both in the element's typeface.
		// The paint's current text size is used as is, and only the typeface is restored.
		boolean replaceTypeface = false; 
		Typeface oldTypeface = paint.getTypeface();
		
		// set the corresponding typeface
		if (!typeface.equals(paint.getTypeface())) {
			paint.setTypeface(typeface);
			replaceTypeface = true;
		}

		// height is determined when the element is drawn
		
		float currentWidth = paint.measureText("M");

		// two thirds of the width of an "M"
		currentWidth = 2 * currentWidth / 3;
		
		width = currentWidth;
		gap = paint.measureText(" ");
		
		// restore the previous typeface
		if (replaceTypeface) {
			paint.setTypeface(oldTypeface);
		}
	}

}
