package com.obneren.toyor.aljanah;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1579628200_e828b9962a activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1579628200_e828b9962a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Same as ShowTrackInfoCallback with no track info, except that access$5500 runs before the
   * fields are set.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);

    Audioplayer_1579628200_e828b9962a.access$5300(activity);
    Audioplayer_1579628200_e828b9962a.access$5500(activity);

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoGenre = "";
    activity.trackInfoComment = "";
    activity.trackInfoPath = item.path;
    Audioplayer_1579628200_e828b9962a.access$5100(activity);
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
