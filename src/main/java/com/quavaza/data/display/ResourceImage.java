/*
 * Pairs an ImageItem with a ResourceRange, so TextColumn.hitTest treats the image, like a
 * VerseElement, as a target that a gap hit on an earlier element defers to.
 */
package com.quavaza.data.display;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.quavaza.data.resources.ResourceRange;

/**
 * 
 * An image that references a resource
 *
 */
public class ResourceImage extends ImageItem implements ResourceHolder {
	protected ResourceRange resource;
	
	

	public ResourceImage(Paint p, Drawable drawable, float ascent, int number, ResourceRange resource) {
		super(p, drawable, ascent, number);
		this.resource = resource;
	}



	/**
	 * Retrieve the resource
	 */
	@Override
	public ResourceRange getResource() {
		return resource;
	}
}
