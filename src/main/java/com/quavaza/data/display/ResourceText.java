package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quavaza.data.resources.ResourceRange;

/**
 * A resource that is a text element
 *
 */
public class ResourceText extends TextElement implements ResourceHolder {
	protected ResourceRange resource;
	
	public ResourceText(String text, 
					   byte size,
					   int number,
					   Typeface tf, 
					   Paint scratchPaint, 
					   ResourceRange resource,
					   int minWidth) {
		// The superclass measures the text with scratchPaint and keeps minWidth only when width
		// plus gap falls short of it.
		super(text, size, number, tf, scratchPaint, minWidth);
		this.resource = resource;
	}


	/**
	 * Retrieve the resource
	 */
	@Override
	public ResourceRange getResource() {
		return resource;
	}


	/**
	 * Clone the element
	 */
	@Override
	public Object clone() {
		ResourceText copy = (ResourceText)super.clone();
		// Only a non-null range is replaced by its clone; a null one stays as super.clone left it.
		if (resource != null) {
			copy.resource = (ResourceRange)resource.clone();
		}
		return copy;
	}
}
