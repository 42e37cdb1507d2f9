/*
 * Holds the process-wide state and brings it up in a fixed order at launch. onCreate records the
 * singleton, the context, the install id and the screen size, then calls initialize. initialize
 * prepares the storage directories, loads app status and the manifest, and unpacks bundled files
 * when the manifest asks for it. It then reads or creates the saved reading state and finally
 * starts billing setup. Other classes read the static fields directly; if storage is not ready,
 * initialize returns false and MediaMountReceiver retries it when media is mounted.
 */
package com.quavaza.androidbible;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.quavaza.android.inAppBilling.BillingHelper;
import com.quavaza.android.inAppBilling.Purchase;
import com.quavaza.android.inAppBilling.SkuDetails;
import com.quavaza.core.Logger;
import com.quavaza.core.XorBase64Codec;
import com.quavaza.data.AppStatus;
import com.quavaza.data.ManifestManager;
import com.quavaza.data.StateData;
import com.quavaza.data.options.TextOptions;
import com.quavaza.storage.StorageManager;
import com.quavaza.ui.android.activities.DisplayOptionsActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UUID;

@SuppressWarnings("unused")
public class BibleApplication extends Application {
	/**
	 * Set in onCreate; getPreferences and StorageManager reach the app through it, so they must
	 * not run before onCreate.
	 */
	private static BibleApplication instance;
	
	public static int readerVersionNumber = 3;
	public static int minimumFormatVersionNumber = 2;
	
	private static Context appContext = null; 
	private static UUID installId = null;
	public static BillingHelper billingHelper = null;
	public static Purchase purchase = null;
	public static SkuDetails skuDetails = null;
	/**
	 * isPurchased and hasFullAccess start from the manifest in initialize; isPurchased and
	 * isPremium are later updated by QueryInventoryListener.
	 */
	public static boolean isPurchased = false;
	public static boolean hasFullAccess = false;
	public static boolean isPremium = false;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Package-private so MediaMountReceiver can read it; that read happens outside the lock that
	 * initialize holds.
	 */
	boolean initialized;
	private MediaMountReceiver mediaReceiver;
	private static StateData stateData = null;
	
	public static BibleApplication getInstance() {
		return instance;
	}
	
	// In-Apps: a purchase belongs to this app when its SKU begins with the app's SKU prefix
	public static boolean isAppProductPurchase(Purchase p) {
		final String skuPrefix = "miklal";
		
		// The comparison ignores case, so a SKU such as "MIKLAL_full" matches while "other_miklal"
		// does not.
		return p.getSku().toLowerCase(Locale.US).startsWith(skuPrefix);
	}
	
	/**
	 * Returns the consumer friendly device name
	 */
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // With manufacturer "Maker" and model "maker M1" the model is returned alone; with model
	  // "M1" the result is "Maker M1".
	  if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
	    return model;
	  } else {
	    return manufacturer + " " + model;
	  }
	}
	
	// Obtain the UUID for this device.  If not found, then one is created and saved in SharedPreferences.
	private UUID loadOrCreateInstallId() {
		UUID installationId = null;
		boolean uuidSaved = false;
		final String UUID_MOST_SIG_PREF = "uuidMostSignificantBits";
		final String UUID_LEAST_SIG_PREF = "uuidLeastSignificantBits";
		
		long uuidMostSiginificantBits = getPreferences().getLong(UUID_MOST_SIG_PREF, 0);
		long uuidLeastSiginificantBits = getPreferences().getLong(UUID_LEAST_SIG_PREF, 0);
		
		// A stored id counts only when both halves are non-zero, because 0 is the default for a
		// missing preference, so an id with either half zero is generated again.
		if ((uuidMostSiginificantBits != 0) && (uuidLeastSiginificantBits != 0))
		{
			installationId = new UUID(uuidMostSiginificantBits, uuidLeastSiginificantBits);
			uuidSaved = true;
		}
		else
		{
			int i = 0;
			
			// Up to 10 attempts, each with a fresh UUID, stopping at the first successful commit;
			// if every commit fails the method returns null and installId stays null.
			while ((i < 10) && !uuidSaved)
			{
				installationId = UUID.randomUUID();
				uuidMostSiginificantBits = installationId.getMostSignificantBits();
				uuidLeastSiginificantBits = installationId.getLeastSignificantBits();
	
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
				edit.putLong(UUID_MOST_SIG_PREF, uuidMostSiginificantBits);
				edit.putLong(UUID_LEAST_SIG_PREF, uuidLeastSiginificantBits);
				
				uuidSaved = edit.commit();
				i++;
			}
		}
		
		if (uuidSaved)
		{
			return installationId;
		}
		else
		{
			return null;
		}
	}

	/**
	 * After one success it does nothing and returns true; after a failure each call retries from
	 * the start. It is synchronized so that onCreate and the mount receiver cannot run it at the
	 * same time.
	 */
	public synchronized boolean initialize() {
		
		if (!initialized) {
			try {
				initialized = StorageManager.initDirectories();
				// The receiver is registered even when the directories failed, and only once, so
				// that a later media mount can retry.
				if (mediaReceiver == null) {
					IntentFilter mediaReceiverFilter = new IntentFilter();
			
					mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
					mediaReceiverFilter.addDataScheme("file");
			
					mediaReceiver = new MediaMountReceiver(this);
					registerReceiver(mediaReceiver, mediaReceiverFilter);
				}
				if (initialized) {
					initialized = AppStatus.load();
					Logger.tag = "Lumen " + AppStatus.getMainAppName() + " " + AppStatus.getAppVersionNumber() + " (int " + AppStatus.getIntegerVersionNumber() + ") Android " + android.os.Build.VERSION.RELEASE + " " + getDeviceName();
				}
				
				if (initialized)
				{
					// Releasing before getInstance makes each attempt work on a freshly created
					// manifest instance.
					ManifestManager.release();
					ManifestManager.getInstance();	// This method will ensure an instance is created
					
					// A non-null copy thread is the case in which bundled files are unpacked;
					// after a successful unpack the manifest records it and is saved.
					if (ManifestManager.peekInstance().getCopyThread() != null)
					{
						initialized = StorageManager.unpackResources();
						if (initialized)
						{
							ManifestManager.peekInstance().setResourcesCopiedFromAppToDisk(true);
							ManifestManager.peekInstance().save();
						}
						else
						{
							Logger.error("Error attempting to copy files from app to external storage");
						}
					}
					
					// Ownership starts from the manifest record; QueryInventoryListener adds the
					// same resource id after a confirmed purchase.
					isPurchased = ManifestManager.peekInstance().hasOwnedResource(100102);
					hasFullAccess = isPurchased;
					stateData = StorageManager.loadStateData();
					
					if (stateData == null)
					{
						String fontFamily = "regular";
						// Takes the middle entry: a length of 5 gives index 2, and a length of 4
						// also gives index 2; the entry is a dimension resource id that the next
						// line turns into pixels.
						int defaultFontSize = DisplayOptionsActivity.fontSizes[(DisplayOptionsActivity.fontSizes.length / 2)];
					
						defaultFontSize = getResources().getDimensionPixelSize(defaultFontSize);
						stateData = new StateData(null, null, new TextOptions(fontFamily, defaultFontSize, 0, 0, 0));
						StorageManager.saveStateData(stateData);
					}
				}
			}
			catch (IOException ioEx)
			{
				Logger.errorWithThrowable("Initialization exception", ioEx);
				initialized = false;
			}
			catch (RuntimeException rEx) {
				initialized = false;
				throw rEx;
			}

			// Billing starts only after full success and sits outside the try, so its exceptions
			// are not caught here.
			if (initialized)
			{
				initBilling();
			}
		}
		
		return initialized;
	}
	
	/**
	 * Initializes in-app billing by creating the billing helper with the decoded public key,
	 * enabling its debug logging and starting its asynchronous setup.
	 */
	public void initBilling()
	{
		String base64EncodedPublicKey = "";
		
		// Repeats the success check, so a direct call before initialization has succeeded does
		// nothing.
		if (initialized)
		{
			base64EncodedPublicKey = XorBase64Codec.xorDecode(base64EncodedPublicKey);
			billingHelper = new BillingHelper(this, base64EncodedPublicKey);
			billingHelper.enableDebugLogging(true);
		
			// Setup completes asynchronously; SetupFinishedListener then starts the inventory
			// query.
			billingHelper.startSetup(new SetupFinishedListener(this));	// Start the setup process for in app billing
		}
	}
	
	/**
	 * @return the initialized
	 */
	public synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * @return the appContext
	 */
	public synchronized Context getAppContext() {
		return appContext;
	}

	/**
	 * @return the stateData
	 */
	public synchronized StateData getStateData() {
		return stateData;
	}

	/**
	 * @return the default shared preferences
	 */
	public synchronized SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
		appContext = getApplicationContext();
		// Reads preferences through instance, so the assignment above must come first.
		installId = loadOrCreateInstallId();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));		
		// The memory figure is headroom: max 64 MB, total 20 MB and free 5 MB log 49 MB.
		Logger.info("Launching application on " + formatter.format(new Date(System.currentTimeMillis())) + " with freeMemory=" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()));
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	display.getMetrics(displayMetrics);
    
    	screenWidth = displayMetrics.widthPixels;
    	screenHeight = displayMetrics.heightPixels;
    	// Runs last because StorageManager reaches the context through getInstance.
    	initialize();
	}

}
