package com.obneren.toyor.aljanah;

/**
 * Forwards loaded items to the activity and records the title only for error codes -3 and -1.
 */
final class ItemLoadListener implements ItemLoader.LoadListener {
	
	final AudioplayerActivity outer;	
	final AudioItem item;

	ItemLoadListener(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadedItem loadedItem) {
		outer.handleLoadedItem(item, loadedItem);
	}

	@Override
	public final void onLoadError(String title, int errorCode) {
		// Any other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.failedTitle = title;
		}
	}

}
