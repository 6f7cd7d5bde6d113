/*
 * Ends a failed track info request for this screen with a long unable_to_get_track_info toast,
 * leaving the info fields and showingTrackInfo as the last request set them.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579628689_6f01ab1286_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1579628689_6f01ab1286 activity;

	Audioplayer_1579628689_6f01ab1286_TrackInfoErrorRunnable(Audioplayer_1579628689_6f01ab1286 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
