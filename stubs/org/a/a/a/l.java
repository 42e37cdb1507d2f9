// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.InputSource). The shrunken code reads nothing from it, so org.a.b.a.a.Parser hands on null.
package org.a.a.a;

/**
 * A stylesheet source.
 */
public interface l {
}
