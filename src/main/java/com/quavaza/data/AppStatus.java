/*
 * Reads the app manifest asset into a static DOM document and caches the app name, version string
 * and integer version from its root. Call load() first: until it succeeds, the getters return ""
 * and -1, and getFilesWithApp returns null. getFilesWithApp then reads the file entries under
 * filesWithApp and opens each named asset as a NamedStream.
 */
package com.quavaza.data;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.storage.NamedStream;
import com.quavaza.storage.StorageManager;
import com.quavaza.core.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppStatus {
	private static Document basicStatusDocument = null;
	private static String mainAppName = "";
	private static String appVersionNumber = "";
	private static int integerVersionNumber = -1;
	private static boolean loaded = false;

	public static boolean load() throws IOException {
		boolean loaded = false;
		// Get the manifest document from the asset area
		basicStatusDocument = XmlUtils.parseDocument(StorageManager.openAppManifestAsset());

		// Get the basic app settings
		if (basicStatusDocument != null) {
			mainAppName = XmlUtils.getFirstTagText(basicStatusDocument.getDocumentElement(), "mainAppName");
			appVersionNumber = XmlUtils.getFirstTagText(basicStatusDocument.getDocumentElement(), "appVersionNumber");
			// Falls back to -1 when getIntText cannot supply a value.
			integerVersionNumber = XmlUtils.getIntText(basicStatusDocument.getDocumentElement(), "integerVersionNumber", -1);
			loaded = true;
		}

		// True only when the manifest parsed to a document; a null parse leaves any earlier values
		// in place.
		return loaded;
	}

	public static String getMainAppName() {
		return mainAppName;
	}

	public static String getAppVersionNumber() {
		return appVersionNumber;
	}

	public static int getIntegerVersionNumber() {
		return integerVersionNumber;
	}

	public static NamedStream[] getFilesWithApp() throws IOException {
		// Open the asset files listed as shipping with the app
		NamedStream[] arrFilesWithApp = null;
		if (basicStatusDocument != null) {
			// Get the filesWithApp element
			Element filesWithAppElement = XmlUtils.firstElementByTag(basicStatusDocument.getDocumentElement(), "filesWithApp");

			// Get the files included in this application
			NodeList nodeList;
			// Matches file elements at any depth under filesWithApp.
			nodeList = filesWithAppElement.getElementsByTagName("file");
			String fileName;
			// Now loop through each file element
			Vector<NamedStream> vec = new Vector<NamedStream>(10);
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element elem = (Element)nodeList.item(i);
				fileName = XmlUtils.getFirstTagText(elem, "filename");
				// Entries with a missing or empty filename are skipped, so the array can be
				// shorter than the node list.
				if (fileName != null && fileName.length() > 0) {
					// No stream is closed here; each one stays open inside its NamedStream.
					InputStream iStream = BibleApplication.getInstance().getAppContext().getAssets().open(fileName);
					vec.add(new NamedStream(fileName, iStream));
				}
			}
			arrFilesWithApp = new NamedStream[vec.size()];
			vec.toArray(arrFilesWithApp);
		}

		// Null before a successful load(); an empty array when no entry names a file.
		return arrFilesWithApp;
	}

}
