/*
 * Holds one attribute's storage rule: its name, a type code, a bit width for fixed-length numbers,
 * and whether the value is always stored or preceded by a presence flag.
 */
package com.quavaza.data.css;

/**
 * describes how an attribute of a node is stored in the content stream.
 */
public class AttributeSpec {

	// the name of the attribute
	protected String name;

	// 0 for words from the lexicon, 1 for a number, 2 for a boolean
	protected int type;

	// the width in bits of a number stored in a fixed length field
	protected int length;

	// whether the attribute is always present, rather than flagged
	protected boolean required;

	public AttributeSpec(String name, int type, int length, boolean required) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	/**
	 * @return true if the value is always stored, false if a flag tells whether it is
	 */
	public boolean isUnconditional() {
		// Returns required under another name, so when required is true no flag is stored.
		return required;
	}
}
