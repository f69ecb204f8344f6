package com.ralmevel.simognawi;

import android.widget.Toast;

final class Audioplayer_1602695763_0fcac33a35$19 implements Runnable {
  final Audioplayer_1602695763_0fcac33a35 outer;
  Audioplayer_1602695763_0fcac33a35$19(Audioplayer_1602695763_0fcac33a35 activity) {
    this.outer = activity;
  }
  
  @Override
  public final void run() {
    final Audioplayer_1602695763_0fcac33a35 outer = this.outer;
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
