/*
 * Error path of the tag request: it closes dialog 3 and shows a long toast, using the outer object
 * as the Context.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class Audioplayer_1579628965_7b6a35fe33_TrackInfoErrorRunnable implements Runnable  {
	final Audioplayer_1579628965_7b6a35fe33 outer;
	
	Audioplayer_1579628965_7b6a35fe33_TrackInfoErrorRunnable(final Audioplayer_1579628965_7b6a35fe33 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
