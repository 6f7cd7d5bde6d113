/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND adds tracks from string-array resources to the in-memory playlist and can
 * then save it, and SAVE writes the in-memory playlist to a file. Each step goes through
 * setStatus, which keeps the status in a volatile field and commits it to private
 * SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can read it from
 * any context. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. CANCEL is handled in onStartCommand on the main thread, which sets flags that the running
 * handler checks after its work.
 */
package com.obneren.toyor.aljanah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager
	extends IntentService {

	private static final String PACKAGE_NAME = "com.example.toyor.aljanah";
	private static final String NAME = "Audioplayer_1579628492_9564182173";
	public static final String ACTION_LOAD =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME =
		PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These resource-id extras are read with 0 as the default when absent, and each id is passed
	 * straight to Resources.getStringArray during EXPAND.
	 */
	static final String EXTRA_FILES_RES_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries a PlaylistStatus constant name, so error and not-loaded broadcasts tell receivers
	 * which state the manager ended in.
	 */
	private static final String EXTRA_STATUS =
		PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_NAME =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager";
	private static final String PREFERENCE_KEY_PREFIX =
		PACKAGE_NAME + "." + NAME + ".PlaylistManager.";
	/**
	 * The status is stored under this bare key in the preferences file named PREFERENCES_NAME, not
	 * under PREFERENCE_KEY_PREFIX.
	 */
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager mBroadcastManager;

	/**
	 * This is a <i>cache</i> of the current playlist in memory.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onHandleIntent replaces them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, so once a CANCEL arrives, later LOAD or EXPAND intents handled
	 * by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public AudioplayerPlaylistManager() {

		super(NAME + "_PlaylistManager"); // Name the worker thread

	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check. An intent without this extra gets the
	 * one-day default in onHandleIntent instead.
	 */
	static Intent newLoadIntent(
		final Context context,
		final String filename) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			AudioplayerPlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;

	}

	public static String getPreferenceKeyPrefix() {

		return PREFERENCE_KEY_PREFIX;

	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On failure the
	 * status is ERROR_LOADING; on cancel it stays whatever the caller set, normally LOADING.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillis) {

		// The loader is stored in the field before load starts so that CANCEL or onDestroy can
		// mark it cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		long currentTimeMillis;
		long timestampAgeMillis;

		if (playlistLoader != null) {

			try {

				// The time is taken before load, so the age is measured from when loading began
				// rather than when it finished.
				currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed()) {

					timestampAgeMillis =
						currentTimeMillis - playlistLoader.timestamp;

					// A file whose timestamp is 90,000,000 ms old, with a 86,400,000 ms limit,
					// gives an age above the limit and so becomes STALE. A negative age also fails
					// this test, and a limit of 0 or less accepts any age.
					if ((maxAgeMillis <= 0L) ||
						((timestampAgeMillis >= 0L) &&
							(timestampAgeMillis <= maxAgeMillis))) {

						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist here, before onHandleIntent
						// decides whether to broadcast it or report a cancellation.
						AudioService.onPlaylistLoaded(playlist);

					} else { // too old, or timestamp in the future

						setStatus(PlaylistStatus.STALE);

					}

				} else if (playlistLoader.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;

	}

	/**
	 * Reads the status persisted by setStatus, so any component can check it without a reference
	 * to the service. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(
		final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(PREFERENCE_KEY_STATUS)) {

				// Default value for getString(...) must be something sensible.
				status = PlaylistStatus.valueOf(
					prefs.getString(
						PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

			}

		}

		return status;

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	static boolean isExpanding(final ContextWrapper context) {

		return (getStatus(context) ==
			PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)) {

			isLoadingOrExpanding = true;

		}

		return isLoadingOrExpanding;

	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {

		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)) {

			isSavingOrExpanding = true;

		}

		return isSavingOrExpanding;

	}

	static void setCurrentPlaylist(
		final Playlist playlist) {

		currentPlaylist = playlist;

	}

	/**
	 * A null playlist, a null filename or an empty filename skips the write and falls through to
	 * ERROR_SAVING. An IOException from save falls through to the same place, and only a
	 * successful save returns early with SAVED.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename) {

		if ((playlist != null) &&
			(filename != null) &&
			(!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			// Create playlist loader for playlist saving only.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {

				return;

			}

			try {

				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit() writes the preference synchronously, so a getStatus call made right after this
	 * returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		putStatusPreference(PREFERENCE_KEY_STATUS, status);

	}

	private void broadcastPlaylistSaved(final String filename) {

		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(playlistSavedIntent);

	}

	private void putStatusPreference(
		final String prefName,
		final PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(prefName, status.name());
				editor.commit();

			}

		}

	}

	private void broadcastError(
		final String filename,
		final String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever the field holds at this moment, so callers set the error
		// status before they broadcast.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {

			errorIntent.putExtra(EXTRA_FILENAME, filename);

		}

		if (playlistId != null) {

			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		}

		mBroadcastManager.sendBroadcast(errorIntent);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Get the singleton instance.
		mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left running so a file write is not cut short. A loading
		// loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING

			// Saving is never cancelled here.

			&& playlistLoader != null) {

			if (playlistLoader.isPending() ||
				playlistLoader.isRunning()) {

				// The loader may still be working in the background. Cancel it.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			}

		}

		if (playlistExpander != null) {

			if (playlistExpander.isPending() ||
				playlistExpander.isRunning()) {

				// The expander may still be working in the background. Cancel it.
				playlistExpander.cancel();

			}

		}

		super.onDestroy();

	}

	@Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

				String filename;
				Playlist playlist;

				// LOADING is recorded before the extras are checked, so observers see activity
				// even when the request is rejected as invalid.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day by default.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || ("".equals(filename))) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					// Load the playlist from the file if it exists.
					playlist = loadPlaylist(filename, maxAgeMillis);

					/*
					 * If loading or expanding was cancelled, report the
					 * cancellation instead of the result.
					 */

					if (cancelled ||
						((playlistLoader != null) &&
							(playlistLoader.isCancelled())) ||
						((playlistExpander != null) &&
							(playlistExpander.isCancelled()))) {

						// Cancellation takes priority even when loadPlaylist returned a playlist.
						// In that case FRESH is overwritten and currentPlaylist is not replaced,
						// although AudioService has already been notified.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {

							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the playlist in this class for methods to query.
							currentPlaylist = playlist;

							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(playlistLoadedIntent);

						}

					} else { // playlist == null

						// This is reached when loadPlaylist returned null, so the status attached
						// is the one it set, such as NOT_FOUND, STALE or ERROR_LOADING.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers use the status to tell NOT_FOUND, STALE and ERROR_LOADING
						// apart.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(playlistNotLoadedIntent);

					}

				}

            } else if (ACTION_EXPAND.equals(action)) {

				String filename;
				String playlistId;
				boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);

				// Start with the playlist that is in memory.
				final Playlist p = currentPlaylist;

				// Expansion needs a playlist already in memory, from a successful LOAD or from
				// setCurrentPlaylist. Otherwise nothing is built and no id is available for the
				// error broadcast.
				if (p == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {

					playlistId = p.id;
					Playlist playlist = null;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// so savePlaylist later rejects it and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checking the flag before any resource work lets an earlier CANCEL stop the
					// expansion without building anything.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else if (p != null) {

						// Expand the playlist in memory.
						Resources resources = getResources();

						if (resources != null) {

							// The expander reuses the current id and name, so the expanded
							// playlist keeps the identity that receivers already hold.
							playlistExpander =
								new Playlist.PlaylistExpander(p.id, p.name);

							if (playlistExpander != null) {

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descsResId);
								trackTypes = resources.getStringArray(tracktypesResId);

								// Initialize the expansion with existing tracks.
								playlistExpander.tracks = p.tracks;
								// The expander starts from the current playlist's track arrays,
								// which are assigned by reference. addTracks then receives the
								// four resource arrays fetched above.
								playlistExpander.trackTitles = p.trackTitles;
								playlistExpander.trackDescriptions = p.trackDescriptions;
								playlistExpander.trackTypes = p.trackTypes;

								playlist = playlistExpander.
									addTracks(files, titles, descriptions, trackTypes).
									build();

							}

						}

					}

					// If expansion was cancelled, report the cancellation instead of the result.

					if (((playlistExpander != null) &&
						(playlistExpander.isCancelled()))) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {

						// The order matters: the status becomes EXPANDED, AudioService is
						// notified, currentPlaylist is replaced and the broadcast is sent. Only
						// then does an optional save move the status on to SAVING, then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the playlist in this class for methods to query.
							currentPlaylist = playlist;

							playlistExpandedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(playlistExpandedIntent);

						}

						// Save the data returned from expansion if requested.
						if (saveAfterExpanding) {

							savePlaylist(playlist, filename);

						}

					} else { // playlist == null

						// A null result means getResources or the expander returned null, or build
						// produced nothing.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}

				}

			} else if (ACTION_SAVE.equals(action)) {

				String filename;
				// SAVE writes whatever currentPlaylist holds now. When it is null, savePlaylist
				// reports ERROR_SAVING with the requested filename.
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist in memory.
				final Playlist playlist = currentPlaylist;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Handled in onStartCommand().

			}

        }

    }

	/**
	 * This runs on the main thread for each start request, before the intent reaches the worker
	 * queue. That lets CANCEL act while a LOAD or EXPAND is still inside onHandleIntent, which
	 * later sees the CANCEL intent and does nothing with it.
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistLoader != null) {

					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				}

				if (playlistExpander != null) {

					playlistExpander.cancel();

				}

				// stopSelf ends the service, which leads to onDestroy. onDestroy repeats the
				// loader and expander cancellation for anything still pending or running.
				stopSelf();

			}

		}

		// The super call still queues every intent, CANCEL included, to the worker thread and
		// supplies the IntentService return value.
		return super.onStartCommand(intent, flags, startId);

	}

}
