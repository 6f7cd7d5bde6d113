/*
 * Callback that copies the track information for one item into the activity's info fields, then
 * refreshes the views and shows dialog 2.
 */
package com.obneren.toyor.aljanah;

final class TrackInfoListener implements TrackInfoCallback {
	
	final AudioplayerActivity outer;	
	final AudioItem item;

	TrackInfoListener(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopTrackInfoRequest();
		outer.infoTitle = item.title;
		// A null result is treated as having no metadata, so these fields become empty strings
		// rather than null.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.path;
		outer.updateTrackInfo();
		outer.infoRequested = true;
		outer.updateViews();
		outer.showDialog(2);
	}

}
