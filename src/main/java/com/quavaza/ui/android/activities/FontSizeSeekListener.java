/*
 * Maps a seek bar position to a font size: the progress indexes DisplayOptionsActivity.fontSizes,
 * a table of dimension resources, and the resolved pixel size goes into the shared text options.
 */
package com.quavaza.ui.android.activities;

import android.widget.SeekBar;

import com.quavaza.androidbible.BibleApplication;

/**
 * Sets the text's font size to the fontSizes entry the seek bar points at.
 */
public class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Used only to reach the resources that turn a fontSizes entry into pixels.
	 */
	private final DisplayOptionsActivity activity;

	public FontSizeSeekListener(DisplayOptionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The text options tell their listeners, so the reading view reflows.
		BibleApplication.getInstance().getStateData().getTextOptions().setFontSize(
			activity.getResources().getDimensionPixelSize(DisplayOptionsActivity.fontSizes[progress]));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
