/*
 * Passes a stream info result to the owner's showTrackInfo. On error, only statuses -3 and -1 keep
 * the response text in lastBadHtml, and any other failure leaves it unchanged.
 */
package com.qualalix.dj.hamida;

final class StreamInfoCallback implements StreamInfoTask.ResultListener {
  final Audio616356 owner;
  final AudioItem item;

  StreamInfoCallback(Audio616356 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo) {
    owner.showTrackInfo(item, shoutcastInfo);
  }
  @Override
  public final void onError(String result, int status) {
    // Keep the response text of a failed request.
    if (status == -3 ||
        status == -1) {
      owner.lastBadHtml = result;
    }
  }
}
