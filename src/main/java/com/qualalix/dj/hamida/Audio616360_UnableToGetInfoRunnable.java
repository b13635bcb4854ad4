/*
 * Dismisses Audio616360's pending track info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class Audio616360_UnableToGetInfoRunnable implements Runnable {

    Audio616360_UnableToGetInfoRunnable(com.qualalix.dj.hamida.Audio616360 activity) {
        owner = activity;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio616360.DialogId.getTrackInfoPending);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final com.qualalix.dj.hamida.Audio616360 owner;

}
