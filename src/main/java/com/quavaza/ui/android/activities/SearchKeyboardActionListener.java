/*
 * Serves as the search screen keyboard's action listener: onKey sorts a key into mode change,
 * done, delete or a character, and characters and whole words go through onText into the field's
 * editable text. The activity's auxiliaryKeyboardShown flag is shared state that must match the
 * keyboard the view shows.
 */
package com.quavaza.ui.android.activities;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.widget.TextView;

import com.quavaza.ui.android.views.GreekKeyboardView;

/**
 * Types the keys of the search screen's keyboard into the search field: letters and words go in
 * at the cursor, the delete key takes out the selection or the letter before the cursor, the mode
 * key switches between the Greek and the auxiliary keyboard, and the done key searches.
 */
class SearchKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
	protected final SearchActivity activity;
	protected final TextView textView;
	protected final GreekKeyboardView keyboardView;

	SearchKeyboardActionListener(SearchActivity activity, TextView textView, GreekKeyboardView keyboardView) {
		this.activity = activity;
		this.textView = textView;
		this.keyboardView = keyboardView;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
			if (activity.auxiliaryKeyboardShown)
				keyboardView.showGreekKeyboard();
			else
				keyboardView.showAuxiliaryKeyboard();
			// Flipped after the switch, so the flag names the keyboard now showing.
			activity.auxiliaryKeyboardShown = !activity.auxiliaryKeyboardShown;
		} else if (primaryCode == Keyboard.KEYCODE_DONE)
			SearchActivity.startSearch(textView.getText().toString(), activity, true);
		else if (primaryCode == Keyboard.KEYCODE_DELETE) {
			// Selection ends may come in either order and are -1 without a cursor; the min and the
			// clamp to 0 give a valid start.
			int start = Math.max(0, Math.min(textView.getSelectionStart(), textView.getSelectionEnd()));
			int end = Math.max(textView.getSelectionStart(), textView.getSelectionEnd());
			// Without a selection the letter before the cursor goes.
			if (start == end && start > 0)
				start--;
			// Example: cursor at 5 with no selection deletes from 4 to 5; with the cursor at 0,
			// start equals end and nothing is deleted.
			textView.getEditableText().delete(start, Math.max(start, end));
		} else
			onText(String.valueOf((char) primaryCode));
	}

	@Override
	public void onText(CharSequence words) {
		int start = Math.max(0, Math.min(textView.getSelectionStart(), textView.getSelectionEnd()));
		// Replacing the selection range types over selected text; with no selection the range is
		// empty and the words are inserted at the cursor.
		textView.getEditableText().replace(start, Math.max(start, Math.max(textView.getSelectionStart(), textView.getSelectionEnd())), words);
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
