/*
 * Listener for a StreamInfoTask that hands a ShoutcastInfo result for the item to the activity and
 * may keep the HTML of a failed request.
 */
package com.qualalix.dj.hamida;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    TrackInfoResultListener(Audio616358 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio616358.access$3300(activity, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -1 and -3 store the HTML in lastBadHtml; any other error is ignored.
        if (responseCode == -3 ||
                responseCode == -1) {
            activity.lastBadHtml = html;
        }
    }
    
    final Audio616358 activity;
    final AudioItem item;
}
