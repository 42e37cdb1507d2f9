/*
 * A bookmark marker element that starts unmeasured and disabled, with its width and gap taken from
 * paint metrics in its own typeface.
 */
package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quavaza.data.annotations.UserAnnotationBookmark;

public class BookmarkItem extends LayoutElement {

	protected UserAnnotationBookmark bookmark;
	
	public BookmarkItem(Typeface typeface, byte textSize, Paint paint, UserAnnotationBookmark bookmark) {
		super(typeface, (byte)0);
		
		this.bookmark = bookmark;
		this.measured = false;
		this.enabled = false;
		
		applyPaint(paint);
	}
	
	protected void applyPaint(Paint paint) {
		measureBookmark(paint);
	}

	public void measureBookmark(Paint paint) {
		Typeface origTypeface = paint.getTypeface();
		boolean typefaceCopied = false;
		if (!(typeface.equals(paint.getTypeface()))) {
			paint.setTypeface(typeface); 
			typefaceCopied = true;
		}

		// Width is two fifths of an "M" in the item's typeface, and the gap is one space. The
		// paint's typeface is swapped in only for measuring and then restored.
		this.width = paint.measureText("M") * 2.0F / 5.0F;
		this.gap = paint.measureText(" ");

		if (typefaceCopied) {
			paint.setTypeface(origTypeface);
		}
	}
	
}
