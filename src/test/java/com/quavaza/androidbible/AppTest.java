/*
 * Drives the app end to end under Robolectric on a phone-sized screen. Tests mount storage through
 * the same broadcast the system sends and start activities. They poll the main looper until
 * background loads fill the reading component. Shared singletons and static purchase fields are
 * reset around each test. Private statics are swapped by reflection to feed the unpacker a custom
 * asset set and app manifest. Assertions check files on disk, the rows of laid out text and the
 * text of views.
 */
package com.quavaza.androidbible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.quavaza.core.XmlUtils;
import com.quavaza.data.AppStatus;
import com.quavaza.data.ManifestManager;
import com.quavaza.data.StateData;
import com.quavaza.data.annotations.AnnotationManager;
import com.quavaza.data.annotations.UserAnnotationBookmark;
import com.quavaza.data.annotations.UserAnnotationNote;
import com.quavaza.data.compat.ResourceCompatibility;
import com.quavaza.data.display.BookmarkItem;
import com.quavaza.data.display.LineBuilder;
import com.quavaza.data.display.TextColumn;
import com.quavaza.data.display.UserNoteElement;
import com.quavaza.data.display.VerseElement;
import com.quavaza.data.options.TextOptions;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.ResourceHeader;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.storage.StorageManager;
import com.quavaza.ui.android.activities.AboutActivity;
import com.quavaza.ui.android.activities.HelpActivity;
import com.quavaza.ui.android.activities.ReadingActivity;
import com.quavaza.ui.android.activities.StoreActivity;
import com.quavaza.ui.android.views.FormattedTextComponent;

import java.beans.PropertyChangeEvent;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.tukaani.xz.XZInputStream;

/**
 * The app's start (with storage mounted late), its state across restarts, the resource rules of
 * unpacking and loading, the manifest after an app update, annotations in the text, About/Help and
 * the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppTest {
	/**
	 * Cast to BibleApplication so tests can reach its initialization, state and billing members.
	 */
	BibleApplication app;

	@Before
	public void setUp() {
		app = (BibleApplication) RuntimeEnvironment.getApplication();
		// Singletons outlive a test under Robolectric; each start reads its own storage
		ResourceManager.getInstance().unload();
	}

	@After
	public void tearDown() {
		// Unloads again after each test so that no resource from this test reaches the next one.
		ResourceManager.getInstance().unload();
		// Clears the purchase that storeStaysUnpaidUntilAPurchase sets, together with the app's
		// static purchase flags, because statics outlive a test.
		BillingService.setPurchase("", null);
		BibleApplication.isPurchased = false;
		BibleApplication.purchase = null;
	}

	/** The host mounts external storage and says so; the app starts again. */
	private void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// Idling delivers the broadcast, so the app is initialized when mount returns, as
		// startWaitsForStorageThenInitializes checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File content(String name) {
		return new File(StorageManager.getContentDir(), name);
	}

	/**
	 * Sets a private static field by reflection. Tests use it to replace the app context and the
	 * app manifest document that unpacking reads.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static String read(File f) throws IOException {
		// Reads the whole file as UTF-8 text so the manifest can be checked by substring.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Unpacking writes the header again (the same length, the same values) and copies the rest as it is. */
	private static void assertSameResource(byte[] expected, File file) throws Exception {
		byte[] actual = Files.readAllBytes(file.toPath());
		assertEquals(expected.length, actual.length);
		// Both files start with a serialized ResourceHeader, which is read back from the bytes
		// here.
		ResourceHeader header = (ResourceHeader) new ObjectInputStream(new ByteArrayInputStream(actual)).readObject();
		ResourceHeader original = (ResourceHeader) new ObjectInputStream(new ByteArrayInputStream(expected)).readObject();
		assertEquals(original.getValue("resourceID"), header.getValue("resourceID"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Serializing the header again gives its byte length. With a 300-byte header, every byte
		// from 300 on must match exactly, while the header is compared only by resourceID.
		out.writeObject(header);
		out.close();
		assertArrayEquals(Arrays.copyOfRange(expected, bytes.size(), expected.length), Arrays.copyOfRange(actual, bytes.size(), actual.length));
	}

	private ReadingActivity startReading() throws Exception {
		// setup runs the activity through create, start and resume, which starts the loads.
		ReadingActivity activity = Robolectric.buildActivity(ReadingActivity.class).setup().get();
		// The loads run on background threads; their results reach the screen through the looper
		for (int i = 0; i < 200 && rows(activity).isEmpty(); i++) {
			// Up to 200 rounds of 50 ms, about 10 s. The activity is returned even if no rows
			// came, so callers check the rows themselves.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/**
	 * Copies the reading component's rows into a typed list. A column not yet set gives an empty
	 * list, which is what startReading polls on.
	 */
	private static List<LineBuilder> rows(Activity activity) {
		TextColumn column = ((FormattedTextComponent) activity.findViewById(R.id.formattedTextComponentBelowLabel)).getDisplayLines();
		List<LineBuilder> rows = new ArrayList<LineBuilder>();
		if (column != null)
			for (Object row : column.getRows())
				rows.add((LineBuilder) row);
		return rows;
	}

	/** Jobs 1 and 2: unmounted, the start fails and reading says so; the mount broadcast starts the app. */
	@Test
	public void startWaitsForStorageThenInitializes() throws Exception {
		// Nothing has mounted storage yet in this test, so the app has not initialized.
		assertFalse(app.isInitialized());
		Robolectric.buildActivity(ReadingActivity.class).setup();
		// The failed load shows ErrorHandler's toast; only its opening words are matched.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No resource could be loaded"));
		assertNull(ResourceManager.getInstance().getResource());

		mount();
		// After the broadcast the image dir, manifest, unpacked resource and state file all exist.
		assertTrue(app.isInitialized());
		assertTrue(StorageManager.getImageDir().isDirectory());
		assertTrue(StorageManager.getManifestFile().isFile());
		ManifestManager manifest = ManifestManager.peekInstance();
		assertTrue(manifest.isResourcesCopiedFromAppToDisk());
		assertEquals(1, manifest.getInstalledResources().length);
		// The only installed resource is the sample unpacked into the content dir.
		assertEquals(content("sample.bible"), manifest.getInstalledResources()[0].getFile());
		// The jar.xz branch: the unpacked file is the bundle's entry, byte for byte
		JarInputStream jar = new JarInputStream(new XZInputStream(app.getAssets().open("sample.jar.xz")));
		// The asset is an XZ-compressed jar whose first entry is the resource. Its bytes go
		// through assertSameResource, which allows a rewritten header.
		assertEquals("sample.bible", jar.getNextJarEntry().getName());
		assertSameResource(jar.readAllBytes(), content("sample.bible"));
		StateData state = app.getStateData();
		assertTrue(content("StateData.ser").isFile());
		assertTrue(state.getTextOptions().getFontSize() > 0);
		// Billing is set up and the product is not owned
		assertNotNull(BibleApplication.billingHelper);
		assertNull(BibleApplication.purchase);
		assertFalse(BibleApplication.isPurchased);
		// 100102 is the id the store test finds owned after a purchase, so it must be absent here.
		assertFalse(manifest.hasOwnedResource(100102));

		// Reading works on the next try
		ReadingActivity activity = startReading();
		// The first start records the sample as last read and opens it at Genesis 1. Only the
		// first 9 characters of the location's text are compared.
		assertEquals("sample.bible", state.getLastResourceName());
		assertEquals("Genesis 1", state.getLocation().toString().substring(0, 9));
		assertFalse(rows(activity).isEmpty());
	}

	/** Job 3: the last-read resource file is gone from the content dir; reading opens an installed one. */
	@Test
	public void aMissingLastReadResourceFallsBackToAnInstalledOne() throws Exception {
		mount();
		StateData state = app.getStateData();
		// Points the state at a resource name with no file behind it.
		state.setLastResourceName("deleted.bible");
		assertFalse(content("deleted.bible").exists());
		ReadingActivity activity = startReading();
		// The fallback rewrites the last-read name to the installed resource.
		assertEquals("sample.bible", state.getLastResourceName());
		assertFalse(rows(activity).isEmpty());
	}

	/** Job 13: location and text options saved on leaving are there after the next start. */
	@Test
	public void stateIsKeptAcrossStarts() throws Exception {
		mount();
		StateData state = app.getStateData();
		// A location other than the Genesis 1 start, so a reload of it is visible.
		state.setLocation(new BookChapterVerse(43, 1, 3));
		final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		state.getTextOptions().addPropertyChangeListener(e -> events.add(e));
		state.getTextOptions().setFontSize(41);
		state.getTextOptions().setLineSpacing(2);
		state.getTextOptions().setMarginSize(1);
		// Each setter fires one change event, and the event's source is the options object itself.
		assertEquals(3, events.size());
		assertSame(state.getTextOptions(), events.get(0).getSource());
		// Pausing the activity is the leaving that saves location and options.
		Robolectric.buildActivity(ReadingActivity.class).setup().pause();

		// Clearing the flag makes initialize run in full again and read the saved state from
		// storage, as a new start would.
		app.initialized = false;
		assertTrue(app.initialize());
		StateData again = app.getStateData();
		// A new StateData object shows that the values came from storage, not from the old
		// instance.
		assertNotSame(state, again);
		assertEquals(new BookChapterVerse(43, 1, 3), again.getLocation());
		TextOptions options = again.getTextOptions();
		assertEquals(41, options.getFontSize());
		assertEquals(2, options.getLineSpacing());
		assertEquals(1, options.getMarginSize());
		// Alignment was never set and comes back as 0.
		assertEquals(0, options.getAlignment());
		options.addPropertyChangeListener(e -> events.add(e));
		options.setFontSize(30);
		// Listeners still work on the read-back options, so the one new event brings the count to
		// 4.
		assertEquals(4, events.size());
	}

	/** A resource whose format or reader version is out of range is refused. */
	@Test
	public void resourceVersionsOutOfRangeAreRefused() throws Exception {
		mount();
		ResourceManager manager = ResourceManager.getInstance();
		// The real sample loads, so the refusals below come from the header alone.
		assertNotNull(manager.loadResource(content("sample.bible")));
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(content("sample.bible")));
		ResourceHeader header = (ResourceHeader) in.readObject();
		Resource resource = (Resource) in.readObject();
		in.close();
		assertTrue(ResourceCompatibility.getInstance().isSupported(header));
		// Each row overrides one of the two version fields set below, and the other keeps its base
		// value.
		String[][] bad = {{"miklalFormatVersionNumber", "1"}, {"minimumReaderVersionNumber", "4"}};
		for (String[] value : bad) {
			Properties values = new Properties();
			values.setProperty("resourceID", "1");
			values.setProperty("miklalFormatVersionNumber", "2");
			values.setProperty("minimumReaderVersionNumber", "3");
			values.setProperty(value[0], value[1]);
			ResourceHeader badHeader = new ResourceHeader(values, new Properties());
			File file = content("bad.bible");
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(badHeader);
			// The body is the sample's own, so only the header differs from a loadable file.
			out.writeObject(resource);
			out.close();
			assertFalse(ResourceCompatibility.getInstance().isSupported(badHeader));
			assertNull(manager.loadResource(file));
			assertEquals(-3, manager.loadFromFile(file, app.getStateData()));
		}
	}

	/** The plain-file branch copies a resource as it is; a file without a header stops the unpack. */
	@Test
	public void unpackPlainFilesAndRefuseOthers() throws Exception {
		mount();
		byte[] sample = Files.readAllBytes(content("sample.bible").toPath());
		// Builds a temporary zip laid out like an APK with two assets: a copy of the sample and a
		// text file with no resource header.
		File apk = File.createTempFile("assets", ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/plain.bible"));
		zip.write(sample);
		zip.putNextEntry(new ZipEntry("assets/notes.txt"));
		zip.write("Not a resource".getBytes("UTF-8"));
		zip.close();
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Replaces the static app context with a wrapper whose assets come from the zip, so
		// unpacking reads this asset set.
		setStatic(BibleApplication.class, "appContext", new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});
		for (String name : new String[] {"plain.bible", "notes.txt"}) {
			String list = "<appManifest><filesWithApp><file><filename>" + name + "</filename></file></filesWithApp></appManifest>";
			// Replaces the app manifest's files-with-app list so that each pass unpacks only the
			// named file.
			setStatic(AppStatus.class, "basicStatusDocument", XmlUtils.parseDocument(new ByteArrayInputStream(list.getBytes("UTF-8"))));
			if (name.equals("plain.bible")) {
				// A plain resource is copied with its header written again and the rest unchanged.
				assertTrue(StorageManager.unpackResources());
				assertSameResource(sample, content(name));
			} else {
				try {
					// The text file cannot be read as a header, so unpacking throws an IOException
					// and writes no file.
					StorageManager.unpackResources();
					fail("unpacked a file without a header");
				} catch (IOException expected) {
				}
				assertFalse(content(name).exists());
			}
		}
	}

	/** After an app update the manifest takes the new basic status, keeps the installation id and owned resources. */
	@Test
	public void manifestFollowsAppVersion() throws Exception {
		mount();
		File file = StorageManager.getManifestFile();
		String text = read(file);
		assertTrue(text.contains("<appVersionNumber>1.0</appVersionNumber>"));
		// Makes the manifest look written by app version 0.9 and adds an installation id and an
		// owned resource 555, which the update must keep.
		text = text.replace("<appVersionNumber>1.0</appVersionNumber>", "<appVersionNumber>0.9</appVersionNumber><appInstallationID>abc-123</appInstallationID>")
			.replace("<ownedResources>", "<ownedResources><resource><resourceID>555</resourceID></resource>");
		Files.write(file.toPath(), text.getBytes("UTF-8"));

		// Releasing the singleton makes getInstance read the edited file again.
		ManifestManager.release();
		ManifestManager manifest = ManifestManager.getInstance();
		assertNotNull(manifest.getCopyThread());
		assertTrue(manifest.hasOwnedResource(555));
		assertEquals(1, manifest.getInstalledResources().length);
		text = read(file);
		// The file is rewritten: the old version is gone while the kept id and owned resource
		// remain.
		assertFalse(text.contains("0.9"));
		assertTrue(text.contains("<appVersionNumber>1.0</appVersionNumber>"));
		assertTrue(text.contains("<appInstallationID>abc-123</appInstallationID>"));
		assertTrue(text.contains("<resourceID>555</resourceID>"));
	}

	/** Job 12: a stored bookmark and note show on their verse's line. */
	@Test
	public void annotationsShowInTheText() throws Exception {
		mount();
		BookChapterVerse verse = new BookChapterVerse(1, 1, 2);
		AnnotationManager annotations = new AnnotationManager(1);
		// A stored file: bookmarks and notes kept by verse
		ReflectionHelpers.<Hashtable<Integer, Object>>getField(annotations, "bookmarks").put(verse.hashCode(), new UserAnnotationBookmark());
		ReflectionHelpers.<Hashtable<Integer, Object>>getField(annotations, "notes").put(verse.hashCode(), new UserAnnotationNote());
		// Written to the sample's annotation file so that reading loads it with the resource.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(StorageManager.getAnnotationFile("sample.bible")));
		out.writeObject(annotations);
		out.close();

		ReadingActivity activity = startReading();
		assertTrue(ResourceManager.getInstance().getAnnotations().isBookmarked(verse));
		int bookmarks = 0, notes = 0;
		for (LineBuilder row : rows(activity)) {
			// A row's verse is the last VerseElement on it. A row without one leaves null, so a
			// mark on such a row fails the check.
			BookChapterVerse rowVerse = null;
			for (Object item : row.getItems()) {
				if (item instanceof VerseElement)
					rowVerse = ((VerseElement) item).getVerse();
			}
			for (Object item : row.getItems()) {
				if (item instanceof BookmarkItem || item instanceof UserNoteElement)
					assertEquals(verse, rowVerse);
				if (item instanceof BookmarkItem)
					bookmarks++;
				if (item instanceof UserNoteElement)
					notes++;
			}
		}
		// Exactly one of each, so the marks are not repeated on other rows.
		assertEquals(1, bookmarks);
		assertEquals(1, notes);
	}

	/** Job 10: About shows its page and sends outside links to the system; Help shows its page. */
	@Test
	public void aboutAndHelpPages() throws Exception {
		// About needs no mounted storage because it loads its page from the assets.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView view = (WebView) about.findViewById(R.id.webView);
		assertEquals("file:///android_asset/web/About.html", shadowOf(view).getLastLoadedUrl());
		assertNotNull(app.getAssets().open("web/About.html"));
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Asset pages stay in the WebView and start no activity.
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/web/Help.html"));
		assertNull(shadowOf(about).getNextStartedActivity());
		// An outside link is handed to the system as a VIEW intent with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://worldenglish.bible/"));
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://worldenglish.bible/"), intent.getData());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("file:///android_asset/web/Help.html", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
		assertNotNull(app.getAssets().open("web/Help.html"));
	}

	/** Job 11: the store shows the product unowned and Buy leaves it so; a purchase the test sets is recorded. */
	@Test
	public void storeStaysUnpaidUntilAPurchase() throws Exception {
		mount();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		// Before any purchase the product title reads not available and the status reads unowned.
		assertEquals("not available", ((TextView) store.findViewById(R.id.storeProductTitle)).getText().toString());
		assertEquals("Not owned", ((TextView) store.findViewById(R.id.storeOwnedStatus)).getText().toString());
		// performClick returns true because the button has a click listener. The buy flow ends in
		// the failure toast and changes nothing.
		assertTrue(store.findViewById(R.id.storeBuyButton).performClick());
		assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Not owned", ((TextView) store.findViewById(R.id.storeOwnedStatus)).getText().toString());
		assertFalse(BibleApplication.isPurchased);
		assertFalse(ManifestManager.peekInstance().hasOwnedResource(100102));

		// Makes the billing stub report an owned purchase. initBilling then records it in the
		// static flags and in the manifest file.
		BillingService.setPurchase("", "miklal.test");
		app.initBilling();
		assertTrue(BibleApplication.isPurchased);
		assertTrue(ManifestManager.peekInstance().hasOwnedResource(100102));
		assertTrue(read(StorageManager.getManifestFile()).contains("<resourceID>100102</resourceID>"));
		// A new store activity reads the owned state, shows it and disables Buy.
		store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		assertEquals("Owned", ((TextView) store.findViewById(R.id.storeOwnedStatus)).getText().toString());
		assertFalse(store.findViewById(R.id.storeBuyButton).isEnabled());
	}
}
