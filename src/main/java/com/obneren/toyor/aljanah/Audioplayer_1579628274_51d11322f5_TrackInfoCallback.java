package com.obneren.toyor.aljanah;

final class Audioplayer_1579628274_51d11322f5_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1579628274_51d11322f5 activity;
  final AudioItem item;
  
  Audioplayer_1579628274_51d11322f5_TrackInfoCallback(Audioplayer_1579628274_51d11322f5 paramAudioplayer_1579628274_51d11322f5, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1579628274_51d11322f5;
    this.item = paramAudioItem;
  }
  
  /**
   * Null info blanks artist, album and genre so values from an earlier track do not show. Title
   * and path always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.updateTrackInfo();
    // The pending flag is set before dialog 2 is shown.
    this.activity.infoDialogPending = true;
    this.activity.updateViews();
    this.activity.showDialog(2);
  }
}
