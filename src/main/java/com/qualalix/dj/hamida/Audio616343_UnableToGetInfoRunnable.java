package com.qualalix.dj.hamida;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and tells the user the track info lookup failed.
 */
final class Audio616343_UnableToGetInfoRunnable implements Runnable {
    final Audio616343 audio;

    Audio616343_UnableToGetInfoRunnable(Audio616343 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // remove the progress dialog, as we've now finished with it.
        this.audio.removeDialog(3);

        // let the user know we failed totally.
        Toast.makeText(this.audio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
                       .show();
    }
}
