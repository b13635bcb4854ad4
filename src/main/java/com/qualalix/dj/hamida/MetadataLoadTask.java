package com.qualalix.dj.hamida;

import android.os.AsyncTask;

/**
 * A background lookup of one track's info for the track info dialog (stream status or file tags).
 * Screens keep the running one so that cancelling the progress dialog can cancel it; a cancelled
 * task calls no listener.
 *
 * @param <P> what the lookup is started with (a URL or an asset file)
 */
abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, Object>
{
}
