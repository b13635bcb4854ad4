package com.qualalix.dj.hamida;

import android.widget.Toast;

/**
 * Track info lookup fallback callback that shows an error toast
 */
final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
	 */
	final Audio616351 owner;

	TrackInfoErrorRunnable(Audio616351 owner)
	{
		this.owner = owner;
	}

	@Override
    public final void run() {
        owner.removeDialog(3);
        // The activity serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
