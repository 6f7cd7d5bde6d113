/*
 * Ends a failed track info request with a long unable_to_get_track_info toast, leaving
 * trackInfoReady and every info field untouched and dialog 2 unshown.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579628838_6dd739672f_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1579628838_6dd739672f activity;

	Audioplayer_1579628838_6dd739672f_TrackInfoErrorRunnable(final Audioplayer_1579628838_6dd739672f activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
