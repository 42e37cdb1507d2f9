package com.quavaza.resourceloader;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.core.Logger;
import com.quavaza.data.InstalledResource;
import com.quavaza.data.ManifestManager;
import com.quavaza.data.StateData;
import com.quavaza.data.compat.ResourceCompatibility;
import com.quavaza.data.annotations.AnnotationManager;
import com.quavaza.data.resources.BibleBody;
import com.quavaza.data.resources.BibleSearchData;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.ResourceHeader;
import com.quavaza.data.resources.ResourceSearchData;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.search.SearchIndexManager;
import com.quavaza.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;

/**
 * Holds at most one loaded resource at a time. loadFromFile unloads the current one before reading
 * the next, and loadLastUsed clears it first.
 */
public class ResourceManager {
	private Resource resource = null; // resource that was loaded from disk
	private AnnotationManager annotations; // annotation manager created on demand
	
	
	// singleton instance
	private static ResourceManager instance; // singleton instance

	// singleton constructor
	private ResourceManager() {}

	// get instance of the singleton
	public static ResourceManager getInstance() {
		// no need to lock if the instance is already created
		if (instance == null) {
			// do this inside of a lock in case there are two threads trying to create
			// the instance at the same time
			synchronized (ResourceManager.class) {
				// Checked again under the lock because two threads can both see null above.
				// Without this check each of them would create its own instance.
				if (instance == null)
					instance = new ResourceManager();
			}
		}
		return instance;
	}

	/** Reads a resource object from the given file. The resource header is checked for compatibility and returned if
	 * it is compatible, and null if it is not.
	 * @param file the file to read the object from
	 * @param ignoreVersion not used, the version checks are always performed
	 * @return Resource	if the file was read and read data is compatible, null if the file could not be read, or read data is not compatible
	 * @throws IOException if unable to open the file
	 */
	private Resource readResource(File file, boolean ignoreVersion) throws IOException {
		// An IOException from opening the file or reading the stream header goes straight to the
		// caller. Only ClassNotFoundException is turned into a null result.
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file), 8192));
		
		// variable to return and check for capabilities
		Resource resource = null;
		
		// The file must hold the header object first and the content object after it, since they
		// are read in that order.
		try {
			// read the header first
			ResourceHeader header = (ResourceHeader) in.readObject();
			
			// check the version of this reader
			int minimumReaderVersion = Integer.MAX_VALUE; // will prevent reading file if exception is thrown
			int miklalFormatVersionNumber = -1; // will prevent reading file if exception is thrown
			
			// done in a try block in case of an exception thrown when getting version numbers from String
			try {
				// A missing key also ends up in the catch, because Integer.parseInt(null) throws
				// NumberFormatException. If this line throws, the next one is skipped and the
				// format number stays -1.
				minimumReaderVersion = Integer.parseInt(header.getValue("minimumReaderVersionNumber"));
				miklalFormatVersionNumber = Integer.parseInt(header.getValue("miklalFormatVersionNumber"));
			} catch (NumberFormatException nfe) {
				// number format exception, this will prevent the resource from loading
				Logger.errorWithThrowable("Number format exception for minimumReaderVersionNumber", nfe);
			}
			
			// only read the content if both version checks have succeeded
			if (minimumReaderVersion <= BibleApplication.readerVersionNumber &&
				miklalFormatVersionNumber >= BibleApplication.minimumFormatVersionNumber) {
				// read the content portion of the resource
				resource = (Resource) in.readObject();
				// apply the header associated with the resource
				resource.setHeader(header);
			} else
				resource = null;
		} catch (ClassNotFoundException cnfe) {
			
			// A class that cannot be found gives the same null as a failed version check, so
			// callers cannot tell the two cases apart.
			Logger.errorWithThrowable("Resource file could not be read", cnfe);
			resource = null;
		} finally {
			// close the opened file
			in.close();
		}
		
		return resource;
	}
	
	/** Loads a resource file into memory.
	 * @param file the file to use to load the resource.
	 * @return Returns 0 if successful, -1 if file parameter was null, -2 if read IOException, -3 if there is problem reading data from read resource, -4 if version compatibility check failed  
	 */
	public int loadFromFile(File file, StateData stateData) throws IOException {
		// return code to be used for problem encountered during file read
		int returnCode = 0;
		
		// unload the resource that is currently in memory
		unload();
		
		// check for null parameter
		if (file == null) {
			// unable to read the resource, file was null
			return -1;
		}
		
		// try to read a Resource from the file that was passed in
		Resource res = null;
		// unload() has already run, so every negative return leaves no resource loaded rather than
		// the previous one.
		try {
			res = this.readResource(file, false);
		} catch (IOException ioe) {
			Logger.warnWithThrowable("Could not read resource in file=" + file.getName() + " from disk.", ioe);
			// -2 covers any IOException, including a missing file or a corrupt stream header.
			return -2;
		}
		
		// check for problem during read
		if (res == null)
			return -3;

		// keep in mind that at this point we don't need the version compatibility info anymore
		
		// now that we have a resource object do a few more compatibility checks and above all things make sure it is
		// the right version to load
		
		// make sure the resource version is one that we can load
		if (!ResourceCompatibility.getInstance().isSupported(res.getHeader())) {
			// return the error code if unable to load this resource version
			return -4;
		}
		
		// This name keys the annotations, the content file, the annotation file and the search
		// files. The same resource under another file name gets separate data. stateData must be
		// non-null, and the null check below throws only after resource has been assigned.
		String fileName = file.getName();
		
		// lock the annotation manager
		synchronized (AnnotationManager.lock) {
			// load the annotations for this resource
			annotations = StorageManager.loadAnnotations(fileName);
			// check to see if the load failed
			if (annotations == null) {
				// create a new AnnotationManager
				// get the resourceID to use for the annotation manager
				int resourceID = -1;
				try {
					// A missing or non-numeric resourceID leaves -1, and the new manager is
					// created with that id.
					resourceID = Integer.parseInt(res.getHeader().getValue("resourceID"));
				} catch(NumberFormatException nfe) {
					Logger.warnWithThrowable("Unable to get resourceID for resource", nfe);
				}
				annotations = new AnnotationManager(resourceID);
			}
			// now persist the resource for this manager
			resource = res;
		}
		
		// set the defaults right after loading resource
		// if the resource is a Bible with a valid last read position, use that, otherwise use the last position in raw text
		if ((stateData != null) && (stateData.getLocation() != null) &&
			(stateData.getLocation() instanceof BookChapterVerse) && (resource.getBody() instanceof BibleBody)) {
			// An index below zero means the saved location is not in this resource, so the
			// position moves to its first location. Non-Bible bodies and other location types keep
			// the stored location unchanged.
			if (resource.getBody().getStructure().getStartBitOfLocation(stateData.getLocation()) < 0) {
				// set the last read position to the beginning of the resource if the stored location does not exist for the currently opened location
				stateData.setLocation(resource.getBody().getStructure().getInitialLocation());
			}
		} else if ((stateData != null) && (stateData.getLocation() != null))
			// set the last read position for the state data to the position that was read from disk
			stateData.setLocation(stateData.getLocation());
		else if (stateData != null)
			// first time loading, no last read position found, use the default position for this resource
			stateData.setLocation(resource.getBody().getStructure().getInitialLocation());
		else
			throw new IllegalArgumentException("stateData cannot be null");
		
		// set the resource file to be the last used resource in case of a crash during resource load
		if (this.resource != null) {
			// set the last read position if it does not exist
			if ((stateData != null) && (stateData.getLocation() == null))
				stateData.setLocation(resource.getBody().getStructure().getInitialLocation());
		}
		
		// set the location where the corresponding file for local copy of the content is stored
		if (resource.getBody() != null)
			// only perform this if there is a reader configured that can read this type of content
			resource.getBody().setContentFile(StorageManager.contentFileFor(fileName));
		
		// set the location where the corresponding local copy of the annotation file is stored for this resource
		if (resource.getAnnotationData() != null)
			resource.getAnnotationData().setFile(StorageManager.getAnnotationFile(fileName));

		// set the last read resource in the state data
		stateData.setLastResourceName(fileName);
		
		// load the search data for this resource
		ResourceLoadTask task = new ResourceLoadTask(this, res, file);
		// Search data is read on a background AsyncTask, so this method returns 0 before the
		// search data is set. res is the same object now held in resource.
		task.execute(new Void[] {null, null});
		
		
		// return success
		return returnCode;
	}
	
	/** Loads the last used resource based on the last read position saved in the StateData application storage
	 * and the last read resource object. Tries the installed resources in turn if the last read resource
	 * does not exist or could not be loaded.
	 * @return Resource object that was loaded
	 */
	public synchronized Resource loadLastUsed(StateData stateData) throws IOException {
		// the last read resource and position
		File lastReadResourceFile = null; // resource file
		
		// Cleared so that the null check below reflects only the loads made in this call.
		resource = null; // this assignment is required to make sure the repeated attempts to load a resource work if there is a problem
		
		// first check if there is a saved object
		if ((stateData != null) && (stateData.getLastResourceName() != null) &&
			(stateData.getLastResourceName() != null) && (stateData.getLastResourceName().length() > 0)) {
			// get the dir on disk where the resource files are located
			File contentDir = StorageManager.getContentDir();
			
			// check for null
			if (contentDir != null) {
				// append the file to it to build the absolute filename for the resource
				File resFile = new File(contentDir, stateData.getLastResourceName());
				// check that the file exists
				if (!resFile.exists()) {
					// the last read resource was not found
					Logger.warn("The expected resource file from state data is missing: " + stateData.getLastResourceName());
					
					// clear the missing file's name to trigger to rebuild the last read states
					stateData.setLastResourceName(null);
				} else {
					// load the last saved resource if it exists
					loadFromFile(resFile, stateData);
				}
			}
		}
		
		// Reached when there is no saved name, the content dir is null, the named file is missing,
		// or its load failed.
		if (resource == null) {
			// need to try to reload the last read situation if the previously loaded file does not exist, or there was
			// a problem loading the previously loaded file some other way
			
			// get the manifest information for all the installed resources
			InstalledResource[] installations = ManifestManager.peekInstance().getInstalledResources();

			// try to load a resource from the list of installed resources
			int filesEvaluated = 0;
			// Tries installed resources in manifest order and stops at the first one that loads.
			// An empty list leaves resource null, and the method then returns null.
			while (filesEvaluated < installations.length && resource == null) {
				// attempt to load the list of installed resource until one does not fail
				loadFromFile(installations[filesEvaluated++].getFile(), stateData);
			}
			
			// set the resource file to be the name of the file object
			if (resource != null) {
				// set the resource file that was actually used to load the resource
				lastReadResourceFile = installations[filesEvaluated - 1].getFile();
				// filesEvaluated was incremented past the entry that loaded, so that entry sits at
				// filesEvaluated - 1. For example, if the third entry loads, filesEvaluated is 3
				// and index 2 is used.
				String fileName = lastReadResourceFile.getName();
				// stateData must be non-null to record the fallback. The missing-file branch above
				// clears its resource name, and the load has set it again.
				if (stateData == null)
					throw new IllegalArgumentException("stateData cannot be null");
				if (stateData.getLastResourceName() == null) {
					// there is no previously read file
					// tell the state data the name of the file to use for the last read resource
					stateData.setLastResourceName(fileName);
					
					// initialize the resource's last read position to the beginning of the book
					stateData.setLocation(resource.getBody().getStructure().getInitialLocation());
				} else {
					// there is a previously read file
					// tell the state data the name of the file to use for the last read resource
					stateData.setLastResourceName(fileName);
				}
				
				// set the last read position if it does not exist (This may happen if the position was already set, but the resource didn't exist)
				if ((stateData != null) && (stateData.getLocation() == null))
					stateData.setLocation(resource.getBody().getStructure().getInitialLocation());
			}
		}
		
		
		// return the resource
		return resource;
	}

	/** Loads a resource file.
	 * @param file the file to use to load the resource.
	 * @return Resource that was loaded, null if there was a problem loading the resource 
	 */
	public Resource loadResource(File file) {
		// resource to return, null if a problem was encountered during file read
		Resource resource = null;

		// check for null parameter
		if (file == null) {
			// unable to read the resource, file was null
			return null;
		}
		
		// try to read a Resource from the file that was passed in
		try {
			// Runs the same read and compatibility checks as loadFromFile. It leaves the held
			// resource, the annotations and the state data untouched, and loads no search data.
			resource = readResource(file, false);
		} catch (IOException ioe) {
			Logger.warnWithThrowable("Could not read resource in file=" + file.getName() + " from disk.", ioe);
			// Any IOException gives null, as do a failed read and an unsupported version.
			return null;
		}
		
		// check for problem during read
		if (resource == null)
			return null;

		// keep in mind that at this point we don't need the version compatibility info anymore
		
		// now that we have a resource object do a few more compatibility checks and above all things make sure it is
		// the right version to load
		
		// make sure the resource version is one that we can load
		if (!ResourceCompatibility.getInstance().isSupported(resource.getHeader())) {
			// return null if unable to load this resource version
			return null;
		}
		
		String fileName = file.getName();
		
		// set the location where the corresponding file for local copy of the content is stored
		if (resource.getBody() != null)
			resource.getBody().setContentFile(StorageManager.contentFileFor(fileName));
		
		// set the location where the corresponding local copy of the annotation file is stored for this resource
		if (resource.getAnnotationData() != null)
			resource.getAnnotationData().setFile(StorageManager.getAnnotationFile(fileName));

		// return success
		return resource;
	}
	
    /** Loads the search data for a resource
     * @param resource Resource object to load the data into
     * @param file File object for the main resource file
     * @throws IOException if IO Exception occurs when reading from storage
     * @throws ClassNotFoundException if the type of object does not match the read object type
     */
	protected void loadSearchData(Resource resource, File file) throws IOException, ClassNotFoundException {
		// All search files are named from the resource file name. Each object file is read only
		// when its helper data file also exists. When the marker file exists, the index is deleted
		// and raw search data is not loaded in this call.
		File searchDataFile = StorageManager.contentSearchDataFile(file.getName());
		File parsedSearchDataFile = StorageManager.contentParsedSearchDataFile(file.getName());
		File searchHelperFile = StorageManager.contentSearchHelperFile(file.getName());
		File parsedSearchHelperFile = StorageManager.contentParsedSearchHelperFile(file.getName());
		// temporary file that indicates whether the search index index was created for an older version of the software
		File searchIndexTempFile = StorageManager.contentSearchIndexTempFile(file.getName());
		// if it's the case that the search index was built with an older version, the find and delete it. This
		// will force the app to rebuild the search index (the annotation data file will still be there)
		if (searchIndexTempFile.exists()) {
			// if this method is called, it will delete the search index (could be an old one, or a temp one, it does not matter
			// at this point)
			SearchIndexManager.getInstance().deleteIndex();
		} else if (searchDataFile.exists() && searchHelperFile.exists()) {
			// check to see if the search data file is stored on disk already
			// read the search data file into the resource for the raw content
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(searchDataFile), 8192));
			// read the search data file into the resource object
			Object stored = in.readObject();
			// check to make sure the object is of the right type
			if (stored instanceof ResourceSearchData) {
				// cast to ResourceSearchData
				ResourceSearchData searchData = (ResourceSearchData) stored;
				
				// set the search data for this resource
				resource.setSearchData(searchData);
				
				// check to see if this is a BibleSearchData
				if (searchData instanceof BibleSearchData) {
					BibleSearchData bibleSearchData = (BibleSearchData) searchData;
					// The file length is cast to int, so a file over 2^31-1 bytes would pass a
					// wrong length. The RandomAccessFile goes to the helper and is not closed
					// here.
					bibleSearchData.getHelper().load(new RandomAccessFile(searchHelperFile, "r"), (int) searchHelperFile.length());
				}
			} else {
				// The object is dropped, and the resource keeps whatever search data it already
				// had.
				Logger.error("Problem with the class of the search data read from disk");
			}
			
			// close the connection to disk
			in.close();
		} else {
			
			Logger.warn("Could not find a search data file or a search helper data file for " + file.getName());
		}
		
		// Parsed search data loads independently of the block above, even when the marker file
		// caused the index to be deleted.
		if (parsedSearchDataFile.exists() && parsedSearchHelperFile.exists()) {
			// read the search data file into the resource for the parsed content
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(parsedSearchDataFile), 8192));
			// read the search data file into the resource object
			Object stored = in.readObject();
			// check to make sure the object is of the right type
			if (stored instanceof ResourceSearchData) {
				// cast to ResourceSearchData
				ResourceSearchData parsedSearchData = (ResourceSearchData) stored;
			
				// set the parsed search data for this resource
				resource.setParsedSearchData(parsedSearchData);
			
				// check to see if this is a BibleSearchData
				if (parsedSearchData instanceof BibleSearchData) {
					BibleSearchData bibleParsedSearchData = (BibleSearchData) parsedSearchData;
					// Same int length cast and open RandomAccessFile as for the raw helper file.
					bibleParsedSearchData.getHelper().load(new RandomAccessFile(parsedSearchHelperFile, "r"), (int) parsedSearchHelperFile.length());
				}
			} else {
				Logger.error("Problem with the class of the parsed search data read from disk");
			}
			
			// close the connection to disk
			in.close();
		} else {
			Logger.warn("Could not find a parsed search data file for " + file.getName());
		}
	}
	
	/**
	 * @return the resource
	 */
	public Resource getResource() {
		// Null before any load, after unload, and after any failed loadFromFile or loadLastUsed.
		return resource;
	}

	/** Returns the annotation manager for this Resource
	 * @return the annotations
	 */
	public AnnotationManager getAnnotations() {
		// unload does not reset this, so it may still be the manager of an earlier resource. It
		// stays null until the first loadFromFile passes the version checks.
		return annotations;
	}

	/** Unloads the resource (calls resource.destroy())
	 */
	public void unload() {
		// destroy the resource currently in memory
		if (resource != null) resource.destroy();
		// clear the reference to the resource
		resource = null;
	}
}
