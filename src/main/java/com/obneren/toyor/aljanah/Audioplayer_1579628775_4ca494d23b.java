/*
 * Configures a player screen by overriding the base activity's factory methods, binding every load
 * and track info helper to this screen and its item. The helpers fill errorMessage, infoYear,
 * infoUri and infoShown plus the inherited info fields; getLoadMessage and getTrackInfoFields read
 * them back. Playlist calls go to this screen's own manager class.
 */
package com.obneren.toyor.aljanah;

import android.content.Intent;

/**
 * A player screen: AudioplayerActivity with its own helpers, the fields they fill (shown in
 * dialog 2 and as the load message) and its own playlist manager.
 */
public class Audioplayer_1579628775_4ca494d23b extends AudioplayerActivity {

	String errorMessage;
	String infoYear;
	String infoUri;
	boolean infoShown;

	@Override
	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new Audioplayer_1579628775_4ca494d23b_LoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1579628775_4ca494d23b_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1579628775_4ca494d23b_NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1579628775_4ca494d23b_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getTrackInfoFields() {
		// infoUri holds the item's path, set by both track info helpers; it is null until one of
		// them runs.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoUri};
	}

	@Override
	String getLoadMessage() {
		return errorMessage;
	}

	@Override
	Intent newLoadIntent(String filename) {
		return Audioplayer_1579628775_4ca494d23b_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1579628775_4ca494d23b_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1579628775_4ca494d23b_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
