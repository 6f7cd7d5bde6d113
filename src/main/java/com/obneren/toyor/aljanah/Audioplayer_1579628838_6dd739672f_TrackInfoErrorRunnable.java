package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579628838_6dd739672f_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1579628838_6dd739672f this$0;

	Audioplayer_1579628838_6dd739672f_TrackInfoErrorRunnable(final Audioplayer_1579628838_6dd739672f this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
