package com.quavaza.storage;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.core.Logger;
import com.quavaza.data.AppStatus;
import com.quavaza.data.StateData;
import com.quavaza.data.annotations.AnnotationManager;
import com.quavaza.data.compat.ResourceCompatibility;
import com.quavaza.data.resources.ResourceHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.tukaani.xz.XZInputStream;

public class StorageManager {
	protected static File baseDir;
	protected static File contentDir;
	protected static File manifestDir;
	protected static File imageDir;

	protected static String manifestName = "MiklalManifest.xml";
	protected static String hiddenManifestName = "." + manifestName;
	protected static String contentDirName = "content";
	protected static String tempDirName = "temp";
	protected static String stateDataFileName = "StateData.ser"; 
	protected static String annotationsFileName = "Annotations.ser";
	protected static String assetManifestName = "MiklalManifest.xml";
	protected static String appManifestAssetName = "MiklalAppManifest.xml";
	protected static String imageDirName = "img";
	
	protected static String annotationFileName(String resourceName)
	{
		int extensionStart = resourceName.lastIndexOf('.');
		String fileNameBase = ((extensionStart > 0) ? resourceName.substring(0, extensionStart) : resourceName) + annotationsFileName;
		
		return fileNameBase;
	}
	
	public static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
	}
	
	public synchronized static boolean initDirectories()
	{
		if (isExternalStorageMounted() == true)
		{
			baseDir = BibleApplication.getInstance().getAppContext().getExternalFilesDir(null);
			
			if ((baseDir != null) && (!baseDir.exists()))
			{
				if (!baseDir.mkdir())
				{
					Logger.error("Could not create the base directory.");
				}
			}
			if ((baseDir != null) && baseDir.exists())
			{
				contentDir = new File(baseDir, contentDirName);
				if (!contentDir.exists())
				{
					if (!contentDir.mkdir())
					{
						Logger.error("Could not create the content directory.");
					}
				}
				manifestDir = contentDir;
				if ((contentDir != null) && contentDir.exists())
				{
					imageDir = new File(contentDir, imageDirName);
					if (!imageDir.exists())
					{
						if (!imageDir.mkdir())
						{
							Logger.error("Could not create the images directory.");
						}
					}
				}
			}
		}
		else
		{
			Logger.warn("External storage is not writable for some reason.");
		}
		
		return isExternalStorageMounted() && ((baseDir != null) && baseDir.exists()) && ((contentDir != null) && contentDir.exists()) && ((manifestDir != null) && manifestDir.exists()) && ((imageDir != null) && imageDir.exists());
	}

	public static File getBaseDir() {
		if (baseDir == null) {
			initDirectories();
		}

		return baseDir;
	}

	public static File getContentDir() {
		if (contentDir == null) {
			initDirectories();
		}

		return contentDir;
	}

	public static File getManifestDir() {
		if (manifestDir == null) {
			initDirectories();
		}

		return manifestDir;
	}

	public static File getImageDir() {
		if (imageDir == null)
		{
			initDirectories();
		}
		
		return imageDir;
	}
	
	/**
     * Utility method to copy a file from one location to another.
     * @param sourceFile the source file
     * @param destinationFile the destination file (which may have a different path than the source file)
     * @throws IOException if an error occurs
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
    	if (sourceFile.exists())
    	{
	        byte[] buffer = new byte[8192];
	        InputStream is = new FileInputStream(sourceFile);
	        OutputStream os = new FileOutputStream(destinationFile);
	        int byteCount = 0;
	        boolean finishedCopying = false;
	        
	        while (!finishedCopying)
	        {
		        if ((byteCount = is.read(buffer)) > 0)
		        {
		        	os.write(buffer, 0, byteCount);
		        }
		        else
		        {
		        	finishedCopying = true;
		        }
	        }
	        os.flush();
	        os.close();
	        is.close();
    	}
    	else    	
    	{
    		return;
    	}
    }

	/**
	 * Does the equivalent of a move command.  It first tries File.renameTo()
	 * and if that doesn't work, it uses the copyFile utility method
	 * followed by File.delete() to delete the source file.
	 * @param sourceFile the source file
	 * @param destinationFile the destination file (which may have a different path than the source file)
	 */
	public static void moveFile(File sourceFile, File destinationFile) throws IOException {
		if (!sourceFile.renameTo(destinationFile))
		{
			Logger.warn("Failed when calling File.renameTo, so we are copying manually: sourceFile=" + sourceFile + "; destinationFile=" + destinationFile);
			copyFile(sourceFile, destinationFile);
			sourceFile.delete();
		}
	}

	
	/**
	 * Returns the file in the content directory for the given resource name,
	 * or null if the name does not have the resource extension.
	 * @param resourceName
	 * @return
	 */
	public static File contentFileFor(String resourceName)
	{
		if (resourceName.endsWith(""))
		{
			int extLength = "".length();
			File file = null;
			
			resourceName = resourceName.substring(0, resourceName.length() - extLength) + "";
																				// Could have already been tacked on,
																				// so no size check before substring call
			file = new File(getContentDir(), resourceName);		
			
			return file;
		}
		else
		{
			return null;	// can't do it :-( 
		}
	}
	
	/**
	 * Returns the file in the content directory for the given resource name,
	 * or null if the name does not have the resource extension.
	 * @param resourceName
	 * @return
	 */
	public static File contentParsedSearchDataFile(String resourceName)
	{
		if (resourceName.endsWith(""))
		{
			int extLength = "".length();
			File file = null;
			
			resourceName = resourceName.substring(0, resourceName.length() - extLength) + "";
																				// Could have already been tacked on,
																				// so no size check before substring call
			file = new File(getContentDir(), resourceName);		
			
			return file;
		}
		else
		{
			return null;	// can't do it :-( 
		}
	}

	/**
	 * Returns the file in the content directory for the given name,
	 * or null if the name does not have the resource extension.
	 * @param name
	 * @return
	 */
	public static File contentSearchDataFile(String name)
	{
		if (name.endsWith(""))
		{
			int extLength = "".length();
			File file = null;
			
			name = name.substring(0, name.length() - extLength) + "";
																				// Could have already been tacked on,
																				// so no size check before substring call
			file = new File(getContentDir(), name);		
			
			return file;
		}
		else
		{
			return null;	// can't do it :-( 
		}
	}
	
	/**
	 * Returns the file in the content directory for the given name,
	 * or null if the name does not have the resource extension.
	 * @param name
	 * @return
	 */
	public static File contentSearchHelperFile(String name)
	{
		if (name.endsWith(""))
		{
			int extLength = "".length();
			File file = null;
			
			name = name.substring(0, name.length() - extLength) + "";
																				// Could have already been tacked on,
																				// so no size check before substring call
			file = new File(getContentDir(), name);		
			
			return file;
		}
		else
		{
			return null;	// can't do it :-( 
		}
	}
	
	/**
	 * Loads an image from the image directory
	 * @param imageName the image's file name
	 * @return the drawable, or null if the file doesn't exist
	 */
	public static Drawable loadImage(String imageName)
	{
		File imageFile = new File(getImageDir(), imageName);
		
		return imageFile.exists() ? Drawable.createFromPath(imageFile.getAbsolutePath()) : null;
	}
	
	/**
	 * Returns the file in the content directory for the given name,
	 * or null if the name does not have the resource extension.
	 * @param name
	 * @return
	 */
	public static File contentSearchIndexTempFile(String name)
	{
		if (name.endsWith(""))
		{
			int extLength = "".length();
			File file = null;
			
			name = name.substring(0, name.length() - extLength) + "";
																				// Could have already been tacked on,
																				// so no size check before substring call
			file = new File(getContentDir(), name);		
			
			return file;
		}
		else
		{
			return null;	// can't do it :-( 
		}
	}
	
	/**
	 * Returns the file in the content directory for the given name,
	 * or null if the name does not have the resource extension.
	 * @param name
	 * @return
	 */
	public static File contentParsedSearchHelperFile(String name)
	{
		if (name.endsWith(""))
		{
			int extLength = "".length();
			File file = null;
			
			name = name.substring(0, name.length() - extLength) + "";
																				// Could have already been tacked on,
																				// so no size check before substring call
			file = new File(getContentDir(), name);		
			
			return file;
		}
		else
		{
			return null;	// can't do it :-( 
		}
	}
	
	/**
	 * Returns the ".acml" file in the content directory for the given name,
	 * or null if the name does not have the resource extension.
	 * @param name
	 * @return
	 */
	public static File contentAcmlFile(String name)
	{
		if (name.endsWith(""))
		{
			int extLength = "".length();
			File file = null;
			
			name = name.substring(0, name.length() - extLength) + ".acml";
			file = new File(getContentDir(), name);		
			
			return file;
		}
		else
		{
			return null;	// can't do it :-( 
		}
	}

	/**Write the given state data to a file, going through a temporary file when one already exists
	 * @param stateData the new data
	 * @throws IOException */
	public static void saveStateData(StateData stateData) throws IOException {
		File stateFile = new File(getContentDir(), stateDataFileName);
		File tempFile;
		
		if (stateFile.exists()) {
			tempFile = new File(getContentDir(), "." + stateDataFileName);
			
			ObjectOutputStream stateOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), 8192));
			try {
				stateOut.writeObject(stateData);
				stateOut.flush();
				stateOut.close();
				stateFile.delete();

				moveFile(tempFile, stateFile);
			} catch (IOException ioEx) {
				stateOut.close();
				throw ioEx;
			}
		} else {
			ObjectOutputStream stateOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(stateFile), 8192));
			try {
				stateOut.writeObject(stateData);
				stateOut.flush();
				stateOut.close();
			} catch (IOException ioEx) {
				stateOut.close();
				throw ioEx;
			}
		}
	}
	
	/**Load previously saved state data
	 * @return the state data read from the disk, or null if none was found
	 * @throws IOException*/
	public static StateData loadStateData() throws IOException {
		File contentDir;
		File stateFile = null;
		
		if ((contentDir = StorageManager.getContentDir()) != null)
		{
			stateFile = new File(contentDir, stateDataFileName);
			if (!stateFile.exists())
			{
				stateFile = new File(contentDir, "." + stateDataFileName);
			}
			
			if (stateFile.exists()) {
				ObjectInputStream stateIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(stateFile), 8192));
				StateData stateData = null;
				
				try {
					stateData = (StateData)stateIn.readObject();
					stateIn.close();
				} catch (ClassNotFoundException cnfEx) {
					stateIn.close();
				} catch (IOException ioEx) {
					stateIn.close();
					throw ioEx;
				}
				
				return stateData;
			}
		}
		
		return null;
	}
	
	/**
	 * Read annotation information from the given file location
	 * @param annotationsFile
	 * @throws IOException
	 */
	public static AnnotationManager readAnnotations(File annotationsFile) throws IOException
	{
		AnnotationManager annotations = null;
		
		if (annotationsFile.exists()==true) {
			ObjectInputStream annotationIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(annotationsFile), 8192));
			try {
				annotations = (AnnotationManager)annotationIn.readObject();
				annotationIn.close();
			} catch (ClassNotFoundException cnfEx) {
				annotationIn.close();
			} catch (IOException ioEx) {
				annotationIn.close();
				throw ioEx;
			}
		}

		return annotations;
	}
	
	/**Get the file location for the Annotation file for the specified resource
	 * @param resourceName the name of the resource
	 * @return the file location of the annotation file in the content directory*/
	public static File getAnnotationFile(String resourceName)
	{
		resourceName = annotationFileName(resourceName);
		
		return new File(getContentDir(), resourceName);
	}
	
	/**Load annotation data for the specified resource
	 * @param resourceName the name of the resource
	 * @return the annotations data read from the disk, or null if the file wasn't found
	 * @throws IOException*/
	public static AnnotationManager loadAnnotations(String resourceName) throws IOException
	{
        AnnotationManager annotations = null;
		File annotationsFile = getAnnotationFile(resourceName);
		
		if (annotationsFile.exists()==true) {
			annotations = readAnnotations(annotationsFile);
		}
		
		return annotations;
	}// end loadAnnotations method
	
	/**
	 * Copy the content of the manifest asset to the manifest file
	 * @return false in every case
	 * @throws IOException
	 */
	public static boolean copyManifestToContent() throws IOException {
		int numAttempts = 0;
		InputStream is = openManifestAsset();
		File contentDir = getContentDir();
		
		while ((contentDir != null) && (!contentDir.exists()) && (numAttempts < 5))
		{
			numAttempts++;
			Logger.warn("Having trouble making content directory: numAttempts=" + numAttempts);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			
			initDirectories();
			contentDir = getContentDir();
		}
		
    	if ((contentDir != null) && contentDir.exists())
    	{
	        byte[] buffer = new byte[8192];
	        File manifestCopyFile = getManifestFile();
	        OutputStream os = new FileOutputStream(manifestCopyFile);
	        int byteCount = 0;
	        boolean finishedCopying = false;
	        
	        while (!finishedCopying)
	        {
		        if ((byteCount = is.read(buffer)) > 0)
		        {
		        	os.write(buffer, 0, byteCount);
		        }
		        else
		        {
		        	finishedCopying = true;
		        }
	        }
	        os.flush();
	        os.close();
	        is.close();
	        return false;
    	}
    	else    	
    	{
    		is.close();
    		return false;
    	}
	}

	
	/**Get the file location for the manifest file in the base directory.
	 * @return the file location for the manifest file*/
	public static File getManifestFile()
	{
		File manifestFile = new File(getBaseDir(), manifestName);
		return manifestFile;
	}
	
	/**
	 * Open the manifest asset file and return an InputStream on it
	 * @return the newly opened InputStream
	 * @throws IOException
	 */
	public static InputStream openManifestAsset() throws IOException {
		InputStream rc = null;
		
		rc = BibleApplication.getInstance().getAppContext().getAssets().open(assetManifestName);
		
		return rc;
	}
	
	/**
	 * Open the app manifest asset file, which is packed inside the app, and return an InputStream on it
	 * @return the newly opened InputStream
	 * @throws IOException
	 */
	public static InputStream openAppManifestAsset() throws IOException {
		InputStream rc = null;
		
		rc = BibleApplication.getInstance().getAppContext().getAssets().open(appManifestAssetName);
		
		return rc;
	}
	
	/**Get the file location for the hidden manifest file in the base directory.
	 * @return the file location for the hidden manifest file*/
	public static File getHiddenManifestFile()
	{
		File manifestFile = new File(getBaseDir(), hiddenManifestName);
		return manifestFile;
	}
		
	/**
	 * Unpack all files shipped with the app (through the AppStatus array) into the content and image directories
	 * @return true if the files were copied, false if there were none or the content directory was not available
	 * @throws IOException
	 */
	public static boolean unpackResources() throws IOException {
		boolean rc = false;
		NamedStream[] streams = null;

		if ((streams = AppStatus.getFilesWithApp()) != null) {
			File contentDir = getContentDir();
			int numAttempts = 0;
			
			while ((contentDir != null) && (contentDir.exists() == false) && (numAttempts < 5)) {
				numAttempts++;
				Logger.warn("Having trouble making content directory: numAttempts="
						+ numAttempts);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				initDirectories();
				contentDir = getContentDir();
			}

			if ((contentDir != null) && (contentDir.exists() == true)) {
				byte[] buffer = new byte[8192];
				File manifestDir = StorageManager.getManifestDir();
				
				for (int i=0; i<streams.length; i++)
				{
					File finalFile, copyFile;
					
					if (streams[i].getName().endsWith(".jar.xz"))
					{
						JarInputStream jis = new JarInputStream(new XZInputStream(new BufferedInputStream(streams[i].getStream()), 1200));
						JarEntry je = null;
						
						while ((je = jis.getNextJarEntry()) != null)
						{
							boolean finishedCopying = false;
							
							if ("META-INF/MANIFEST.MF".equals(je.getName()) == false)
							{
								if (je.getName().endsWith(".gif") || je.getName().endsWith(".jpg") || je.getName().endsWith(".png")) {
									finalFile = new File(StorageManager.getImageDir(), je.getName());
									copyFile = new File(StorageManager.getImageDir(), je.getName() + ".temp");
								} else {
									finalFile = new File(contentDir, je.getName());
									copyFile = new File(manifestDir, je.getName() + ".temp");
								}
								FileOutputStream os = new FileOutputStream(copyFile);
								
								// Resource files start with a serialized header, which is registered and copied first
								if (je.getName().endsWith(""))
								{
									ObjectInputStream ois = new ObjectInputStream(jis);
									try
									{
										ResourceHeader rh = (ResourceHeader)ois.readObject();
										ResourceCompatibility.getInstance().register(rh);
										
										ObjectOutputStream oos = new ObjectOutputStream(os);
										
										oos.writeObject(rh);
									}
									catch (ClassNotFoundException cnfEx)
									{
										throw new IOException("An mml file did not begin with a ResourceHeader as expected");
									}
								}

								while (!finishedCopying)
								{
									int byteCount = jis.read(buffer);
									
							        if (byteCount > 0)
							        {
							        	os.write(buffer, 0, byteCount);
							        }
							        else
							        {
							        	finishedCopying = true;
							        }
								}
						        os.flush();
						        os.close();
						        moveFile(copyFile, finalFile);		                      
							}
						}
						
						streams[i].getStream().close();
					}
					else if (streams[i].getStream() != null)
					{
						boolean finishedCopying = false;
						
						if (streams[i].getName().endsWith(".gif") || streams[i].getName().endsWith(".jpg") || streams[i].getName().endsWith(".png")) {
							finalFile = new File(getImageDir(), streams[i].getName());
							copyFile = new File(getImageDir(), streams[i].getName() + ".temp");
						} else {
							finalFile = new File(contentDir, streams[i].getName());
							copyFile = new File(manifestDir, streams[i].getName() + ".temp");
						}
						OutputStream os = new FileOutputStream(copyFile);

						// Resource files start with a serialized header, which is registered and copied first
						if (streams[i].getName().endsWith(""))
						{
							ObjectInputStream ois = new ObjectInputStream(streams[i].getStream());
							try
							{
								ResourceHeader rh = (ResourceHeader)ois.readObject();
								ResourceCompatibility.getInstance().register(rh);
								
								ObjectOutputStream oos = new ObjectOutputStream(os);
								
								oos.writeObject(rh);
							}
							catch (ClassNotFoundException cnfEx)
							{
								throw new IOException("An mml file did not begin with a ResourceHeader as expected");
							}
						}

						while (!finishedCopying)
						{
							int byteCount = streams[i].getStream().read(buffer);
							
			    	        if (byteCount > 0)
					        {
					        	os.write(buffer, 0, byteCount);
					        }
					        else
					        {
					        	finishedCopying = true;
					        }
						}
				        os.flush();
				        os.close();
				        streams[i].getStream().close();
				        moveFile(copyFile, finalFile);		                      
					}
				}

				rc = true;
			}
		}

		return rc;
	}
}
