/*
 * Configures a player screen by overriding the base activity's factory methods so that load and
 * track info helpers are bound to this screen and its item. The helpers write lastLoadMessage,
 * infoFilePath and the inherited info fields, which getLoadMessage and getTrackInfoFields read
 * back. Playlist calls go to this screen's own manager class.
 */
package com.obneren.toyor.aljanah;

import android.content.Intent;

/**
 * A player screen: AudioplayerActivity with its own helpers, the fields they fill (shown in
 * dialog 2 and as the load message) and its own playlist manager.
 */
public class Audioplayer_1579628689_6f01ab1286 extends AudioplayerActivity {

	String lastLoadMessage;
	String infoFilePath;

	@Override
	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new Audioplayer_1579628689_6f01ab1286_LoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1579628689_6f01ab1286_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1579628689_6f01ab1286_NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1579628689_6f01ab1286_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getTrackInfoFields() {
		// Order is title, artist, album, genre, path; infoFilePath stays null until a helper sets
		// it.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoFilePath};
	}

	@Override
	String getLoadMessage() {
		return lastLoadMessage;
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audioplayer_1579628689_6f01ab1286_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579628689_6f01ab1286_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579628689_6f01ab1286_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
