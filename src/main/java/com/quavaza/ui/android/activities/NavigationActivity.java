/*
 * Lets the user pick a location by book, then chapter, then verse from three grids, showing only
 * one grid at a time and summarizing the choice on three buttons. The adapters and button
 * listeners receive this activity, which implements onLocationSelected as their shared callback.
 * While selection is not done, the callback refreshes the buttons and the grid. When it is done,
 * the callback stores the location in the shared state data and starts ReadingActivity. The
 * current partial location is kept in a field and written to the saved instance state, which
 * onCreate hands to a layout listener on the book grid.
 */
package com.quavaza.ui.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.ResourceBody;
import com.quavaza.data.resources.ResourceStructure;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.adapters.BookListAdapter;
import com.quavaza.ui.android.adapters.ChapterListAdapter;
import com.quavaza.ui.android.adapters.VerseListAdapter;
import com.quavaza.ui.android.listeners.LocationSelectionListener;

/**
 * Navigation/reference selection: lets the user pick a book, chapter and verse
 * and then opens the reading view at that location.
 */
public class NavigationActivity extends Activity implements LocationSelectionListener {

  /**
   * Bundle key under which onSaveInstanceState stores the partial location.
   */
  protected static String startOnReferenceKey = "startOnReference";
  public static String readingReferenceKey = "readingReference";

  /**
   * Each caption ends with the platform line separator, so the chosen book name, chapter or verse
   * number appears on a second line of the button.
   */
  protected static String bookLabel = "Book" +  System.getProperty("line.separator");
  protected static String chapterLabel = "Chapter" +  System.getProperty("line.separator");
  protected static String verseLabel = "Verse" +  System.getProperty("line.separator");

  protected BookListAdapter bookAdapter;
  protected ChapterListAdapter chapterAdapter;
  protected VerseListAdapter verseAdapter;
  /**
   * Last BookChapterVerse location shown, set only in onLocationSelected; while it is null nothing
   * is saved to the instance state.
   */
  protected ResourceLocation location;

  /** When a location is selected we must build on it, note it and display it. */
  @Override
  public void onLocationSelected(ResourceLocation location, final boolean doneSelecting) {

    // Set the activity to return the reading view.
    if (doneSelecting) {
      // A finished selection is stored and the reading view opened only if a resource is loaded;
      // otherwise the call does nothing.
      Resource resource = ResourceManager.getInstance().getResource();
      if (resource != null) {
        BibleApplication.getInstance().getStateData().setLocation(location);
        startActivity(new Intent(this, ReadingActivity.class));
      }
    }

    // Else, update the view.
    else {
      Button bookButton = findViewById(R.id.bookButton);
      Button chapterButton = findViewById(R.id.chapterButton);
      Button verseButton = findViewById(R.id.verseButton);

      // All buttons are reset to bare labels with chapter and verse disabled, then re-enabled as
      // deep as the location goes. For example, book 3, chapter 2, verse 0 enables the chapter
      // button but not the verse button.
      bookButton.setText(bookLabel);
      chapterButton.setText(chapterLabel);
      verseButton.setText(verseLabel);
      chapterButton.setEnabled(false);
      verseButton.setEnabled(false);
      findViewById(R.id.referenceButtonsLayout).invalidate();
  
      // Locations of other types leave the buttons reset and the grids unchanged, and are not
      // recorded in the field.
      if (location instanceof BookChapterVerse) {
        if (location != null && location instanceof BookChapterVerse) {
          BookChapterVerse bcv  = (BookChapterVerse) location;

          // A value of zero or below means that part has not been chosen yet.
          if (bcv.getBook() > 0) {
            bookButton.setText(bookLabel + bcv.getBookName());
            if (bcv.getChapter() > 0) {
              chapterButton.setEnabled(true);
              chapterButton.setText(chapterLabel + bcv.getChapter());
              if (bcv.getVerse() > 0) {
                verseButton.setEnabled(true);
                verseButton.setText(verseLabel + bcv.getVerse());
              }
            }
          }
        }

        // Width of the root view in pixels, used to size grid columns; it is zero before the first
        // layout.
        View rootView = findViewById(R.id.ntGridView).getRootView();
        int width = rootView.getWidth();

        // Show only the grid for the next selection step, with column widths adjusted to the screen width.
        GridView bookGrid = findViewById(R.id.ntGridView);
        bookGrid.setVisibility(View.GONE);
        GridView chapterGrid = findViewById(R.id.chapterGridView);
        chapterGrid.setVisibility(View.GONE);
        GridView verseGrid = findViewById(R.id.verseGridView);
        verseGrid.setVisibility(View.GONE);

        BookChapterVerse bcv  = (BookChapterVerse) location;
        if (bcv.getBook() <= 0) {
            bookGrid.setVisibility(View.VISIBLE);
            // Column count is the width divided by the item width (taken as at least 48), never
            // fewer than 3 columns. Column width is the width split evenly, at least 48. For a
            // width of 1080 and an item width of 100, this gives 10 columns of 108 pixels; a width
            // of 0 gives 3 columns of 48.
            int colCount = Math.max(3,width / Math.max(bookAdapter.getItemWidth(this),48));
            int columnWidth = Math.max(48,width/ colCount);
            bookGrid.setNumColumns(colCount);
            bookGrid.setColumnWidth(columnWidth);
        }
        else if (bcv.getChapter() <= 0) {
            chapterGrid.setVisibility(View.VISIBLE);
            chapterAdapter.setBook(bcv.getBook());
            int colCount = Math.max(3,width / Math.max(chapterAdapter.getItemWidth(this),48));
            int columnWidth = Math.max(48,width/ colCount);
            chapterGrid.setNumColumns(colCount);
            chapterGrid.setColumnWidth(columnWidth);
            chapterAdapter.notifyDataSetChanged();
        }
        else {
            verseGrid.setVisibility(View.VISIBLE);
            verseAdapter.setBookChapter(bcv.getBook(), bcv.getChapter());
            int colCount = Math.max(3,width / Math.max(verseAdapter.getItemWidth(this),48));
            int columnWidth = Math.max(48,width/ colCount);
            verseGrid.setNumColumns(colCount);
            verseGrid.setColumnWidth(columnWidth);
            verseAdapter.notifyDataSetChanged();
        }
        // Remembered so that onSaveInstanceState can store it.
        this.location = location;

        bookGrid.invalidate();
        chapterGrid.invalidate();
        verseGrid.invalidate();
        findViewById(R.id.navigationLinearLayout).invalidate();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_navigation);

    ActionBar actionbar = getActionBar();
    if (actionbar != null) {
      actionbar.setDisplayHomeAsUpEnabled(true);
    }

    // Walks from the resource to its body to its structure, stopping at any null, to look up the
    // "toc" anchor; toc stays null if any step is missing.
    Resource resource = ResourceManager.getInstance().getResource();
    ResourceStructure structure = null;
    ResourceLocation toc = null;
    if (resource != null) {
      ResourceBody body = resource.getBody();
      if (body != null) {
        structure = body.getStructure();
        if (structure != null) {
          toc = structure.getLocationByAnchor("toc");
        }
      }
    }

    // The screen starts with the book grid as the only visible grid.
    GridView bookGrid = findViewById(R.id.ntGridView);
    bookGrid.setVisibility(View.VISIBLE);
    GridView chapterGrid = findViewById(R.id.chapterGridView);
    chapterGrid.setVisibility(View.GONE);
    GridView verseGrid = findViewById(R.id.verseGridView);
    verseGrid.setVisibility(View.GONE);

    // The activity is passed twice to each adapter, being both a Context and a
    // LocationSelectionListener.
    bookAdapter = new BookListAdapter(this, this);
    bookGrid.setAdapter(bookAdapter);
    chapterAdapter = new ChapterListAdapter(this, this);
    chapterGrid.setAdapter(chapterAdapter);
    verseAdapter = new VerseListAdapter(this, this);
    verseGrid.setAdapter(verseAdapter);

    final Button  bookButton = findViewById(R.id.bookButton);
    final Button  chapterButton = findViewById(R.id.chapterButton);
    final Button  verseButton = findViewById(R.id.verseButton);
    final Button tocButton = findViewById(R.id.tocButton);
    // Without a table of contents anchor, the button is hidden instead of being given a listener.
    if (toc == null) {
      tocButton.setVisibility(View.GONE);
    }
    else {
      tocButton.setOnClickListener(new TableOfContentsClickListener(this, toc));
    }

    bookButton.setOnClickListener((new BookButtonClickListener(this)));
    // The chapter listener gets the book button, and the verse listener gets both buttons above
    // it.
    chapterButton.setOnClickListener((new ChapterButtonClickListener(
      this, bookButton)));
    verseButton.setOnClickListener((new VerseButtonClickListener(
      this, bookButton, chapterButton)));

    // Setup that needs the saved state and the buttons is given to a global layout listener, so it
    // runs after the book grid's view tree has been laid out and views have real sizes.
    bookGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ReferenceLayoutListener (
      this, bookGrid, savedInstanceState, bookButton, chapterButton, verseButton
    ));
  }

  /** Handle selection of an option menu item. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // Up finishes this screen and navigates to its parent intent; other items go to the default
      // handler.
      case android.R.id.home:
        finish();
        navigateUpTo(getParentActivityIntent());
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a location that has been chosen is saved, under startOnReferenceKey.
    if (location != null) {
      outState.putSerializable(startOnReferenceKey, location);
    }
  }
}
