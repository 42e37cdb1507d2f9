/*
 * Builds its book list once, in the constructor, from the loaded resource's inverted index, and
 * serves it to a grid as buttons. Each button carries its position as a tag, and the adapter
 * itself is every button's click listener, so onClick maps the tag back to a book. getItemWidth
 * measures the same book names.
 */
package com.quavaza.ui.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.quavaza.data.compression.FixedBitWidthCompressor;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.listeners.LocationSelectionListener;

import java.util.ArrayList;

/**
 * Lists the books of the loaded resource by name, each as a button. Choosing one hands the book
 * to the listener as an unfinished selection.
 */
public class BookListAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	private final LocationSelectionListener listener;
	//the books that have verses, as locations with no chapter or verse:
	private final ArrayList<BookChapterVerse> books = new ArrayList<BookChapterVerse>();

	public BookListAdapter(Context context, LocationSelectionListener listener) {
		this.context = context;
		this.listener = listener;
		Resource resource = ResourceManager.getInstance().getResource();
		// With no resource loaded the list stays empty and getCount is 0.
		if (resource != null) {
			// The verse codes are sorted by book, so each book is met as one run of codes.
			FixedBitWidthCompressor codes = resource.getBody().getStructure().getInvertedIndex();
			BookChapterVerse bcv = new BookChapterVerse();
			for (int a = 0; a < codes.size(); a++) {
				// bcv is reused for every code, so each added book is copied into a new
				// BookChapterVerse.
				BookChapterVerse.fromHashCode(codes.getValue(a), bcv);
				// Book 0 codes are skipped, and a book is added only when it differs from the last
				// one added. Example: codes for books 1, 1, 2, 2, 3 give the list 1, 2, 3.
				if (bcv.getBook() > 0 && (books.isEmpty() || books.get(books.size() - 1).getBook() != bcv.getBook()))
					books.add(new BookChapterVerse(bcv.getBook(), 0, 0));
			}
		}
	}

	/**
	 * Gets the width of the widest book button.
	 * @param context The context to make the measured button in
	 * @return The width in pixels, 0 when there are no books
	 */
	public int getItemWidth(Context context) {
		int width = 0;
		for (BookChapterVerse book : books) {
			// A new button each time: a measured button without layout parameters can't take new text.
			Button button = new Button(context);
			button.setText(book.getBookName());
			// Measuring with 0, 0 means unspecified in both directions, so the button takes its
			// natural size.
			button.measure(0, 0);
			width = Math.max(width, button.getMeasuredWidth());
		}
		return width;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled buttons are reused; text, tag and listener are all reset because the button may
		// have shown another book.
		Button button = convertView instanceof Button ? (Button) convertView : new Button(context);
		button.setText(books.get(position).getBookName());
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(this);
		return button;
	}

	/** Hands the book of the clicked button to the listener. */
	@Override
	public void onClick(View view) {
		listener.onLocationSelected(new BookChapterVerse(books.get((Integer) view.getTag()).getBook(), 0, 0), false);
	}
}
