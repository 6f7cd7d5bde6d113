/*
 * Configures a player screen through the base activity's factory methods, binding each load and
 * track info helper to this screen and its item; those helpers fill failedUri, the info fields and
 * itemInfoRequested, which the two getters read back.
 */
package com.obneren.toyor.aljanah;

/**
 * A player screen: AudioplayerActivity with its own helpers and the fields they fill (shown in
 * dialog 2 and as the load message); its playlist manager is the base's, AudioplayerPlaylistManager.
 */
public class Audioplayer_1579628492_9564182173 extends AudioplayerActivity {

	String failedUri;
	String infoYear;
	String infoPath;
	boolean itemInfoRequested;

	@Override
	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new Audioplayer_1579628492_9564182173_LoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1579628492_9564182173_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1579628492_9564182173_NoTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1579628492_9564182173_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getTrackInfoFields() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoPath};
	}

	@Override
	String getLoadMessage() {
		// Returns whatever the load listener last stored from an error with code -3 or -1, and
		// null before any such error.
		return failedUri;
	}
}
