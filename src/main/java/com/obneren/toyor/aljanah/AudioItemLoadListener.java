/*
 * Binds ItemLoader's callbacks for one AudioItem to an AudioplayerActivity. A finished load
 * reaches onItemLoaded paired with the item this listener was made for, and an error may set the
 * activity's failedTitle.
 */
package com.obneren.toyor.aljanah;

/**
 * Forwards loaded items to the activity and records the title only for error codes -3 and -1.
 */
final class AudioItemLoadListener implements ItemLoader.LoadListener {
	
	final AudioplayerActivity outer;	
	final AudioItem item;

	AudioItemLoadListener(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult loadedItem) {
		outer.onItemLoaded(item, loadedItem);
	}

	@Override
	public final void onError(String title, int errorCode) {
		// Any other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.failedTitle = title;
		}
	}

}
