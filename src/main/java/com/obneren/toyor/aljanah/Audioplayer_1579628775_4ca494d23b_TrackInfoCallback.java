/*
 * Applies a track info result for one captured item to this screen, with title and path from the
 * item and artist, album and year from the result.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628775_4ca494d23b_TrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1579628775_4ca494d23b outer;
  final AudioItem item;

  Audioplayer_1579628775_4ca494d23b_TrackInfoCallback(Audioplayer_1579628775_4ca494d23b outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The info fields are filled before updateTrackInfo and showDialog(2). A null info blanks
    // them, so values from a previous track are not shown.
    outer.removeDialog(3);
    outer.stopTrackInfoRequest();
    outer.infoTitle = item.title;
    if (info != null) {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoYear = info.year;
    }
    else {
      outer.infoAlbum = "";
      outer.infoArtist = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    // The item's path is stored in infoUri, the last entry of getTrackInfoFields.
    outer.infoUri = item.path;
    outer.updateTrackInfo();
    outer.infoShown = true;
    // The views refresh after infoShown is set, unlike in the no-info runnable.
    outer.updateViews();
    outer.showDialog(2);
  }
}
