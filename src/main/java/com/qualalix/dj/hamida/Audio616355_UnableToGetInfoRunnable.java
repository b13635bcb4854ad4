/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class Audio616355_UnableToGetInfoRunnable implements Runnable {
	final Audio616355 owner;

	Audio616355_UnableToGetInfoRunnable(Audio616355 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
