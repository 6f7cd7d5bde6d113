/*
 * Ends a failed track info request for this screen without touching infoReady or any info field,
 * so the values from the last successful request remain in place.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audioplayer_1579628422_7e6b403802_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1579628422_7e6b403802 player;

    Audioplayer_1579628422_7e6b403802_TrackInfoErrorRunnable(Audioplayer_1579628422_7e6b403802 activity)
    {
       super();
       player = activity;
     }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
