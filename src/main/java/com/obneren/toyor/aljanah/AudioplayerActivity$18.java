package com.obneren.toyor.aljanah;

/**
 * Shows the same dialog 2 as $17 but without track info: artist, album, genre and comment are
 * blanked.
 */
final class AudioplayerActivity$18 implements Runnable{

	final AudioItem audioItem;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
        audioItem = audioitem;
	}

    final AudioplayerActivity outer;

	 @Override
	 public final  void run()
        {
            outer.removeDialog(3);
            AudioplayerActivity.access$5300(outer);
            AudioplayerActivity.access$5500(outer);
            outer.infoTitle = audioItem.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = audioItem.description;
            AudioplayerActivity.access$5100(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
}
