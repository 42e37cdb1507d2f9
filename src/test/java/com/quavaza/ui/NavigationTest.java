/*
 * Robolectric tests for the navigation screen, plus the static helpers that the display options
 * tests also import. start brings the app up the way the platform would and returns a reading view
 * whose text has settled. open and navigate trigger a menu item, check the intent the reading view
 * asked to start, and build that screen from it. choose clicks buttons in whichever grid is
 * showing, and started builds the reading view that the navigation screen asked for. Every step
 * runs the main looper with idle because the activities post work to it, and the chosen location
 * lands in the application's static state data, where the next reading view reads it.
 */
package com.quavaza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.data.display.LayoutElement;
import com.quavaza.data.display.LineBuilder;
import com.quavaza.data.display.TextColumn;
import com.quavaza.data.display.TextElement;
import com.quavaza.data.resources.ResourceStructure;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.activities.NavigationActivity;
import com.quavaza.ui.android.activities.ReadingActivity;
import com.quavaza.ui.android.views.FormattedTextComponent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Choosing a book, chapter and verse (or the table of contents) from the reading view, on the
 * sample (Genesis 1-2, John 1) and a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

	/** Starts the app as the host does (storage mounted, then the launcher) and waits for the text. */
	static ActivityController<ReadingActivity> start() throws Exception {
		// The resource manager is a static singleton: a resource of an earlier test is let go.
		ResourceManager.getInstance().unload();
		// Storage is set to mounted before the broadcast goes out, so a receiver that checks the
		// storage state sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
			Uri.fromFile(Environment.getExternalStorageDirectory())));
		// Lets the broadcast's receivers run on the main looper before the reading view is built.
		idle();
		// setup takes the activity through create, start and resume; show then waits for the text
		// to load.
		return show(Robolectric.buildActivity(ReadingActivity.class).setup());
	}

	/** Waits until the reading view's label and lines stop changing (loads run on other threads). */
	static ActivityController<ReadingActivity> show(ActivityController<ReadingActivity> reading) throws Exception {
		String seen = null;
		// The loop polls at most 300 times, 20 ms apart (about six seconds), and stops once the
		// label and lines have stayed the same and non-empty five times in a row. On a timeout it
		// still returns, and the caller's assertions fail instead.
		for (int i = 0, same = 0; i < 300 && same < 5; i++) {
			Thread.sleep(20);
			idle();
			// Label and lines are joined into one string, so a change in either one resets the
			// count.
			String now = label(reading.get()) + lines(reading.get());
			// An empty screen resets the count, so a view that has not loaded yet is never taken
			// as settled, even if it stays empty.
			same = now.equals(seen) && !lines(reading.get()).isEmpty() ? same + 1 : 0;
			seen = now;
		}
		return reading;
	}

	static void idle() {
		// Runs the tasks already queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The reference label in the action bar. */
	static String label(Activity reading) {
		// The title of the navigation menu item is the reference the action bar shows, such as
		// "Genesis 1" or "John 1:14".
		return String.valueOf(shadowOf(reading).getOptionsMenu().findItem(R.id.textNavigationFromMenu).getTitle());
	}

	/** The lines the reading view lays out, as text. */
	static List<String> lines(Activity reading) {
		// getDisplayLines is the column of laid-out rows; it can be null before any layout, which
		// the loop below allows for.
		TextColumn column = ((FormattedTextComponent) reading.findViewById(R.id.formattedTextComponentBelowLabel)).getDisplayLines();
		List<String> result = new ArrayList<String>();
		// A null column gives an empty list, and show treats an empty list as not loaded yet.
		for (int i = 0; column != null && i < column.getRows().size(); i++) {
			StringBuilder line = new StringBuilder();
			// Rows hold text elements and other layout elements. Only text is kept, but any item
			// with a positive gap adds a space, so words separated by a gap or by a non-text
			// element with a gap stay apart.
			for (Object item : ((LineBuilder) column.getRows().get(i)).getItems()) {
				if (item instanceof TextElement)
					line.append(((TextElement) item).getText());
				if (((LayoutElement) item).getGap() > 0)
					line.append(' ');
			}
			// Collapsing runs of whitespace and trimming makes rows compare as plain strings such
			// as "6 God said …", whatever the gaps were.
			result.add(line.toString().replaceAll("\\s+", " ").trim());
		}
		return result;
	}

	/** Opens a screen from the reading view's menu item, as a user does. */
	static <T extends Activity> ActivityController<T> open(ActivityController<ReadingActivity> reading, int item, Class<T> screen) {
		// performIdentifierAction must report the item as handled, and the recorded intent must
		// name the expected screen.
		assertTrue(shadowOf(reading.get()).getOptionsMenu().performIdentifierAction(item, 0));
		Intent intent = shadowOf(reading.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The reading view is paused and stopped, as the platform does when another screen covers
		// it; callers resume or restart it later.
		reading.pause().stop();
		// Building the screen from the recorded intent hands it any extras the reading view put
		// there.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	static ActivityController<NavigationActivity> navigate(ActivityController<ReadingActivity> reading) {
		return open(reading, R.id.textNavigationFromMenu, NavigationActivity.class);
	}

	/** Clicks the button with this text in the grid that shows. */
	static void choose(Activity navigation, String text) {
		// The three grids are tried in this order and only visible ones are searched, so the same
		// text, such as "1", hits whichever grid is showing. The first match is clicked and the
		// search stops there.
		for (int id : new int[] { R.id.ntGridView, R.id.chapterGridView, R.id.verseGridView }) {
			GridView grid = (GridView) navigation.findViewById(id);
			for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getChildCount(); i++) {
				if (((Button) grid.getChildAt(i)).getText().toString().equals(text)) {
					assertTrue(grid.getChildAt(i).performClick());
					idle();
					return;
				}
			}
		}
		// Reached only when no visible grid has a button with exactly this text.
		throw new AssertionError("no button " + text);
	}

	static List<String> grid(Activity navigation, int id) {
		GridView grid = (GridView) navigation.findViewById(id);
		List<String> texts = new ArrayList<String>();
		// A hidden grid gives an empty list. Only buttons that exist as child views are read.
		for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getChildCount(); i++)
			texts.add(((Button) grid.getChildAt(i)).getText().toString());
		return texts;
	}

	static int count(Activity navigation, int id) {
		// Uses the adapter's count, so items that have no child view yet are counted too, unlike
		// grid().
		return ((GridView) navigation.findViewById(id)).getAdapter().getCount();
	}

	static String text(Activity activity, int id) {
		// Newlines become spaces, so a button text set over two lines compares as one, as in "Book
		// Genesis".
		return ((TextView) activity.findViewById(id)).getText().toString().replace('\n', ' ');
	}

	/** The reading view started by the navigation screen, as the platform would start it. */
	static ActivityController<ReadingActivity> started(Activity navigation) throws Exception {
		// Under Robolectric the navigation screen only records the intent; the reading view is
		// built here from that intent.
		Intent intent = shadowOf(navigation).getNextStartedActivity();
		assertEquals(ReadingActivity.class.getName(), intent.getComponent().getClassName());
		return show(Robolectric.buildActivity(ReadingActivity.class, intent).setup());
	}

	@Test
	public void bookChapterVerseLandsOnTheVerse() throws Exception {
		ActivityController<ReadingActivity> reading = start();
		assertEquals("Genesis 1", label(reading.get()));
		NavigationActivity navigation = navigate(reading).get();

		// The book grid lists the sample's books; the chapter and verse buttons wait
		assertEquals("[Genesis, John]", grid(navigation, R.id.ntGridView).toString());
		assertTrue(grid(navigation, R.id.chapterGridView).isEmpty());
		assertEquals("Book", text(navigation, R.id.bookButton).trim());
		// The chapter button stays disabled until a book has been chosen.
		assertTrue(!navigation.findViewById(R.id.chapterButton).isEnabled());

		choose(navigation, "Genesis");
		assertEquals("Book Genesis", text(navigation, R.id.bookButton));
		assertEquals("[1, 2]", grid(navigation, R.id.chapterGridView).toString());
		choose(navigation, "2");
		assertEquals("Chapter 2", text(navigation, R.id.chapterButton));
		// count reads the adapter, so all 25 verses of Genesis 2 count even if not every button is
		// laid out.
		assertEquals(25, count(navigation, R.id.verseGridView));

		// The Book button steps back to the books, the Chapter button to the chapters
		navigation.findViewById(R.id.bookButton).performClick();
		idle();
		assertEquals("[Genesis, John]", grid(navigation, R.id.ntGridView).toString());
		assertEquals("Chapter", text(navigation, R.id.chapterButton).trim());
		choose(navigation, "John");
		choose(navigation, "1");
		assertEquals("1", grid(navigation, R.id.verseGridView).get(0));
		// The Chapter button goes back to John's chapter list, which holds only chapter 1 in the
		// sample.
		navigation.findViewById(R.id.chapterButton).performClick();
		idle();
		assertEquals("[1]", grid(navigation, R.id.chapterGridView).toString());
		choose(navigation, "1");
		choose(navigation, "14");

		// The chosen verse is stored, and the reading view shows it from its first line
		assertEquals(new BookChapterVerse(43, 1, 14), BibleApplication.getInstance().getStateData().getLocation());
		ReadingActivity shown = started(navigation).get();
		assertEquals("John 1:14", label(shown));
		// The reading view opens with verse 14 as its first line, not at the chapter's start.
		assertTrue(lines(shown).get(0), lines(shown).get(0).startsWith("14 The Word became flesh"));
	}

	@Test
	public void contentsButtonOnlyWithToc() throws Exception {
		ActivityController<ReadingActivity> reading = start();
		// The structure's private anchor table is swapped by reflection, so the same loaded
		// resource can be tested both without and with a toc anchor.
		ResourceStructure structure = ResourceManager.getInstance().getResource().getBody().getStructure();
		Field field = ResourceStructure.class.getDeclaredField("anchorNamesToLocationsHash");
		field.setAccessible(true);
		Hashtable<?, ?> anchors = (Hashtable<?, ?>) field.get(structure);

		// Without a toc anchor there is no Contents button
		field.set(structure, new Hashtable<Object, Object>());
		// With an empty anchor table, the navigation screen is built with its Contents button
		// gone.
		assertEquals(View.GONE, navigate(reading).get().findViewById(R.id.tocButton).getVisibility());
		// The original table goes back, so the rest of the test sees the resource as loaded.
		field.set(structure, anchors);

		// With it, the button opens the reading view there
		reading.start().resume();
		NavigationActivity navigation = navigate(reading).get();
		View toc = navigation.findViewById(R.id.tocButton);
		assertEquals(View.VISIBLE, toc.getVisibility());
		assertTrue(toc.performClick());
		// Clicking Contents stores the toc anchor's location in the state data before any reading
		// view starts.
		assertEquals(structure.getLocationByAnchor("toc"), BibleApplication.getInstance().getStateData().getLocation());
		ReadingActivity shown = started(navigation).get();
		assertEquals("Contents", label(shown));
		assertEquals("Contents", lines(shown).get(0));
	}

	@Test
	public void selectionSurvivesRecreation() throws Exception {
		ActivityController<NavigationActivity> navigation = navigate(start());
		choose(navigation.get(), "Genesis");
		choose(navigation.get(), "1");
		// recreate destroys the screen and builds it again from its saved state. The chosen book,
		// chapter and the grid that shows must all come back from that state.
		navigation.recreate();
		idle();
		Activity again = navigation.get();
		assertEquals("Book Genesis", text(again, R.id.bookButton));
		assertEquals("Chapter 1", text(again, R.id.chapterButton));
		assertEquals(View.GONE, again.findViewById(R.id.ntGridView).getVisibility());
		// With Genesis 1 chosen, the book grid is hidden and the verse grid holds 31 verses.
		assertEquals(31, count(again, R.id.verseGridView));

		// Up leaves for the reading view
		assertTrue(shadowOf(again).clickMenuItem(android.R.id.home));
		assertTrue(again.isFinishing());
	}
}
