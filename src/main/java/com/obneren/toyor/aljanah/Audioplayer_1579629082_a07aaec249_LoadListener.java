/*
 * Reports one ItemLoader load to the a07aaec249 activity. A loaded file goes to onItemLoaded with
 * the bound item, and a failed or unstarted load leaves its message in statusMessage.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579629082_a07aaec249_LoadListener implements ItemLoader.LoadListener
{
    final AudioItem item;
    final Audioplayer_1579629082_a07aaec249 activity;

    /**
     * Binds the item so that the load result is reported against the right entry.
     */
    Audioplayer_1579629082_a07aaec249_LoadListener(final Audioplayer_1579629082_a07aaec249 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A cancel, which ItemLoader reports as -2, leaves statusMessage as it was.
     */
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 update the status message. Any other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.statusMessage = message;
        }
    }

    @Override
    public final void onLoaded(final DownloadResult downloadResult) {
        this.activity.onItemLoaded(this.item, downloadResult);
    }
}
