/*
 * Reads four tags once in the constructor and keeps them as final strings. The retriever is
 * released even when setDataSource throws.
 */
package com.obneren.toyor.aljanah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a downloaded track, read with MediaMetadataRetriever. A missing tag is "".
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;
	final String year;

	/**
	 * Throws IllegalArgumentException when the file can't be read.
	 */
	TrackInfo(String filePath) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			// year is read here, but the player callbacks copy only artist, album and genre.
			year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		} finally {
			retriever.release();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
