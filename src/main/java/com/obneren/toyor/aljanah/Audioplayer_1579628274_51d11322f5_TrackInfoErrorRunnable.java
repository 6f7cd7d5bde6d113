/*
 * Failure counterpart to this player's track info callback and no-info runnable: all three close
 * dialog 3 first, but this one ends with the unable_to_get_track_info toast instead of filling
 * fields.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579628274_51d11322f5_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1579628274_51d11322f5 activity;
  
  Audioplayer_1579628274_51d11322f5_TrackInfoErrorRunnable(Audioplayer_1579628274_51d11322f5 activity)
  {
    this.activity = activity;
  }
  
  /**
   * Only dismisses dialog 3 and shows a long toast. No info fields change and dialog 2 is not
   * shown.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
