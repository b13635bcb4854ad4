/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class Audio616361_UnableToGetInfoRunnable implements Runnable {

	Audio616361_UnableToGetInfoRunnable(Audio616361 paramAudio616361) {
		outer = paramAudio616361;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio616361 outer;
}
