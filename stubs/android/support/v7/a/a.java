// Stand-in for the shrunken support library's action bar: hands on to the platform ActionBar.
package android.support.v7.a;

import android.app.ActionBar;

/**
 * Action bar of an activity.
 */
public class a {
	final ActionBar bar;

	a(ActionBar bar) {
		this.bar = bar;
	}

	/** Shows or hides the home button as an "up" button. */
	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Shows or hides the title. */
	public void b(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}
}
