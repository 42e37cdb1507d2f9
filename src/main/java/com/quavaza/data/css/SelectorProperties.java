package com.quavaza.data.css;

import java.util.Vector;

import org.w3c.css.sac.Selector;

/**
 * Associates a CSS selector with any number of properties declared for it, in the order they were added.
 */
public class SelectorProperties {

	// the selector
	protected Selector selector;

	// the group of properties that this selector stands for
	protected Vector properties;

	/**
	 * Initializes the structure with the selector.
	 * 
	 * @param selector is the CSS selector governing the rule.
	 */
	public SelectorProperties(Selector selector) {
		this.selector = selector;
		this.properties = new Vector(10);
	}

	/**
	 * Returns the selector value.
	 * 
	 * @return the selector
	 */
	public Selector getSelector() {
		return selector;
	}

	/**
	 * Adds a property-value association to the list of properties maintained by the system
	 * 
	 * @param prop the property governed by this selector
	 */
	public void addProperty(Property prop) {
		// Duplicate names are kept. getPropertiesFor applies them in order, so the last one wins.
		properties.add(prop);
	}

	/**
	 * Returns all properties governed by this selector.
	 * 
	 * @return the properties
	 */
	public Vector getProperties() {
		// MatchedRule holds this same Vector during lookups.
		return properties;
	}

}
