/*
 * Robolectric tests that drive the display options screen from a running reading view, then check
 * the laid-out lines and the stored text options. Each test gets a reading controller from
 * NavigationTest's static helpers. change opens the options screen through the reading view's
 * menu, sets seek bars, and tears that screen down. It then restarts the reading view and waits
 * with show until the lines settle before reading them. The options sit in the application's
 * static state data, so the last test clears that state by reflection to force a reload, the way a
 * new start would.
 */
package com.quavaza.ui;

import static com.quavaza.ui.NavigationTest.choose;
import static com.quavaza.ui.NavigationTest.label;
import static com.quavaza.ui.NavigationTest.lines;
import static com.quavaza.ui.NavigationTest.navigate;
import static com.quavaza.ui.NavigationTest.open;
import static com.quavaza.ui.NavigationTest.show;
import static com.quavaza.ui.NavigationTest.start;
import static com.quavaza.ui.NavigationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.androidbible.R;
import com.quavaza.data.options.TextOptions;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.ui.android.activities.DisplayOptionsActivity;
import com.quavaza.ui.android.activities.NavigationActivity;
import com.quavaza.ui.android.activities.ReadingActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Font size, line spacing and margins from the display options screen, and how the reading view
 * reflows, on the sample and a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayOptionsTest {

	/**
	 * Casts the view with this id on the given screen; the callers here only pass the three seek
	 * bar ids.
	 */
	static SeekBar bar(Activity options, int id) {
		return (SeekBar) options.findViewById(id);
	}

	/** Moves the seek bars (-1 leaves one as it is), leaves the screen and waits for the reading view. */
	static List<String> change(ActivityController<ReadingActivity> reading, int font, int spacing, int margins) throws Exception {
		ActivityController<DisplayOptionsActivity> options = open(reading, R.id.displayOptionsTextViewFromMenu, DisplayOptionsActivity.class);
		// The two arrays pair up by index: font goes to the font size bar, spacing to line spacing
		// and margins to margins. For example, change(reading, -1, 2, -1) sets only the line
		// spacing bar, to 2.
		int[] ids = { R.id.fontSizeSeekBar, R.id.lineSpacingSeekBar, R.id.marginsSeekBar }, values = { font, spacing, margins };
		for (int i = 0; i < 3; i++)
			if (values[i] >= 0)
				bar(options.get(), ids[i]).setProgress(values[i]);
		// The options screen is paused, stopped and destroyed before the reading view comes back.
		// open left the reading view stopped, so restart and resume bring it back to lay the text
		// out with whatever the bars stored.
		options.pause().stop().destroy();
		reading.restart().resume();
		// The lines are read only after show sees them stay the same, so a layout that is still
		// loading is not compared.
		show(reading);
		return lines(reading.get());
	}

	static int words(List<String> lines) {
		// lines() already collapses whitespace to single spaces and trims, so each space marks one
		// word boundary.
		return String.join(" ", lines).split(" ").length;
	}

	@Test
	public void largerFontShowsFewerWordsFromTheSameVerse() throws Exception {
		ActivityController<NavigationActivity> navigation = navigate(start());
		choose(navigation.get(), "Genesis");
		choose(navigation.get(), "1");
		choose(navigation.get(), "6");
		ActivityController<ReadingActivity> reading = started(navigation.get());
		List<String> before = lines(reading.get());
		assertEquals("Genesis 1:6", label(reading.get()));
		assertTrue(before.get(0), before.get(0).startsWith("6 God said"));
		// The size before the change is kept, so the check below holds whatever the default size
		// is.
		int size = BibleApplication.getInstance().getStateData().getTextOptions().getFontSize();

		// 5 goes to the font size bar as its progress; line spacing and margins stay as they were.
		List<String> after = change(reading, 5, -1, -1);
		assertTrue(BibleApplication.getInstance().getStateData().getTextOptions().getFontSize() > size);
		// The same first verse with fewer words on screen means the text reflowed with bigger
		// glyphs rather than scrolled.
		assertTrue(words(after) + " < " + words(before), words(after) < words(before));
		assertEquals("Genesis 1:6", label(reading.get()));
		assertTrue(after.get(0), after.get(0).startsWith("6 God said"));
	}

	@Test
	public void marginsAndLineSpacingChangeTheLines() throws Exception {
		ActivityController<ReadingActivity> reading = start();
		List<String> before = lines(reading.get());

		// More space between lines: the same lines, fewer of them on the screen
		List<String> spaced = change(reading, -1, 2, -1);
		// More spacing must push lines off the bottom, so the count of lines on screen has to
		// drop.
		assertTrue(spaced.size() + " < " + before.size(), spaced.size() < before.size());
		// Spacing only moves lines apart and does not rewrap them, so the lines still on screen
		// must match the first ones of before, word for word.
		assertEquals(before.subList(0, spaced.size()), spaced);

		// Wider margins: shorter lines
		List<String> narrow = change(reading, -1, -1, 2);
		// The second line is compared because the start screen's first line is the short "Genesis
		// 1" heading, which fits either way. A narrower line starting at the same place in the
		// text must be shorter and a prefix of the wider one.
		assertTrue(narrow.get(1), narrow.get(1).length() < spaced.get(1).length() && spaced.get(1).startsWith(narrow.get(1)));
		assertEquals("Genesis 1", label(reading.get()));
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		// Only the side effect on the stored options matters here; the returned lines are dropped.
		change(start(), 0, 1, 2);
		TextOptions saved = BibleApplication.getInstance().getStateData().getTextOptions();

		// The next start reads the state data again
		ResourceManager.getInstance().unload();
		Field stateData = BibleApplication.class.getDeclaredField("stateData");
		Field initialized = BibleApplication.class.getDeclaredField("initialized");
		stateData.setAccessible(true);
		initialized.setAccessible(true);
		// stateData is static, so set takes null as its target; initialized belongs to the
		// application instance.
		stateData.set(null, null);
		initialized.set(BibleApplication.getInstance(), false);
		assertTrue(BibleApplication.getInstance().initialize());
		TextOptions loaded = BibleApplication.getInstance().getStateData().getTextOptions();
		// A new object holding the same value shows the options were read back, not just kept.
		assertTrue(loaded != saved);
		assertEquals(saved.getFontSize(), loaded.getFontSize());

		// A newly built options screen must show the reloaded 0, 1 and 2 on its bars, in the order
		// change set them.
		Activity options = Robolectric.buildActivity(DisplayOptionsActivity.class).setup().get();
		assertEquals(0, bar(options, R.id.fontSizeSeekBar).getProgress());
		assertEquals(1, bar(options, R.id.lineSpacingSeekBar).getProgress());
		assertEquals(2, bar(options, R.id.marginsSeekBar).getProgress());
	}
}
