// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.Condition): org.a.b.a.a.Parser hands the real library's conditions on through it.
package org.a.a.a;

/**
 * A condition of a selector.
 */
public interface e {
}
