/*
 * Gives no verdict and only shows what starts up. It mounts storage the way the system does,
 * launches the activity the manifest names as launcher, and waits until the reading component has
 * lines. It then writes a screenshot and prints the menu's reference title and each row's text.
 * Native graphics mode makes the drawn bitmap hold real pixels.
 */
package com.quavaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.quavaza.androidbible.R;
import com.quavaza.data.display.LayoutElement;
import com.quavaza.data.display.LineBuilder;
import com.quavaza.data.display.TextColumn;
import com.quavaza.data.display.TextElement;
import com.quavaza.ui.android.views.FormattedTextComponent;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a user does, on a phone-sized screen, and shows what comes up: saves the
 * screen to target/screen.png and prints the action bar's reference label and the text lines.
 * Not part of the test suite; run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();

		// The host's part: external storage gets mounted and the system says so
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The broadcast carries the storage directory as its data URI, as the system's own does.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		// Delivers the queued broadcast on the main looper before any activity starts.
		shadowOf(Looper.getMainLooper()).idle();

		// The launcher activity named in the manifest
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher is resolved from the manifest, so the harness starts the same activity a
		// launcher tap would without naming it.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		FormattedTextComponent text = (FormattedTextComponent) activity.findViewById(R.id.formattedTextComponentBelowLabel);

		// Let the loads on background threads finish and their results reach the screen
		int quiet = 0;
		// Polls every 50 ms, at most 200 times, which is about 10 s. It stops once rows are seen
		// on 5 checks in a row, and a check without rows resets the count. Rows first seen on
		// check 8 end the loop after check 12.
		for (int i = 0; i < 200 && quiet < 5; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			TextColumn lines = text.getDisplayLines();
			quiet = (lines != null && lines.getRows().size() > 0) ? quiet + 1 : 0;
		}

		View screen = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view, so the whole window, action bar included, is
		// captured.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, which is the project root when
		// run through Maven.
		OutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");

		Menu menu = shadowOf(activity).getOptionsMenu();
		// The menu is null if it was never created; otherwise the item's title is the reference
		// label.
		System.out.println("Reference: " + (menu == null ? null : menu.findItem(R.id.textNavigationFromMenu).getTitle()));
		TextColumn lines = text.getDisplayLines();
		for (int i = 0; lines != null && i < lines.getRows().size(); i++) {
			StringBuilder line = new StringBuilder();
			for (Object item : ((LineBuilder) lines.getRows().get(i)).getItems()) {
				if (item instanceof TextElement)
					line.append(((TextElement) item).getText());
				// A positive gap means space after an item, so one blank is added unless the line
				// is empty or already ends in one. trim then drops a trailing blank.
				if (((LayoutElement) item).getGap() > 0 && line.length() > 0 && line.charAt(line.length() - 1) != ' ')
					line.append(' ');
			}
			System.out.println("| " + line.toString().trim());
		}
	}
}
