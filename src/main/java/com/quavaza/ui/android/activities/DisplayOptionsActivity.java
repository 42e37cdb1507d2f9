/*
 * Lets the user adjust font size, margins and line spacing with three seek bars, starting from the
 * text options held in the application's shared StateData. Each bar gets its own listener, given
 * this activity. The state data is saved when the screen pauses.
 */
package com.quavaza.ui.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.data.StateData;

public class DisplayOptionsActivity extends Activity {

  /**
   * Font size steps as dimension resource ids, in index order 0 to 5; the font seek bar position
   * is an index into this array, not a pixel size.
   */
  public static int fontSizes[] =
    new int[] { R.dimen.fontSize0, R.dimen.fontSize1, R.dimen.fontSize2,
                R.dimen.fontSize3, R.dimen.fontSize4, R.dimen.fontSize5
              };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_display_settings);

    // Add an up button in the action bar.
    ActionBar actionbar = getActionBar();
    if (actionbar != null) {
      actionbar.setDisplayHomeAsUpEnabled(true);
    }

    SeekBar fontSizeSeekBar =
      findViewById(R.id.fontSizeSeekBar);
    SeekBar lineSpacingSeekBar =
      findViewById(R.id.lineSpacingSeekBar);
    SeekBar marginsSeekBar =
      findViewById(R.id.marginsSeekBar);

    StateData stateData =
      BibleApplication.getInstance().getStateData();

    int fontSize = stateData.getTextOptions().getFontSize();
    // Picks the first step whose pixel size is at least the stored font size. For example, a
    // stored size above step 1's pixels but not above step 2's gives index 2. A size above every
    // step leaves the index equal to the array length, which is clamped to the last step below.
    int fontIndex = 0;
    for ( ; fontIndex < fontSizes.length; fontIndex ++) {
      if (fontSize <= getResources().getDimensionPixelSize(fontSizes[fontIndex])) {
        break;
      }
    }
    if (fontIndex >= fontSizes.length) {
      fontIndex = fontSizes.length - 1;
    }
    fontSizeSeekBar.setProgress(fontIndex);
    // The progress is set before the max. The default max of 100 does not clip an index of 0 to 5,
    // and the range is then narrowed to the array's last index.
    fontSizeSeekBar.setMax(fontSizes.length - 1);

    // Margin and line spacing values are used directly as seek bar progress, with no mapping
    // through resources.
    marginsSeekBar.setProgress(BibleApplication.getInstance().getStateData().getTextOptions().getMarginSize());
    lineSpacingSeekBar.setProgress(BibleApplication.getInstance().getStateData().getTextOptions().getLineSpacing());

    fontSizeSeekBar.setOnSeekBarChangeListener(new FontSizeSeekListener(this));
    marginsSeekBar.setOnSeekBarChangeListener(new MarginSeekListener(this));
    lineSpacingSeekBar.setOnSeekBarChangeListener(new LineSpacingSeekListener(this));
  }

  /** Handle selection of an option menu item. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        navigateUpTo(getParentActivityIntent());
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Make sure we save the state when we leave.
    StateData stateData =
        BibleApplication.getInstance().getStateData();

    // Saving is skipped when there is no state data or the application does not yet report itself
    // initialized.
    if (stateData != null && BibleApplication.getInstance().isInitialized()) {
      stateData.save();
    }
  }

}
