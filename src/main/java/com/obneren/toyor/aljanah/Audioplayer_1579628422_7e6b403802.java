/*
 * Configures a player screen by overriding the base activity's factory methods, so each load and
 * track info request gets a helper bound to this screen and its item. The helpers write
 * errorMessage, the info fields and infoReady, which getTrackInfoFields and getLoadMessage read
 * back. Playlist calls go to a manager class paired with this screen.
 */
package com.obneren.toyor.aljanah;

import android.content.Intent;

/**
 * A player screen: AudioplayerActivity with its own helpers, the fields they fill (shown in
 * dialog 2 and as the load message) and its own playlist manager.
 */
public class Audioplayer_1579628422_7e6b403802 extends AudioplayerActivity {

	String errorMessage;
	String infoYear;
	String infoPath;
	boolean infoReady;

	@Override
	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new Audioplayer_1579628422_7e6b403802_LoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1579628422_7e6b403802_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1579628422_7e6b403802_NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1579628422_7e6b403802_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getTrackInfoFields() {
		// Five entries in the order title, artist, album, year, path; infoYear and infoPath are
		// null until a helper sets them.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoPath};
	}

	@Override
	String getLoadMessage() {
		return errorMessage;
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audioplayer_1579628422_7e6b403802_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579628422_7e6b403802_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579628422_7e6b403802_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
