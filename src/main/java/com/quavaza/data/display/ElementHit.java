package com.quavaza.data.display;

import android.graphics.Rect;

/**
 * Represents the element of a hit test along with its position
 * on the canvas.
 *
 */
public class ElementHit {
	/**
	 * Column in which the hit was found; fixed for the life of the hit.
	 */
	final TextColumn column;
	
	/**
	 * Canvas pixel bounds from the row's top to its bottom edge.
	 */
	protected Rect bounds;
	
	protected LayoutElement element;
	
	
	public ElementHit(TextColumn column, LayoutElement element, Rect bounds) {
		this.column = column;
		this.element = element;
		this.bounds = bounds;
	}


	/**
	 * Retrieve the element that was hit
	 */
	public LayoutElement getElement() {
		return element;
	}
	
	
	/**
	 * Retrieve the bounds of the element on the screen
	 */
	public Rect getBounds() {
		return bounds;
	}
}
