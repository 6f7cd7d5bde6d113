/*
 * Finishes a track info request for one captured item. Dialog 3 is removed, the request is stopped
 * and the info fields are written, so updateTrackInfo runs on the complete set; only then is
 * showingTrackInfo set, the views refreshed and dialog 2 shown.
 */
package com.obneren.toyor.aljanah;

/**
 * Title and path always come from the item. Only artist, album and genre come from trackInfo, and
 * a null trackInfo leaves them as empty strings rather than null.
 */
final class Audioplayer_1579628689_6f01ab1286_TrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1579628689_6f01ab1286 activity;
  final AudioItem item;

	Audioplayer_1579628689_6f01ab1286_TrackInfoCallback(Audioplayer_1579628689_6f01ab1286 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
	
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      // Copied as given, so null members of a non-null trackInfo stay null here.
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    // Comment is blank on both branches.
    this.activity.infoComment = "";
    this.activity.infoFilePath = this.item.path;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.updateViews();
    this.activity.showDialog(2);
  }
}
