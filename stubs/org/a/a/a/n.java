// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.LexicalUnit): org.a.b.a.a.Parser hands the real library's values on through it.
package org.a.a.a;

/**
 * A property value.
 */
public interface n {

	/**
	 * @return the value type: 13 integer, 14 real, 15 em, 17 pixel, 23 percentage, ...
	 */
	short a();

	/**
	 * @return the integer value
	 */
	int b();

	/**
	 * @return the number value
	 */
	float c();

	/**
	 * @return the string value (an identifier or a string)
	 */
	String d();
}
