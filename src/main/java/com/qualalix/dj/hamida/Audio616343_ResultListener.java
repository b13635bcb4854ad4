/*
 * Receives the result of a Shoutcast info fetch for one AudioItem and passes it to the Audio616343
 * it was created with.
 */
package com.qualalix.dj.hamida;

final class Audio616343_ResultListener implements ShoutcastInfoFetcher.ResultListener {
    final Audio616343 audio;
    final AudioItem item;

    Audio616343_ResultListener(Audio616343 audioActivity,
                        AudioItem item) {
        this.audio = audioActivity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        // we've successfully got shoutcast info
        // from the shoutcast service
        this.audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String unableToProcessText, int httpResponse) {
        // Only these two codes keep the unprocessable text in lastBadHtml. Any other error code is
        // ignored.
        if (httpResponse == -3 || httpResponse == -1)
        {
            this.audio.lastBadHtml = unableToProcessText;
        }
    }
}
