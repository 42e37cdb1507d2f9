// Stand-in for the shrunken support library's NavUtils: hands on to the platform Activity.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Navigation to an activity's parent.
 */
public class ad {

	/** Goes up to the parent activity named in the manifest, if any. */
	public static void a(Activity activity) {
		Intent up = activity.getParentActivityIntent();
		if (up != null) {
			activity.navigateUpTo(up);
		}
	}
}
