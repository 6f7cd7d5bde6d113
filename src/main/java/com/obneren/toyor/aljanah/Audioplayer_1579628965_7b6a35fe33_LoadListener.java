/*
 * Relays one ItemLoader load to the outer player object. A loaded file reaches onItemLoaded
 * together with the item bound at construction, and some errors leave their description in
 * errorMessage.
 */
package com.obneren.toyor.aljanah;

final class Audioplayer_1579628965_7b6a35fe33_LoadListener implements 
		ItemLoader.LoadListener {
	final Audioplayer_1579628965_7b6a35fe33 outer;
	final AudioItem item;
	 
	Audioplayer_1579628965_7b6a35fe33_LoadListener(final Audioplayer_1579628965_7b6a35fe33 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		this.outer.onItemLoaded(this.item, result);
	}
	
	/**
	 * ItemLoader uses -1 for a failed download and -3 for one that could not start, so a cancel
	 * (-2) leaves errorMessage as it was.
	 */
	@Override
	public final void onError(String description, int result) {
		// Only results -3 and -1 keep the description on the outer object. Other codes are
		// dropped.
		if ((result == -3) || (result == -1)) {
			this.outer.errorMessage = description;
		}
	}
}
