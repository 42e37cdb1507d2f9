package com.quavaza.data.display;

import com.quavaza.data.resources.ResourceRange;

/**
 * An interface to support resource elements
 *
 */
public interface ResourceHolder {
	/**
	 * hitTest looks for this type when deciding whether a gap counts as a hit.
	 */
	public ResourceRange getResource();
}
