/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string in
 * place of the track info.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class Audio616344_UnableToGetInfoRunnable implements Runnable
{
    final Audio616344 owner;
    
    Audio616344_UnableToGetInfoRunnable(final Audio616344 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
