/*
 * Sets up a search screen whose text field uses the resource's primary-language typeface and a
 * font size no smaller than the third size option. Key events from the field and actions from the
 * Greek keyboard go to listeners that receive this activity, the field and, for the keyboard, the
 * keyboard view. Searches run through startSearch as a SearchTask. The typed text and whether the
 * auxiliary keyboard is shown are saved on recreation and restored in onCreate.
 */
package com.quavaza.ui.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.fonts.FontManager;
import com.quavaza.ui.android.views.GreekKeyboardView;

public class SearchActivity extends Activity {
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate.
	 */
	private static String auxiliaryKeyboardKey = "isAuxiliaryKeyboard";
	private static String searchTextKey = "searchText";
	
	/**
	 * Package-private; when it is restored as true, onCreate shows the auxiliary keyboard again.
	 */
	boolean auxiliaryKeyboardShown;
	
	/**
	 * Start a search.
	 * @param searchText The text to search for
	 * @param sourceActivity The activity that launches the search
	 * @param fullScreen True if this is a full-screen search
	 */
	public static void startSearch(String searchText, Activity sourceActivity, boolean fullScreen) {
		// The search runs as a task, so startSearch returns before the search completes.
		SearchTask task = new SearchTask(sourceActivity, searchText, fullScreen);
		task.execute(null, null, null);
	}
	
	/**
	 * Search with the text in the search activity's search text field.
	 * @param fullScreenSearch True if this is a full-screen search, false if it's a lookup.
	 */
	private void performSearch(boolean fullScreenSearch) {
		TextView textView = findViewById(R.id.searchText);
		// If the field is not in the layout, no search starts.
		if (textView != null)
			startSearch(textView.getText().toString(), this, fullScreenSearch);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		TextView textView = findViewById(R.id.searchText);
		final GreekKeyboardView greekKeyboard = findViewById(R.id.greekKeyboard);
		auxiliaryKeyboardShown = false;
		// The bundle is null on first launch, so the field stays as laid out and the auxiliary
		// keyboard stays hidden.
		if (savedInstanceState != null) {
			String searchText = savedInstanceState.getString(searchTextKey);
			if (searchText != null)
				textView.setText(searchText);
			auxiliaryKeyboardShown = savedInstanceState.getBoolean(auxiliaryKeyboardKey);
			if (auxiliaryKeyboardShown)
				greekKeyboard.showAuxiliaryKeyboard();
		}
		float fontSize = BibleApplication.getInstance().getStateData().getTextOptions().getFontSize();
		// The length check guards index 2. If the stored size is smaller than the pixel size of
		// fontSizes[2], the larger value wins.
		if (DisplayOptionsActivity.fontSizes.length >= 3)
			fontSize = Math.max(fontSize, BibleApplication.getInstance().getAppContext().getResources().getDimensionPixelSize(DisplayOptionsActivity.fontSizes[2]));
		textView.setTypeface(FontManager.getInstance().getTypeface(
				ResourceManager.getInstance().getResource().getHeader().getMetadata().getProperty(
	                    "primaryLanguage", "en")));
		// Pixel units, because both candidate sizes are pixel values.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		textView.setOnKeyListener(new SearchKeyListener(this, textView));
		greekKeyboard.setOnKeyboardActionListener(new SearchKeyboardActionListener(this, textView, greekKeyboard));
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                navigateUpTo(getParentActivityIntent());
                return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(auxiliaryKeyboardKey, auxiliaryKeyboardShown);
		TextView textView = findViewById(R.id.searchText);
		// An empty string is saved when the field is missing, so the bundle always holds this key.
		String searchText = "";
		if (textView != null)
		searchText = textView.getText().toString();
		outState.putString(searchTextKey, searchText);
	}
}
