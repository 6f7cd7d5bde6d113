/*
 * Runs on the UI thread, posted by requestTrackInfo when the chosen track has no cached file, and
 * fills the info fields from the playlist alone.
 */
package com.obneren.toyor.aljanah;

/**
 * Shows the same dialog 2 as AudioplayerTrackInfoCallback but without track info: artist, album,
 * genre and comment are blanked.
 */
final class AudioplayerNoTrackInfoRunnable implements Runnable{

	final AudioItem audioItem;

	AudioplayerNoTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
        audioItem = audioitem;
	}

    final AudioplayerActivity outer;

	 @Override
	 public final  void run()
        {
            outer.removeDialog(3);
            // Clearing trackInfoRequest before updateViews re-enables the list. updateTrackInfo
            // runs before showDialog(2) so that a newly created dialog takes the new text.
            outer.stopTrackInfoRequest();
            outer.updateViews();
            outer.infoTitle = audioItem.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = audioItem.description;
            outer.updateTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
}
