/*
 * Drives search on the sample through Robolectric activities. Each test starts from a freshly
 * loaded ReadingActivity. From there it either opens SearchActivity from the menu and types or
 * taps a query, or starts a lookup that answers in a popup over the reading view. Search results
 * arrive through the main looper, so waitFor polls a condition while idling the looper. The toast
 * count is taken before each search so that the new toast can be told apart from older ones. The
 * last tests call the search classes directly: the occurrence-to-verse convertor, PhraseQuery with
 * a within span, and queries against an oversized in-memory InvertedIndex.
 */
package com.quavaza.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.data.VersifiedWordLocation;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.search.util.OccurrenceNumbersAndBookChapterVerseConvertor;
import com.quavaza.search.util.PhraseQuery;
import com.quavaza.search.util.SearchQuery;
import com.quavaza.ui.android.activities.ReadingActivity;
import com.quavaza.ui.android.activities.SearchActivity;
import com.quavaza.ui.android.views.GreekKeyboardView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 5: search on the sample, as a user does it. The search screen takes typed text (Enter) or
 * the Greek keyboard and takes the reading view to the first hit; a lookup from the reading view
 * lists the hits' verses in its info popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real, as the popup's size rests on it
public class SearchTest {
	/**
	 * Rebuilt for each test by start. openSearch pauses and stops it, and backToReading brings it
	 * back with the search screen's intent.
	 */
	ActivityController<ReadingActivity> reading;

	/** Lets background tasks run and their results reach the main thread until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 seconds. Idling the looper lets posted results
		// run, which is what most conditions wait for.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a condition that turned true during the last round still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	@Before
	public void start() throws Exception {
		// The app's statics outlive a test here: start without the last test's resource, and run
		// background tasks at once
		ResourceManager.getInstance().unload();
		// Runs AsyncTask work on the calling thread, so only the results posted to the main looper
		// remain to be idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage reports mounted and the broadcast announces it before the reading view is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
		shadowOf(Looper.getMainLooper()).idle();
		reading = Robolectric.buildActivity(ReadingActivity.class).setup();
		// The reading view counts as ready once the view below its label has been laid out with a
		// height.
		waitFor(() -> reading.get().findViewById(R.id.formattedTextComponentBelowLabel).getHeight() > 0);
	}

	/** The reference label in the reading view's action bar. */
	String label() {
		// Concatenating turns a null title into the text "null" instead of throwing.
		return "" + shadowOf(reading.get()).getOptionsMenu().findItem(R.id.textNavigationFromMenu).getTitle();
	}

	ResourceLocation location() {
		// The location lives in the application's shared state, so searches that move it can be
		// seen here without the reading view.
		return BibleApplication.getInstance().getStateData().getLocation();
	}

	/** Opens the search screen from the reading view's menu. */
	ActivityController<SearchActivity> openSearch() {
		// Clicking only records the started intent; the test builds SearchActivity from it and
		// stops the reading view the way the system would.
		shadowOf(reading.get()).clickMenuItem(R.id.searchFromMenu);
		Intent intent = shadowOf(reading.get()).getNextStartedActivity();
		reading.pause().stop();
		return Robolectric.buildActivity(SearchActivity.class, intent).setup();
	}

	/** Waits for the search's toast and returns it. */
	String toast(int shown) throws InterruptedException {
		// The caller passes the count taken before the search, so an earlier toast cannot satisfy
		// the wait.
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types a query into the search screen and presses Enter; returns the toast. */
	String typeAndEnter(SearchActivity search, String query) throws InterruptedException {
		EditText field = (EditText) search.findViewById(R.id.searchText);
		field.setText(query);
		int shown = ShadowToast.shownToastCount();
		// A full Enter press, key down then key up, as a hardware keyboard sends it.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return toast(shown);
	}

	/** Brings the reading view back as the search screen's intent does, and waits for its label. */
	void backToReading(SearchActivity search, String label) throws InterruptedException {
		// A search with a hit starts the reading view. Its intent is replayed on the existing
		// controller through newIntent and the restart lifecycle.
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(ReadingActivity.class.getName(), intent.getComponent().getClassName());
		reading.newIntent(intent).restart().start().resume();
		// The label changes only after the view is back, so the test waits for the expected
		// reference.
		waitFor(() -> label.equals(label()));
	}

	PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A lookup from the reading view; returns the text of its info popup, which shows it whole. */
	String lookup(String query) throws InterruptedException {
		// A lookup opens a new popup, and comparing against the previous one shows when it has
		// appeared.
		PopupWindow before = popup();
		SearchActivity.startSearch(query, reading.get(), false);
		waitFor(() -> popup() != before);
		PopupWindow popup = popup();
		EditText text = (EditText) popup.getContentView().findViewById(R.id.autoInfoEditText);
		// Measures the text at the popup's exact width with an unspecified height, so its full
		// height can be compared with the popup's.
		text.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY), 0);
		assertTrue("the popup cuts its text off", text.getMeasuredHeight() <= popup.getHeight());
		// Line breaks become | so a whole list compares as one string, for example 3 hits:|Genesis
		// 2:8|Genesis 2:10|Genesis 2:15.
		return text.getText().toString().replace('\n', '|');
	}

	@Test
	public void termTakesTheReadingViewToTheFirstHit() throws Exception {
		SearchActivity search = openSearch().get();
		// The toast counts every hit, and the location jumps to the first one in verse order.
		assertEquals("3 hits for Eden", typeAndEnter(search, "Eden"));
		VersifiedWordLocation hit = (VersifiedWordLocation) location();
		assertEquals("Genesis 2:8", hit.getVerse().toString());
		backToReading(search, "Genesis 2:8");
	}

	@Test
	public void lookupsListTheRightVerses() throws Exception {
		// A copy to compare against at the end, since lookups must not move the reading location.
		ResourceLocation start = (ResourceLocation) location().clone();
		assertEquals("3 hits:|Genesis 2:8|Genesis 2:10|Genesis 2:15", lookup("eden"));
		// A quoted phrase matches its words in order: once in Genesis 1:1 and twice in John.
		assertEquals("3 hits:|Genesis 1:1|John 1:1|John 1:2", lookup("\"in the beginning\""));
		// A phrase does not match its words out of order
		int shown = ShadowToast.shownToastCount();
		// With no hits a lookup shows a toast rather than a popup, so the test waits on the toast
		// count instead.
		SearchActivity.startSearch("\"beginning the in\"", reading.get(), false);
		assertEquals("No hits for \"beginning the in\"", toast(shown));
		// An and keeps only the verses that hold both words.
		assertEquals("1 hit:|Genesis 2:10", lookup("eden and river"));
		// Genesis 2:14 names two rivers, each within 2 verses of Eden in 2:15
		assertEquals("3 hits:|Genesis 2:10|Genesis 2:14", lookup("eden and river within 2 verses"));
		assertEquals("2 hits:|Genesis 2:11|Genesis 2:13", lookup("Pishon or Gihon"));
		// Parentheses group or-clauses inside an and.
		assertEquals("2 hits:|Genesis 1:2|John 1:32", lookup("(spirit or breath) and (waters or dove)"));
		// A * inside the phrase lets other words come between God's and waters.
		assertEquals("1 hit:|Genesis 1:2", lookup("\"God's * waters\""));
		// None of the lookups above moved the location.
		assertEquals(start, location());

		// One tap on the popup goes to the first hit
		View text = popup().getContentView().findViewById(R.id.autoInfoEditText);
		// A down and an up 50 ms apart at one point make a tap on the popup's text.
		long now = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Waits until the location becomes a word location, which the jump to the first hit sets.
		waitFor(() -> location() instanceof VersifiedWordLocation);
		assertEquals("Genesis 1:2", ((VersifiedWordLocation) location()).getVerse().toString());
	}

	/** Touches the keys with these labels on the search screen's keyboard. */
	static void press(SearchActivity search, String... labels) {
		// Keys are found by label and touched at their centre plus the view's padding, because key
		// coordinates are relative to the keyboard's content area.
		GreekKeyboardView keyboard = (GreekKeyboardView) search.findViewById(R.id.greekKeyboard);
		for (String label : labels) {
			for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
				// There is no break, so every key carrying the label is pressed.
				if (label.equals(key.label.toString())) {
					// Integer division: a key 40 wide at x 100 is touched at 120 plus the left
					// padding.
					float x = key.x + key.width / 2 + keyboard.getPaddingLeft();
					float y = key.y + key.height / 2 + keyboard.getPaddingTop();
					long now = SystemClock.uptimeMillis();
					keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
					keyboard.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
				}
			}
		}
	}

	@Test
	public void greekFormTypedOnTheGreekKeyboard() throws Exception {
		ActivityController<SearchActivity> screen = openSearch();
		int shown = ShadowToast.shownToastCount();
		// 123 switches to the layout with the or key. After recreation, αβγ switches back to the
		// letters, which only works if the auxiliary layout survived.
		press(screen.get(), "λ", "ο", "γ", "ο", "ς", "123", "or");
		// The text and the auxiliary keyboard survive the screen's recreation
		screen.recreate();
		press(screen.get(), "αβγ", "φ", "ω", "ς", "Search");
		// The or key adds its own spaces, so the field reads λογος or φως.
		assertEquals("λογος or φως", ((EditText) screen.get().findViewById(R.id.searchText)).getText().toString());
		// The Search key starts the search just as Enter does, and the first hit in verse order is
		// John 1:1.
		assertEquals("6 hits for λογος or φως", toast(shown));
		assertEquals("John 1:1", ((VersifiedWordLocation) location()).getVerse().toString());
		backToReading(screen.get(), "John 1:1");
	}

	@Test
	public void noHitsOrNoQueryLeaveTheLocation() throws Exception {
		ResourceLocation start = (ResourceLocation) location().clone();
		SearchActivity search = openSearch().get();
		// An empty query fails to parse with status -7, and the toast reports that status instead
		// of searching.
		assertEquals("No hits for unicorn", typeAndEnter(search, "unicorn"));
		assertEquals("Cannot search for \"\" (status -7)", typeAndEnter(search, ""));
		assertEquals(-7, SearchQuery.parse("").getParsingStatus());
		assertEquals(start, location());
		// Neither failure starts the reading view.
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}

	/** The verse of an occurrence in the sample's index. */
	static String verse(int occurrence) {
		VersifiedWordLocation location = new VersifiedWordLocation();
		// fillLocation fills the location for an occurrence number; only its verse is used here.
		SearchIndexManager.getInstance().getConvertor().fillLocation(occurrence, location);
		return location.getVerse().toString();
	}

	@Test
	public void aBookEndsWhereTheNextStartsAndTheLastAfterItsLastWord() {
		OccurrenceNumbersAndBookChapterVerseConvertor convertor = SearchIndexManager.getInstance().getConvertor();
		// Starting from occurrence 0, the end of Genesis is the first occurrence after it, which
		// is John's first word.
		int genesisEnd = convertor.getBookEndOccurrence(0);
		assertEquals("John 1:1", verse(genesisEnd));
		// For the last book the end is one past its last word, so johnEnd - 1 lies in John 1:51.
		int johnEnd = convertor.getBookEndOccurrence(genesisEnd);
		assertEquals("John 1:51", verse(johnEnd - 1));
		// The last word's occurrence range also ends at johnEnd - 1.
		assertEquals(johnEnd - 1, convertor.getOccurrenceEnd(convertor.findWordIndex(johnEnd - 1)));
	}

	@Test
	public void aWithinClauseWidensAPhrase() throws Exception {
		SearchIndexManager manager = SearchIndexManager.getInstance();
		// Its words in order, within that many words: "in the beginning" has "in" and "beginning"
		int[][] hits = new PhraseQuery("in beginning", true, false, 3).search(manager.getIndex(),
				new PostingMerger(manager.getConvertor()));
		// Each hit row starts with an occurrence number, which verse turns into a reference.
		assertEquals("Genesis 1:1 John 1:1 John 1:2", verse(hits[0][0]) + " " + verse(hits[1][0]) + " " + verse(hits[2][0]));
		// A within clause in the query text gives the lookup the same three verses.
		assertEquals("3 hits:|Genesis 1:1|John 1:1|John 1:2", lookup("\"in beginning\" within 3 words"));
	}

	/** A term, an 'and', an 'or' and a phrase, each too big for an index, still search the sample's. */
	@Test
	public void aQueryTooBigForOneIndexStillSearchesAnother() throws Exception {
		// 80000 occurrences of light and 40000 each of the and waters, more than a query can take
		// from one index.
		InvertedIndex big = new InvertedIndex();
		for (int n = 0; n < 80000; n++) {
			big.add("light", n);
			if (n < 40000) {
				big.add("the", n);
				big.add("waters", n);
			}
		}
		SearchIndexManager manager = SearchIndexManager.getInstance();
		// One merger serves both indexes and every query below.
		PostingMerger merger = new PostingMerger(manager.getConvertor());
		// A term, an and of two words, an or, and a phrase combined with a word.
		for (String text : new String[] {"light", "the waters", "light or waters", "\"the waters\" God"}) {
			SearchQuery query = SearchQuery.parse(text);
			// Against the big index the search returns null and sets status -9. The same query
			// object then searches the sample's index and matches a freshly parsed query, so the
			// failure leaves it usable.
			assertEquals(null, query.search(big, merger));
			assertEquals(-9, query.getParsingStatus());
			int[][] hits = SearchQuery.parse(text).search(manager.getIndex(), merger);
			assertTrue(text, hits.length > 0);
			assertArrayEquals(text, hits, query.search(manager.getIndex(), merger));
		}
	}
}
