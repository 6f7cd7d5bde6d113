/*
 * Removes the activity's dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1579628200_e828b9962a activity;

  TrackInfoErrorRunnable(Audioplayer_1579628200_e828b9962a activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
