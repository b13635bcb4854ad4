package com.qualalix.dj.hamida;

/**
 * Listener for stream info on one item. Results go to the owning screen with the item captured at
 * construction.
 */
final class Audio616354_ResultListener
    implements StreamInfoTask.ResultListener
{

    final Audio616354 outer;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        // Passes the received stream info for this item back to the owning activity.
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // For error codes -3 and -1 the stream URL is kept as the last bad HTML.
        if(code == -3 || code == -1)
            outer.lastBadHtml = url;
    }

    Audio616354_ResultListener(Audio616354 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }
}
