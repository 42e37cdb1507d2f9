/*
 * Keeps one shared instance that collects the headers of resources unpacked from the app and
 * checks each header's two version numbers against the reader's limits in BibleApplication.
 * needsResourceCopy reports whether any collected header fails that check.
 */
package com.quavaza.data.compat;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.data.resources.ResourceHeader;

import java.util.Vector;

/**
 * Singleton that decides which resource versions this reader can read, and remembers the headers
 * of the resources unpacked from the app.
 */
public class ResourceCompatibility {
	private static ResourceCompatibility instance = new ResourceCompatibility();

	protected Vector<ResourceHeader> registered = new Vector<ResourceHeader>();

	private ResourceCompatibility() {}

	public static ResourceCompatibility getInstance() {
		return instance;
	}

	/**
	 * @return true when a resource unpacked from the app is one this reader refuses; the manifest
	 * that lists it is then not trusted and the resources are copied again
	 */
	public boolean needsResourceCopy() {
		// With nothing registered the loop does not run, and no copy is asked for.
		for (ResourceHeader header : registered) {
			if (!isSupported(header))
				return true;
		}
		return false;
	}

	/** Remembers the header of a resource unpacked from the app. */
	public void register(ResourceHeader header) {
		registered.add(header);
	}

	/**
	 * A resource is supported when its format version is at least BibleApplication.minimumFormatVersionNumber
	 * and the reader version it needs is at most BibleApplication.readerVersionNumber. A missing or
	 * non-numeric version is not supported.
	 */
	public boolean isSupported(ResourceHeader header) {
		try {
			// Integer.parseInt also throws NumberFormatException for a null value, so an absent
			// key ends in the catch. For example, a format version of 2 against a minimum of 3
			// fails before the reader version is even read.
			return header != null &&
				Integer.parseInt(header.getValue("miklalFormatVersionNumber")) >= BibleApplication.minimumFormatVersionNumber &&
				Integer.parseInt(header.getValue("minimumReaderVersionNumber")) <= BibleApplication.readerVersionNumber;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
