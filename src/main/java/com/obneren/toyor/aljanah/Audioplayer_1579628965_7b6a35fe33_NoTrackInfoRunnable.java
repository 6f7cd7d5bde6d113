/*
 * Fallback for an item whose tags can't be read. After closing dialog 3 and stopping the request,
 * it fills the outer object's fields with only the item's title and path, sets hasInfo and opens
 * dialog 2.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628965_7b6a35fe33_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1579628965_7b6a35fe33 outer;
	final AudioItem item;
	
	Audioplayer_1579628965_7b6a35fe33_NoTrackInfoRunnable(final Audioplayer_1579628965_7b6a35fe33 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoRequest();
		// Here updateViews runs before the fields are refilled and before hasInfo is set, whereas
		// the tag callback calls it after both.
		this.outer.updateViews();
		this.outer.name = this.item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.cover = "";
		this.outer.url = this.item.path;
		this.outer.updateTrackInfo();
		this.outer.hasInfo = true;
		this.outer.showDialog(2);
	}
}
