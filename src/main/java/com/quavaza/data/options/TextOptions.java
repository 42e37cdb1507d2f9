/*
 * Holds the settings behind plain getters. The three setters store the new value and then pass the
 * old and new values to listeners through a PropertyChangeSupport, which is rebuilt whenever the
 * options are read back from storage.
 */
package com.quavaza.data.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The user's display settings for the text: font family and size, and the line spacing, margin
 * and alignment codes. Each setter tells the registered listeners of the change, with these
 * options as the event's source.
 */
public class TextOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String fontFamily;
	protected int fontSize;
	// 0, 1, 2: 1.0, 1.15, 1.3 times the line height
	protected int lineSpacing;
	// 0, 1, 2: small, medium, large margins
	protected int marginSize;
	// 0 left, 1 right, 2 center, 3 justified
	protected int alignment;
	// Listeners are not kept across a save; readObject makes a new, empty support
	protected transient PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public TextOptions(String fontFamily, int fontSize, int lineSpacing, int marginSize, int alignment) {
		this.fontFamily = fontFamily;
		this.fontSize = fontSize;
		this.lineSpacing = lineSpacing;
		this.marginSize = marginSize;
		this.alignment = alignment;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Field initializers are skipped when a Serializable object is read back, so without this
		// line the support would be null and every setter would throw.
		changes = new PropertyChangeSupport(this);
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public int getMarginSize() {
		return marginSize;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setFontSize(int fontSize) {
		int old = this.fontSize;
		this.fontSize = fontSize;
		// PropertyChangeSupport fires nothing when the old and new values are equal, so setting
		// the current size again notifies no listener.
		changes.firePropertyChange("fontSize", old, fontSize);
	}

	public void setLineSpacing(int lineSpacing) {
		int old = this.lineSpacing;
		this.lineSpacing = lineSpacing;
		changes.firePropertyChange("lineSpacing", old, lineSpacing);
	}

	public void setMarginSize(int marginSize) {
		int old = this.marginSize;
		this.marginSize = marginSize;
		changes.firePropertyChange("marginSize", old, marginSize);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}
}
