// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.ElementSelector): org.a.b.a.a.Parser hands the real library's selectors on through it.
package org.a.a.a;

/**
 * A selector naming an element.
 */
public interface j extends u {

	/**
	 * @return the element name, or null for any element
	 */
	String a();
}
