/*
 * Carries the downloaded file from ItemLoader to the listener's onLoaded.
 */
package com.obneren.toyor.aljanah;

import java.io.File;

/**
 * What a loaded item hands the player: the local file of its audio in the download cache.
 */
final class DownloadResult {
	final File file;

	DownloadResult(File file) {
		this.file = file;
	}
}
