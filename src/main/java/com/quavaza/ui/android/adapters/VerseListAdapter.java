package com.quavaza.ui.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.listeners.LocationSelectionListener;

/**
 * Lists the verses of one chapter, each as a numbered button. Choosing one hands the whole
 * reference to the listener as a finished selection.
 */
public class VerseListAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	private final LocationSelectionListener listener;
	private int book;
	private int chapter;
	//the chapter's verse numbers in ascending order; a leading 0 (the chapter's heading) is skipped:
	private int[] verses;
	private int first;

	public VerseListAdapter(Context context, LocationSelectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Sets the chapter whose verses are listed.
	 * @param book The book number
	 * @param chapter The chapter number
	 */
	public void setBookChapter(int book, int chapter) {
		this.book = book;
		this.chapter = chapter;
		Resource resource = ResourceManager.getInstance().getResource();
		verses = resource == null ? null : resource.getBody().getStructure().getChapterVerseIndices(book, chapter);
		first = verses != null && verses.length > 0 && verses[0] == 0 ? 1 : 0;
	}

	/**
	 * Gets the width of the widest verse button, the one with the highest number.
	 * @param context The context to make the measured button in
	 * @return The width in pixels, 0 when there are no verses
	 */
	public int getItemWidth(Context context) {
		if (getCount() == 0)
			return 0;
		Button button = new Button(context);
		button.setText(String.valueOf(verses[verses.length - 1]));
		button.measure(0, 0);
		return button.getMeasuredWidth();
	}

	@Override
	public int getCount() {
		return verses == null ? 0 : verses.length - first;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(verses[first + position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button button = convertView instanceof Button ? (Button) convertView : new Button(context);
		button.setText(String.valueOf(verses[first + position]));
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(this);
		return button;
	}

	/** Hands the reference of the clicked button to the listener as a finished selection. */
	@Override
	public void onClick(View view) {
		listener.onLocationSelected(new BookChapterVerse(book, chapter, verses[first + (Integer) view.getTag()]), true);
	}
}
