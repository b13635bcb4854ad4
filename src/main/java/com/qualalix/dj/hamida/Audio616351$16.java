/*
 * Forwards a stream info lookup's outcome to the Audio616351 activity that started it, along with
 * the item it was created for.
 */
package com.qualalix.dj.hamida;

/**
 * Stream info callback that passes the result on to the owning activity
 */
final class StreamResultListener implements StreamInfoTask.ResultListener {
    final Audio616351 owner;
    final AudioItem item;

    StreamResultListener(Audio616351 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastInfo) {
        owner.setStreamInfoFromShoutcast(item, shoutcastInfo);
    }

    @Override
    public final void onStreamError(final String url, final int returnCode) {
        // Only codes -3 and -1 store the url in lastFailedUrl; any other code leaves its earlier
        // value.
        if (returnCode != -3 && returnCode != -1) {
            return;
        }

        owner.lastFailedUrl = url;
    }
}
