/*
 * Receives the StreamInfoTask outcome for one AudioItem on behalf of Audio616360. A result is
 * handed to owner.showTrackInfo with the item, response codes -1 and -3 store the url in
 * owner.lastFailedUrl, and other codes are ignored.
 */
package com.qualalix.dj.hamida;

final class Audio616360_ResultListener implements StreamInfoTask.ResultListener {

    Audio616360_ResultListener(com.qualalix.dj.hamida.Audio616360 activity, com.qualalix.dj.hamida.AudioItem item) {
        owner = activity;
        this.item = item;
    }

    ///////////////////////////////////
    // Implementation of StreamInfoTask.ResultListener

    @Override
    public void onError(String url, int response) {
        switch(response) {
            case -1:
            case -3: {
                owner.lastFailedUrl = url;
                break;
            }
        }
    }

    @Override
    public void onResult(com.qualalix.dj.hamida.ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    final com.qualalix.dj.hamida.Audio616360 owner;
    final com.qualalix.dj.hamida.AudioItem item;
}
