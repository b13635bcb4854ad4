/*
 * Passes the results of a ShoutcastInfoFetcher lookup for one AudioItem to its owner. Details go
 * to showTrackInfo, and for error codes -3 and -1 the HTML is kept in owner.lastBadHtml; other
 * codes are ignored.
 */
package com.qualalix.dj.hamida;

final class Audio616355_ResultListener implements ShoutcastInfoFetcher.ResultListener {
	final Audio616355 owner;
	final AudioItem item;

	Audio616355_ResultListener(Audio616355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onErrorCode(String html, int httpStatus) {
		switch (httpStatus) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
