package com.qualalix.dj.hamida;

final class Audio616354_ResultListener
    implements StreamInfoTask.ResultListener
{

    final Audio616354 outer;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // Passes the received stream info for this item back to the owning activity.
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // For error codes -3 and -1 the text is kept as the last bad HTML.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    Audio616354_ResultListener(Audio616354 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
