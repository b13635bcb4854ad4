/*
 * Passes Shoutcast results for one item to its Audio616361 owner, and on an error stores the
 * returned HTML there.
 */
package com.qualalix.dj.hamida;

final class Audio616361_ResultListener implements ShoutcastInfoFetcher.ResultListener {

	Audio616361_ResultListener(Audio616361 paramAudio616361, AudioItem paramAudioItem) {
		outer = paramAudio616361;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.handleShoutcastInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Any other code returns at once; -3 and -1 fall out of the switch to the store below.
		switch (responseCode) {
		default:
			return;
		case -3:
		case -1:
		}
		outer.lastBadHtml = html;
	}

	final AudioItem item;
	final Audio616361 outer;
}
