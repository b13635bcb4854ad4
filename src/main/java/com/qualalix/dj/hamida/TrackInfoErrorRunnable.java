/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio616352 owner;

    TrackInfoErrorRunnable(Audio616352 audio616352) {
        owner = audio616352;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
