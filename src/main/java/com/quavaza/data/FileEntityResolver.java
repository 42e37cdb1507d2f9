/*
 * Entity resolver that ManifestManager sets on parsers reading manifest streams; every external
 * entity resolves to empty input, so nothing outside is fetched.
 */
package com.quavaza.data;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class FileEntityResolver implements EntityResolver {
	final ManifestManager manager;

	FileEntityResolver(ManifestManager manager) {
		this.manager = manager;
	}

	// External entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId)	{
		return new InputSource(new StringReader(""));
	}
}
