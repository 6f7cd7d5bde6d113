package com.obneren.toyor.aljanah;

final class Audioplayer_1579628838_6dd739672f_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1579628838_6dd739672f this$0;
	final AudioItem val$a;

	Audioplayer_1579628838_6dd739672f_NoTrackInfoRunnable(final Audioplayer_1579628838_6dd739672f this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {
		// Same steps as the track info callback, but with no track info available. Every tag field
		// is cleared, and only title and duration come from the AudioItem.
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoRequest();
		this.this$0.updateViews();
		this.this$0.title = this.val$a.title;
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.genre = "";
		this.this$0.comment = "";
		this.this$0.duration = this.val$a.duration;
		this.this$0.updateTrackInfo();
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
