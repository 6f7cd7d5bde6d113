/*
 * Receives the result of a track info request for one captured item, turns it into the activity's
 * info fields, then swaps dialog 3 for dialog 2. Dialog 3 is dismissed and the request stopped
 * before any field is written. updateTrackInfo runs only after every field, including path, is
 * set.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628274_51d11322f5_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1579628274_51d11322f5 activity;
  final AudioItem item;
  
  Audioplayer_1579628274_51d11322f5_TrackInfoCallback(Audioplayer_1579628274_51d11322f5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Null info blanks artist, album and genre so values from an earlier track do not show. Title
   * and path always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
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
    // Comment is cleared on both branches; nothing from trackInfo fills it.
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.updateTrackInfo();
    // The pending flag is set before dialog 2 is shown.
    this.activity.infoDialogPending = true;
    this.activity.updateViews();
    this.activity.showDialog(2);
  }
}
