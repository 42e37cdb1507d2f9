/*
 * Holds an ascending number array and an offset, first, that hides a leading 0; every position
 * maps to numbers[first + position]. setBook loads a book's chapter numbers from the resource
 * structure, and VerseListAdapter reuses the array handling with verse numbers. Buttons carry
 * their position as a tag, and onClick turns it back into a number.
 */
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
 * chapter to the listener as an unfinished selection. VerseListAdapter lists verses the same way.
 */
public class ChapterListAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	protected final LocationSelectionListener listener;
	/**
	 * Protected so VerseListAdapter can set it along with its chapter.
	 */
	protected int book;
	//the numbers listed, in ascending order; a leading 0 (a book's introduction, a chapter's heading) is skipped:
	private int[] numbers;
	/**
	 * Example: numbers {0, 1, 2, 3} gives first 1, a count of 3, and position 0 showing 1.
	 */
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
		// With no resource loaded the list becomes empty.
		setNumbers(resource == null ? null : resource.getBody().getStructure().getBookVerseIndices(book));
	}

	/**
	 * Sets the numbers listed.
	 * @param numbers The numbers in ascending order, or null for none
	 */
	protected void setNumbers(int[] numbers) {
		this.numbers = numbers;
		first = numbers != null && numbers.length > 0 && numbers[0] == 0 ? 1 : 0;
	}

	/**
	 * Gets the width of the widest button, the one with the highest number.
	 * @param context The context to make the measured button in
	 * @return The width in pixels, 0 when there are no numbers
	 */
	public int getItemWidth(Context context) {
		// Checked first because numbers may be null or hold only the skipped 0.
		if (getCount() == 0)
			return 0;
		Button button = new Button(context);
		// The last number is the highest since the array is ascending, and its having the most
		// digits makes its button the widest.
		button.setText(String.valueOf(numbers[numbers.length - 1]));
		button.measure(0, 0);
		return button.getMeasuredWidth();
	}

	@Override
	public int getCount() {
		return numbers == null ? 0 : numbers.length - first;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(numbers[first + position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button button = convertView instanceof Button ? (Button) convertView : new Button(context);
		button.setText(String.valueOf(numbers[first + position]));
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(this);
		return button;
	}

	/** Hands the book and the chapter of the clicked button to the listener. */
	@Override
	public void onClick(View view) {
		// The tag holds the list position, so first is added back to reach the number.
		listener.onLocationSelected(new BookChapterVerse(book, numbers[first + (Integer) view.getTag()], 0), false);
	}
}
