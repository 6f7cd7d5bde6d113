/*
 * Implemented by each player's callback, which copies the tags into its activity. Those
 * implementations also accept null.
 */
package com.obneren.toyor.aljanah;

/**
 * Receives the tags read off a downloaded track.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
