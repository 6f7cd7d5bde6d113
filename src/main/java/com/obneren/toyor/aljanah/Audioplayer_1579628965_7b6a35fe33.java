/*
 * Configures a player screen by overriding the base activity's factory methods with helpers bound
 * to this screen and its item, and routes playlist calls to PlaylistManager. errorMessage and the
 * info fields declared here are what getLoadMessage and getTrackInfoFields return.
 */
package com.obneren.toyor.aljanah;

import android.content.Intent;

/**
 * A player screen: AudioplayerActivity with its own helpers, the fields they fill (shown in
 * dialog 2 and as the load message) and its own playlist manager.
 */
public class Audioplayer_1579628965_7b6a35fe33 extends AudioplayerActivity {

	String errorMessage;
	String name;
	String artist;
	String album;
	String genre;
	String cover;
	String url;
	boolean hasInfo;

	@Override
	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new Audioplayer_1579628965_7b6a35fe33_LoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1579628965_7b6a35fe33_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1579628965_7b6a35fe33_NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1579628965_7b6a35fe33_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getTrackInfoFields() {
		// Order is name, artist, album, genre, url; cover is not included.
		return new String[] {name, artist, album, genre, url};
	}

	@Override
	String getLoadMessage() {
		return errorMessage;
	}

	@Override
	Intent newLoadIntent(String filename) {
		// Uses PlaylistManager directly, so newLoadIntent, getCurrentPlaylist and
		// setCurrentPlaylist all go through that one class.
		return PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.setCurrentPlaylist(playlist);
	}
}
