/*
 * Configures a player screen by overriding the base activity's factory methods, binding each load
 * and track info helper to this screen and its item. The helpers fill loadError, the tag fields,
 * duration and trackInfoReady declared here, which getLoadMessage and getTrackInfoFields read
 * back. Playlist calls go to this screen's own manager class.
 */
package com.obneren.toyor.aljanah;

import android.content.Intent;

/**
 * A player screen: AudioplayerActivity with its own helpers, the fields they fill (shown in
 * dialog 2 and as the load message) and its own playlist manager.
 */
public class Audioplayer_1579628838_6dd739672f extends AudioplayerActivity {

	String loadError;
	String title;
	String artist;
	String album;
	String genre;
	String comment;
	long duration;
	boolean trackInfoReady;

	@Override
	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new Audioplayer_1579628838_6dd739672f_LoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1579628838_6dd739672f_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1579628838_6dd739672f_NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1579628838_6dd739672f_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getTrackInfoFields() {
		// The fifth entry is duration as text, so an unset duration gives "0"; comment is written
		// by the helpers but not returned here.
		return new String[] {title, artist, album, genre, String.valueOf(duration)};
	}

	@Override
	String getLoadMessage() {
		return loadError;
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audioplayer_1579628838_6dd739672f_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579628838_6dd739672f_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579628838_6dd739672f_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
