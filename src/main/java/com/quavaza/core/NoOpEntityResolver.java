package com.quavaza.core;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolver that resolves every external entity to empty content.
 */
class NoOpEntityResolver implements EntityResolver {
    /**
     * Every external entity, whatever its ids, reads as an empty document, so the parser fetches
     * nothing external.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
