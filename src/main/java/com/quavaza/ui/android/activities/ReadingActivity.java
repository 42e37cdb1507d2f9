package com.quavaza.ui.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.data.StateData;
import com.quavaza.data.VersifiedWordLocation;
import com.quavaza.data.display.TextColumn;
import com.quavaza.data.options.TextOptions;
import com.quavaza.data.resources.BibleBody;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.ResourceBody;
import com.quavaza.data.resources.ResourceRange;
import com.quavaza.data.resources.ResourceStructure;
import com.quavaza.data.resources.StructurePoint;
import com.quavaza.data.resources.locations.BitsetIndexLocation;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.core.Logger;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.adapters.ReferenceSpinnerAdapter;
import com.quavaza.ui.android.errors.ErrorHandler;
import com.quavaza.ui.android.fonts.FontManager;
import com.quavaza.ui.android.views.FormattedTextComponent;
import com.quavaza.ui.text.AuxiliaryTextManager;
import com.quavaza.ui.text.TextLayoutManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Random;

/**
 * This activity deals with the main reading page.
 */
public class ReadingActivity extends Activity implements PropertyChangeListener {
	/**
	 * Static so the flag outlives this instance. It is set when a menu item opens another screen
	 * and cleared by the next back press.
	 */
	static boolean navigatingAway = false;
	protected MenuItem spinnerMenuItem;
	TextLayoutManager textLayoutManager;
	private AuxiliaryTextManager auxiliaryLayoutManager;
	ResourceLocation previousLocation;
	ReferenceSpinnerAdapter referenceAdapter;
	/**
	 * The one instance created in onCreate is handed to locateVerseAt and then read back as the
	 * found verse. The label and jump code depend on that call running first.
	 */
	private BookChapterVerse currentVerse;
	ResourceLoadTask loadTask;
	Random random;
	/**
	 * Set when text options change while the text component is hidden. onResume then reloads the
	 * stored location once.
	 */
	private boolean resumeRefreshPending;
	/**
	 * onResume runs after onNewIntent, so the reload for a reused activity happens there.
	 */
	private boolean newIntentReceived;
	
	/**
	 * Retrieves a reference to the current verse. The current verse may be the location, if the location is a
	 * {@link BookChapterVerse}, or it may be the verse containing the current location, if the location is a {@link VersifiedWordLocation}.
	 * 
	 * If the current location is some other type of location, the method returns null.
	 * 
	 * @return The current verse, or null
	 */
	protected BookChapterVerse getCurrentVerse() {
		// Any other location type, and a null location, gives null.
		BookChapterVerse result = null;
		if (BibleApplication.getInstance().getStateData().getLocation() instanceof BookChapterVerse)
			result = (BookChapterVerse) BibleApplication.getInstance().getStateData().getLocation();
		else if (BibleApplication.getInstance().getStateData().getLocation() instanceof VersifiedWordLocation)
			result = ((VersifiedWordLocation) BibleApplication.getInstance().getStateData().getLocation()).getVerse();
		return result;
	}
	
	/**
	 * Gets a label identifying the current location.
	 * @return The label
	 *
	 */
	protected String getCurrentLocationLabel() {
		String label = "";
		if (BibleApplication.getInstance().getStateData().getLocation() instanceof BitsetIndexLocation) {
			// If the state data location is a bitset index location, we could be talking about a verse or another
			// structure point
			boolean isVerse = false;
			boolean isPoint = false;
			ResourceStructure structure = 
				ResourceManager.getInstance().getResource().getBody().getStructure();
			// Must run before getStartBitOfVerse and the label below, both of which read the verse
			// it leaves in currentVerse.
			isVerse = structure.locateVerseAt(((BitsetIndexLocation)BibleApplication.getInstance().getStateData()
				.getLocation()).getIndex(), currentVerse);
			StructurePoint structurePoint = structure.findStructurePoint(((BitsetIndexLocation)
				BibleApplication.getInstance().getStateData().getLocation()).getIndex());
			if (isVerse && structurePoint != null) {
				// We're at a location that could be described as a verse or a structure point.
				// If we're at the beginning bit of a verse, show the verse.  Otherwise, show the structure point.
				int verseBit = structure.getStartBitOfVerse(currentVerse);
				ResourceLocation pointLocation = structurePoint.getLocation();
				// MIN_VALUE makes a structure point without a bitset location lose the tie, so the
				// verse is shown.
				int structureBit = Integer.MIN_VALUE;
				if (pointLocation instanceof BitsetIndexLocation)
					structureBit = ((BitsetIndexLocation) pointLocation).getIndex();
				// A point starting after the verse's first bit lies inside the verse and names the
				// spot; a point at or before that bit yields to the verse. With a verse starting
				// at bit 500, a point at 520 is shown, while a point at 500 shows the verse.
				if (structureBit > verseBit) {
					isPoint = true;
					isVerse = false;
				} else
					isVerse = true;
			} else if (isVerse)
				; // We're in a verse.
			else if (structurePoint != null)
				isPoint = true; // we're at a structure point that's not associated with a verse
			
			// Produce the label based on booleans isVerse and isPoint
			if (isVerse) {
				label = currentVerse.toString();
				// Zero parts are dropped: a label like "X 4:0" becomes "X 4", and "X 0:0" becomes
				// "X". A trailing " 0" is only removed after ":0" was.
				if (label.endsWith(":0")) {
					label = label.substring(0, label.length() - 2);
					if (label.endsWith(" 0"))
						label = label.substring(0, label.length() - 2);
				}
			} else if (isPoint)
				label = structurePoint.getDisplayName();
		} else {
			// We have a versified word location or book/chapter/verse location. Both are derived from verse.
			// The label is the verse's name.
			BookChapterVerse verse = getCurrentVerse();
			if (verse != null) {
				label = verse.toString();
				if (label.endsWith(":0")) {
					label = label.substring(0, label.length() - 2);
					if (label.endsWith(" 0"))
						label = label.substring(0, label.length() - 2);
				}
			}
		}
		// Empty when the location is neither a verse nor a structure point, or when
		// getCurrentVerse gives null.
		return label;
	}
	
	/**
	 * Cancels the resource load task, if any;
	 */
	final void cancelLoad() {
		if (loadTask != null)
		try {
			loadTask.cancel(true);
		} catch (NullPointerException e) {
			// Ignored
		}
	}

	/**
	 * Shows a popup with the given text at the bottom or top of the reading frame.
	 * @param charRect The rectangle of the touched text
	 * @param text The text to show
	 * @param listener Listener for clicks on the text, or null
	 */
	void showInfoPopup(Rect charRect, String text, View.OnClickListener listener) {
		Typeface typeface = FontManager.getInstance().getTypeface(
				ResourceManager.getInstance().getResource().getHeader().getMetadata().getProperty(
						"primaryLanguage", "en"));
		// Popup text is three quarters of the reading font size and is applied in pixels, so a 32
		// px font gives 24 px.
		float fontSize = (float) (BibleApplication.getInstance().getStateData().getTextOptions().getFontSize() * 0.75);
		View popupView = getLayoutInflater().inflate(R.layout.auto_info, null);
		EditText editText = popupView.findViewById(R.id.autoInfoEditText);
		if (editText != null) {
			editText.setText(text);
			editText.setTypeface(typeface);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			if (listener != null)
				editText.setOnClickListener(listener);
		}
		FormattedTextComponent textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		FrameLayout frameLayout = findViewById(R.id.readingFrameLayout);

		// Get the size/location of our frame layout
		int frameLocation[] = new int[2];
		frameLayout.getLocationOnScreen(frameLocation);

		final PopupWindow popupWindow = new PopupWindow(this);
		popupWindow.setContentView(popupView);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));

		// The popup is at most 80% of the frame layout's height and as wide as the frame layout
		popupView.measure(0, 0);
		// measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural size. That
		// height is capped at 80% of the frame: 1200 px natural in a 1000 px frame gives 800.
		int measuredHeight = (int) Math.min(popupView.getMeasuredHeight(), frameLayout.getHeight() * 0.80);
		popupWindow.setWidth(frameLayout.getWidth());
		popupWindow.setHeight(measuredHeight);
		// With NO_GRAVITY the y passed to showAtLocation is a screen coordinate. A frame top of
		// 150, frame height 1000 and popup 800 give y = 350, bottom-aligned. The frame's top is
		// used instead when the popup height plus the touched text's bottom passes the text
		// component's bottom.
		int bottomAlignedY = frameLocation[1] + frameLayout.getHeight() - measuredHeight;

		// Show it at the top if it would cover the touched text at the bottom
		popupWindow.showAtLocation(
				popupView,
				Gravity.NO_GRAVITY,
				0,
				(measuredHeight + charRect.bottom) > textComponent.getBottom() ? frameLocation[1] : bottomAlignedY
		);
	}
	
	/**
	 * Shows a search button for searchText near the touched text, plus an optional marketing button. Both
	 * listeners receive the popup window, and the search listener is attached only after the popup
	 * is shown.
	 */
	final void showContextualSearchPopup(Rect charRect, String searchText, boolean fullScreenSearch, boolean showMarketing) {
			
		View popupView = getLayoutInflater().inflate(R.layout.contextual_search_popup, null);
		// Create our popup window
		Button searchButton = popupView.findViewById(R.id.contextualPopupSearchButton);
		Button marketingButton = popupView.findViewById(R.id.contextualPopupSearchMarketingButton);
		if (searchButton != null) {
			searchButton.setText("Search for: " + searchText);
			searchButton.setTypeface(FontManager.getInstance().getTypeface(
					ResourceManager.getInstance().getResource().getHeader().getMetadata().getProperty(
							"primaryLanguage", "en")));
		}
		final PopupWindow popupWindow = new PopupWindow(this);
		// Show it
		popupWindow.setContentView(popupView);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		if (marketingButton != null) {
			// GONE rather than INVISIBLE, so a hidden button takes no room in the size measured
			// below.
			if (showMarketing) {
				marketingButton.setVisibility(View.VISIBLE);
				marketingButton.setOnClickListener(new MarketingSearchClickListener(this, popupWindow));
			} else
				marketingButton.setVisibility(View.GONE);
			marketingButton.invalidate();
			popupView.invalidate();
		}
		
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));

		// Get the size of the popup
		int measuredWidth, measuredHeight;
		// Measured after the marketing button's visibility is set, so the popup fits exactly the
		// buttons shown.
		popupView.measure(0, 0);
		measuredWidth = popupView.getMeasuredWidth();
		measuredHeight = popupView.getMeasuredHeight();
		
		// Resize for the text size and set the size of the popup
		popupWindow.setWidth(measuredWidth);
		popupWindow.setHeight(measuredHeight);

		// Get the size/location of our formatted text component
		FormattedTextComponent textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		int componentLocation[] = new int[2];
		textComponent.getLocationOnScreen(componentLocation);
		
		// Find the x location of the popup.  It should be centered horizontally on the charRect,
		// but if that would cause some of the popup to hang off the edge we'll move it over.

		int popupX = charRect.left + (charRect.width() - measuredWidth) / 2;
		// The popup is centered on the touched text, then kept at least 10 px from either edge.
		// For example, left 100, width 40 and popup 200 give 100 + (40 - 200) / 2 = 20. With
		// getRight() at 480, a start of 300 moves to 480 - 200 - 10 = 270. The left clamp is
		// checked first and wins.
		if (popupX < 10)
			popupX = 10;
		else if (textComponent.getRight() - (popupX + measuredWidth) < 10)
			popupX = textComponent.getRight() - measuredWidth - 10;
		// Figure out where to put the popup vertically.

		// There should be room on top or bottom.  Look on the bottom first.
		int popupY = charRect.bottom + charRect.height() / 2 + componentLocation[1];
		int hangover = textComponent.getBottom() + componentLocation[1] - (popupY + measuredHeight);
		// With less than 10 px to spare below the component, the popup moves above the text. If
		// its top would then be within 10 px of the screen top, it is centered in the space above
		// the component's bottom, never above 0.
		if (hangover < 10) {
			// Move it to the top
			popupY = charRect.top + componentLocation[1] - measuredHeight;
			// Make sure it's on the screen
			if (popupY <= 10)
				popupY = Math.max(0, (textComponent.getBottom() + componentLocation[1] - measuredHeight) / 2);
		}
		
		// Tell the popup to show itself
		popupWindow.showAtLocation(
				popupView,
				Gravity.NO_GRAVITY,
				popupX,
				popupY
			);
		searchButton.setOnClickListener(new ContextualSearchClickListener(this, searchText, fullScreenSearch, popupWindow));
	}

	/**
	 * Sets up the reference spinner or the text navigation menu item.
	 * @param menu The options menu
	 */
	private void initReferenceSpinner(Menu menu) {
		spinnerMenuItem = menu.findItem(R.id.spinnerFromMenu);
		// API 11 through 18 use the spinner action view. Other levels, including KitKat and later,
		// use the text navigation item, which replaces spinnerMenuItem.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
			referenceAdapter = new ReferenceSpinnerAdapter(); 
			final Spinner referenceSpinner = (Spinner)spinnerMenuItem.getActionView();
			if(referenceSpinner != null) {
				referenceSpinner.setAdapter(referenceAdapter);
				referenceSpinner.setOnTouchListener(new SpinnerTouchListener(this));
			}
		} else {
			spinnerMenuItem = menu.findItem(R.id.textNavigationFromMenu);
			if (spinnerMenuItem != null)
				spinnerMenuItem.setOnMenuItemClickListener(new TextNavigationMenuListener(this));
		}
		// Runs on every menu preparation, so the spinner adapter and listeners are rebuilt each
		// time before the UI update is posted.
		postUiUpdate();

	}

	/**
	 * Shows the text of a range in a popup.
	 * @param range The range to show
	 * @param charRect The rectangle of the touched text
	 */
	void showAuxiliaryPopup(ResourceRange range, Rect charRect) {
	
		View popupView = getLayoutInflater().inflate(R.layout.auxiliary_popup, null);
	
		// Get our text view and hook it up
		FormattedTextComponent popupComponent = popupView.findViewById(R.id.formattedTextComponentForAuxiliaryPopup);
		LinearLayout linearLayout = popupView.findViewById(R.id.auxiliaryPopupLinearLayout);
		FrameLayout frameLayout = findViewById(R.id.readingFrameLayout);
		FormattedTextComponent textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		
		// Must run before highlightRange below, because it creates auxiliaryLayoutManager for this
		// popup's component. MAX_VALUE leaves the column height unbounded so the text shows from
		// its top.
		setupTextComponent(popupComponent, linearLayout, Integer.MAX_VALUE);
		
		// Show the text the range refers to, if both ends are bitset index locations.
		ResourceLocation start = range.getStartLocation();
		ResourceLocation end = range.getEndLocation();
		// A null end, or an end that is not a bitset location, shows no popup at all.
		if (start != null && start instanceof BitsetIndexLocation && end != null && end instanceof BitsetIndexLocation) {
			BitsetIndexLocation startBitset = (BitsetIndexLocation) start;
			BitsetIndexLocation endBitset = (BitsetIndexLocation) end;
			if (startBitset.getType() == 2 && endBitset.getType() == 2) {
				// The second argument is a length: a start of 1200 and an end of 1250 highlight 50
				// positions.
				auxiliaryLayoutManager.highlightRange(startBitset.getIndex(), endBitset.getIndex() - startBitset.getIndex());
				
				// Get the size/location of our frame layout
				int frameLocation[] = new int[2];
				frameLayout.getLocationOnScreen(frameLocation);
				
				// Create our popup window
				final PopupWindow popupWindow = new PopupWindow(this);
				// Show it
				popupWindow.setContentView(popupView);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
		
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
				
				// Get the size of the popup
				int measuredHeight;
				popupView.measure(0, 0);
				measuredHeight = popupView.getMeasuredHeight();
				// Maximum height is 80% of the height of the frame layout
				measuredHeight = (int) Math.min(measuredHeight, frameLayout.getHeight() * 0.80);
				// The popup is as wide as the frame layout
				popupWindow.setWidth(frameLayout.getWidth());
				popupWindow.setHeight(measuredHeight);
				int popupX = 0;
				int bottomAlignedY = frameLocation[1] + frameLayout.getHeight() - measuredHeight;
				
				// Tell the popup to show itself
				popupWindow.showAtLocation(
						popupView,
						Gravity.NO_GRAVITY,
						popupX,
						(charRect.bottom + measuredHeight) > textComponent.getBottom() ? frameLocation[1] : bottomAlignedY
				);
			}
		}
	}

	/**
	 * Sets up the display of a formatted text component for the auxiliary popup.
	 */
	private void setupTextComponent(FormattedTextComponent popupComponent, LinearLayout linearLayout, int maxHeight) {
		Resource resource = ResourceManager.getInstance().getResource();
		StateData stateData = BibleApplication.getInstance().getStateData();
		FormattedTextComponent textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		FrameLayout frameLayout = findViewById(R.id.readingFrameLayout);
		TextColumn textColumn = new TextColumn();
		// Set the popup component's height off the bottom of the screen so that we see the text at the top.
		textColumn.setMaxHeight(maxHeight);
		popupComponent.setDisplayLines(textColumn);
		ViewGroup.LayoutParams layoutParams = popupComponent.getLayoutParams();
		// Width defaults to the main text component's width. With LinearLayout params it is the
		// frame width minus margins, for example 720 - 16 - 16 = 688.
		int width = textComponent.getWidth();
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			width = frameLayout.getWidth() - ((LinearLayout.LayoutParams)layoutParams).leftMargin - ((LinearLayout.LayoutParams)layoutParams).rightMargin;
		}
		// Replaced on every call, so each popup gets a manager bound to its own component.
		auxiliaryLayoutManager = new AuxiliaryTextManager(
				resource.getReferenceData(),
				resource.getHeader().getTitle(),
				resource.getHeader().getLanguage(),
				FontManager.getInstance(),
				stateData.getTextOptions(),
				popupComponent,
				width
		);
		popupComponent.setOnTouchListener(new ComponentTouchListener(this, popupComponent));
	}

	/**
	 * Initializes our layout manager with the current settings
	 */
	private void initializeState() {
		Resource resource = null;
		StateData stateData = null;
		// Before the application is initialized nothing is loaded, which ends in the error branch
		// below.
		if(BibleApplication.getInstance().isInitialized()) {
			try {
				resource = ResourceManager.getInstance().getResource();
				stateData = BibleApplication.getInstance().getStateData();
				// With no resource in memory, the last used one is loaded through the state data.
				if (resource == null)
					resource = ResourceManager.getInstance().loadLastUsed(stateData);
			} catch (IOException e) {
				Logger.warnWithThrowable("Error getting initial resource and/or state data", e);
			}
		}
		// The component link and the listener registration need a resource. onDestroy removes the
		// listener added here.
		if (resource != null)
			((FormattedTextComponent) findViewById(R.id.formattedTextComponentBelowLabel)).setReadingActivity(this);
		if (resource != null && BibleApplication.getInstance().getStateData() != null)
			BibleApplication.getInstance().getStateData().getTextOptions().addPropertyChangeListener(this);
		else {
			Logger.warn("Error getting initial resource and/or state data");
			ErrorHandler.handleError(this);
		}
	}

	/**
	 * Sets up the text layout manager based on the current resource
	 */
	private void initializeTextLayoutManager() {
		Resource resource = ResourceManager.getInstance().getResource();
		StateData stateData = BibleApplication.getInstance().getStateData();
		if (resource != null && stateData != null) {
			FormattedTextComponent textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
			TextColumn textColumn = new TextColumn();
			textColumn.setMaxHeight(textComponent.getHeight());
			textComponent.setDisplayLines(textColumn);
			if (resource.getHeader() == null)
				Logger.error("resource.getHeader() is null in ReadingActivity.initializeTextLayoutManager");
			// The body must be a BibleBody; the cast throws otherwise.
			textLayoutManager = new TextLayoutManager((BibleBody)resource.getBody(), 
					resource.getHeader().getTitle(),
					resource.getHeader().getLanguage(),
					FontManager.getInstance(), 
					stateData.getTextOptions(),
					textComponent);
			ResourceLocation location = stateData.getLocation();
			// For other location types, and for null, no initial show call is made.
			if (location != null && location instanceof BookChapterVerse) {
				textLayoutManager.showVerse((BookChapterVerse) location);
			} else if (location != null && location instanceof BitsetIndexLocation) {
				textLayoutManager.showBitset(((BitsetIndexLocation) location).getIndex(), false, 0);
			} else if (location != null && location instanceof VersifiedWordLocation) {
				textLayoutManager.showVerse(((VersifiedWordLocation) location).getVerse());
			}
			textComponent.setOnTouchListener(new TextTouchListener(this, textComponent));
		} else
			Logger.warn("resource and/or stateData is null in ReadingActivity.initializeTextLayoutManager");
	}

	/**
	 * Sets the current location to the verse or structure point at the end of the first displayed line, or to the
	 * start of the work if we're on the title page.
	 */
	final void jumpToNearestStructurePoint() {
		// See if we're not already at a structural point.
		boolean isVerse = false;
		boolean isPoint = false;
		FormattedTextComponent textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		TextColumn displayLines = textComponent.getDisplayLines();
		// A negative end index means the first line lies before any text and is treated as the
		// title page.
		int endIndex = displayLines.getFirstLineEnd();
		ResourceStructure structure = ResourceManager.getInstance().getResource().getBody().getStructure();
		if (endIndex >= 0) {
			isVerse = structure.locateVerseAt(endIndex, currentVerse);
			StructurePoint structurePoint = structure.findStructurePoint(endIndex);
			if (isVerse && structurePoint != null) {
				// We're at a location that could be described as a verse or a structure point.
				// If we're at the beginning bit of a verse, use the verse.  Otherwise, use the structure point.
				int verseBit = structure.getStartBitOfVerse(currentVerse);
				ResourceLocation pointLocation = structurePoint.getLocation();
				int structureBit = Integer.MIN_VALUE;
				if (pointLocation instanceof BitsetIndexLocation)
					structureBit = ((BitsetIndexLocation) pointLocation).getIndex();
				if (structureBit > verseBit) {
					isPoint = true;
					isVerse = false;
				} else
					isVerse = true;
			} else if (isVerse)
				; // We're in a verse.
			else if (structurePoint != null)
				isPoint = true; // we're at a structure point that's not associated with a verse
			
			// Set the location based on booleans isVerse and isPoint
			if (isVerse) {
				// When neither a verse nor a point is found, the location stays as it was, but the
				// UI update is still posted.
				BibleApplication.getInstance().getStateData().setLocation(currentVerse);
			} else if (isPoint)
				BibleApplication.getInstance().getStateData().setLocation(new BitsetIndexLocation(endIndex, 1));
		} else	{
			// We're on the title page.  Jump to the start of the work.
			BibleApplication.getInstance().getStateData().setLocation(structure.getInitialLocation());
		}
		postUiUpdate();
	}

	/**
	 * Loads location in the background. With setPrevious, the current location is saved first,
	 * copied into previousLocation when the classes match or cloned otherwise. The stored location
	 * must then be non-null.
	 */
	public void loadLocation(ResourceLocation location, boolean setPrevious) {
		if(setPrevious)
			if(previousLocation != null && previousLocation.getClass()==BibleApplication.getInstance().getStateData().getLocation().getClass())
				previousLocation.copyFrom(BibleApplication.getInstance().getStateData().getLocation());
			else
				previousLocation = (ResourceLocation)BibleApplication.getInstance().getStateData().getLocation().clone();
		// Only the newest load should run, so any earlier task is cancelled first.
		cancelLoad();
		new LocationLoadTask(this, setPrevious, location).execute((Void)null, (Void)null);
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		newIntentReceived = true;
	}
	
	@Override
	public void onBackPressed () {
		// The first back press after returning from a menu screen only warns and clears the flag;
		// the next one goes to the default handling.
		if(navigatingAway) {
			navigatingAway = false;
			Toast.makeText(this, "Hitting the back button again will exit the application.", Toast.LENGTH_SHORT).show();
		} else
			super.onBackPressed();
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentVerse = new BookChapterVerse();
		loadTask = null;
		resumeRefreshPending = false;
		newIntentReceived = false;
		random = new Random(System.currentTimeMillis());
		// Must come before initializeState, which looks up the text component in this layout.
		setContentView(R.layout.activity_reading);
		
		getActionBar().setDisplayShowTitleEnabled(false);
		
		initializeState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.reading_menu, menu);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StateData stateData = BibleApplication.getInstance().getStateData();
		if (stateData != null) {
			TextOptions textOptions = stateData.getTextOptions();
			if (textOptions != null)
				textOptions.removePropertyChangeListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.searchFromMenu:
			navigatingAway = true;
			startActivity(new Intent(this, SearchActivity.class));
			return true;
		case R.id.displayOptionsTextViewFromMenu:
			navigatingAway = true;
			startActivity(new Intent(this, DisplayOptionsActivity.class));
			return true;
		case R.id.storeFromMenu:
			navigatingAway = true;
			startActivity(new Intent(this, StoreActivity.class));
			return true;
        case R.id.aboutFromMenu:
            navigatingAway = true;
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        case R.id.helpFromMenu:
            navigatingAway = true;
            startActivity(new Intent(this, HelpActivity.class));
            return true;
         default:
            return super.onOptionsItemSelected(item);
 
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save the state data.
		StateData stateData = BibleApplication.getInstance().getStateData();
		// State is saved only once the application is initialized.
		if (stateData != null && BibleApplication.getInstance().isInitialized())
			stateData.save();
		
		// Ensure none of our text components are drawn.
		View textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		// Hidden here and in onStop and shown again in onResume. propertyChange reads this
		// visibility to choose between refreshing now and deferring.
		if (textComponent != null)
			textComponent.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		
		// Tie in the spinner
		if (BibleApplication.getInstance().isInitialized() && ResourceManager.getInstance().getResource() != null &&
			BibleApplication.getInstance().getStateData() != null) {
			initReferenceSpinner(menu);
		} else
			Logger.warn("Skipping initialization of reference spinner");

		return result;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restore the visibility of the text component, if any.  This is paired with onPause(), which
		// hides the component.
		View textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		if (textComponent != null)
			textComponent.setVisibility(View.VISIBLE);
		// Both flags are cleared before the reload so each pending change triggers one reload.
		if (resumeRefreshPending || newIntentReceived) {
			resumeRefreshPending = false;
			newIntentReceived = false;
			StateData stateData = BibleApplication.getInstance().getStateData();
			if (stateData != null) {
				ResourceLocation location = stateData.getLocation();
				if (location != null)
					loadLocation(location, false);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		View textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
		if (textComponent != null)
			textComponent.setVisibility(View.INVISIBLE);
	}

	/**
	 * runOnUiThread runs the update at once when already on the UI thread and posts it otherwise.
	 */
	public void postUiUpdate () { 
		runOnUiThread(new UiUpdateRunnable(this));
	}
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() instanceof TextOptions) {
        	// We're being notified by the text options.  We might need to reformat our
        	// formatted text component if we're to be seen on the screen.  Otherwise, wait until the
        	// the activity is resumed and refresh the text if needed.
            View textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
            if (textComponent != null && textComponent.getVisibility() == View.VISIBLE)
            	refreshText();
            else
            	resumeRefreshPending = true;
        }      
    }
    
	/**
	 * Loads the text after modifying the display options and refreshes the view.
	 */
	public void refreshText() {
		// The first refresh builds the layout manager instead of reformatting the existing one.
		if(textLayoutManager == null) {
			initializeTextLayoutManager();
		} else {
			FormattedTextComponent textComponent = findViewById(R.id.formattedTextComponentBelowLabel);
			TextColumn textColumn = textComponent.getDisplayLines();
			if (textColumn != null) {
				// Check the verse at the first line after we reset the line index cursor and normal layout.
				textColumn.invalidateLayout(true);
				// Get the first line on the screen
				int firstLineOffset = textColumn.getFirstLineStart();
				
			    // Reload the stored location unless the first line has no verse or is in the stored verse.
			    ResourceBody body = ResourceManager.getInstance().getResource().getBody();
			    // Bodies that are not a BibleBody always reload the stored location.
			    boolean reloadStoredLocation = true;
			    if (body instanceof BibleBody) {
			    	BibleBody bibleBody = (BibleBody) body;
			        BookChapterVerse verse = new BookChapterVerse();
			        if (!bibleBody.getStructure().locateVerseAt(firstLineOffset, verse) || BibleApplication.getInstance().getStateData().getLocation().equals(verse))
			        	reloadStoredLocation = false;
			    }
				// After our check we can reset the line index cursor to the visible text column.
			    textColumn.invalidateLayout(false);
				
				if (reloadStoredLocation)
					loadLocation(BibleApplication.getInstance().getStateData().getLocation(), false);
				else {
					// Regenerate the location by tracking down the location of the first line
				    cancelLoad();
				    // Runs after the earlier load is cancelled, so only this task sets the
				    // location from the first line.
				    new ReferenceLoadTask(this, firstLineOffset, textComponent).execute((Void)null, (Void)null, (Void)null);
				}
			}
		}
	}
		

}
