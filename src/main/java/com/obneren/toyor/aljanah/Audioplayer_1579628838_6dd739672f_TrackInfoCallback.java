/*
 * Applies a track info result for one captured item to this screen's fields, then swaps dialog 3
 * for dialog 2. Dialog 3 is removed and the request stopped before anything is written, and
 * updateTrackInfo runs only once all fields are set.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628838_6dd739672f_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1579628838_6dd739672f activity;
	final AudioItem item;

	Audioplayer_1579628838_6dd739672f_TrackInfoCallback(final Audioplayer_1579628838_6dd739672f activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo currentTrackInfo) {
		// Title and duration always come from the AudioItem. A null TrackInfo leaves artist, album
		// and genre empty, and comment is always cleared.
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoRequest();
		this.activity.title = this.item.title;
		if (currentTrackInfo != null) {
			// Copied as given, so null members of a non-null result stay null.
			this.activity.artist = currentTrackInfo.artist;
			this.activity.album = currentTrackInfo.album;
			this.activity.genre = currentTrackInfo.genre;
		}
		else {
			this.activity.artist = "";
			this.activity.album = "";
			this.activity.genre = "";
		}
		this.activity.comment = "";
		// Taken from the item on both branches.
		this.activity.duration = this.item.duration;
		this.activity.updateTrackInfo();
		this.activity.trackInfoReady = true;
		this.activity.updateViews();
		// All fields and trackInfoReady are set before this call.
		this.activity.showDialog(2);
	}
}
