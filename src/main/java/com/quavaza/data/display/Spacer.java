/*
 * A marker element with zero width and gap, measured, disabled, carrying only its number.
 */
package com.quavaza.data.display;

public class Spacer extends LayoutElement {

	public Spacer(int number) {
		super(null, (byte) 0);
		this.width = 0;
		this.gap = 0;
		this.measured = true;
		this.number = number;
		this.enabled = false;
	}
}
