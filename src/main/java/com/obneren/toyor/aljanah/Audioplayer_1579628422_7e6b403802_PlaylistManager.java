/*
 * Runs playlist loading, saving and expansion as queued background work, and reports each outcome
 * through local broadcasts. Work arrives as Intents: onHandleIntent handles LOAD, EXPAND and SAVE
 * one at a time on the service's worker thread, while onStartCommand acts on CANCEL at once by
 * setting a flag and marking the active loader or expander cancelled. Every state change goes
 * through setStatus, which keeps the value in a volatile field and also commits it to shared
 * preferences, so the static getStatus and is… helpers can report progress to other components.
 * The static currentPlaylist holds the latest loaded or expanded playlist, and EXPAND and SAVE
 * work on it, so a LOAD or a setCurrentPlaylist call must come first.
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

/**
 * An IntentService, so intents queue up and are handled one after another on a single worker
 * thread; the flags and worker objects that onStartCommand and onDestroy touch from the main
 * thread are volatile.
 */
public class Audioplayer_1579628422_7e6b403802_PlaylistManager extends IntentService {

    /**
     * Name of the shared-preferences file that holds the persisted status; getPrefsName returns it
     * so other code can open the same file.
     */
    public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.obneren.toyor.aljanah.Audioplayer_1579628422_7e6b403802.PlaylistManager";

    /**
     * The only key written to that file; its value is always a PlaylistStatus constant name.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Age limit LOAD uses when the intent lacks the max-age extra: 24*60*60*1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = 24 * 60 * 60 * 1000;   // 24h in milliseconds

    /** Actions for scheduling work through Intents. */
    private static final String ACTION_BASE =
            "com.obneren.toyor.aljanah.Audioplayer_1579628422_7e6b403802.PlaylistManager.action.";
    /**
     * Each action is the base string plus a suffix; onHandleIntent and onStartCommand match them
     * with equals.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /** Intent extras. */
    private static final String EXTRA_BASE =
            "com.obneren.toyor.aljanah.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * A max age of zero or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    // Extras identifying resources containing raw data that can be used to create a new Playlist
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /** Broadcast actions. */
    private static final String BROADCAST_BASE =
            "com.obneren.toyor.aljanah.Audioplayer_1579628422_7e6b403802.PlaylistManager.broadcast.";
    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";


    /**
     * Most recent Playlist instance loaded or expanded by this service.
     * Note: This field can be null.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirror of the last status set by this instance; broadcastError and the NOT_LOADED broadcast
     * read it to report why work failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist manager's local broadcaster
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Reads and writes playlist files
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builds expanded playlists
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Cancellation flag
     */
    private volatile boolean cancelled;


    /**
     * IntentService uses this name for its worker thread; the simple class name is passed.
     */
    public Audioplayer_1579628422_7e6b403802_PlaylistManager() {
        super(Audioplayer_1579628422_7e6b403802_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent to load a playlist without an age limit
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The Intent names this service as its component; a max age of 0 makes loadPlaylist skip
        // the age check.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1579628422_7e6b403802_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Load a Playlist.
     *
     * @return a new Playlist instance or null if an error occurred
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis) {
        // Stays null on every path except the fresh one, and onHandleIntent treats null as the
        // failure signal.
        Playlist playlist = null;

        // Load the Playlist from file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured against when loading began, not
                // when it finished.
                long loadStarted = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled load sets no status here, so the status stays LOADING; a failed one
                // sets ERROR_LOADING. Both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check age of loaded playlist
                    long playlistAge = loadStarted - loader.timestamp;
                    // A negative age (timestamp later than the clock) is treated as stale
                    // too. A stale playlist is never converted and null is returned.
                    if (maxPlaylistAgeMillis > 0 &&
                            (playlistAge < 0 || playlistAge > maxPlaylistAgeMillis)) {
                        // The playlist's too old (or has a negative age)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reached only when the age check passes or is off. Example: start
                        // 90,000,000, timestamp 10,000,000 gives an age of 80,000,000 ms, under
                        // the 86,400,000 default, so the playlist is read and handed to
                        // AudioService before onHandleIntent broadcasts it.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Playlist has not been saved to file or deleted
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O failure is logged and reported as ERROR_LOADING; the caller then
                // broadcasts NOT_LOADED with that status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that putStatus persisted, so it works from any component holding a context,
     * not only the running service; returns UNKNOWN when the preferences or key are absent.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // putStatus only ever writes enum names.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences name that getStatus and putStatus open.
     */
    public static String getPrefsName() {
        return PLAYLIST_MANAGER_PREFS_NAME;
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code in the package seed the playlist that EXPAND and SAVE work on, without a
        // LOAD.
        currentPlaylist = playlist;
    }

    /**
     * Save a Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for example, SAVE before any load) or a null or empty filename is
        // reported as ERROR_SAVING with an error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is recorded before writing, so onDestroy leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);
            // Create and write new Playlist file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Receivers get the filename so they can tell which file was written.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the in-memory field and the persisted copy stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // Same file and key that getStatus reads.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, a getStatus call from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed and how; the
     * filename and id are attached only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the instance field,
     * so it can be called from components that hold no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        // True for both long-running read phases, LOADING and EXPANDING.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        // True while a save is under way or while an expansion that may end in a save is running.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast method uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work unless a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The state is set directly; loadPlaylist checks isCancelled after load returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Expansion is cancelled whatever the current status is.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load;
                // if the loader is cancelled, the status stays LOADING until the branch below
                // records CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default; createLoadIntent always sets 0, so
                // its loads have no limit.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                    // Cancellation is checked after loading, so a cancelled load is reported as
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist, and that
                    // playlist is then neither stored nor broadcast.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            // Playlist has been loaded and updated so broadcast it
                            if (loadedPlaylist != null) {
                                Intent theIntent = new Intent();
                                theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers that call
                                // getCurrentPlaylist get the new instance.
                                currentPlaylist = loadedPlaylist;
                                theIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                theIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(theIntent);
                            }
                        } else {
                            // No valid playlist loaded so broadcast failure
                            Intent theIntent = new Intent();
                            theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            theIntent.putExtra(EXTRA_STATUS, status.name());
                            theIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcaster.sendBroadcast(theIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so a missing current playlist still moves the status
                // through EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole expansion works on one instance even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlist = currentPlaylist;
                // currentPlaylist may not have been initialized yet so it can be null
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the boolean extra, and savePlaylist reports ERROR_SAVING for the null name.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only a CANCEL handled before this point stops expansion here; a later
                    // cancellation is caught by the isCancelled check after building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Created with the current playlist's id and name and kept in the
                            // shared field, so CANCEL or onDestroy can reach it while it builds.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                // Get the String arrays for the new files to be added to the playlist
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The existing entries are carried over into the expanded Playlist
                                expander.tracks = playlist.tracks;
                                expander.trackTitles = playlist.trackTitles;
                                expander.trackDescriptions = playlist.trackDescriptions;
                                expander.trackTypes = playlist.trackTypes;
                                // Expand the playlist with the new files and build the expanded version
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during building wins even when a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first; then currentPlaylist is swapped and
                            // receivers are notified.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast the new playlist
                            if (expandedPlaylist != null) {
                                Intent theIntent = new Intent();
                                theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                theIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(theIntent);
                            }

                            // Save playlist, if requested
                            if (saveAfterExpanding) {
                                // Current file name is the one that will be used for the new playlist
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no playlist to expand, the error broadcast carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so isSavingOrExpanding is true from the
                // moment the intent is taken.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds right now, which may be an expanded
                // version.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread as each intent arrives, before queuing it,
        // so a CANCEL takes effect while the worker is still busy with earlier work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here resets the flag, so LOAD and EXPAND intents still queued in this
                // instance also report cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on and queued; onHandleIntent then does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
