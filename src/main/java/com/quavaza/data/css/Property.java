package com.quavaza.data.css;

import org.w3c.css.sac.LexicalUnit;

/**
 * An instance of the class corresponds to a CSS property - a name, value pair.
 * Properties are equal when their names are equal.
 */
public class Property {

	protected String name;
	
	/**
	 *  the value as parsed from the stylesheet; null for values that only exist as strings.
	 */
	protected LexicalUnit value;
	
	/**
	 * String value for this property, used when there is no parsed value. For inline values from the HTML this holds their value.
	 */
	protected String stringValue;
			
	/**
	 * An empty constructor
	 */
	public Property() {}

	/**
	 * Full Property, with name and values.
	 * @param name identifies the property.
	 * @param value is the value as parsed from the stylesheet.
	 * @param stringValue the string value, used when value is null.
	 */
	public Property(String name, LexicalUnit value, String stringValue) {
		this.name = name;
		this.value = value;
		this.stringValue = stringValue;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value
	 */
	public LexicalUnit getValue() {
		return value;
	}
	
	/**
	 * Returns a string version of the parsed value, if available. Otherwise, returns the native stringValue.
	 * 
	 * @return the value as a string
	 */
	public String getStringValue() {
		// The parsed value takes precedence; stringValue is read only when value is null.
		return (value != null ? value.getStringValue() : stringValue); 
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Property other = (Property) obj;
		// value and stringValue are ignored. A HashSet therefore keeps one Property per name, and
		// contains or remove find an older value by name.
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only name to stay consistent with equals. Including the value would break set
		// lookups by name.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
}
