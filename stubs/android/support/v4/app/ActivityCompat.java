package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

/**
 * Stand-in for the support library's ActivityCompat: runtime permission requests on the platform
 * Activity. Before API 23 permissions are granted at install, so there is nothing to ask.
 */
public class ActivityCompat {

	/**
	 * Asks for the permissions; the answer comes to Activity.onRequestPermissionsResult.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// No callback comes before API 23, unlike the support library.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * Returns true when the user should be told why the permission is needed.
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return activity.shouldShowRequestPermissionRationale(permission);
		return false;
	}
}
