package com.qualalix.dj.hamida;

/**
 * Listener for stream info on one item; forwards the result to the owning screen.
 */
final class Audio616342_ResultListener implements StreamInfoTask.ResultListener
{
    final Audio616342 owner;
    final AudioItem item;

    Audio616342_ResultListener(Audio616342 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        // The item captured at construction is used, so the result goes with the item the lookup
        // was started for.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the stream URL as the last bad page; every other code is
        // ignored.
        switch(code)
        {
        default:
            return;

        case -3: 
        case -1: 
            // Each matching failure replaces the earlier value; nothing here clears it.
            owner.lastBadHtml = url;
            break;        
        }
    }
}
