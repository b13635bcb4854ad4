package com.qualalix.dj.hamida;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
  final Audio616356 owner;
  final AudioItem item;

  TrackInfoResultListener(Audio616356 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
    Audio616356.access$3300(owner, item, shoutcastInfo);
  }
  @Override
  public final void onResult(String result, int status) {
    // Keep the response text of a failed request.
    if (status == -3 ||
        status == -1) {
      owner.lastBadHtml = result;
    }
  }
}
