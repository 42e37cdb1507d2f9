// Stand-in for the shrunken support library's activity base class: hands on to the platform Activity.
package android.support.v7.a;

import android.app.Activity;
import android.app.ActionBar;

/**
 * Activity base class of the app's screens.
 */
public class f extends Activity {

	/**
	 * @return the action bar of this activity, or null when it has none
	 */
	public a e() {
		ActionBar bar = getActionBar();
		return bar == null ? null : new a(bar);
	}
}
