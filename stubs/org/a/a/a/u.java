// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.SimpleSelector): org.a.b.a.a.Parser hands the real library's selectors on through it.
package org.a.a.a;

/**
 * A simple selector.
 */
public interface u extends q {
}
