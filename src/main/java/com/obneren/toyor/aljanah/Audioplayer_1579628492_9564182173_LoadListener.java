/*
 * Relays one item load to this screen: onLoaded passes the result on with the item captured at
 * construction, and onError records the reported string for the two listed codes so getLoadMessage
 * can return it.
 */
package com.obneren.toyor.aljanah;

/*package*/ final class Audioplayer_1579628492_9564182173_LoadListener implements ItemLoader.LoadListener {
    /**
     * LoadListener that passes a finished download for kickoffItem on to the player.
     */
    final Audioplayer_1579628492_9564182173 player;
    /**
     * Never reassigned, so a slow result is not paired with a newer item.
     */
    final AudioItem kickoffItem;

    /*package*/ Audioplayer_1579628492_9564182173_LoadListener(Audioplayer_1579628492_9564182173 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        kickoffItem = audioitem;
    }

    @Override
    public final void onLoaded(DownloadResult download) {
        player.onItemLoaded(kickoffItem, download);
    }

    @Override
    public final void onError(String uri, int error) {
        // Only error codes -3 and -1 record the failed uri. Any other code leaves failedUri
        // unchanged.
        if (error == -3) {
            player.failedUri = uri;
        } else if (error == -1) {
            player.failedUri = uri;
        }
    }
}
