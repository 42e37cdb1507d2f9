/*
 * Passes the seek bar's progress straight to the shared text options as the margin size; the
 * listener keeps no state, so every position change, dragged or set from code, is applied at once.
 */
package com.quavaza.ui.android.activities;

import android.widget.SeekBar;

import com.quavaza.androidbible.BibleApplication;

/**
 * Sets the text's margin size code (0 to 2) to the seek bar's progress.
 */
public class MarginSeekListener implements SeekBar.OnSeekBarChangeListener {

	public MarginSeekListener(DisplayOptionsActivity activity) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The text options tell their listeners, so the reading view reflows.
		BibleApplication.getInstance().getStateData().getTextOptions().setMarginSize(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
