/*
 * Runnable for a failed track info fetch: it closes dialog 3 on the given Audio616358 activity and
 * shows a long toast saying so.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    TrackInfoFailureRunnable(Audio616358 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

    final Audio616358 activity;
}
