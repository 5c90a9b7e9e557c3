/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; the track-info
 * fields are left untouched.
 */
package com.jallatra.lagukaraokemalaysia;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
  final Audioplayer_1583550478_d9625ed7b5 outer;
  
  TrackInfoFailureTask(Audioplayer_1583550478_d9625ed7b5 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
