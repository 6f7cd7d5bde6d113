/*
 * Error path of the tag request for the a07aaec249 activity: it closes dialog 3 and shows a long
 * toast, with the activity as the Context.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579629082_a07aaec249_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1579629082_a07aaec249 activity;

    Audioplayer_1579629082_a07aaec249_TrackInfoErrorRunnable(final Audioplayer_1579629082_a07aaec249 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast. Duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
