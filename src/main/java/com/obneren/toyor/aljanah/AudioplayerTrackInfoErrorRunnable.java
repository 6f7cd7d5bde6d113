/*
 * Posted on the UI thread when reading the chosen track's tags throws; it closes the progress
 * dialog and reports the failure in a long toast.
 */
package com.obneren.toyor.aljanah;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorRunnable implements Runnable{

	AudioplayerTrackInfoErrorRunnable(AudioplayerActivity activity)
	{
		outer = activity;
	}

    final AudioplayerActivity outer;

	@Override
	public final  void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is dismissed before the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
