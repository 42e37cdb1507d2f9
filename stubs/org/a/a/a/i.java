// Stand-in for a shrunken CSS library face (SAC, org.w3c.css.sac.DocumentHandler): org.a.b.a.a.Parser hands the real parser's events on to it.
package org.a.a.a;

/**
 * Receives the parts of a stylesheet as the parser reads them.
 */
public interface i {

	/** a font-face rule starts */
	void a();

	/** a font-face rule ends */
	void b();

	/** a comment */
	void a(String text);

	/** a page rule starts */
	void a(String name, String pseudoPage);

	/** a namespace declaration */
	void b(String prefix, String uri);

	/** a property declaration */
	void a(String name, n value, boolean important);

	/** an import rule */
	void a(String uri, p media, String defaultNamespaceURI);

	/** the stylesheet starts */
	void a(l source);

	/** the stylesheet ends */
	void b(l source);

	/** a media rule starts */
	void a(p media);

	/** a media rule ends */
	void b(p media);

	/** a rule's selectors start */
	void b(s selectors);

	/** a rule's selectors end */
	void a(s selectors);
}
