package com.quavaza.data;

import android.util.Log;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.core.Logger;
import com.quavaza.core.XmlUtils;
import com.quavaza.data.compat.ResourceCompatibility;
import com.quavaza.storage.StorageManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton holding the manifest as a DOM. The constructor reconciles the stored manifest with the
 * one shipped in the app's assets, and saves once at the end if anything changed.
 */
public class ManifestManager {
	private static ManifestManager instance = null;

	private Document document;
	private boolean trackChanges = false;
	private boolean modified = false;
	private ResourceCopyThread copyThread = null;
	private boolean manifestNew = false;
	private boolean basicStatusChanged = false;

	/**
	 * Lookup order is the primary manifest file, then the hidden file, then a fresh copy from the
	 * app. If none of these can be read, document stays null and most methods do nothing.
	 */
	private ManifestManager() throws IOException {
		// Do we need to reset the manifest file?
		if (ResourceCompatibility.getInstance().needsResourceCopy()) {
			// Forget the existing manifest file.  It's not trustworthy anymore.
			File manifestFile = StorageManager.getManifestFile();
			// With the primary file gone, the parse below falls back to the hidden manifest and
			// then to a fresh copy.
			if (manifestFile.exists()) {
				if (!manifestFile.delete()) {
					Logger.warn("Unable to delete manifest file even though it's needed.");
				}
			}
		}

		// See if there's a manifest file in place
		document = parseDocument(StorageManager.getManifestFile());
		// Every DOM change below sets this flag, so a single save() covers all of them.
		boolean documentNeedsSaving = false;
		if (document == null) {
			// Is there a hidden manifest? If so, use it
			document = parseDocument(StorageManager.getHiddenManifestFile());
			// save() writes the hidden file before moving it over the primary one. A hidden file
			// can therefore hold the newest content when the primary is missing or unreadable.
			if (document != null) {
				// The hidden manifest turned into our document.  We should save it under the primary manifest name
				documentNeedsSaving = true;
			} else {
				// Install the manifest file that matches this app and remember to
				// properly initialize it.
				StorageManager.copyManifestToContent();
				document = parseDocument(StorageManager.getManifestFile());
				// A fresh manifest skips the app-identity comparison below. Its resourcesWithApp
				// entries are moved into installedResources instead of merged.
				manifestNew = true;
				if (document == null) {
					Logger.warn("Unable to read or create the manifest document.");
					// Leaves document and copyThread null; nothing is saved.
					return;
				}
			}
		}

		if (!manifestNew) {
			// Is the manifest from the current application?
			// Get the basic app status
			NodeList basicStatusNodes;
			basicStatusNodes = document.getDocumentElement().getElementsByTagName("basicStatus");
			if (basicStatusNodes != null) {
				if (basicStatusNodes.getLength() > 0) {
					// See if the document carries different app information than the running app
					String mainAppNameTemp = "";
					String appVersionNumberTemp = "";
					Element basicStatusElement = (Element)basicStatusNodes.item(0);
					NodeList nodes = basicStatusElement.getElementsByTagName("mainAppName");
					if (nodes != null && nodes.getLength() > 0) {
						Element el = (Element)nodes.item(0);
						mainAppNameTemp = el.getTextContent();
					}
					nodes = basicStatusElement.getElementsByTagName("appVersionNumber");
					if (nodes != null && nodes.getLength() > 0) {
						Element el = (Element)nodes.item(0);
						appVersionNumberTemp = el.getTextContent();
					}
					// See if anything is different
					if (mainAppNameTemp != null &&
							mainAppNameTemp.length() > 0) {
						if (!mainAppNameTemp.equals(AppStatus.getMainAppName())) {
							basicStatusChanged = true;
						}
					}
					if (appVersionNumberTemp != null &&
							appVersionNumberTemp.length() > 0) {
						if (!appVersionNumberTemp.equals(AppStatus.getAppVersionNumber())) {
							basicStatusChanged = true;
						}
					}
				}
			}
		}

		// Incorporate basic status that's missing or changing and
		// resources that are missing from the installed list
		Element appManifestRoot = null;
		// The asset manifest is the source for the new basicStatus, resourcesWithApp and
		// ownedResources when the app identity changed.
		InputStream appManifestStream;
		appManifestStream = StorageManager.openManifestAsset();
		if (appManifestStream != null) {
			Document appManifestDocument = parseDocument(appManifestStream);
			appManifestStream.close();
			if (appManifestDocument != null) {
				// Get the XML document element
				Element documentElement = appManifestDocument.getDocumentElement();
				if (documentElement != null) {
					// If the basic status is missing or out of date, get what we need from the app's manifest
					if (basicStatusChanged || manifestNew || !isResourcesCopiedFromAppToDisk()) {
						// Create the thread that copies resources from the asset area to storage
						copyThread = new ResourceCopyThread(this);
						if (manifestNew) {
							Element installedResourcesDestNode;
							Element resourcesWithAppSourceNode;
							// Both branches read resourcesWithApp from the stored document, not
							// from the asset manifest.
							resourcesWithAppSourceNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "resourcesWithApp");
							installedResourcesDestNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "installedResources");
							// Moving children of a clone leaves the original resourcesWithApp list
							// intact.
							Element clonedNode = XmlUtils.cloneElement(document, resourcesWithAppSourceNode, true);
							NodeList children = clonedNode.getChildNodes();
							int childCount = children.getLength();
							for (int i = 0; i < childCount; i++) {
								// Appending moves the child out of the live list, so the next one is always first
								installedResourcesDestNode.appendChild(children.item(0));
								// An empty resourcesWithApp moves nothing and does not by itself
								// trigger a save.
								documentNeedsSaving = true;
							}
						} else {
							// Replace installed resources that also ship with the app and
							// add the ones that are missing from the installed list.
							Element resourcesWithAppSourceNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "resourcesWithApp");
							Element installedResourcesDestNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "installedResources");

							// Make a lookup table of all of the installed resources
							LinkedList<Element> existingInstalledResources = XmlUtils.getElementsByTag(installedResourcesDestNode, "resource");
							// Capacity is 1.5 times the entry count, e.g. 20 installed resources
							// give 30. Only IDs above zero are indexed; if two entries share an
							// ID, the later one wins.
							Hashtable<Integer,Element> resourceTable = new Hashtable<Integer,Element>((int)(existingInstalledResources.size() * 1.5));
							for (Element resourceNode : existingInstalledResources) {
								// Associate the resource ID with the resource node
								int resourceID = XmlUtils.getIntText(resourceNode, "resourceID", -1);
								if (resourceID > 0) {
									resourceTable.put(new Integer(resourceID), resourceNode);
								}
							}
							// Go through the resources that ship with the app
							NodeList mirrorResourceList = resourcesWithAppSourceNode.getElementsByTagName("resource");
							int resourceCount = mirrorResourceList.getLength();
							for (int i = 0; i < resourceCount; i++) {
								Element mirrorResourceNode = (Element)mirrorResourceList.item(i);
								int resourceID = XmlUtils.getIntText(mirrorResourceNode, "resourceID", -1);
								if (resourceID > 0) {
									// Does that mirror resource exist in the installed list?
									Element installedResourceNode = resourceTable.get(new Integer(resourceID));
									if (installedResourceNode != null) {
										// Replace the old one with the one from the app mirror list
										// Clone the new one
										Element newNode = XmlUtils.cloneElement(document, mirrorResourceNode, true);
										((Element)installedResourceNode.getParentNode()).insertBefore(newNode, installedResourceNode);
										// Remove the old installed resource node
										((Element)installedResourceNode.getParentNode()).removeChild(installedResourceNode);
										documentNeedsSaving = true;
									} else {
										// The mirror resource didn't exist previously in the installed list.
										// Simply import it into the installed list
										try {
											Element newNode;
											newNode = XmlUtils.cloneElement(document, mirrorResourceNode, true);
											if (newNode != null) {
												installedResourcesDestNode.appendChild(newNode);
												documentNeedsSaving = true;
											} else {
												Logger.error("Unable to import resource that comes from the app into the installed list in the manifest file.");
											}
										} catch (DOMException e) {
											Log.e("DOMException", e.getMessage(), e);
										}
									}
								}
							}
						}
					}
				}
				if (basicStatusChanged) {
					// Holds the root of the asset manifest, not a basicStatus element; the
					// sections below are read from it.
					appManifestRoot = documentElement;
				}
			}
		}
		// Fix the basic status and the list of resources that ship with the app
		if (basicStatusChanged && appManifestRoot != null) {
			// Update the basic status
			Element toBasicStatusNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "basicStatus");
			Element fromBasicStatusNode = XmlUtils.firstElementByTag(appManifestRoot, "basicStatus");
			// The installation ID is taken from the old basicStatus and moved into the
			// replacement, so it survives an app update.
			Element appInstallationIDNode = XmlUtils.firstElementByTag(toBasicStatusNode, "appInstallationID");
			Element newBasicStatusNode = XmlUtils.cloneElement(document, fromBasicStatusNode, true);
			((Element)toBasicStatusNode.getParentNode()).insertBefore(newBasicStatusNode, toBasicStatusNode);
			((Element)toBasicStatusNode.getParentNode()).removeChild(toBasicStatusNode);
			if (appInstallationIDNode != null) {
				newBasicStatusNode.appendChild(appInstallationIDNode);
			}
			// The manifest file now is not aware of the client
			setServerAwareOfClient(false);

			// Update the mirrored resources
			Element toWithAppNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "resourcesWithApp");
			Element fromWithAppNode = XmlUtils.firstElementByTag(appManifestRoot, "resourcesWithApp");
			// Clone the new one
			Element newNode;
			newNode = XmlUtils.cloneElement(document, fromWithAppNode, true);
			((Element)toWithAppNode.getParentNode()).insertBefore(newNode, toWithAppNode);
			((Element)toWithAppNode.getParentNode()).removeChild(toWithAppNode);

			// Update the owned resources
			Element toOwnedNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "ownedResources");
			Element fromOwnedNode = XmlUtils.firstElementByTag(appManifestRoot, "ownedResources");
			// Get an index of known owned resources
			NodeList nodes = toOwnedNode.getElementsByTagName("resourceID");
			int resourceIDs[];
			int count = nodes.getLength();
			resourceIDs = new int[count];
			Element elem;
			String txt;
			for (int i = 0; i < count; i++) {
				elem = (Element)nodes.item(i);
				txt = elem.getTextContent();
				try {
					resourceIDs[i] = Integer.parseInt(txt);
				} catch (NumberFormatException e) {
					resourceIDs[i] = -1;
				}
			}
			Arrays.sort(resourceIDs);
			// Go through new set
			nodes = fromOwnedNode.getElementsByTagName("resourceID");
			count = nodes.getLength();
			for (int i = 0; i < count; i++) {
				elem = (Element)nodes.item(i);
				txt = elem.getTextContent();
				try {
					int resourceID = Integer.parseInt(txt);
					// If it's not known, append it
					if (Arrays.binarySearch(resourceIDs, resourceID) < 0) {
						Element ownedResourceNode = (Element)elem.getParentNode();
						newNode = XmlUtils.cloneElement(document, ownedResourceNode, true);
						toOwnedNode.appendChild(newNode);
					}
				} catch (NumberFormatException e) {
					// Skip the imported resource
				}
			}

			documentNeedsSaving = true;
		}

		if (documentNeedsSaving) {
			save();
		}
	}

	/**
	 * Builds the instance on first use. If the constructor throws, instance stays null and the
	 * next call retries.
	 */
	public static ManifestManager getInstance() throws IOException {
		if (instance == null) {
			synchronized (ManifestManager.class) {
				if (instance == null) {
					instance = new ManifestManager();
				}
			}
		}
		return instance;
	}

	/**
	 * The next getInstance() rebuilds from disk; changes not yet saved are not carried over.
	 */
	public static void release() {
		if (instance != null) {
			synchronized (ManifestManager.class) {
				if (instance != null) {
					instance = null;
				}
			}
		}
	}

	/**
	 * Returns the current instance without creating one; null before the first getInstance() or
	 * after release().
	 */
	public static ManifestManager peekInstance() {
		return instance;
	}


	/**
	 * Returns null for a null, missing or directory file, or when configuration or parsing fails;
	 * other IO errors propagate. Entity references are not expanded, and external entities resolve
	 * to empty input.
	 */
	protected Document parseDocument(File file) throws IOException {
		Document document = null;
		if (file != null) {
			if (file.exists()) {
				if (!file.isDirectory()) {
					// Get a DOM document for the file
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setExpandEntityReferences( false );
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();
						builder.setEntityResolver(new ManifestEntityResolver(this));
						document = builder.parse(file);
					} catch (ParserConfigurationException e) {
						Logger.warnWithThrowable("ParserConfigurationException in ManifestManager.getBasicStatusDocument", e);
						return null;
					} catch (SAXException e) {
						Logger.warnWithThrowable("SAXException in ManifestManager.getBasicStatusDocument", e);
						return null;
					}
				}
			}
		}
		return document;
	}

	/**
	 * Returns null for a null stream or when configuration or parsing fails. Read errors propagate
	 * as IOException.
	 */
	protected Document parseDocument(InputStream stream) throws IOException {
		Document document = null;
		if (stream != null) {
			// Get a DOM document for the stream
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences( false );
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				builder.setEntityResolver(new FileEntityResolver(this));
				document = builder.parse(stream);
			} catch (ParserConfigurationException e) {
				Logger.warnWithThrowable("ParserConfigurationException in FileManager.getBasicStatusDocument", e);
				return null;
			} catch (SAXException e) {
				Logger.warnWithThrowable("SAXException in FileManager.getBasicStatusDocument", e);
				return null;
			}
		}
		return document;
	}

	/**
	 * Writes "true" or "false" to syncStatus/serverAwareOfClient, creating the element if it is
	 * missing. Does nothing when syncStatus is absent. Does not save.
	 */
	public void setServerAwareOfClient(boolean serverAwareOfClient) {
		// Set the serverAwareOfClient node under syncStatus
		String value;
		if (serverAwareOfClient) {
			value = "true";
		} else {
			value = "false";
		}
		Element toSyncStatusNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "syncStatus");
		if (toSyncStatusNode != null) {
			Element elem = XmlUtils.firstElementByTag(toSyncStatusNode, "serverAwareOfClient");
			if (elem != null) {
				// The value is rewritten only when it differs, so an unchanged value never marks
				// the document modified.
				if ((serverAwareOfClient && !"true".equals(elem.getTextContent())) || (!serverAwareOfClient && !"false".equals(elem.getTextContent()))) {
					elem.setTextContent(value);
					if (trackChanges) {
						modified = true;
					}
				}
			} else {
				toSyncStatusNode.appendChild(XmlUtils.createTextElement(document, "serverAwareOfClient", value));
				if (trackChanges) {
					modified = true;
				}
			}
		}
	}


	public boolean hasOwnedResource(int resourceID) {
		// Look for the resource ID among the owned resources
		boolean idIsFound = false;
		if (document != null) {
			// A resource without a parsable resourceID reads as -1, so a search for -1 matches it.
			NodeList ownedResourceNodes = XmlUtils.firstElementByTag(document.getDocumentElement(), "ownedResources").getElementsByTagName("resource");
			int count = ownedResourceNodes.getLength();
			Element ownedResourceNode;
			for (int i = 0; !idIsFound && i < count; i++) {
				ownedResourceNode = (Element)ownedResourceNodes.item(i);
				int otherID;
				otherID = XmlUtils.getIntText(ownedResourceNode, "resourceID", -1);
				if (resourceID == otherID) {
					idIsFound |= true;
				}
			}
		}
		return idIsFound;
	}

	/**
	 * Negative IDs are ignored and zero is accepted. A new entry holds only a resourceID child.
	 * Does not save.
	 */
	public void addOwnedResource(int resourceID) {
		if (document != null && resourceID >= 0) {
			Element ownedResourcesElement = XmlUtils.firstElementByTag(document.getDocumentElement(), "ownedResources");
			// Look for the resource ID among the owned resources
			boolean idIsFound = false;
			NodeList ownedResourceNodes = ownedResourcesElement.getElementsByTagName("resource");
			int count = ownedResourceNodes.getLength();
			Element ownedResourceNode;
			for (int i = 0; !idIsFound && i < count; i++) {
				ownedResourceNode = (Element)ownedResourceNodes.item(i);
				int otherID;
				otherID = XmlUtils.getIntText(ownedResourceNode, "resourceID", -1);
				if (resourceID == otherID) {
					idIsFound |= true;
				}
			}
			// Add this resource ID if it doesn't already exist
			if (!idIsFound) {
				Element newResourceNode = document.createElement("resource");
				newResourceNode.appendChild(XmlUtils.createTextElement(document, "resourceID", "" + resourceID));
				ownedResourcesElement.appendChild(newResourceNode);
				if (trackChanges) {
					modified = true;
				}
			}
		}
	}

	/**
	 * Never sets modified, whatever trackChanges is. The caller must save, as ResourceCopyThread
	 * does.
	 */
	public void setResourcesCopiedFromAppToDisk(boolean resourcesCopiedFromAppToDisk) {
		if (document != null) {
			// Set the flag under the basic status node
			Element basicStatusNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "basicStatus");
			if (basicStatusNode != null) {
				String value;
				if (resourcesCopiedFromAppToDisk) {
					value = "true";
				} else {
					value = "false";
				}
				Element elem = XmlUtils.firstElementByTag(basicStatusNode, "resourcesCopiedFromAppToDisk");
				if (elem != null) {
					// Modify if it's wrong
					if (!value.equals(elem.getTextContent())) {
						elem.setTextContent(value);
					}
				} else {
					// Create it since it was missing
					basicStatusNode.appendChild(XmlUtils.createTextElement(document, "resourcesCopiedFromAppToDisk", value));
				}
			}
		}
	}

	public ResourceCopyThread getCopyThread() {
		return copyThread;
	}

	public boolean isResourcesCopiedFromAppToDisk() {
		boolean isCopied = false;
		if (document != null) {
			// Get the basic status node
			Element basicStatusNode = XmlUtils.firstElementByTag(document.getDocumentElement(), "basicStatus");
			if (basicStatusNode != null) {
				// Get the information from the node
				Element isCopyCompleteNode = XmlUtils.firstElementByTag(basicStatusNode, "resourcesCopiedFromAppToDisk");
				// Only an explicit "true" counts as copied
				if (isCopyCompleteNode != null && "true".equalsIgnoreCase(isCopyCompleteNode.getTextContent())) {
					isCopied = true;
				}
			}
		}
		return isCopied;
	}

	// Get resources that are marked as Bibles and not indexed yet
	public InstalledResource[] getIndexableResources() {
		// Stays null when nothing qualifies, so callers get null rather than an empty array. The
		// first pass counts matches so the result array is sized exactly.
		InstalledResource[] arrIndexable = null;
		int indexableCount = 0;

		// Get the list of installed resources
		InstalledResource[] arrAll = getInstalledResources();
		boolean[] isResourceIndexable = new boolean[arrAll.length];

		// Determine candidates for being indexed (Bibles)
		for (int i = 0; i < arrAll.length; i++) {
			isResourceIndexable[i] = false;
			// Is this resource a Bible?
			if ("Bible".equalsIgnoreCase(XmlUtils.getFirstTagText(arrAll[i].getElement(), "contents"))) {
				// Is this resource indexed?
				if (!"true".equalsIgnoreCase(XmlUtils.getFirstTagText(arrAll[i].getElement(), "isIndexed"))) {
					isResourceIndexable[i] = true;
					indexableCount++;
				}
			}
		}

		// Put together the list of indexables
		if (indexableCount > 0) {
			arrIndexable = new InstalledResource[indexableCount];
			int arrIndexIndex = 0;
			for (int i = 0; i < arrAll.length; i++) {
				if (isResourceIndexable[i]) {
					arrIndexable[arrIndexIndex] = arrAll[i];
					arrIndexIndex++;
				}
			}
		}

		return arrIndexable;
	}

	// Returns the installed resources whose main file exists and whose version numbers fit this reader
	public InstalledResource[] getInstalledResources() {
		// The result is never null; it is empty when there is no document or no qualifying
		// resource.
		Vector<InstalledResource> vec = new Vector<InstalledResource>(10);
		File resourceAbsolutePath;
		String mainFileName;
		String textTemp;
		int minReaderVer;
		int formatVer;

		if (document != null) {
			// Get the installed resources element
			Element installedResourcesElement = XmlUtils.firstElementByTag(document.getDocumentElement(), "installedResources");
			if (installedResourcesElement != null) {
				// Try to load each resource from the list, putting the valid ones in a vector first
				for (Element resource : XmlUtils.getElementsByTag(installedResourcesElement, "resource")) {
					Element elem = XmlUtils.firstElementByTag(resource, "files");
					if (elem != null) {
						// Find the file
						resourceAbsolutePath = null;
						Iterator<Element> iter = XmlUtils.getElementsByTag(elem, "file").iterator();
						// The first file whose type is "main" and whose filename is non-empty
						// wins. Its path is resolved inside the content directory.
						while (resourceAbsolutePath == null && iter.hasNext()) {
							Element fileElement = iter.next();
							// Is it the main file?
							mainFileName = null;
							if ("main".equalsIgnoreCase(XmlUtils.getFirstTagText(fileElement, "type"))) {
								mainFileName = XmlUtils.getFirstTagText(fileElement, "filename");
								if (mainFileName != null && mainFileName.length() > 0) {
									resourceAbsolutePath = new File(StorageManager.getContentDir(), mainFileName);
								}
							}
						}
					} else {
						resourceAbsolutePath = null;
					}

					// Only keep resources whose main file exists
					if (resourceAbsolutePath != null) {
						if (resourceAbsolutePath.exists() && !resourceAbsolutePath.isDirectory()) {
							// Is the version number in this resource meant for this file reader?
							elem = XmlUtils.firstElementByTag(resource, "miklalFormatVersionNumber");
							if (elem != null) {
								textTemp = elem.getTextContent();
								// A missing or unparsable version reads as -1.
								formatVer = -1;
								try {
									formatVer = Integer.parseInt(textTemp);
								} catch (NumberFormatException e) {}
							} else {
								formatVer = -1;
							}
							// Is the version number in this resource meant for this file reader?
							elem = XmlUtils.firstElementByTag(resource, "minimumReaderVersionNumber");
							if (elem != null) {
								textTemp = elem.getTextContent();
								minReaderVer = -1;
								try {
									minReaderVer = Integer.parseInt(textTemp);
								} catch (NumberFormatException e) {}
							} else {
								minReaderVer = -1;
							}
							// Kept when formatVer is at least BibleApplication.minimumFormatVersionNumber and
							// minReaderVer is at most BibleApplication.readerVersionNumber. A missing
							// value counts as -1 for both checks.
							if (BibleApplication.minimumFormatVersionNumber <= formatVer	&& BibleApplication.readerVersionNumber >= minReaderVer) {
								vec.add(new InstalledResource(this, resourceAbsolutePath, resource));
							}
						}
					}
				}
			}
		}

		// Create the final array of resources
		InstalledResource[] arrInstalledResources = new InstalledResource[vec.size()];
		vec.toArray(arrInstalledResources);
		return arrInstalledResources;
	}

	/**
	 * Synchronized because ResourceCopyThread calls this from its own thread. Returns true only
	 * when the primary file existed, was deleted, and the hidden file was moved in its place.
	 */
	public synchronized boolean save() throws IOException {
		boolean saved = false;

		if (document != null) {
			// Write to the hidden file first, then replace the manifest file with it
			File hiddenOutputFile = StorageManager.getHiddenManifestFile();
			try {
				TransformerFactory tranFactory = TransformerFactory.newInstance();
				Transformer aTransformer;
				aTransformer = tranFactory.newTransformer();
				DOMSource src = new DOMSource(document);
				// Serializing to a string first means the hidden file is opened only after the
				// transform succeeded.
				StreamResult dest = new StreamResult(new StringWriter());
				aTransformer.transform(src, dest);
				if (dest != null) {
					if (dest.getWriter() != null) {
						String finishedXml = dest.getWriter().toString();
						// Write the result to the output stream
						DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(hiddenOutputFile)));
						// The bytes are written as UTF-8.
						try {
							out.write(finishedXml.getBytes("UTF-8"));
						} finally {
							out.close();
						}
					}
				}

				// Kill the old file and replace it with the file we just wrote
				File manifestFile = StorageManager.getManifestFile();
				if (manifestFile != null) {
					if (manifestFile.exists()) {
						if (!manifestFile.isDirectory()) {
							// When the primary file is missing or cannot be deleted, the new
							// content stays in the hidden file. The constructor reads it from
							// there when the primary cannot be parsed.
							if (manifestFile.delete()) {
								StorageManager.moveFile(hiddenOutputFile, manifestFile);
								saved = true;
							}
						}
					}
				}
			} catch (TransformerConfigurationException e) {
				Logger.warnWithThrowable("Could not write Lumen manifest file.", e);
			} catch (TransformerException e) {
				Logger.warnWithThrowable("Could not write Lumen manifest file.", e);
			}
		}

		return saved;
	}

}
