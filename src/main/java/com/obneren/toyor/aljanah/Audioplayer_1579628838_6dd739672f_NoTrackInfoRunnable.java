/*
 * Fallback for an item with no track info: dialog 3 is dropped and the request stopped, the views
 * refresh, and the fields are rebuilt from the item before trackInfoReady is set and dialog 2 is
 * shown.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628838_6dd739672f_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1579628838_6dd739672f activity;
	final AudioItem item;

	Audioplayer_1579628838_6dd739672f_NoTrackInfoRunnable(final Audioplayer_1579628838_6dd739672f activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the track info callback, but with no track info available. Every tag field
		// is cleared, and only title and duration come from the AudioItem.
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoRequest();
		// Refreshes before the fields change; the callback refreshes after them.
		this.activity.updateViews();
		this.activity.title = this.item.title;
		this.activity.artist = "";
		this.activity.album = "";
		this.activity.genre = "";
		this.activity.comment = "";
		this.activity.duration = this.item.duration;
		this.activity.updateTrackInfo();
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
