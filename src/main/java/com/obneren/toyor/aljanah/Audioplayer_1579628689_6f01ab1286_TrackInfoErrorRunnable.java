package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579628689_6f01ab1286_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1579628689_6f01ab1286 this$0;

	Audioplayer_1579628689_6f01ab1286_TrackInfoErrorRunnable(Audioplayer_1579628689_6f01ab1286 activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
