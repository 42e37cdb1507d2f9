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
 * Lists the chapters of one book, each as a numbered button. Choosing one hands the book and
 * chapter to the listener as an unfinished selection.
 */
public class ChapterListAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	private final LocationSelectionListener listener;
	private int book;
	//the book's chapter numbers in ascending order; a leading 0 (the book's introduction) is skipped:
	private int[] chapters;
	private int first;

	public ChapterListAdapter(Context context, LocationSelectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Sets the book whose chapters are listed.
	 * @param book The book number
	 */
	public void setBook(int book) {
		this.book = book;
		Resource resource = ResourceManager.getInstance().getResource();
		chapters = resource == null ? null : resource.getBody().getStructure().getBookVerseIndices(book);
		first = chapters != null && chapters.length > 0 && chapters[0] == 0 ? 1 : 0;
	}

	/**
	 * Gets the width of the widest chapter button, the one with the highest number.
	 * @param context The context to make the measured button in
	 * @return The width in pixels, 0 when there are no chapters
	 */
	public int getItemWidth(Context context) {
		if (getCount() == 0)
			return 0;
		Button button = new Button(context);
		button.setText(String.valueOf(chapters[chapters.length - 1]));
		button.measure(0, 0);
		return button.getMeasuredWidth();
	}

	@Override
	public int getCount() {
		return chapters == null ? 0 : chapters.length - first;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(chapters[first + position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button button = convertView instanceof Button ? (Button) convertView : new Button(context);
		button.setText(String.valueOf(chapters[first + position]));
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(this);
		return button;
	}

	/** Hands the book and the chapter of the clicked button to the listener. */
	@Override
	public void onClick(View view) {
		listener.onLocationSelected(new BookChapterVerse(book, chapters[first + (Integer) view.getTag()], 0), false);
	}
}
