/*
 * Handles playlist requests on the worker thread. LOAD reads a named file, checks its age and
 * hands the result to AudioService. EXPAND appends tracks from string-array resources to the
 * in-memory current playlist and can then save it. SAVE writes the current playlist to a file.
 * Each outcome is first recorded as a PlaylistStatus and then sent as a local broadcast carrying
 * that status. The static currentPlaylist links the actions: successful LOAD and EXPAND replace
 * it, while EXPAND and SAVE read it. CANCEL is caught in onStartCommand, which flags the active
 * loader or expander so the worker sees it mid-task.
 */
package com.obneren.toyor.aljanah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread. Status is kept both in the field and in shared
 * preferences named by PREFS_NAME, so the static helpers can read it from other components
 * without an instance.
 */
public class Audioplayer_1579628775_4ca494d23b_PlaylistManager extends IntentService {

	//Name of the shared preferences file holding the status:
	private static final String PREFS_NAME = "com.obneren.toyor.aljanah.Audioplayer_1579628775_4ca494d23b.PlaylistManager";

	private static final String PACKAGE_PREFIX = "com.obneren.toyor.aljanah.Audioplayer_1579628775_4ca494d23b.";

	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager" + ".";

	/**
	 * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead and
	 * reaches onHandleIntent only to be ignored.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras use their own prefix, separate from the action prefix, so keys must be built from
	 * these constants, not from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.obneren.toyor.aljanah.PlaylistManager.extra.";

	//Intent extras for LOAD:
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	//For EXPAND:
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	//For returned broadcasts:
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so it applies to every later
	 * LOAD or EXPAND handled by this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1579628775_4ca494d23b_PlaylistManager() {
		super(Audioplayer_1579628775_4ca494d23b_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passes a max age of 0, so a load started this way skips the staleness check and accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1579628775_4ca494d23b_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null whenever the playlist is not read, whether cancelled, failed, stale, missing or
	 * unreadable; the status set here tells which, and onHandleIntent forwards it in the
	 * not-loaded or error broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from before the load began. Example: maxAgeMillis 86,400,000
					// and a timestamp 90,000,000 ms before startTime give an age of 90,000,000, so
					// the status is STALE and p stays null; a timestamp after startTime gives a
					// negative age, also STALE.
					long age = (startTime - loader.timestamp);
					//Make sure that if user specifies an expiration age, that the age
					//of the file is within the expiration time period:
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is notified here, before the caller broadcasts, so it
						// already holds p when receivers react.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException ex) {
				// Caught before IOException because it is a subclass; reversing the order would
				// report a missing file as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Reads the enum constant name that saveStatus stores and converts it back with valueOf; with
	 * no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf((prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	//This is the currently loaded playlist in memory, statically accessible
	//by all components and activities:
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist p) {
		Audioplayer_1579628775_4ca494d23b_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * On success this sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException ends with ERROR_SAVING and an ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
		}
		else
			setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step. Broadcasts read the field, so the status must
	 * be set before broadcasting.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		Intent i = new Intent();

		i.setAction(PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so a receiver calling getCurrentPlaylist sees this playlist. p must
		// be non-null, as p.id is read.
		currentPlaylist = p;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);

		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent i = new Intent();

		i.setAction(PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);

		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();

		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();

		i.setAction(PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status left by loadPlaylist, for example STALE or NOT_FOUND, so receivers
		// can tell why nothing was loaded.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();

		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus s) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so a static status check made right after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return  s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast; onCreate runs before the first intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running. A pending or running load or expansion is marked
		// cancelled, so the checks in onHandleIntent treat it as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist p = null;

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get a one-day limit (1000 × 60 × 60 × 24 = 86,400,000
				// ms); createLoadIntent sends 0, which disables the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					p = loadPlaylist(filename, maxAgeMillis);
					// The cancel check comes first, so a playlist read before a CANCEL arrived is
					// still reported as CANCELLED_LOADING rather than loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (p != null)
							broadcastPlaylistLoaded(filename, p);
						else
							broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist cp = getCurrentPlaylist();
				String playlistId = null;
				if (cp != null) {
					playlistId = cp.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string. A missing
					// filename still leaves save true when the flag is set, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before the resources are read, so a CANCEL received earlier skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cp.id);
						return;
					}
					else
						p = expand(cp, filesResId, titlesResId, descriptionsResId, trackTypesResId);

					// A cancel during expansion wins over a built result, so p is dropped and only
					// the error is broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded list, which becomes current through
						// broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(p);
						if (p != null)
							broadcastPlaylistExpanded(p);
						if (save)
							savePlaylist(p, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; with no current playlist the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The source list's tracks are carried over into the expansion. Returns null if p or
	 * the resources are null.
	 */
	private Playlist expand(Playlist p, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedList = null;
		if (p != null) {
			final Resources r = getResources();
			if (r != null) {
				expander = new Playlist.PlaylistExpander(p.id, p.name);
				if (expander != null) {
					final String[] newFiles = r.getStringArray(filesResId);
					final String[] newTitles = r.getStringArray(titlesResId);
					final String[] newDescriptions = r.getStringArray(descriptionsResId);
					final String[] newTrackTypes = r.getStringArray(trackTypesResId);

					// The source's track arrays are assigned by reference, and addTracks then adds
					// the resource entries. Each id must name a string-array resource, and a
					// missing extra arrives as 0.
					expander.tracks = p.tracks;
					expander.trackTitles = p.trackTitles;
					expander.trackDescriptions = p.trackDescriptions;
					expander.trackTypes = p.trackTypes;

					expandedList = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
				}
			}
		}

		return expandedList;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread while the worker may be busy with another
			// intent, so cancelling here reaches the task in progress instead of waiting in the
			// queue.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// Stopping leads to onDestroy, which repeats the cancellation for any task still
			// pending or running.
			stopSelf();
		}

		// The CANCEL intent is still queued by IntentService, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
