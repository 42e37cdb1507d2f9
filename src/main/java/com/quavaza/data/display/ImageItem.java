package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class ImageItem extends LayoutElement {
	
	protected Drawable drawable;
	protected float ascent;
	
	/**
	 * Images are always measured and enabled. Width is the drawable's intrinsic width; the ascent
	 * only places the image vertically.
	 */
	public ImageItem(Paint paint, Drawable drawable, float ascent, int number) {
		super(paint.getTypeface(), (byte)paint.getTextSize());
		this.drawable = drawable;
		this.ascent = ascent;
		this.number = number;
		this.measured = true;
		this.enabled = true;
		this.width = drawable.getIntrinsicWidth();
		if (width < 0) {
			// getIntrinsicWidth() returns -1 when there is no intrinsic width
			width = 0.0f;
		}
		applyPaint(paint);
	}

	public Drawable getDrawable() {
		return drawable;
	}
	
	/**
	 * Only the gap is measured here, as one space in this item's typeface and text size. The paint
	 * keeps the new text size but gets its typeface back.
	 */
	public void applyPaint(Paint paint) {
		Typeface origTypeface = paint.getTypeface();
		boolean typefaceCopied = false;
		if ((origTypeface == null) || !(typeface.equals(origTypeface))) {
			paint.setTypeface(typeface); 
			typefaceCopied = true;
		}
		paint.setTextSize(textSize);
		this.gap = paint.measureText(" ");

		if (typefaceCopied) {
			paint.setTypeface(origTypeface);
		}
	}

	public float getAscent() {
		return ascent;
	}
}
