// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.Selector): org.a.b.a.a.Parser hands the real library's selectors on through it.
package org.a.a.a;

/**
 * A selector.
 */
public interface q {

	/**
	 * @return the selector type: 0 conditional, 4 element
	 */
	short c();
}
