package com.obneren.toyor.aljanah;

/**
 * Title and path always come from the item. Only artist, album and genre come from trackInfo, and
 * a null trackInfo leaves them as empty strings rather than null.
 */
final class Audioplayer_1579628689_6f01ab1286_TrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1579628689_6f01ab1286 this$0;
  final AudioItem val$item;

	Audioplayer_1579628689_6f01ab1286_TrackInfoCallback(Audioplayer_1579628689_6f01ab1286 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
	
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoRequest();
    this.this$0.infoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoFilePath = this.val$item.path;
    this.this$0.updateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateViews();
    this.this$0.showDialog(2);
  }
}
