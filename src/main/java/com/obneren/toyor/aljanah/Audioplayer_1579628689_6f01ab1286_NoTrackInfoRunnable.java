/*
 * Fallback for an item without track info: closes dialog 3, stops the request and refreshes the
 * views, then writes this screen's info fields before setting showingTrackInfo and showing dialog
 * 2.
 */
package com.obneren.toyor.aljanah;

/**
 * Fills the same fields as the trackInfo callback but with no track info. Only title and path are
 * set, and the other fields are emptied.
 */
final class Audioplayer_1579628689_6f01ab1286_NoTrackInfoRunnable implements Runnable {
  final Audioplayer_1579628689_6f01ab1286 activity;
  final AudioItem item;

	Audioplayer_1579628689_6f01ab1286_NoTrackInfoRunnable(Audioplayer_1579628689_6f01ab1286 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    // Runs before any field is written here; the callback refreshes only after its fields and flag
    // are set.
    this.activity.updateViews();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoFilePath = this.item.path;
    this.activity.updateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
