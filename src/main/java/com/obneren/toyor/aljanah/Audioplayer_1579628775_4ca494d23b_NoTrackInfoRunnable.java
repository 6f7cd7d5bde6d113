/*
 * Fallback used when an item has no track info: dialog 3 is dropped, the request stopped, and the
 * info fields are rebuilt from the item's title and path alone before infoShown is set and dialog
 * 2 is shown.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628775_4ca494d23b_NoTrackInfoRunnable implements Runnable {
  final Audioplayer_1579628775_4ca494d23b outer;
  final AudioItem item;

  Audioplayer_1579628775_4ca494d23b_NoTrackInfoRunnable(Audioplayer_1579628775_4ca494d23b outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same as a null result in the track-info callback, except that updateViews runs before the
    // info fields are set.
    outer.removeDialog(3);
    outer.stopTrackInfoRequest();
    outer.updateViews();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoUri = item.path;
    outer.updateTrackInfo();
    outer.infoShown = true;
    outer.showDialog(2);
  }
}
