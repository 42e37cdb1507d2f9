/*
 * Background thread that unpacks the app's resources to storage and, only on success, marks the
 * manifest as copied and saves it.
 */
package com.quavaza.data;

import com.quavaza.storage.StorageManager;

import java.io.IOException;

public class ResourceCopyThread extends Thread {
	final ManifestManager manager;
	protected boolean copied;
	protected IOException error;

	public ResourceCopyThread(ManifestManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			copied = StorageManager.unpackResources();
			if (copied) {
				manager.setResourcesCopiedFromAppToDisk(true);
				manager.save();
			}
		} catch (IOException e) {
			// On failure the exception is kept, and the manifest flag stays untouched.
			error = e;
			copied = false;
		}
	}
}
