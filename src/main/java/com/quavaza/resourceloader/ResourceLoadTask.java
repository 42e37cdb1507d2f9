package com.quavaza.resourceloader;

import android.os.AsyncTask;

import com.quavaza.core.Logger;
import com.quavaza.data.resources.Resource;

import java.io.File;
import java.io.IOException;

/**
 * Async Task for asynchronously reading resource data to the resource manager
 */
class ResourceLoadTask extends AsyncTask {
	final ResourceManager owner; // ResourceManager that is loading
	private final Resource resource;
	private final File file;
	
	ResourceLoadTask(ResourceManager owner, Resource resource, File file) {
		this.owner = owner;
		this.resource = resource;
		this.file = file;
	}

	/**
	 * Returns true even when search files are absent, because loadSearchData only logs that case.
	 */
	protected Boolean readSearchData(Void... params) {
		// read the search data for the read resource
		try {
			owner.loadSearchData(resource, file);
			return true;
		} catch (IOException ioe) {
			Logger.warnWithThrowable("Could not read resource in file=" + file.getName() + " from disk.", ioe);
			return false;
		} catch (ClassNotFoundException cnfe) {
			Logger.warnWithThrowable("Could not read resource in file=" + file.getName() + " from disk.", cnfe);
			return false;		
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The cast holds only because loadFromFile passes a Void[], which execute hands through as
		// the same array.
		return readSearchData((Void[]) params);
	}

}
