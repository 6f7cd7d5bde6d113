/*
 * Ends a failed track info request with a long unable_to_get_track_info toast; infoShown and the
 * info fields keep their earlier values, and dialog 2 is not shown.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579628775_4ca494d23b_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1579628775_4ca494d23b outer;

  Audioplayer_1579628775_4ca494d23b_TrackInfoErrorRunnable(Audioplayer_1579628775_4ca494d23b outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast, so both are not shown at once.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
