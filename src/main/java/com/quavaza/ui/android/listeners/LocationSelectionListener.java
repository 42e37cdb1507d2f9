package com.quavaza.ui.android.listeners;

import com.quavaza.data.resources.locations.ResourceLocation;

/**
 * Receives the locations a user chooses, step by step or all at once.
 */
public interface LocationSelectionListener {

	/**
	 * Called when a location is chosen.
	 * @param location The chosen location
	 * @param doneSelecting True when the choice is complete, false while parts are still to be chosen
	 */
	void onLocationSelected(ResourceLocation location, boolean doneSelecting);
}
