/*
 * Relays one item load to this screen, handing onItemLoaded the result with the captured item and
 * keeping messages from errors coded -3 or -1 in loadError.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628838_6dd739672f_LoadListener implements ItemLoader.LoadListener {
	final Audioplayer_1579628838_6dd739672f activity;
	final AudioItem item;

	Audioplayer_1579628838_6dd739672f_LoadListener(final Audioplayer_1579628838_6dd739672f activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final DownloadResult loadedItem) {
		this.activity.onItemLoaded(this.item, loadedItem);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 store the message. Other codes are dropped.
		if (code == -3 || code == -1) {
			// A later qualifying error replaces the stored one.
			this.activity.loadError = message;
		}
	}
}
