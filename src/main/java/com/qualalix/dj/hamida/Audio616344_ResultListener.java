/*
 * Forwards the outcome of a StreamInfoTask for one AudioItem to its owner Audio616344; a resolved
 * ShoutcastInfo goes to access$3300 together with the item.
 */
package com.qualalix.dj.hamida;

final class Audio616344_ResultListener implements StreamInfoTask.ResultListener
{
    final Audio616344 owner;
    final AudioItem item;
    
    Audio616344_ResultListener(final Audio616344 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResolved(final ShoutcastInfo shoutcastInfo) {
        Audio616344.access$3300(this.owner, this.item, shoutcastInfo);
    }
    
    @Override
    public final void onFailed(final String headers, final int responseCode) {
        // Only codes -3 and -1 store the headers in owner.lastBadHtml, and any other failure is
        // ignored.
        switch (responseCode) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = headers;
                break;
            }
        }
    }
}
