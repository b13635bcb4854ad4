/*
 * Passes a StreamInfoTask result back to the owning Audio616352, so a successful ShoutcastInfo
 * plays the stored item.
 */
package com.qualalix.dj.hamida;

final class ShoutcastResultListener implements StreamInfoTask.ResultListener {

    ShoutcastResultListener(Audio616352 audio616352, AudioItem ai) {
        this.owner = audio616352;
        this.item = ai;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.playTrack(item, info);
    }

    @Override
    public final void onError(String msg, int category) {
        // Only categories -3 and -1 keep the message in lastBadHtml; other error categories are
        // ignored.
        switch (category) {
            case -3:
            case -1:
                owner.lastBadHtml = msg;
                break;
        }
    }

    final Audio616352 owner;
    final AudioItem item;
}
