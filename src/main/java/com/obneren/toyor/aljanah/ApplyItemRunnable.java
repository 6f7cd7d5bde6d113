/*
 * Runnable that closes dialog 3 on the activity, cancels any pending track-info request and fills
 * the info fields from the item alone (artist, album, genre and comment empty) before showing
 * dialog 2.
 */
package com.obneren.toyor.aljanah;

final class ApplyItemRunnable implements Runnable {
	
	final AudioplayerActivity outer;	
	final AudioItem item;

	ApplyItemRunnable(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);					
		outer.stopTrackInfoRequest();
		outer.updateViews();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.path;
		outer.updateTrackInfo();
		outer.infoRequested = true;
		outer.showDialog(2);
	}

}
