/*
 * Passes a stream-info lookup for one AudioItem back to Audio616346: a result goes to
 * showTrackInfo, error codes -3 and -1 store the url in lastFailedUrl, and other codes are
 * ignored.
 */
package com.qualalix.dj.hamida;

final class TrackInfoResultListener
implements StreamInfoTask.ResultListener {
    final Audio616346 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio616346 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3: 
            case -1: {
                this.outer.lastFailedUrl = url;
            }
        }
    }
}
