/*
 * Copies the tags read for an item into the a07aaec249 activity's info fields, takes the title and
 * path from the item itself, and shows the result in dialog 2.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579629082_a07aaec249_TrackInfoCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1579629082_a07aaec249 activity;

    Audioplayer_1579629082_a07aaec249_TrackInfoCallback(final Audioplayer_1579629082_a07aaec249 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is swapped for dialog 2 once the info arrives. The fields are filled before
     * updateTrackInfo, and trackInfoReady is set before the dialog is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo counts as no tags: artist, album and genre become empty strings, the
        // same as in the fallback runnable.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always cleared because TrackInfo does not supply one.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfo();
        this.activity.trackInfoReady = true;
        // The views are refreshed only once every field and trackInfoReady hold their new values.
        this.activity.updateViews();
        this.activity.showDialog(2);
    }
}
