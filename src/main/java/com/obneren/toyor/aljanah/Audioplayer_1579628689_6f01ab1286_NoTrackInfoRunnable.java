package com.obneren.toyor.aljanah;

/**
 * Fills the same fields as the trackInfo callback but with no track info. Only title and path are
 * set, and the other fields are emptied.
 */
final class Audioplayer_1579628689_6f01ab1286_NoTrackInfoRunnable implements Runnable {
  final Audioplayer_1579628689_6f01ab1286 this$0;
  final AudioItem val$item;

	Audioplayer_1579628689_6f01ab1286_NoTrackInfoRunnable(Audioplayer_1579628689_6f01ab1286 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoRequest();
    this.this$0.updateViews();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoFilePath = this.val$item.path;
    this.this$0.updateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
