// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.SelectorList): org.a.b.a.a.Parser hands the real library's selector lists on through it.
package org.a.a.a;

/**
 * The selectors of a rule.
 */
public interface s {

	/**
	 * @return the number of selectors
	 */
	int a();

	/**
	 * @return the selector at an index
	 */
	q a(int index);
}
