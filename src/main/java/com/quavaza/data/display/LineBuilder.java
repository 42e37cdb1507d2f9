/*
 * Collects layout elements into one display line, keeping a running width, ascent and descent
 * against the usable width, which is maxWidth minus the left and right margins. addItem accepts an
 * item only if it fits, counting the gap of the preceding non-Spacer item. moveOverflow shifts the
 * items after the last enabled one onto another builder, and splitText breaks an over-wide text
 * element into pieces. computeSpacing and computeHeight turn the metrics plus the margin and
 * line-height extras into vertical space. The shared Paint has its typeface swapped for each item
 * and restored, but its text size is left at the last measured item's.
 */
package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quavaza.core.BitMath;

import java.util.Enumeration;
import java.util.Vector;

public class LineBuilder {
	/**
	 * These match the justification codes DisplayLineOptions sets for left (0) and center (2).
	 */
	public static int JUSTIFY_LEFT = 0;
	public static int JUSTIFY_CENTER = 2;
	// the height in pixels of the bar TextColumn draws under shaded text
	public static int SHADE_HEIGHT = 2;

	protected DisplayLineOptions options;
	protected float width;
	/**
	 * Ascent and descent are whole pixels, rounded up from the largest font metrics among the
	 * added items.
	 */
	protected int ascent;
	protected int descent;
	protected Vector items;
	protected int lineNumber;
	protected Paint paint;
	protected boolean finished;
	protected boolean lastLine;

	public LineBuilder(DisplayLineOptions options, int lineNumber, Paint paint) {
		this.options = options;
		this.lineNumber = lineNumber;
		this.paint = paint;
		this.finished = false;
		this.lastLine = false;
		resetMetrics();
		items = new Vector(8);
	}
	
	/**
	 * Moves every item after the last enabled element of line onto overflow. If there is no
	 * enabled element, or the last item is itself enabled, nothing moves.
	 */
	public static void moveOverflow(LineBuilder line, LineBuilder overflow) {
		Vector items = line.getItems();
		int splitpoint = items.size();
		LayoutElement element;
		boolean foundSplit = false;

		// Find the last enabled element
		while (!foundSplit && (splitpoint > 0)) {
			element = (LayoutElement) items.get(splitpoint - 1);
			if (element.isEnabled()) {
				foundSplit = true;
			} else {
				splitpoint--;
			}
		}
		
		if ((splitpoint > 0) && (splitpoint < items.size())) {		
			boolean added = true;
			for (int i = splitpoint; added && (i < items.size()); i++) {
				added = overflow.addItem((LayoutElement) items.get(i));
			}
			if (!added) {
				// the overflow line could not take all trailing items
				overflow.clearItems();
			} else {
				// items is the line's own vector, so removing the moved tail updates the line, and
				// removeRange recomputes its metrics. If overflow rejected any item, line is left
				// unchanged.
				line.removeRange(splitpoint, items.size() - 1);
			}
		}
	}

	/**
	 * Baseline offset from the line top. With a line above, the top margin (margin-top) is
	 * added above.
	 */
	public int getTop(LineBuilder previous) {
		int height = ascent;
		if (previous != null) {
			height += getOptions().getMargins().getTop();
		}
		return height;
	}

	/**
	 * Bottom margin adds only what exceeds the next line's top margin, e.g. 20 against 12 adds 8.
	 * Extra leading is ascent times (multiple minus 1), rounded up: ascent 30 at 1.15 adds 5.
	 */
	public int computeSpacing(LineBuilder previous, LineBuilder next) {
		int height = ascent + 1 + descent;
		if (previous != null) {
			height += getOptions().getMargins().getTop();
		}
		if (next != null) {
			int bottom = getOptions().getMargins().getBottom();
			int nextMargin = next.getOptions().getMargins().getTop();
			// only the part of the bottom margin not covered by the next line's margin
			if (bottom > 0 && bottom > nextMargin) {
				height += bottom - nextMargin;
			}
			height += BitMath.ceilToInt(ascent * (options.getLineHeightMultiple() - 1.0));
		}
		return height;
	}
	
	/**
	 * Unlike computeSpacing, this adds the full bottom spacing from getBottomSpacing, with no
	 * reduction for the next line's top margin.
	 */
	public int computeHeight(boolean firstLine, boolean lastLine) {
		int height = ascent + 1 + descent;
		if (!firstLine) {
			height += getTopMargin();
		}
		if (!lastLine) {
			height += getBottomSpacing();
		}
		
		return height;
	}

	protected void resetMetrics() {
		width = 0.0f;
		ascent = 0;
		descent = 0;
	}

	/**
	 * Removes the inclusive range first..last by removing at index first repeatedly, since each
	 * removal shifts the rest left. Out-of-range arguments remove nothing, but the metrics are
	 * recomputed either way.
	 */
	public void removeRange(int first, int last) {
		if ((first >= 0) && (first <= last) && (last < items.size())) {
			for (int i = first; i <= last; i++) {
				items.remove(first);				
			}
		}
		this.recomputeMetrics();
	}

	public void setOptions(DisplayLineOptions options) {
		this.options = options;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * An item fits when its width, plus the preceding item's gap, plus the current line width is
	 * no more than the usable width.
	 */
	protected boolean fits(LayoutElement item) {
		return ((getItemWidth(item) + width) <= (options.getMaxWidth() - options.getMargins().getLeft() - options
				.getMargins().getRight()));
	}

	/**
	 * Splits by character into pieces no wider than the usable width; a character wider than that
	 * makes a piece of its own. The final piece is always added, even if empty.
	 */
	public TextElement[] splitText(TextElement item) {
		int usableWidth = options.getMaxWidth() - options.getMargins().getLeft() - options.getMargins().getRight();
		Vector items = new Vector(((int) item.getWidth() / usableWidth) + 2);

		String origText = item.getText();
		int x = 0;
		String piece = "";
		Typeface origTypeface = paint.getTypeface();
		boolean typefaceCopied = false;
		if (!(item.getTypeface().equals(paint.getTypeface()))) {
			paint.setTypeface(item.getTypeface()); 
			typefaceCopied = true;
		}
		// Example with usable width 100 and characters 40 wide each, for "abc": "ab" is 80, "abc"
		// is 120, so "ab" is emitted and "c" is retried alone, giving the pieces "ab" and "c".
		while (x < origText.length()) {
			String candidate = piece + origText.charAt(x);
			if (paint.measureText(candidate) > usableWidth && piece.length() > 0) {
				if (piece != null && (piece.length() > 0)) {
					TextElement newItem = (TextElement) item.clone();
					newItem.setText(piece, true, paint);
					items.add(newItem);
				}
				// retry the current character on a fresh piece
				piece = "";
				x -= 1;
			} else {
				piece = candidate;
			}
			x++;
		}
		if (typefaceCopied) {
			paint.setTypeface(origTypeface);
		}

		TextElement newItem = (TextElement) item.clone();
		newItem.setText(piece, true, paint);
		items.add(newItem);

		TextElement[] result = new TextElement[items.size()];
		items.toArray(result);
		return result;
	}

	public void setLastLine(boolean isLastLine) {
		this.lastLine = isLastLine;
	}

	public boolean fitsInLine(LayoutElement item) {
		return item.getWidth() <= (options.getMaxWidth() - options.getMargins().getLeft() - options.getMargins()
				.getRight());
	}

	/**
	 * A Spacer adds only its own width. Any other item also adds the gap of the nearest earlier
	 * non-Spacer item: after an item with gap 5 and then a Spacer, a 30-wide text counts as 35.
	 */
	protected float getItemWidth(LayoutElement item) {

		float width = item.getWidth();

		if (!(item instanceof Spacer)) {
			if (items != null && items.size() > 0) {
				LayoutElement previous = null;
				LayoutElement element;
				int x = items.size() - 1;
				while ((previous == null) && (x >= 0)) {
					element = (LayoutElement) items.get(x);
					if (!(element instanceof Spacer)) {
						previous = element;
					}
					x--;
				}
				if (previous != null) {
					width += previous.getGap();
				}
			}
		}

		return width;
	}

	public Vector getItems() {
		return items;
	}

	public float getWidth() {
		return width;
	}

	public boolean addItem(LayoutElement item) {
		boolean result = true;

		if (fits(item)) {
			width += getItemWidth(item);

			items.add(item);
			// When the item's minimum width exceeds the line width so far, its gap is widened to
			// cover the difference, and the next item's width will include that gap.
			if (item.getMinWidth() > this.width) {
				item.setGap(Math.max(item.getGap(), (item.getMinWidth() - width)));
			}

			if (item.getTypeface() != null) {
				Typeface origTypeface = paint.getTypeface();
				boolean typefaceCopied = false;
				if (!(item.getTypeface().equals(paint.getTypeface()))) {
					paint.setTypeface(item.getTypeface());
					typefaceCopied = true;
				}
				paint.setTextSize(item.getTextSize());
				Paint.FontMetrics metrics = paint.getFontMetrics();

				// Font metrics top is negative above the baseline, so its negation is the height
				// needed above the baseline.
				ascent = BitMath.ceilToInt(Math.max(ascent, -metrics.top));
				descent = (int) Math.ceil(Math.max(descent, metrics.descent));

				if (typefaceCopied) {
					paint.setTypeface(origTypeface);
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Unlike indexOfLastBreak, this counts Spacers, which are always measured. It returns -1 when
	 * no item is measured.
	 */
	public int indexOfFirstBreak() {
		int result = -1;
		LayoutElement item;
		int x = 0;
		while ((result < 0) && (x < items.size())) {
			item = (LayoutElement) items.get(x);
			if (item.isMeasured()) {
				result = item.getNumber();
			}
			x++;
		}
		return result;
	}

	/**
	 * Returns the number of the last measured non-Spacer item, or -1 if there is none.
	 */
	public int indexOfLastBreak() {
		int result = -1;
		LayoutElement item;
		int x = items.size() - 1;
		while ((result < 0) && (x >= 0)) {
			item = (LayoutElement) items.get(x);
			if (item.isMeasured() && !(item instanceof Spacer)) {
				result = item.getNumber();
			}
			x--;
		}
		return result;
	}

	/**
	 * Example: bottom margin 10, ascent 30 and multiple 1.5 give 10 + 15 = 25.
	 */
	public int getBottomSpacing() {
		return options.getMargins().getBottom() + BitMath.ceilToInt(ascent * (options.getLineHeightMultiple() - 1.0));
	}

	public int getTopMargin() {
		return options.getMargins().getTop();
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isLastLine() {
		return lastLine;
	}

	/**
	 * Empties the line and sets its width, ascent and descent back to zero.
	 */
	public void clearItems() {
		items.clear();
		resetMetrics();
	}

	/**
	 * Rebuilds the metrics from scratch by adding each item's width and gap, then removing the
	 * last non-Spacer gap. Items (10, gap 3) and (20, gap 3) give 36 - 3 = 33, which matches what
	 * addItem would have summed.
	 */
	protected void recomputeMetrics() {
		Enumeration enumeration;
		LayoutElement element;
		float lastGap = 0f;

		resetMetrics();
		
		enumeration = items.elements();
		while (enumeration.hasMoreElements()) {
			element = (LayoutElement) enumeration.nextElement();
			width += element.getWidth();

			float gap = element.getGap();
			width += gap;
			if (!(element instanceof Spacer)) {
				lastGap = gap;
			}

			if (element.getTypeface() != null) {
				Typeface origTypeface = paint.getTypeface();
				boolean typefaceCopied = false;
				if (!(element.getTypeface().equals(paint.getTypeface()))) {
					paint.setTypeface(element.getTypeface());
					typefaceCopied = true;
				}
				paint.setTextSize(element.getTextSize());
				Paint.FontMetrics metrics = paint.getFontMetrics();

				ascent = BitMath.ceilToInt(Math.max(ascent, -metrics.top));
				descent = (int) Math.ceil(Math.max(descent, metrics.descent));

				if (typefaceCopied) {
					paint.setTypeface(origTypeface);
				}
			}
		}

		width = width - lastGap;
	}

	public DisplayLineOptions getOptions() {
		return options;
	}
}
