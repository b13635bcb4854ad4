/*
 * Removes dialog 3 in the outer activity and shows a long toast saying that track info could not
 * be fetched.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class Audio616354_UnableToGetInfoRunnable
    implements Runnable
{

    final Audio616354 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio616354_UnableToGetInfoRunnable(Audio616354 audio616354)
    {
        outer = audio616354;
    }
}
