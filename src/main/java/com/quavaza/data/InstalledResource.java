/*
 * Pairs an installed resource's main file on disk with its manifest resource element;
 * ManifestManager builds these when listing installed resources.
 */
package com.quavaza.data;

import java.io.File;

import org.w3c.dom.Element;

public class InstalledResource {
	final ManifestManager manager;
	protected File file;
	protected Element element;

	public InstalledResource(ManifestManager manager, File file, Element element) {
		this.manager = manager;
		this.file = file;
		this.element = element;
	}

	public File getFile() {
		return file;
	}

	public Element getElement() {
		return element;
	}
}
