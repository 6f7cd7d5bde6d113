/*
 * Registers for four AudioCacheService broadcasts in the constructor and stays registered until
 * release. load records one address and one listener and starts the download. onReceive matches
 * later broadcasts against that address and clears the listener before calling it, so every
 * broadcast after that is ignored. Only one load is followed at a time.
 */
package com.obneren.toyor.aljanah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Loads an item's audio into the download cache: it starts AudioCacheService's DOWNLOAD for the
 * item's address and follows the cache's broadcasts for it, then tells the listener once. Error
 * codes: -1 the download failed, -2 it was cancelled, -3 it could not start.
 */
final class ItemLoader extends BroadcastReceiver {

	interface LoadListener {
		void onLoaded(DownloadResult result);

		void onError(String message, int code);
	}

	private final Context context;
	private String uri;
	private LoadListener listener;
	/**
	 * Set when the cache marks the item ERROR; its ERROR broadcast with the message follows.
	 */
	private boolean failed;

	ItemLoader(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter("com.sample.toyor.aljanah.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.sample.toyor.aljanah.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.sample.toyor.aljanah.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.sample.toyor.aljanah.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	/**
	 * A new load takes the place of the one pending. The cache starts no download offline or for
	 * an address that is not http(s), so those fail here at once.
	 */
	void load(String uri, LoadListener listener) {
		// Cleared first so that the load being replaced hears nothing more, even when this one
		// fails at once below.
		this.listener = null;
		// In this case the listener passed in gets -3 directly; it is never stored, and no service
		// is started.
		if (!URLUtil.isNetworkUrl(uri) || !ConnectivityUtil.isAvailable()) {
			listener.onError(context.getString(R.string.unable_to_start_download, uri), -3);
			return;
		}
		this.uri = uri;
		this.listener = listener;
		failed = false;
		Intent intent = new Intent("com.sample.toyor.aljanah.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		intent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", uri);
		context.startService(intent);
	}

	/**
	 * After release no broadcasts arrive any more, so further loads need a new ItemLoader.
	 */
	void release() {
		listener = null;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The listener is read once and cleared before it is called, so a listener that starts a
		// new load inside its callback keeps that new load.
		LoadListener pending = listener;
		String action = intent.getAction();
		if (pending == null) {
			return;
		}
		// ERROR is not matched by address here. It counts only after a STATUS_CHANGE of ERROR for
		// this address has set failed, and its FILE extra carries the message.
		if (action.endsWith(".ERROR")) {
			if (failed) {
				listener = null;
				pending.onError(intent.getStringExtra("com.sample.toyor.aljanah.extra.FILE"), -1);
			}
		} else if (action.endsWith(".STATUS_CHANGE")) {
			// STATUS_CHANGE carries the address in FILE. Statuses other than ERROR and CANCELLED,
			// such as DOWNLOADING, change nothing.
			if (uri.equals(intent.getStringExtra("com.sample.toyor.aljanah.extra.FILE"))) {
				String status = intent.getStringExtra("com.sample.toyor.aljanah.extra.STATUS");
				if (CacheItem.Status.ERROR.name().equals(status)) {
					failed = true;
				} else if (CacheItem.Status.CANCELLED.name().equals(status)) {
					listener = null;
					pending.onError(context.getString(R.string.download_cancelled), -2);
				}
			}
		} else if (uri.equals(intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI"))) {
			// Only DOWNLOADED and ALREADY_IN_CACHE reach this branch, both matched on FROM_URI.
			// TO_PATH names the cached file.
			listener = null;
			pending.onLoaded(new DownloadResult(new File(intent.getStringExtra("com.sample.toyor.aljanah.extra.TO_PATH"))));
		}
	}
}
