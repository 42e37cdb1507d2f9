/*
 * Loads two keyboard layouts from XML and shows the Greek one first. Callers swap layouts by
 * calling the show methods; the view does not switch on its own.
 */
package com.quavaza.ui.android.views;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.quavaza.androidbible.R;

/**
 * The search screen's keyboard: the Greek letters, and an auxiliary keyboard with digits and the
 * query words and signs. Its mode key switches between them.
 */
public class GreekKeyboardView extends KeyboardView {
	protected Keyboard greekKeyboard;
	protected Keyboard auxiliaryKeyboard;

	public GreekKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both layouts are built once here, so a switch only changes which keyboard is drawn and
		// never parses the XML again.
		greekKeyboard = new Keyboard(context, R.xml.greek_keyboard);
		auxiliaryKeyboard = new Keyboard(context, R.xml.auxiliary_keyboard);
		setKeyboard(greekKeyboard);
	}

	public void showAuxiliaryKeyboard() {
		setKeyboard(auxiliaryKeyboard);
	}

	public void showGreekKeyboard() {
		setKeyboard(greekKeyboard);
	}
}
