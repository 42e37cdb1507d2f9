package com.quavaza.data.css;

import java.util.Vector;

/**
 * Reusable holder for a matched rule's properties and specificity. PropertiesManager overwrites
 * the fields on every lookup.
 */
public class MatchedRule implements Comparable{

	final PropertiesManager owner;
	
	// the properties of the matched selector
	protected Vector properties;
	
	protected int specificity;

	/**
	 * @param owner is the manager of properties (stylesheet)
	 * @param properties is the list with CSS properties
	 * @param specificity is the matching specificity
	 */
	public MatchedRule(PropertiesManager owner, Vector properties, int specificity) {
		this.owner = owner;
		this.properties = properties;
		this.specificity = specificity;
	}

	/**
	 * @param rule is the object against which the function performs the comparison of specificity
	 * @return &gt; 0, if the specificity of this rule is higher; 0, if the specificities are the same; and &lt; 0, if the specificity is less than that of rule or rule is null.
	 */
	public int compareSpecificity(MatchedRule rule) {
		if(rule != null) {
			// Specificities here are 0 to 2, so the subtraction cannot overflow. Example: 2 - 1 =
			// 1, so this rule sorts after the other.
			return specificity - rule.getSpecificity();
		} else {
			return -1;
		}
	}

	/**
	 * @return the properties
	 */
	public Vector getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Vector properties) {
		this.properties = properties;
	}

	/**
	 * @param specificity the specificity to set
	 */
	public void setSpecificity(int specificity) {
		this.specificity = specificity;
	}

	/**
	 * @return the specificity
	 */
	public int getSpecificity() {
		return specificity;
	}

	@Override
	public int compareTo(Object o) {
		// An argument of another type throws ClassCastException.
		return this.compareSpecificity((MatchedRule)o);
	}
}
