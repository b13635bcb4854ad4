package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat: the permission check and the foreground
 * service start on the platform Context.
 */
public class ContextCompat {

	/**
	 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	/**
	 * Starts a service that will call startForeground; a plain start before API 26.
	 */
	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
