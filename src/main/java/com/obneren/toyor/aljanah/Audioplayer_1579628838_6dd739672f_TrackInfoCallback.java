package com.obneren.toyor.aljanah;

final class Audioplayer_1579628838_6dd739672f_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1579628838_6dd739672f this$0;
	final AudioItem val$a;

	Audioplayer_1579628838_6dd739672f_TrackInfoCallback(final Audioplayer_1579628838_6dd739672f this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onTrackInfo(final TrackInfo currentTrackInfo) {
		// Title and duration always come from the AudioItem. A null TrackInfo leaves artist, album
		// and genre empty, and comment is always cleared.
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoRequest();
		this.this$0.title = this.val$a.title;
		if (currentTrackInfo != null) {
			this.this$0.artist = currentTrackInfo.artist;
			this.this$0.album = currentTrackInfo.album;
			this.this$0.genre = currentTrackInfo.genre;
		}
		else {
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.genre = "";
		}
		this.this$0.comment = "";
		this.this$0.duration = this.val$a.duration;
		this.this$0.updateTrackInfo();
		this.this$0.trackInfoReady = true;
		this.this$0.updateViews();
		// All fields and trackInfoReady are set before this call.
		this.this$0.showDialog(2);
	}
}
