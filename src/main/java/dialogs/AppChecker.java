package dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Tells whether an app handling a URI scheme is installed.
 */
public class AppChecker {

	/** True when some activity handles ACTION_VIEW of scheme + "://". */
	public static boolean isAvailable(Context context, String scheme) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://"));
		// MATCH_DEFAULT_ONLY counts only the activities startActivity could pick for this intent.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
