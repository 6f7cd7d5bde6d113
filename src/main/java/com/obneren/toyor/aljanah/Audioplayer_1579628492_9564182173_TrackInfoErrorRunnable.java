/*
 * Failure path for a track info request: unlike the callback and the no-info runnable, it leaves
 * every info field and itemInfoRequested untouched and does not show dialog 2.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

/*package*/ final class Audioplayer_1579628492_9564182173_TrackInfoErrorRunnable
  implements Runnable
{

    /*package*/ Audioplayer_1579628492_9564182173_TrackInfoErrorRunnable(Audioplayer_1579628492_9564182173 audioplayer) {
        // Runnable that closes dialog 3 and reports that track info could not be fetched.
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1579628492_9564182173 player;
}
