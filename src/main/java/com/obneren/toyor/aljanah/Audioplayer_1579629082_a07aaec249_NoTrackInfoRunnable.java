/*
 * Fills the a07aaec249 activity's info fields when no tags are available: only the item's title
 * and path are set and every other field is empty. It then sets trackInfoReady and opens dialog 2.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579629082_a07aaec249_NoTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audioplayer_1579629082_a07aaec249 activity;

    Audioplayer_1579629082_a07aaec249_NoTrackInfoRunnable(final Audioplayer_1579629082_a07aaec249 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows the info dialog with only the title and path. Unlike the callback, it
     * resets the dialog before the fields are filled.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        // updateViews comes before the fields change here, whereas the tag callback calls it only
        // after setting trackInfoReady.
        this.activity.updateViews();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
