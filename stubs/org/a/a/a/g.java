// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.ConditionalSelector): org.a.b.a.a.Parser hands the real library's selectors on through it.
package org.a.a.a;

/**
 * A simple selector with a condition.
 */
public interface g extends u {

	/**
	 * @return the simple selector
	 */
	u a();

	/**
	 * @return the condition
	 */
	e b();
}
