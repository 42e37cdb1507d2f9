/*
 * Holds the per-line layout settings that LineBuilder reads when fitting and spacing lines:
 * maximum width, justification code, line-height multiple and margins. create derives them from
 * the user's TextOptions and the screen size, then lets CSS properties from a style set override
 * them or add to them. createIndented calls create and then changes the result's margins in place
 * to add a first-line indent. Instances are serializable, and clone gives each copy its own
 * Margins object.
 */
package com.quavaza.data.display;

import android.content.res.Resources;
import android.util.TypedValue;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.data.css.Property;
import com.quavaza.data.options.TextOptions;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import org.w3c.css.sac.LexicalUnit;

public class DisplayLineOptions implements Serializable, Cloneable {

	private static final long serialVersionUID = 4864512765789513941L;

	/**
	 * maxWidth is the full line width in pixels, and LineBuilder subtracts the left and right
	 * margins from it to get the usable width. Justification is 0 for left, 1 for right and 2 for
	 * center, and createIndented indents code 3 on the left.
	 */
	protected int maxWidth;
	protected int justification;
	protected double lineHeightMultiple;
	protected Margins margins;

	public DisplayLineOptions() {
	}

	public DisplayLineOptions(int maxWidth, int justification, double lineHeightMultiple, Margins margins) {
		this.maxWidth = maxWidth;
		this.justification = justification;
		this.lineHeightMultiple = lineHeightMultiple;
		this.margins = margins;
	}

	/**
	 * Builds the base options with create, then adds a first-line indent (40 unless a text-indent
	 * style sets it) to the side the justification selects. A pixel margin-top is written with
	 * setTop, which LineBuilder reads as space above the line.
	 */
	public static DisplayLineOptions createIndented(int lineWidth, Set styles, TextOptions options, boolean applyMargins, boolean ignoreStyle) {
		// create always builds a new Margins, so the setters below change only this result.
		DisplayLineOptions result = DisplayLineOptions.create(lineWidth, styles, options, applyMargins, ignoreStyle);

		Iterator iter = styles.iterator();
		Property prop;
		LexicalUnit value;
		// The default indent is 40 raw pixels, while pixel text-indent values are converted from
		// dp using the system display metrics.
		int indentSize = 40;
		Margins margins = result.getMargins();
		
		while (iter.hasNext()) {
			prop = (Property) iter.next();
			value = prop.getValue();

			if ("margin-top".equals(prop.getName())) {
				int unitType = value.getLexicalUnitType();
				// a pixel value
				if (unitType == LexicalUnit.SAC_PIXEL) {
					// setTop replaces any earlier value rather than adding to it, and margin-top
					// units other than pixels are ignored.
					margins.setTop((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.getFloatValue(), Resources.getSystem().getDisplayMetrics()));
				}
			} else if ("text-indent".equals(prop.getName())) {
				// Percentage example: 5% with a lineWidth of 800 gives an indent of 40.
				if (value.getLexicalUnitType() == LexicalUnit.SAC_PIXEL) {
					indentSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.getFloatValue(), Resources.getSystem().getDisplayMetrics());
				} else if (value.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
					// a percentage of the line width
					indentSize = (int) ((value.getFloatValue() * lineWidth) / 100.0);
				}				
			}
		}

		// Apply margins
		switch (result.getJustification()) {
			case 0:
				// indent
				margins.setLeft(margins.getLeft() + indentSize);
				break;
			// Right-justified lines put the indent in the right margin, which fits() and splitText()
			// subtract from the usable width.
			case 1:
				// indent
				margins.setRight(margins.getRight() + indentSize);
				break;
			case 2:
				// do not indent
				break;
			// Code 3 indents on the left like 0, and as the last case it needs no break.
			case 3:
				margins.setLeft(margins.getLeft() + indentSize);
		}

		return result;
	}

	/**
	 * When ignoreStyle is true, the multiple stays 1.0 and the margin size stays 40 instead of a
	 * screen-scaled value, but the CSS styles below still apply.
	 */
	public static DisplayLineOptions create(int maxWidth, Set styles, TextOptions options, boolean applyMargins, boolean ignoreStyle) {
		double lineHeightMultiple = 1.0;

		if (!ignoreStyle) {
			switch (options.getLineSpacing()) {
			case 1:
				lineHeightMultiple = 1.15;
				break;
			case 2:
				lineHeightMultiple = 1.3;
				break;
			default:
				lineHeightMultiple = 1.0;
				break;
			}
		}

		int marginSize = 40;
		// Example with a smaller screen dimension of 1080: margin option 1 gives 108, option 2
		// gives 180, and any other value gives 36.
		int minDimen = Math.min(BibleApplication.screenHeight, BibleApplication.screenWidth);

		if (!ignoreStyle) {
			switch (options.getMarginSize()) {
			case 1:
				marginSize = minDimen / 10;
				break;
			case 2:
				marginSize = minDimen / 6;
				break;
			default:
				marginSize = minDimen / 30;
				break;
			}
		}

		int justification = options.getAlignment();
		int rightMargin = 0;
		int leftMargin = 0;
		// Without applyMargins both base margins are 0, and only CSS margins contribute.
		if (applyMargins) {
			rightMargin = marginSize;
			leftMargin = marginSize;
		}

		Iterator iter = styles.iterator();
		Property prop;
		LexicalUnit value;
		while (iter.hasNext()) {
			prop = (Property) iter.next();
			value = prop.getValue();

			// unit types: 17 pixel, 23 percentage, 14 plain number
			if ("margin-right".equals(prop.getName())) {
				int unitType = value.getLexicalUnitType();
				if (unitType == LexicalUnit.SAC_PIXEL) {
					// The compound += narrows the float into the int and truncates toward zero.
					// Pixel values are converted from dp, and percentages are of maxWidth, so 10%
					// of 600 adds 60.
					rightMargin += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.getFloatValue(), Resources.getSystem().getDisplayMetrics());
				} else if (value.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
					rightMargin += (value.getFloatValue() * maxWidth) / 100.0;
				}
			} else if ("margin-left".equals(prop.getName())) {
				int unitType = value.getLexicalUnitType();
				if (unitType == LexicalUnit.SAC_PIXEL) {
					leftMargin += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.getFloatValue(), Resources.getSystem().getDisplayMetrics());
				} else if (value.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
					leftMargin += (value.getFloatValue() * maxWidth) / 100.0;
				}
			} else if ("line-height".equals(prop.getName())) {
				if (value.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE) {
					// A value of 150% gives 1.5, and a plain real such as 1.2 is used as it is.
					// Either one overrides the spacing chosen from TextOptions.
					lineHeightMultiple = value.getFloatValue() / 100.0;
				} else if (value.getLexicalUnitType() == LexicalUnit.SAC_REAL) {
					lineHeightMultiple = value.getFloatValue();
				}
			} else if ("text-align".equals(prop.getName())) {
				// Any other text-align value keeps the TextOptions alignment. When several
				// matching properties are present, the set's iteration order decides which one
				// wins.
				String align = value.getStringValue();
				if ("left".equals(align)) {
					justification = 0;
				} else if ("right".equals(align)) {
					justification = 1;
				} else if ("center".equals(align)) {
					justification = 2;
				}
			}
		}

		Margins margins = new Margins(leftMargin, rightMargin, 0, 0);

		return new DisplayLineOptions(maxWidth, justification, lineHeightMultiple, margins);
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getJustification() {
		return justification;
	}

	public double getLineHeightMultiple() {
		return lineHeightMultiple;
	}

	/**
	 * Copies the fields with Object.clone, then replaces margins with margins.clone() so the copy
	 * does not share the original's Margins reference. Returns null if either clone call throws
	 * CloneNotSupportedException.
	 */
	public Object clone() {
		DisplayLineOptions clone = null;
		try {
			clone = (DisplayLineOptions) super.clone();
			clone.margins = (Margins) margins.clone();
		} catch (CloneNotSupportedException e) {
			// ignore
		}
		return clone;
	}

	public Margins getMargins() {
		return margins;
	}

}
