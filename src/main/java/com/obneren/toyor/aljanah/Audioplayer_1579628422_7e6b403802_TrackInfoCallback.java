/*
 * Turns a track info result for one captured item into this screen's info fields, then shows
 * dialog 2 in place of dialog 3. Title and path always come from the item; artist, album and year
 * come from the result, or are blanked when it is null.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628422_7e6b403802_TrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1579628422_7e6b403802 player;
    final AudioItem item;

    Audioplayer_1579628422_7e6b403802_TrackInfoCallback(Audioplayer_1579628422_7e6b403802 activity, AudioItem audioItem)
    {
       super();
       player = activity;
       item = audioItem;
     }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        player.infoTitle = item.title;

        if (info != null)
        {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        }
        else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }

        player.infoComment = "";
        player.infoPath = item.path;
        player.updateTrackInfo();
        player.infoReady = true;
        // Unlike in the no-info runnable, the view refresh here follows the field updates.
        player.updateViews();
        player.showDialog(2);
    }

}
