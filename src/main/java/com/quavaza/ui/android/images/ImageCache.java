/*
 * Keeps images loaded through StorageManager in one shared map keyed by file name, created on
 * first use. Lookups and clear lock the instance, so a clear never interleaves with a load.
 */
package com.quavaza.ui.android.images;

import android.graphics.drawable.Drawable;

import com.quavaza.storage.StorageManager;

import java.util.HashMap;

/**
 * Keeps the images of the laid out text, read from the image directory, until cleared.
 */
public class ImageCache {
	private static ImageCache instance;
	protected HashMap<String, Drawable> images = new HashMap<String, Drawable>();

	public static synchronized ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	/**
	 * Gets an image by its file name in the image directory.
	 * @param url The image's file name
	 * @return The image, or null if there is no such file
	 */
	public synchronized Drawable getDrawable(String url) {
		if (url == null)
			return null;
		// containsKey is used rather than a null check, so a load that gave null is stored too and
		// is not tried again until clear.
		if (!images.containsKey(url))
			images.put(url, StorageManager.loadImage(url));
		return images.get(url);
	}

	public synchronized void clear() {
		images.clear();
	}
}
