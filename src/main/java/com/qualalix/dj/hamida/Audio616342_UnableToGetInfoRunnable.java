/*
 * Closes the getting-track-info dialog and shows the unable_to_get_track_info text as a long
 * toast; no track info fields change.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class Audio616342_UnableToGetInfoRunnable implements Runnable
{
	final Audio616342 owner;
	
    Audio616342_UnableToGetInfoRunnable(Audio616342 activity)
    {
    	owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio616342.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
