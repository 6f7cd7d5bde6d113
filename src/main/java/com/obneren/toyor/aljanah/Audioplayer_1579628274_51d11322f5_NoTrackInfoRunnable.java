/*
 * Runs the fallback when no track info is available for an item: it closes dialog 3, stops the
 * pending request, fills the activity's info fields from the item alone and raises dialog 2.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628274_51d11322f5_NoTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1579628274_51d11322f5 activity;
  final AudioItem item;
  
  Audioplayer_1579628274_51d11322f5_NoTrackInfoRunnable(Audioplayer_1579628274_51d11322f5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fallback with no track info. It fills the same fields as the null-info case, but calls
   * updateViews before setting them instead of after.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoRequest();
    this.activity.updateViews();
    this.activity.infoTitle = this.item.title;
    // Blank strings rather than null, so no artist, album, genre or comment from an earlier track
    // remains in these fields.
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.updateTrackInfo();
    this.activity.infoDialogPending = true;
    this.activity.showDialog(2);
  }
}
