/*
 * Backs a spinner with a single item whose text is a label set from outside; setLabel stores it
 * and notifies observers so the shown view is rebuilt.
 */
package com.quavaza.ui.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The one item of the action bar's reference spinner (API 11 to 18): the current location's
 * label. Touching the spinner opens the navigation screen instead of a list.
 */
public class ReferenceSpinnerAdapter extends BaseAdapter {
	/**
	 * Starts empty, so the spinner shows nothing until the first setLabel.
	 */
	protected String label = "";

	public void setLabel(String label) {
		this.label = label;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return label;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position is ignored; any recycled TextView simply gets the current label.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		view.setText(label);
		return view;
	}
}
