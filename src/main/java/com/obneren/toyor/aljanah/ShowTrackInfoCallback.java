/*
 * When track info arrives for one AudioItem, fills the activity's track info fields and shows
 * dialog 2. Title and path come from the item, artist, album and genre come from the TrackInfo or
 * are empty when it is null, and the comment is always empty.
 */
package com.obneren.toyor.aljanah;

final class ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1579628200_e828b9962a activity;
  final AudioItem item;

  ShowTrackInfoCallback(Audioplayer_1579628200_e828b9962a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);

    activity.stopTrackInfoRequest();

    activity.trackInfoTitle = this.item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoGenre = info.genre;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoGenre = "";
    }
    activity.trackInfoComment = "";
    activity.trackInfoPath = this.item.path;

    activity.updateTrackInfo();
    activity.trackInfoShown = true;

    activity.updateViews();
    activity.showDialog(2);
  }
}
