/*
 * Runs on the UI thread with the tags that requestTrackInfo read from the cached file. It ends the
 * request and fills the activity's info fields, taking the title and description from the playlist
 * and the other values from the tags. It then refreshes the text and shows dialog 2.
 */
package com.obneren.toyor.aljanah;

final class AudioplayerTrackInfoCallback implements TrackInfoCallback{
	final AudioItem audioItem;

	AudioplayerTrackInfoCallback(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
        audioItem = audioitem;
	}

    final AudioplayerActivity outer;

	@Override
	public final  void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
        // genre rather than keeping earlier values.
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.infoTitle = audioItem.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment line is always blanked, whatever the tags hold.
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateViews();
        outer.showDialog(2);
    }
}
