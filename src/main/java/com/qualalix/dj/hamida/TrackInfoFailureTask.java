/*
 * Closes the owner's working dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.qualalix.dj.hamida;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
  final Audio616356 owner;
  TrackInfoFailureTask(Audio616356 owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    owner.removeDialog(3); // working dialog
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
