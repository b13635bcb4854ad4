/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class TrackInfoFailureRunnable
implements Runnable {
    final Audio616346 outer;

    TrackInfoFailureRunnable(Audio616346 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
