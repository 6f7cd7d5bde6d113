/*
 * Keeps all of AudioplayerActivity's flow and swaps in its own four helpers and its own playlist
 * manager. The base derives its action, broadcast and extra names from newLoadIntent, so this
 * manager's load action must contain ".PlaylistManager.".
 */
package com.obneren.toyor.aljanah;

import android.content.Intent;

/**
 * A player screen: AudioplayerActivity with its own helpers, the fields they fill (shown in
 * dialog 2 and as the load message) and its own playlist manager.
 */
public class Audioplayer_1579628200_e828b9962a extends AudioplayerActivity {

	String errorFileName;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoPath;
	boolean trackInfoShown;

	@Override
	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new ItemLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new ShowTrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getTrackInfoFields() {
		// Dialog 2 and the window title come from this class's own trackInfo fields, which end
		// with the path rather than a description.
		return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoPath};
	}

	@Override
	String getLoadMessage() {
		// The load message shown above the list is errorFileName, not the base's loadErrorMessage.
		return errorFileName;
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audioplayer_1579628200_e828b9962a_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579628200_e828b9962a_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579628200_e828b9962a_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
