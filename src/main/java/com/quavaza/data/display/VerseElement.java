package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quavaza.data.resources.locations.BookChapterVerse;

/**
 * A text element that is specific to a verse.
 * 
 *
 */
public class VerseElement extends TextElement {
	protected BookChapterVerse verse;
	
	
	/**
	 * Construct a new VerseElement.  The element holds the rendered text of the verse,
	 * or what text was previously considered the head of the line.
	 * 
	 * @param text Rendered title or text of the verse
	 * @param size Text size
	 * @param number Number of the original text
	 * @param tf Typeface
	 * @param scratchPaint Scratch paint object used for measuring
	 * @param verse The verse this represents
	 * @param minWidth New minimum size, or -1 to keep original width
	 */
	public VerseElement(String text, 
			   byte size,
			   int number,
			   Typeface tf, 
			   Paint scratchPaint, 
			   BookChapterVerse verse,
			   int minWidth) {
		super(text, size, number, tf, scratchPaint, minWidth);
		this.verse = verse;
		// Verses start disabled and unwrapped, replacing the enabled flag that TextElement sets.
		// In hitTest, a point in the gap before a verse is not a hit on the preceding element.
		setEnabled(false); // do not make enabled yet
		setWrapped(false); // not wrapped yet
	}

	/**
	 * Retrieve the verse this element represents
	 */
	public BookChapterVerse getVerse() {
		return verse;
	}
}
