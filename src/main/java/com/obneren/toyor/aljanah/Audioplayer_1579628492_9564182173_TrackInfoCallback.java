/*
 * Completes a track info request for one captured item. Dialog 3 is dropped and the request
 * stopped first; then title and path are copied from the item and the remaining tag fields from
 * the result. This way updateTrackInfo and dialog 2 only ever see a fully written set of fields.
 */
package com.obneren.toyor.aljanah;

/**
 * Callback that fills the player's info fields for kickoffItem and then shows dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1579628492_9564182173_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1579628492_9564182173 player;
    final AudioItem kickoffItem;

    /*package*/ Audioplayer_1579628492_9564182173_TrackInfoCallback(Audioplayer_1579628492_9564182173 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        kickoffItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        player.stopTrackInfoRequest();

        player.infoTitle = kickoffItem.title;

        // Without track info, artist, album and year are blanked so no values from a previous item
        // remain.
        if (trackinfo != null) {
            // Values are copied as given, so a non-null TrackInfo with null members leaves those
            // fields null.
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoYear = trackinfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }

        // The comment is always empty, whether or not track info arrived.
        player.infoComment = "";
        player.infoPath = kickoffItem.path;

        player.updateTrackInfo();
        player.itemInfoRequested = true;
        // Runs after itemInfoRequested is set; the no-track-info fallback calls it before the fields are
        // filled.
        player.updateViews();
        player.showDialog(2);
    }
}
