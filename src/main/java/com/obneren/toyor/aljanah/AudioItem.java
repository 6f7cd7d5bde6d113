/*
 * Copies one index of the playlist's parallel track arrays into a track item. The index must be
 * valid in tracks, trackTitles and trackDescriptions alike.
 */
package com.obneren.toyor.aljanah;

/**
 * One track of the playlist, as the players load, play and describe it.
 */
final class AudioItem {
	final String title;
	final String description;
	/**
	 * The track's file address, the key of its file in the download cache.
	 */
	final String path;
	/**
	 * Length in milliseconds; the playlist holds none, so it stays 0.
	 */
	long duration;

	AudioItem(Playlist playlist, int index) {
		title = playlist.trackTitles[index];
		description = playlist.trackDescriptions[index];
		path = playlist.tracks[index];
	}
}
