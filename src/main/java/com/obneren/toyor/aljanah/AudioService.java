package com.obneren.toyor.aljanah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays the app's audio. So far it holds the playlist it plays from, which the
 * playlist managers hand it; the playing itself comes with the player activity.
 */
public class AudioService extends Service {

	/** The playlist the service plays from, or null. */
	static volatile Playlist playlist;

	/** A playlist manager has loaded this playlist: the service plays from it. */
	static synchronized void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** This playlist has been replaced by its expansion: the service lets go of it if it holds it. */
	static synchronized void onPlaylistExpanded(Playlist expanded) {
		if (playlist == expanded) {
			playlist = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
