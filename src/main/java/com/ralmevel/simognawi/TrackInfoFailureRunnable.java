/*
 * Handles a failure to get a track's info: it removes dialog 3, as the info callbacks also do, and
 * shows a long toast saying the info could not be got.
 */
package com.ralmevel.simognawi;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
  final Audioplayer_1602695763_0fcac33a35 owner;
  TrackInfoFailureRunnable(Audioplayer_1602695763_0fcac33a35 activity) {
    this.owner = activity;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
