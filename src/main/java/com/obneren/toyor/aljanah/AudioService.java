/*
 * Holds at most one MediaPlayer at a time. Each start command releases the previous player before
 * building a new one from the intent's file path, and both the completion callback and onDestroy
 * end in releasing it. The playlist is a static field, so the playlist managers can set it without
 * a running service.
 */
package com.obneren.toyor.aljanah;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The service that plays the app's audio: started with a track's file (the intent's data) it
 * plays it with MediaPlayer, in place of the one playing, and stops itself when the track ends.
 * It also holds the playlist that the playlist managers hand it.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

	/** The playlist the service plays from, or null. */
	static volatile Playlist playlist;

	MediaPlayer player;

	/** A playlist manager has loaded this playlist: the service plays from it. */
	static synchronized void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** A playlist manager has expanded its playlist into this one: the service plays from it. */
	static synchronized void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		releasePlayer();
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(intent.getData().getPath());
			player.prepare();
			player.start();
		} catch (IOException e) {
			// A file that cannot be opened or prepared stops the service, and START_NOT_STICKY
			// keeps the system from restarting it without a track.
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
