/*
 * Moves the tags read for an item into the outer player object after closing dialog 3 and stopping
 * the request. Dialog 2 opens only after updateTrackInfo has run and hasInfo is set.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628965_7b6a35fe33_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1579628965_7b6a35fe33 outer;

	Audioplayer_1579628965_7b6a35fe33_TrackInfoCallback(final Audioplayer_1579628965_7b6a35fe33 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo oMetadata) {
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoRequest();
		this.outer.name = this.item.title;
		// A null TrackInfo gives the same empty artist, album and genre as the fallback runnable.
		if (oMetadata != null) {
			this.outer.artist = oMetadata.artist;
			this.outer.album = oMetadata.album;
			this.outer.genre = oMetadata.genre;
		} else {
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}
		// TrackInfo has no cover to offer, and its year is not copied.
		this.outer.cover = "";
		this.outer.url = this.item.path;
		this.outer.updateTrackInfo();
		this.outer.hasInfo = true;
		this.outer.updateViews();
		this.outer.showDialog(2);
	}
}
