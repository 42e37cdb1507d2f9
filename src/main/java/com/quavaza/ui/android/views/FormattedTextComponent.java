/*
 * Measures, sizes and paints a TextColumn that is set from outside. On the reading screen its
 * first non-zero size calls back into ReadingActivity to lay out the text. In a popup its height
 * follows the column's total height. Drawing holds the rows' lock so that a background load cannot
 * change them mid-draw.
 */
package com.quavaza.ui.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quavaza.data.display.TextColumn;
import com.quavaza.ui.android.activities.ReadingActivity;

/**
 * A view that draws the lines of a text column laid out by a TextFlowLayout.
 */
public class FormattedTextComponent extends View {
	protected TextColumn displayLines;
	protected ReadingActivity readingActivity;
	/**
	 * One anti-aliased paint with subpixel text positioning, handed to the column on every draw.
	 */
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	public FormattedTextComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextColumn getDisplayLines() {
		return displayLines;
	}

	public void setDisplayLines(TextColumn displayLines) {
		this.displayLines = displayLines;
	}

	/**
	 * Set on the reading view's component only: its first size starts the layout of the text.
	 */
	public void setReadingActivity(ReadingActivity readingActivity) {
		this.readingActivity = readingActivity;
	}

	/**
	 * Without a fixed height (as in a popup) the view is as tall as its column's lines.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = displayLines == null ? 0 : displayLines.getTotalHeight();
		// resolveSize lets an exact height spec win and caps the column height under an at-most
		// spec, so a 900-pixel column in a 600 limit measures 600. An unspecified spec takes the
		// column height, and no column gives 0.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * The text can only be laid out once the view has a size, so the reading view refreshes here.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are skipped because no line fits them. A later resize, such as a rotation,
		// runs refreshText again.
		if (readingActivity != null && w > 0 && h > 0)
			readingActivity.refreshText();
	}

	/**
	 * Holds the rows (a Vector, whose changes lock it) while drawing, so that a load running in the
	 * background changes them only between draws.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (displayLines != null)
			synchronized (displayLines.getRows()) {
				displayLines.draw(canvas, paint);
			}
	}
}
