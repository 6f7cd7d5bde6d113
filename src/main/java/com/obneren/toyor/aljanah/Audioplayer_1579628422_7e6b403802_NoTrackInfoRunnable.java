/*
 * Fallback for an item with no track info: closes dialog 3, stops the request and refreshes views,
 * then fills title and path from the item and blanks artist, album, year and comment.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628422_7e6b403802_NoTrackInfoRunnable implements Runnable
  {
    final Audioplayer_1579628422_7e6b403802 player;
    final AudioItem item;

    Audioplayer_1579628422_7e6b403802_NoTrackInfoRunnable(Audioplayer_1579628422_7e6b403802 activity, AudioItem audioItem)
    {
       super();
       player = activity;
       item = audioItem;
     }

    @Override
    public final void run()
    {
            player.removeDialog(3);
            player.stopTrackInfoRequest();
            player.updateViews();
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
            player.infoComment = "";
            player.infoPath = item.path;
            player.updateTrackInfo();
            // Set before showDialog(2), matching the callback path.
            player.infoReady = true;
            player.showDialog(2);
    }

}
