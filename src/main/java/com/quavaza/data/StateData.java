/*
 * Holds the reading position and text options that survive a restart. The setters only change this
 * object, so a change is kept only once save is called, which serializes the whole object, the
 * location and options included, through StorageManager.
 */
package com.quavaza.data;

import com.quavaza.core.Logger;
import com.quavaza.data.options.TextOptions;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.storage.StorageManager;

import java.io.IOException;
import java.io.Serializable;

/**
 * What the app keeps across restarts: the resource last read, the location in it and the text
 * options. StorageManager writes and reads it as one object.
 */
public class StateData implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String lastResourceName;
	protected ResourceLocation location;
	protected TextOptions textOptions;

	public StateData(String lastResourceName, ResourceLocation location, TextOptions textOptions) {
		this.lastResourceName = lastResourceName;
		this.location = location;
		this.textOptions = textOptions;
	}

	public String getLastResourceName() {
		return lastResourceName;
	}

	public void setLastResourceName(String lastResourceName) {
		this.lastResourceName = lastResourceName;
	}

	public ResourceLocation getLocation() {
		return location;
	}

	public void setLocation(ResourceLocation location) {
		this.location = location;
	}

	public TextOptions getTextOptions() {
		return textOptions;
	}

	/**
	 * Writes this state to storage. A failure is logged, not thrown.
	 */
	public void save() {
		try {
			// Callers get no sign of failure: the exception is only logged, so the object in
			// memory and the stored copy can differ afterwards.
			StorageManager.saveStateData(this);
		} catch (IOException e) {
			Logger.warnWithThrowable("Unable to save the state data", e);
		}
	}
}
