package com.obneren.toyor.aljanah;

final class Audioplayer_1579628838_6dd739672f_LoadListener implements ItemLoader.LoadListener {
	final Audioplayer_1579628838_6dd739672f this$0;
	final AudioItem val$a;

	Audioplayer_1579628838_6dd739672f_LoadListener(final Audioplayer_1579628838_6dd739672f this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onLoaded(final DownloadResult loadedItem) {
		this.this$0.onItemLoaded(this.val$a, loadedItem);
	}

	@Override
	public final void onError(final String s, final int n) {
		// Only codes -3 and -1 store the message. Other codes are dropped.
		if (n == -3 || n == -1) {
			this.this$0.loadError = s;
		}
	}
}
