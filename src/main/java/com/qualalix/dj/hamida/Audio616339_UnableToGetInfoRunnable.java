/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class Audio616339_UnableToGetInfoRunnable implements Runnable
{
	final Audio616339 owner;
	
    Audio616339_UnableToGetInfoRunnable(Audio616339 audio616339)
    {
    	owner = audio616339;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
