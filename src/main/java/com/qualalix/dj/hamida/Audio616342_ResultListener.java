package com.qualalix.dj.hamida;

/**
 * Listener for stream info on one item; forwards the result to the owning screen.
 */
final class Audio616342_ResultListener implements StreamInfoTask.ResultListener
{
    final Audio616342 owner;
    final AudioItem item;

    Audio616342_ResultListener(Audio616342 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String filename, int i)
    {
        // Only codes -3 and -1 record the file name as the last bad page; every other code is
        // ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = filename;
            break;        
        }
    }
}
