/*
 * Robolectric tests of the reading view on the sample: paging by taps at the edges, the reference
 * label, cross references, popups for notes and lexemes, long-press search and back handling,
 * along with some layout classes used directly. start resets the app's statics before each test,
 * makes async tasks run on the calling thread, and builds a fresh reading view; reset clears the
 * purchase flag afterwards. touch sends down and up events to the text view and advances the main
 * looper's clock in between, so tap and long-press handling fire. find hit-tests a grid of points
 * on the laid-out column to locate an element. Location and text options live in the application's
 * state data, which the tests read and sometimes write directly.
 */
package com.quavaza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.data.css.PropertiesManager;
import com.quavaza.data.css.RuleCollector;
import com.quavaza.data.css.TagAndClass;
import com.quavaza.data.display.DisplayLineOptions;
import com.quavaza.data.display.ElementHit;
import com.quavaza.data.display.ImageItem;
import com.quavaza.data.display.LayoutElement;
import com.quavaza.data.display.LineBuilder;
import com.quavaza.data.display.Margins;
import com.quavaza.data.display.ResourceHolder;
import com.quavaza.data.display.TextColumn;
import com.quavaza.data.display.TextElement;
import com.quavaza.data.display.VerseElement;
import com.quavaza.data.resources.ResourceStructure;
import com.quavaza.data.resources.locations.BitsetIndexLocation;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.storage.StorageManager;
import com.quavaza.ui.android.activities.AboutActivity;
import com.quavaza.ui.android.activities.NavigationActivity;
import com.quavaza.ui.android.activities.ReadingActivity;
import com.quavaza.ui.android.activities.StoreActivity;
import com.quavaza.ui.android.views.FormattedTextComponent;
import com.quavaza.ui.text.FontStyle;
import com.quavaza.ui.text.TextFlowLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.css.sac.InputSource;

/**
 * Issue 3: reading the sample on a phone-sized screen, with real touches on the text. The sample
 * starts at Genesis 1 (after a table of contents page); John 1:1 links to Genesis 1:1, "Spirit" in
 * Genesis 1:2 carries an auxiliary note, and John 1's Greek words carry search forms and lexemes.
 * Background loads run at once here, so each touch has its result when it returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {
	/**
	 * Set again by start before every test, together with the text view below.
	 */
	ReadingActivity activity;
	FormattedTextComponent text;

	@Before
	public void start() {
		// the app's statics outlive a test here (not a process): start without the last test's resource
		ResourceManager.getInstance().unload();
		// navigatingAway is a static of the reading view, so it is set back to false before a new
		// activity reads it; otherwise a menu screen opened by an earlier test would carry over.
		ReflectionHelpers.setStaticField(ReadingActivity.class, "navigatingAway", false);
		// Running async task work directly on the calling thread makes background loads finish
		// before the call that started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
		idle();
		// setup takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(ReadingActivity.class).setup().get();
		text = (FormattedTextComponent) activity.findViewById(R.id.formattedTextComponentBelowLabel);
		// A second idle runs work posted during setup, so the column is laid out before a test
		// reads it.
		idle();
	}

	@After
	public void reset() {
		// isPurchased is a static flag that one test sets; clearing it keeps the store button
		// visible for the tests that follow.
		BibleApplication.isPurchased = false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The reference label in the action bar. */
	String label() {
		// Concatenating with "" turns a null title into "null" rather than throwing.
		return "" + shadowOf(activity).getOptionsMenu().findItem(R.id.textNavigationFromMenu).getTitle();
	}

	ResourceLocation location() {
		return BibleApplication.getInstance().getStateData().getLocation();
	}

	TextColumn column() {
		return text.getDisplayLines();
	}

	/** The words of the screen's first line. */
	String firstLine() {
		StringBuilder line = new StringBuilder();
		// Only the first row's text elements are joined with spaces; verse markers and other items
		// without text are skipped.
		for (Object item : ((LineBuilder) column().getRows().get(0)).getItems())
			if (item instanceof TextElement)
				line.append(((TextElement) item).getText()).append(' ');
		return line.toString().trim();
	}

	/** A finger on the text at (x, y), lifted after holdMillis; the next touch comes 150 ms later, as quick taps do. */
	void touch(int x, int y, long holdMillis) {
		// Both events share the same down time, as one gesture's events do. The up event's time is
		// read after the hold, so the events show how long the finger stayed down.
		long down = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper clock by the hold lets the long-press callback posted on the down
		// event fire while the finger is still down.
		if (holdMillis > 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		text.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
	}

	void tap(Point p) {
		touch(p.x, p.y, 0);
	}

	void longTouch(Point p) {
		// The extra 100 ms past the platform's long-press timeout makes sure the press counts as
		// long.
		touch(p.x, p.y, ViewConfiguration.getLongPressTimeout() + 100);
	}

	void tapRightEdge() {
		// A point 8 px in from the edge at half height falls in the outer quarter, away from the
		// middle words that lexemeWord picks.
		touch(text.getWidth() - 8, text.getHeight() / 2, 0);
	}

	void tapLeftEdge() {
		touch(8, text.getHeight() / 2, 0);
	}

	/** The middle of the first element on screen, between the x bounds, that is wanted. */
	Point find(Predicate<LayoutElement> wanted, int minX, int maxX) {
		// Rows are scanned 4 px apart and columns 3 px apart, starting at minX. The first matching
		// hit wins, which makes it the topmost, then leftmost, match. The centre of its bounds is
		// returned so a tap lands inside it, and null means nothing on screen matched.
		for (int y = 2; y < text.getHeight(); y += 4)
			for (int x = minX; x < maxX; x += 3) {
				ElementHit hit = column().hitTest(new Point(x, y));
				if (hit != null && wanted.test(hit.getElement()))
					return new Point(hit.getBounds().centerX(), hit.getBounds().centerY());
			}
		return null;
	}

	Point find(Predicate<LayoutElement> wanted) {
		return find(wanted, 0, text.getWidth());
	}

	/** A word with a lexeme, in the middle half of the screen (the outer quarters page). */
	Point lexemeWord() {
		// For a width w, the scan runs from w/4 + 4 to 3w/4 - 4, keeping 4 px clear of both outer
		// quarters.
		return find(e -> e instanceof TextElement && ((TextElement) e).translate("lexeme") != null,
				text.getWidth() / 4 + 4, text.getWidth() * 3 / 4 - 4);
	}

	static boolean isLink(LayoutElement e, boolean auxiliary) {
		// Only resource holders that carry a resource count as links.
		if (!(e instanceof ResourceHolder) || ((ResourceHolder) e).getResource() == null)
			return false;
		ResourceLocation start = ((ResourceHolder) e).getResource().getStartLocation();
		// A link is auxiliary when its target starts at a BitsetIndexLocation of type 2. With
		// auxiliary false, every other target counts, including other bitset types.
		return auxiliary == (start instanceof BitsetIndexLocation && ((BitsetIndexLocation) start).getType() == 2);
	}

	static boolean hasText(LayoutElement e, String word) {
		// A prefix match, so "God" also finds an element whose text carries punctuation after the
		// word.
		return e instanceof TextElement && ((TextElement) e).getText().startsWith(word);
	}

	PopupWindow popup() {
		// The tests compare the returned window's identity with an earlier one to tell a newly
		// opened popup from the one before it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Saves a view as drawn, to target/name.png. */
	static void shot(View view, String name) throws Exception {
		// A view that was never laid out, such as a popup's content, is measured 360 px wide and
		// as tall as it wants, then laid out, so it can be drawn.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// Bitmap.createBitmap rejects a zero height, hence at least 1.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		// A white background makes transparent areas come out white in the PNG.
		bitmap.eraseColor(0xFFFFFFFF);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory has to exist
		// there or the stream fails to open.
		try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	void shot(String name) throws Exception {
		shot(activity.getWindow().getDecorView(), name);
	}

	/** Goes to the table of contents page (before Genesis 1) and follows its link to a chapter. */
	void openFromContents(String chapter) {
		// One left tap reaches the contents page only from the start screen at Genesis 1, so this
		// must be called before any paging.
		tapLeftEdge();
		assertEquals("Contents", label());
		// chapter.split(" ")[0] is the book word, "John" for "John 1". The link's text must start
		// with it, and its target's toString must start with the whole chapter text.
		tap(find(e -> isLink(e, false) && hasText(e, chapter.split(" ")[0])
				&& ((ResourceHolder) e).getResource().getStartLocation().toString().startsWith(chapter)));
	}

	@Test
	public void startShowsGenesis1WithItsLabel() throws Exception {
		shot("reading-start");
		// With verse 0 the location holds the book and chapter only, and the label shows no verse
		// part.
		assertEquals(new BookChapterVerse(1, 1, 0), location());
		assertEquals("Genesis 1", label());
		assertEquals("Genesis 1", firstLine());
		assertTrue(column().getRows().size() > 5);
		// "beginning" is a word of verse 1, so finding it proves the text, not just the heading,
		// is on screen.
		assertNotNull("verse 1 is on screen", find(e -> hasText(e, "beginning")));
	}

	@Test
	public void pagingForwardThenBackReturnsToTheFirstScreen() throws Exception {
		// getFirstLineStart marks where the screen starts in the text; two pages forward and two
		// back must return to exactly that value.
		int first = column().getFirstLineStart();
		String firstWords = firstLine();
		tapRightEdge();
		shot("reading-next");
		assertNotEquals(first, column().getFirstLineStart());
		assertTrue(label(), label().startsWith("Genesis 1:"));
		// Paging updates the stored location as well as the label.
		assertTrue("the stored location follows", location() instanceof BookChapterVerse
				&& ((BookChapterVerse) location()).getVerse() > 1);
		tapRightEdge();
		assertTrue(label(), label().startsWith("Genesis 1:"));
		tapLeftEdge();
		tapLeftEdge();
		assertEquals(first, column().getFirstLineStart());
		assertEquals(firstWords, firstLine());
		assertEquals("Genesis 1", label());
		// before the first chapter is the table of contents, then the text goes on forward
		tapLeftEdge();
		shot("reading-contents");
		assertEquals("Contents", label());
		assertTrue(location() instanceof BitsetIndexLocation);
		tapRightEdge();
		// Paging forward from the contents page lands on the same first screen of Genesis 1.
		assertEquals(firstWords, firstLine());
	}

	@Test
	public void theLabelNamesTheVerseTheFirstLineEndsIn() {
		VerseElement marker = null;
		for (int page = 0; page < 10 && marker == null; page++) {
			tapRightEdge();
			// A verse marker at index 0 starts the line; only markers after the first item count,
			// and the last one in the row is kept. The outer loop tries up to 10 pages and stops
			// after the first page that has one.
			for (Object item : ((LineBuilder) column().getRows().get(0)).getItems())
				if (item instanceof VerseElement && ((LineBuilder) column().getRows().get(0)).getItems().indexOf(item) > 0)
					marker = (VerseElement) item;
		}
		assertNotNull("a verse starts within a first line", marker);
		// The label must name the verse that started last in the first line.
		assertEquals(marker.getVerse().toString(), label());
	}

	@Test
	public void theTextReflowsWhenTheFontSizeChanges() throws Exception {
		tapRightEdge();
		int rows = column().getRows().size();
		String verse = label();
		// The stored text options are changed directly, without the options screen; idle lets the
		// view pick up the change and reflow.
		BibleApplication.getInstance().getStateData().getTextOptions().setFontSize(16);
		idle();
		shot("reading-font16");
		assertTrue(column().getRows().size() > rows);
		// Reflowing keeps the same verse in the first line, so the label stays the same.
		assertEquals("the reflowed text keeps the first line's verse", verse, label());
		tapRightEdge();
		// The pattern accepts Genesis 1:6 up to 1:19, so the next page must still move forward
		// from there within the chapter.
		assertTrue(label(), label().matches("Genesis 1:([6-9]|1[0-9])"));
	}

	@Test
	public void crossReferencesLoadTheirTargetsAndKeepThePreviousLocation() throws Exception {
		// href="#john1" on the contents page
		openFromContents("John 1");
		// previousLocation is a private field, read by reflection. After following a link from the
		// contents page, it holds that page's bitset location, which the next assertion checks by
		// its structure point's name.
		ResourceLocation previous = ReflectionHelpers.getField(activity, "previousLocation");
		assertEquals("John 1", label());
		assertEquals(new BookChapterVerse(43, 1, 0), location());
		assertEquals("Contents", ResourceManager.getInstance().getResource().getBody().getStructure()
				.findStructurePoint(((BitsetIndexLocation) previous).getIndex()).getDisplayName());
		shot("reading-john1");
		// class BibleReference with startBook 1, startChapter 1, startVerse 1 at the end of John 1:1
		Point reference = find(e -> isLink(e, false));
		assertNotNull("the reference to Genesis 1:1 is on screen", reference);
		tap(reference);
		assertEquals(new BookChapterVerse(1, 1, 1), location());
		assertEquals("Genesis 1:1", label());
		// Following the reference moves previousLocation on to where the jump started, John 1.
		assertEquals(new BookChapterVerse(43, 1, 0), ReflectionHelpers.getField(activity, "previousLocation"));
		assertTrue(firstLine(), firstLine().startsWith("1 In the beginning"));
	}

	@Test
	public void aLocationTheResourceLacksLeavesTheLocationUnchanged() {
		int first = column().getFirstLineStart();
		// John 2, as a link to a verse or anchor outside the sample would ask for
		activity.loadLocation(new BookChapterVerse(43, 2, 1), true);
		idle();
		assertEquals(new BookChapterVerse(1, 1, 0), location());
		assertEquals("Genesis 1", label());
		// The stored location, the label and the screen's first line must all stay as they were.
		assertEquals(first, column().getFirstLineStart());
	}

	@Test
	public void anAuxiliaryNoteOpensItsPopup() throws Exception {
		// The window from before is kept so the check below can tell a newly opened popup apart
		// from it.
		PopupWindow before = popup();
		Point spirit = find(e -> isLink(e, true));
		assertNotNull("the note on Spirit (Genesis 1:2) is on screen", spirit);
		ResourceLocation at = location();
		tap(spirit);
		PopupWindow note = popup();
		assertNotSame(before, note);
		assertTrue(note.isShowing());
		// Tapping a note opens a popup only; the stored location stays where it was.
		assertEquals("no page turn, no load", at, location());
		FormattedTextComponent noteText = (FormattedTextComponent) note.getContentView().findViewById(R.id.formattedTextComponentForAuxiliaryPopup);
		StringBuilder words = new StringBuilder();
		boolean boxed = true;
		for (Object row : noteText.getDisplayLines().getRows())
			for (Object item : ((LineBuilder) row).getItems())
				if (item instanceof TextElement) {
					words.append(((TextElement) item).getText()).append(' ');
					// boxed stays true only if every text element in the note is boxed.
					boxed &= ((TextElement) item).isBoxed();
				}
		assertTrue(words.toString(), words.toString().startsWith("The Hebrew word rendered “Spirit” also means “wind” or “breath”."));
		assertTrue("the note's range is highlighted", boxed);
		// "Yahweh" belongs to a later note, so its absence shows the popup laid out only the
		// tapped note.
		assertFalse("only the first note is laid out", words.toString().contains("Yahweh"));
		shot(note.getContentView(), "reading-note");
	}

	@Test
	public void aMarkedWordInANoteLeavesTheRestOfTheNoteLinked() throws Exception {
		openFromContents("Genesis 2");
		tapRightEdge();
		Point god = find(e -> isLink(e, true) && hasText(e, "God"));
		assertNotNull("“God” after the marked “Yahweh” in Genesis 2:4 carries the note", god);
		tap(god);
		FormattedTextComponent note = (FormattedTextComponent) popup().getContentView().findViewById(R.id.formattedTextComponentForAuxiliaryPopup);
		// The note's first text element names the word the note belongs to.
		Object word = ((LineBuilder) note.getDisplayLines().getRows().get(0)).getItems().stream().filter(i -> i instanceof TextElement).findFirst().get();
		assertEquals("the note on Yahweh opens", "“Yahweh”", ((TextElement) word).getText());
	}

	@Test
	public void anImageTakesTheSizeItsStylesheetGives() throws Exception {
		// A 10 by 20 px PNG is written into the image directory, so loadImage can find dot.png
		// there by name.
		try (OutputStream out = new FileOutputStream(new File(StorageManager.getImageDir(), "dot.png"))) {
			Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		RuleCollector rules = new RuleCollector();
		org.w3c.flute.parser.Parser parser = new org.w3c.flute.parser.Parser();
		parser.setDocumentHandler(rules);
		// The Flute parser sends the stylesheet's rules to the collector, and PropertiesManager
		// then looks up values by tag and class.
		parser.parseStyleSheet(new InputSource(new StringReader("img.wide { width: 30px; } img.tall { height: 2em; }")));
		PropertiesManager css = new PropertiesManager(rules.getRules());
		TagAndClass wide = new TagAndClass("img", "wide"), tall = new TagAndClass("img", "tall");
		FontStyle style = new FontStyle(Typeface.SERIF, 32);
		Paint paint = new Paint();
		Drawable image = TextFlowLayout.loadImage("dot.png", css.findValueObject(wide, "height"), css.findValueObject(wide, "width"), style, paint);
		// Only the width is given, 30px, so the height follows the 10:20 shape: 30 × 20 / 10 = 60.
		assertEquals(30, image.getIntrinsicWidth());
		assertEquals(60, image.getIntrinsicHeight());
		image = TextFlowLayout.loadImage("dot.png", css.findValueObject(tall, "height"), css.findValueObject(tall, "width"), style, paint);
		// Only the height is given, 2em; with an em being 3/4 of the ascent, that makes 1.5 ×
		// ascent. The width then follows at half the height, from the 10:20 shape.
		int height = Math.round(Math.abs(paint.getFontMetrics().ascent) * 1.5f); // 2em, an em being 3/4 of the ascent
		assertEquals(height, image.getIntrinsicHeight());
		assertEquals(Math.round(height / 2f), image.getIntrinsicWidth());
		// the layout makes the image's item with the paint as the text left it, typeface and all
		assertEquals(Math.round(height / 2f), new ImageItem(paint, image, 0, 0).getWidth(), 0);
	}

	@Test
	public void aCharacterWiderThanTheLineTakesAPieceOfItsOwn() {
		Paint paint = new Paint();
		// The line is 20 wide with no margins.
		LineBuilder line = new LineBuilder(new DisplayLineOptions(20, 0, 1.0, new Margins(0, 0, 0, 0)), 0, paint);
		TextElement[] pieces = line.splitText(new TextElement("WW", (byte) 40, 0, Typeface.SERIF, paint));
		// Each W ends up in a piece of its own, so the second of the two pieces is just "W".
		assertEquals(2, pieces.length);
		assertEquals("W", pieces[1].getText());
	}

	@Test
	public void aJustifiedRowSpreadsOnlyItsOwnWords() {
		Paint paint = new Paint();
		List<Float> xs = new ArrayList<>();
		// This Canvas records the x of every drawText call instead of drawing, so the test can
		// compare word positions without reading pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint p) {
				xs.add(x);
			}
		};
		TextColumn column = new TextColumn();
		column.setMaxHeight(200);
		TextElement a = null;
		// Both rows hold the same two words: the first row uses justification 3 and the second
		// uses 0.
		for (int justification : new int[] {3, 0}) {
			LineBuilder row = new LineBuilder(new DisplayLineOptions(300, justification, 1.0, new Margins(0, 0, 0, 0)), 0, paint);
			row.addItem(a = new TextElement("a", (byte) 20, 0, Typeface.SERIF, paint));
			row.addItem(new TextElement("b", (byte) 20, 1, Typeface.SERIF, paint));
			column.addLine(row);
		}
		column.draw(canvas, paint);
		// Two rows of two words give four draws, in row order.
		assertEquals(4, xs.size());
		assertTrue("the first row is spread", xs.get(1) - xs.get(0) > 100);
		// In the second row, "b" starts a's width plus its gap after "a", within 1 px.
		assertEquals("the next row is not", a.getWidth() + a.getGap(), xs.get(3) - xs.get(2), 1);
	}

	@Test
	public void aWordWithALexemeShowsIt() throws Exception {
		openFromContents("John 1");
		Point word = lexemeWord();
		assertNotNull(word);
		// The lexeme is read from the element under the point before the tap, so the popup's text
		// can be compared with it.
		String lexeme = ((TextElement) column().hitTest(word).getElement()).translate("lexeme");
		ResourceLocation at = location();
		tap(word);
		EditText info = (EditText) popup().getContentView().findViewById(R.id.autoInfoEditText);
		assertEquals(lexeme, info.getText().toString());
		shot(popup().getContentView(), "reading-lexeme");
		// The lexeme must be one of the four the sample's John 1 words carry.
		assertTrue(lexeme, lexeme.matches("(λόγος \\(logos\\) word|θεός \\(theos\\) God|ζωή \\(zoe\\) life|φῶς \\(phos\\) light)"));
		// Showing a lexeme changes nothing about the stored location.
		assertEquals(at, location());
	}

	@Test
	public void aLongTouchOffersASearchWithTheStoreButtonOnlyWhileUnpaid() throws Exception {
		openFromContents("John 1");
		Point word = lexemeWord();
		TextElement element = (TextElement) column().hitTest(word).getElement();
		longTouch(word);
		PopupWindow search = popup();
		Button button = (Button) search.getContentView().findViewById(R.id.contextualPopupSearchButton);
		Button store = (Button) search.getContentView().findViewById(R.id.contextualPopupSearchMarketingButton);
		// The button offers the word's search form, its label, not its displayed text.
		assertEquals("the search form, not the text", "Search for: " + element.getLabel(), button.getText().toString());
		assertTrue(element.getLabel().matches("[α-ωῶό]+"));
		assertEquals(View.VISIBLE, store.getVisibility());
		shot(search.getContentView(), "reading-search-popup");
		// The store button closes the popup and asks for the store screen.
		store.performClick();
		assertFalse(search.isShowing());
		assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a plain word offers its text; a purchase (made here by the test) hides the store button
		BibleApplication.isPurchased = true;
		longTouch(find(e -> hasText(e, "darkness")));
		search = popup();
		button = (Button) search.getContentView().findViewById(R.id.contextualPopupSearchButton);
		assertTrue(button.getText().toString(), button.getText().toString().startsWith("Search for: darkness"));
		assertEquals(View.GONE, search.getContentView().findViewById(R.id.contextualPopupSearchMarketingButton).getVisibility());
		// the button runs a lookup: the popup closes and the hits' verses come up in the info popup
		button.performClick();
		assertFalse(search.isShowing());
		// The lookup's result can arrive later, so the loop polls up to 200 times, 25 ms apart,
		// until a popup other than the search one is the latest.
		for (int i = 0; i < 200 && popup() == search; i++) {
			Thread.sleep(25);
			idle();
		}
		assertNotSame(search, popup());
		String hits = ((EditText) popup().getContentView().findViewById(R.id.autoInfoEditText)).getText().toString();
		assertTrue(hits, hits.contains("John 1:5"));
	}

	@Test
	public void backAfterAMenuScreenWarnsOnceThenLeaves() {
		// Opening About from the menu counts as leaving for a menu screen. The first back then
		// shows the toast and keeps the activity open, and the second back finishes it.
		shadowOf(activity).clickMenuItem(R.id.aboutFromMenu);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onBackPressed();
		assertEquals("Hitting the back button again will exit the application.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theLabelOpensNavigationAsAMenuScreen() {
		assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.textNavigationFromMenu, 0));
		assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onBackPressed();
		// Opening navigation from the label counts as a menu screen too, so back shows the one
		// warning toast instead of leaving.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
	}

	String labelFor(ResourceLocation location) {
		BibleApplication.getInstance().getStateData().setLocation(location);
		// postUiUpdate rebuilds the label from the location just stored, without loading any text.
		activity.postUiUpdate();
		return label();
	}

	@Test
	public void theLabelNamesTheVerseOrTheStructurePoint() {
		ResourceStructure structure = ResourceManager.getInstance().getResource().getBody().getStructure();
		// ':0' is dropped, and then ' 0'
		assertEquals("Genesis 2", labelFor(new BookChapterVerse(1, 2, 0)));
		// With chapter and verse both 0, only the book name remains.
		assertEquals("John", labelFor(new BookChapterVerse(43, 0, 0)));
		assertEquals("Genesis 1:5", labelFor(new BookChapterVerse(1, 1, 5)));
		// a bit location at a verse's start, and inside it, names the verse
		int verse3 = structure.getStartBitOfVerse(new BookChapterVerse(1, 1, 3));
		assertEquals("Genesis 1:3", labelFor(new BitsetIndexLocation(verse3, 1)));
		// A bitset location 64 bits after verse 3's start bit still falls in verse 3 and is named
		// by it.
		assertEquals("Genesis 1:3", labelFor(new BitsetIndexLocation(verse3 + 64, 1)));
		// where no verse has started, the structure point is named
		ResourceLocation contents = structure.getLocationByAnchor("toc");
		assertEquals("Contents", labelFor(contents));
		// A location 64 bits past the contents page's start is still named after that structure
		// point.
		assertEquals("Contents", labelFor(new BitsetIndexLocation(((BitsetIndexLocation) contents).getIndex() + 64, 1)));
	}
}
