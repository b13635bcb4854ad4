package com.qualalix.dj.hamida;

/**
 * Records the URL of streams whose info lookup failed with codes -1 or -3. A successful result is
 * passed on to the activity.
 */
final class Audio616360$16 implements StreamInfoTask.ResultListener {

    Audio616360$16(com.qualalix.dj.hamida.Audio616360 activity, com.qualalix.dj.hamida.AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    ///////////////////////////////////
    // Implementation of StreamInfoTask.ResultListener

    @Override
    public void onError(String url, int response) {
        switch(response) {
            // Only these two codes store the URL. Other failure codes are ignored.
            case -1:
            case -3: {
                this$0.lastFailedUrl = url;
                break;
            }
        }
    }

    @Override
    public void onResult(com.qualalix.dj.hamida.ShoutcastInfo result) {
        this$0.showTrackInfo(item, result);
    }

    final com.qualalix.dj.hamida.Audio616360 this$0;
    final com.qualalix.dj.hamida.AudioItem item;
}
