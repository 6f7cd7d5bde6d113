/*
 * Handles an item whose track info is unavailable by dismissing dialog 3, stopping the request and
 * filling this screen's info fields from the item alone, before itemInfoRequested is set and
 * dialog 2 is shown.
 */
package com.obneren.toyor.aljanah;

/*package*/ final class Audioplayer_1579628492_9564182173_NoTrackInfoRunnable
  implements Runnable
{

    /*package*/ Audioplayer_1579628492_9564182173_NoTrackInfoRunnable(Audioplayer_1579628492_9564182173 audioplayer, AudioItem audioitem) {
        // Fallback that shows dialog 2 with only the title and path, and empty artist, album, year
        // and comment.
        player = audioplayer;
        kickoffItem = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        // Called here before the fields are set; the track info callback calls it after setting
        // itemInfoRequested.
        player.updateViews();
        player.infoTitle = kickoffItem.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = kickoffItem.path;
        player.updateTrackInfo();
        // Set only after updateTrackInfo, so that call runs with the flag still at its prior
        // value.
        player.itemInfoRequested = true;
        player.showDialog(2);
    }

    final Audioplayer_1579628492_9564182173 player;
    final AudioItem kickoffItem;
}
