/*
 * Passes stream info results for one item to its owner. Each info result goes to
 * Audio616339.showTrackInfo, and a file name reported with code -3 or -1 is stored in
 * owner.lastBadHtml; other codes are dropped.
 */
package com.qualalix.dj.hamida;

final class Audio616339_ResultListener implements StreamInfoTask.ResultListener
{
    final Audio616339 owner;
    final AudioItem item;

    Audio616339_ResultListener(Audio616339 audio616339, AudioItem audioitem)
    {
        owner = audio616339;
        item = audioitem;
    }

    @Override
    public final void onItemInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio616339.showTrackInfo(owner, item, shoutcastinfo);
    }

    @Override
    public final void onFileNameChanged(String filename, int i)
    {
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
