/*
 * The values come in groups for loading, expanding and saving, each with its in-progress state and
 * its possible endings.
 */
package com.obneren.toyor.aljanah;

/**
 * What a playlist manager is doing or last did; the managers store its name in their preferences
 * and send it with their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
