package com.obneren.toyor.aljanah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Download file in background service.
 *
 * NOTE: This class does not perform any permission checks. Before using this class, please make sure you have the required permissions.
 *
 * Starting the download: start this service with an intent carrying the extras
 * "com.sample.toyor.aljanah.extra.FROM_URI" and "com.sample.toyor.aljanah.extra.TO_PATH"
 * (optional: "com.sample.toyor.aljanah.extra.TIMESTAMP", "com.sample.toyor.aljanah.extra.ACCEPT_HEADER",
 * "com.sample.toyor.aljanah.extra.UNACCEPTABLE_MIME_TYPES", "com.sample.toyor.aljanah.extra.OVERWRITE").
 *
 * Cancelling the download: start this service with the action "com.sample.toyor.aljanah.FileDownloader.action.CANCEL"
 * and the same "com.sample.toyor.aljanah.extra.FROM_URI" and "com.sample.toyor.aljanah.extra.TIMESTAMP" extras.
 *
 * The service sends local broadcasts (carrying the extras of the starting intent):
 *
 *     "com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADING" - the download has started
 *     "com.sample.toyor.aljanah.FileDownloader.broadcast.PROGRESS" - with "com.sample.toyor.aljanah.extra.PROGRESS_BYTES"
 *         and "com.sample.toyor.aljanah.extra.TOTAL_BYTES"
 *     "com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADED" - the local path is in "com.sample.toyor.aljanah.extra.TO_PATH"
 *     "com.sample.toyor.aljanah.FileDownloader.broadcast.ERROR" - the message is in "com.sample.toyor.aljanah.extra.ERROR_MESSAGE"
 *     "com.sample.toyor.aljanah.FileDownloader.broadcast.CANCELLED" - the download was cancelled
 */

public class FileDownloader extends IntentService {

	android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/** Set once a cancel request has broadcast CANCELLED, so the worker does not send it again. */
	private volatile boolean cancelReported;
	volatile ProgressReporter listener;
	

	/**
	 * Turns download callbacks into PROGRESS broadcasts. A fresh instance is made for each
	 * download.
	 */
	final class ProgressReporter implements HttpDownloader.DownloadCallback {

		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}


		@Override
		public final int getChunkSize() {
			// Before setTotalBytes the total is 0, giving 2 MB. A 100 MB file gives 5 MB chunks. A
			// 10 MB file gives 0.5 MB, so 2 MB wins.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // download the larger of 5% of the file, or 2MBs
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// notify any listeners that the download is progressing
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.sample.toyor.aljanah.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					// The copied extras go in first, so FROM_URI and the byte counts put after
					// them override any keys with the same name.
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", fromUri);
				intent.putExtra("com.sample.toyor.aljanah.extra.PROGRESS_BYTES", downloadedBytes);
				intent.putExtra("com.sample.toyor.aljanah.extra.TOTAL_BYTES", totalBytes);
				broadcaster.sendBroadcast(intent);
			}
			// Returns true once the download is cancelled. No broadcast is sent after that.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}


	public FileDownloader() {
		// IntentService uses this name for its worker thread.
		super(FileDownloader.class.getSimpleName());
	}


	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File file = null;
		if (fromUri != null && toPath != null) {
			File targetFile = new File(toPath);
			// A directory target gets a file name guessed from the URL.
			if (targetFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				targetFile = new File(targetFile, filename);
			}
			// If overwrite is false and the file exists, it is returned without downloading and
			// without a DOWNLOADING broadcast. The caller still broadcasts DOWNLOADED.
			if (overwrite || !targetFile.exists()) {
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally frees the lock
						// however many times it was acquired.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
							// ignore and download without holding the lock
						}
					}
					// notify any listeners that the download has started
					Intent intent = new Intent();
					intent.setAction("com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null) {
						intent.putExtras(originalIntent.getExtras());
					}
					intent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", fromUri);
					intent.putExtra("com.sample.toyor.aljanah.extra.TO_PATH", targetFile.getAbsolutePath());
					broadcaster.sendBroadcast(intent);
					// Stored in the field so a cancel request or onDestroy can flag this download.
					HttpDownloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, listener = new ProgressReporter(fromUri, new Intent(originalIntent)));
					// Reached only if download returned without throwing. Otherwise file stays
					// null and DOWNLOADED is not sent.
					file = targetFile;
				} catch (IOException e) {
					e.printStackTrace();
					// stop downloading, because we have an error
					broadcastError(fromUri, e.getMessage(), originalIntent);
				} finally {
					// isHeld covers the case where acquire failed and the download went ahead
					// without the lock.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			} else {
				file = targetFile;
			}
		}
		return file;
	}

	/**
	 * Helper method for broadcasting that the download was cancelled.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sample.toyor.aljanah.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", fromUri);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Helper method for broadcasting a download error.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sample.toyor.aljanah.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", fromUri);
		intent.putExtra("com.sample.toyor.aljanah.extra.ERROR_MESSAGE", errorMessage);
		broadcaster.sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags an in-flight download so its next progress callback returns true.
		cancelled = true;
		if (listener != null){
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.sample.toyor.aljanah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Cancelling is handled in onStartCommand
			return;
		}
		fromUri = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
		// 0 means no timestamp. The cancel check skips the comparison when either side is 0.
		timestamp = intent.getLongExtra("com.sample.toyor.aljanah.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.sample.toyor.aljanah.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.sample.toyor.aljanah.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sample.toyor.aljanah.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			// invalid parameters
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File newFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a cancelled run reports CANCELLED even if a file was
			// returned, unless a cancel request has reported it already.
			if (cancelled) {
				if (!cancelReported) {
					broadcastCancelled(fromUri, intent);
				}

			} else if (newFile != null) {
				// download succeeded, broadcast this fact
				Intent completeIntent = new Intent();
				completeIntent.setAction("com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADED");
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					completeIntent.putExtras(intent.getExtras());
				}
				completeIntent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", fromUri);
				completeIntent.putExtra("com.sample.toyor.aljanah.extra.TO_PATH", newFile.getAbsolutePath());
				broadcaster.sendBroadcast(completeIntent);

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.sample.toyor.aljanah.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.sample.toyor.aljanah.extra.TIMESTAMP", 0);
					boolean process = true;
					// Example: with a current timestamp of 2000, a cancel stamped 1500 is ignored,
					// while one stamped 0 or 2500 applies.
					if (timestamp != 0 && this.timestamp != 0) {
						if (timestamp < this.timestamp) {
							// ignore the request, because it is older than the current download
							process = false;
						}
					}
					// A null URI cancels whatever is running, regardless of timestamp. An empty
					// URI never matches.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && process)) {
						cancelReported = true;
						cancelled = true;
						if (listener != null){
							listener.cancelled = true;
						}
						// Reports the current download's URI, not the one in the cancel request.
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
