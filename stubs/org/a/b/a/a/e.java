// Stand-in for the shrunken CSS parser's class condition (flute, org.w3c.flute.parser.selectors.ClassConditionImpl): org.a.b.a.a.Parser hands the real library's class conditions on as these.
package org.a.b.a.a;

/**
 * A class condition, such as the ".verseMarker" of "span.verseMarker".
 */
public class e implements org.a.a.a.e {

	private final String value;

	/**
	 * @param value the class name
	 */
	public e(String value) {
		this.value = value;
	}

	/**
	 * @return the class name
	 */
	public String a() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof e && value.equals(((e) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
