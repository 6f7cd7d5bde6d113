/*
 * Background IntentService that loads, expands and saves the app's playlist and reports each
 * outcome to receivers in the same process through LocalBroadcastManager. Requests arrive as
 * intents carrying one of the private action strings, and createLoadIntent builds the load
 * request. onHandleIntent runs requests one by one on the worker thread. ACTION_CANCEL is caught
 * earlier, in onStartCommand on the main thread, so it can flag the job that is already running.
 * The current playlist lives in a static field: a successful load or expand replaces it, and
 * expand and save read it. Every status change is written both to a field and to a private
 * SharedPreferences file, so getStatus and the is… helpers can query progress from any
 * ContextWrapper.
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
 * Handled requests never overlap because they share one worker thread, but the volatile fields
 * below are also written from the main thread by onStartCommand and onDestroy.
 */
public class PlaylistManager extends IntentService {

	/////////////////////
	//
	// Static fields/methods
	//
	/////////////////////

	private static final String ACTION_PREFIX = "com.appmaker.toyor.aljanah.Audioplayer_1579628965_7b6a35fe33." + "PlaylistManager.";

	/** Name of the preferences file holding the status. */
	private static final String PREFS_NAME = "com.appmaker.toyor.aljanah.Audioplayer_1579628965_7b6a35fe33." + "PlaylistManager";
	
	/**
	 * Request the loading of a playlist file.
	 * Expected parameters: filename and maximum age
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** Request the expansion of a playlist. */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Cancel the current operation. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Request the saving of the current playlist to a file.
	 * Expected parameter: the filename to save to
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * A playlist has been loaded.
	 * Expected parameters: the filename and the ID of the playlist that has been loaded.
	 */
	protected static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * A playlist has been expanded.
	 * Expected parameter: the ID of the playlist that has been expanded.
	 */
	protected static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A playlist has been saved.
	 * Expected parameter: the filename the playlist has been saved to.
	 */
	protected static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Sent when a load ends with no playlist and no cancellation, for example a stale or missing
	 * file; it carries EXTRA_STATUS and EXTRA_FILENAME.
	 */
	protected static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent for failed or cancelled requests; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only
	 * when non-null.
	 */
	protected static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com." +
	"appmaker.toyor.aljanah.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum file age in milliseconds; a value of 0 or less turns the age check off, and a
	 * missing extra defaults to 86400000, which is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com." +
	"appmaker.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com." +
	"appmaker.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds PlaylistStatus.name() in the not-loaded and error broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.appmaker.toyor.aljanah.PlaylistManager.extra.STATUS";

	/**
	 * This and the next three extras are string-array resource IDs read by the expand request and
	 * passed together to addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.appmaker.toyor.aljanah.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.appmaker.toyor." +
	"aljanah.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.toyor.aljanah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.toyor.aljanah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when EXTRA_FILENAME is the empty string; a null filename still leads to a save
	 * attempt, which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.toyor.aljanah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the status name is stored in the PREFS_NAME preferences file.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so other classes and later service instances see the same playlist; the loaded and
	 * expanded broadcast helpers replace it.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works while no service is
	 * running; it returns UNKNOWN when the preferences or the key are absent, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is included because an expand can end by saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so any existing file is
	 * read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/////////////////////
	//
	// Fields
	//
	/////////////////////

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each load and each save; cancellation writes CANCELLED straight into its state.
	 */
	private volatile Playlist.PlaylistLoader loader;	

	/**
	 * Held in a field only so that cancel and onDestroy can reach the running expander.
	 */
	private volatile Playlist.PlaylistExpander builder;	

	/**
	 * Set by ACTION_CANCEL and never cleared here, so it stays true for every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;

	
	/////////////////////
	//
	// Constructors
	//
	/////////////////////

	public PlaylistManager() {
		// The name is used for the worker thread.
		super("Audioplayer_1579628965_7b6a35fe33_PlaylistManager");
	}

	
	/////////////////////
	//
	// Public methods
	//
	/////////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled unless a save is in progress, because savePlaylist reuses
		// the same loader field and must not be cut off.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();			
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled before queueing because onHandleIntent would only see the cancel after the work
		// ahead of it; the intent still goes to super and is queued, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			if (ACTION_LOAD.equals(action)) {

				// Get the filename and maximum age from the intent
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails with ERROR_LOADING before any file access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				
				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation overrides any result, even a playlist that loadPlaylist already
				// passed to AudioService.
				if (this.cancelled ||
						(loader != null && loader.isCancelled()) ||
						(builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// The status stays FRESH, as loadPlaylist set it.
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The broadcast reports whatever status loadPlaylist left, such as STALE or
					// NOT_FOUND.
					broadcastPlaylistNotLoaded(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion needs a current playlist; without one the error broadcast carries
				// neither a filename nor an ID.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured now so the error broadcasts after the build can still name the
				// playlist.
				final String currentPlaylistId = currentPlaylist.id;
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for that ID; nothing here catches it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: filename "" disables the save even when the flag is true; filename
				// "list" with the flag true saves after a successful expand.
				final boolean saveAfterExpanding = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// A cancel that arrived before this point skips the build and reports
				// CANCELLED_EXPANDING with the playlist ID.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
					return;
				} else if (currentPlaylist == null) {
					playlist = null;
				} else {

					Resources resources = getResources();

					if (resources == null) {
						playlist = null;
					} else {

						// The expander keeps the current ID and name and is seeded with the
						// current track lists, so addTracks extends them with the resource
						// entries.
						this.builder = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.name);

						// Add tracks
						if (builder != null) {

							// Retrieve the unexpanded lists from string-array resources
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							this.builder.tracks = currentPlaylist.tracks;
							this.builder.trackTitles = currentPlaylist.trackTitles;
							this.builder.trackDescriptions = currentPlaylist.trackDescriptions;
							this.builder.trackTypes = currentPlaylist.trackTypes;
							playlist = this.builder.
							addTracks(files, titles, descriptions, trackTypes).
							build();							

						} else {
							playlist = null;
						}
					}
				}


				// A cancel that reached the expander during the build is checked first, so its
				// result is discarded.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);

				} else if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist before the broadcast, which then replaces
					// the static current playlist.
					AudioService.onPlaylistExpanded(playlist);

					broadcastPlaylistExpanded(playlist);
					
					// savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);						
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist; a null playlist or an empty filename ends in
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveToFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	/////////////////////
	//
	// Private methods
	//
	/////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Returns null when the load is cancelled or fails, the file is stale or missing, or
		// reading throws. A cancelled load leaves the status at LOADING, a failed one sets
		// ERROR_LOADING. Only a fresh playlist is handed to AudioService.
		Playlist playlist;
		// null means the final setStatus is skipped; the success path sets FRESH directly instead.
		PlaylistStatus newStatus = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it during the load.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				
				long fileTimestamp;
				// Age is measured from when the load began, not from after reading.
				long startTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);				
				
				if (this.loader.isCancelled() || this.loader.hasFailed()) {

					playlist = null;
					// A loader that has both failed and been cancelled counts as failed.
					newStatus = this.loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : null;

				} else {
					fileTimestamp = loader.timestamp;
					// Example: start 1,000,000 and file 900,000 give age 100,000, fresh under a
					// limit of 86,400,000; a file timestamp later than the start gives a negative
					// age, which is also stale while the check is on.
					long age = (startTimestamp - fileTimestamp);
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						newStatus = PlaylistStatus.STALE;
						playlist = null;
					} else {
						// The playlist is parsed only after the age check passes.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// No playlist file so we return status NOT_FOUND
				newStatus = PlaylistStatus.NOT_FOUND;
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				playlist = null;
			}
			
			if (newStatus != null) {
				setStatus(newStatus);
			}
			return playlist;
			
		} else {
			return null;
		}
	}
	
	/**
	 * Each failure path, whether bad input, a missing loader or an IOException, ends in one
	 * ERROR_SAVING status and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveToFilename) {

		boolean error =  false;

		if (playlist == null ||	saveToFilename == null || "".equals(saveToFilename)) {
			error = true;
		}

		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				error = true;
			}
			if (!error) {
				try {
					loader.save(this, saveToFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveToFilename);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
		}
		

	}

	/**
	 * commit writes synchronously, so getStatus callers see the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before sending, so receivers that call getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before sending, so receivers that call getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status from the last setStatus call, which each caller makes just before
		// sending.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Silently skipped when the preferences or their editor are unavailable
	private void saveStatusPref(String name, PlaylistStatus status) {

		// The same file and key that getStatus reads.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

}
