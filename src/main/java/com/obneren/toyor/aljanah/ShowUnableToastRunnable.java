package com.obneren.toyor.aljanah;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track information
 * could not be obtained.
 */
final class ShowUnableToastRunnable implements Runnable {
	
	final AudioplayerActivity outer;	

	ShowUnableToastRunnable(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);			
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}

}
