/*
 * Holds a line's four integer margins, each read and set on its own and all 0 after the
 * no-argument constructor. TextColumn uses left and right to place rows and top to measure
 * insertions.
 */
package com.quavaza.data.display;

/**
 * 
 * Manages margins for a line
 *
 */
public class Margins implements Cloneable {
	
	protected int left;
	
	protected int right;
	
	protected int top;
	
	protected int bottom;
	
	

	public Margins() {
	}
	
	
	
	public Margins(int left, int right, int top, int bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * Clone the object
	 */
	@Override
	public Object clone() {
		Margins copy = null;
		try {
			// Margins implements Cloneable, so Object.clone copies all four ints and does not
			// throw; the catch and the null result are never reached.
			copy = (Margins)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return copy;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}
}
