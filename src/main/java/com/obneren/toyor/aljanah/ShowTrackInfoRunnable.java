/*
 * Shows the activity's track info dialog for one AudioItem using only its title and path, with
 * artist, album, genre and comment left empty. It first removes dialog 3 and stops the pending
 * track info request, then shows dialog 2.
 */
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
   * Same as ShowTrackInfoCallback with no track info, except that updateViews runs before the
   * fields are set.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);

    activity.stopTrackInfoRequest();
    activity.updateViews();

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoGenre = "";
    activity.trackInfoComment = "";
    activity.trackInfoPath = item.path;
    activity.updateTrackInfo();
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
