/*
 * Runs playlist loading, expanding and saving as jobs queued on one background worker, which
 * handles one intent at a time, and reports each outcome through local broadcasts. A load reads a
 * file through a Playlist.PlaylistLoader and caches the result in the static currentPlaylist. An
 * expand takes that cached playlist, adds tracks from four string-array resources through a
 * Playlist.PlaylistExpander, and may then save the result. A save writes the cached playlist to a
 * file. Each step records a PlaylistStatus twice: in a volatile field, which broadcasts carry, and
 * in private SharedPreferences, which the static status queries read. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag the running loader or expander before the
 * worker finishes.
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

public class Audioplayer_1579628838_6dd739672f_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand on the main thread and read by the worker in onHandleIntent; nothing
     * here sets it back to false, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    // Caching of the latest loaded Playlist
    private static Playlist currentPlaylist;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the loader the worker
     * is currently using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private static final String PREFIX = "com.example.toyor.aljanah.Audioplayer_1579628838_6dd739672f.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.toyor.aljanah.PlaylistManager.extra.";
    /**
     * Name of the private preferences file that holds only the persisted status, under the key
     * PLAYLIST_MANAGER_STATUS.
     */
    private static final String PREFERENCES_NAME = "com.example.toyor.aljanah.Audioplayer_1579628838_6dd739672f.PlaylistManager";
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Exposes the common prefix that every action and broadcast name below starts with.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1579628838_6dd739672f_PlaylistManager() {
        super("Audioplayer_1579628838_6dd739672f_PlaylistManager");
    }
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String PLAYLIST_MANAGER_STATUS = "STATUS";
    /**
     * Creates an intent that asks this service to load the given playlist file.
     */
    static Intent newLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579628838_6dd739672f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
        // maxAge > 0; the one-day default in onHandleIntent applies only when this extra is
        // absent.
        long maxAge = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, maxAge);
        return intent;
    }
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or invalid. A cancel sets
     * no status here, so the caller's LOADING stays; an invalid file gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of the call
                // and not from the end of a slow read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example with maxAge 86,400,000: a timestamp 90,000,000 ms before now gives
                    // age 90,000,000 > maxAge, so the result is STALE and null is returned; a
                    // timestamp later than now gives a negative age, which also counts as STALE.
                    if ((maxAge > 0) && ((age < 0L) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
     * Recover the status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been committed.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_MANAGER_STATUS)) {
                // valueOf needs the stored string to match a PlaylistStatus constant name exactly;
                // setStatus only ever stores name(), so values written by this class meet that.
                status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS,PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * Replaces the cache that the EXPAND and SAVE jobs read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save each end in
     * ERROR_SAVING plus an error broadcast. Success goes through SAVING to SAVED and then sends
     * the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean success = false;
        if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)){
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so onDestroy can see it; onDestroy skips cancelling the
            // loader while the status is SAVING, so a save under way is not flagged.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlistFileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }
    /**
     * Broadcasts read the in-memory field, while the static queries read the preferences copy, so
     * both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and a later readStatus sees it.
                editor.commit();
            }
        }
    }
    /**
     * The status extra is read from the field when the broadcast is sent, so callers must call
     * setStatus first; every caller here does.
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist () {
        return  currentPlaylist;
    }
    /**
     * Like the two queries below, this reads the persisted status rather than the field, so it
     * needs no running service and reports the last status written even after the service has
     * stopped.
     */
    static boolean isExpanding (ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if ( (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING) ) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService calls onCreate before it hands intents
        // to the worker.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading, saving or expanding that is still running when the
     * service is destroyed.
     */
    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, and the expander through
        // cancel(); both checks run because one job may have left either object behind.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                ((playlistLoader.isPending()) ||
                (playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the file name is validated, so isLoadingOrExpanding reports true
                // as soon as the job starts.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000L is 86,400,000 ms, one day, and applies only when the intent
                // carries no max-age extra.
                long maxOkAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24*60*60*1000L);
                if ((playlistFileName != null) && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxOkAge);
                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // overrides whatever status loadPlaylist set. A cancelled expander left from
                    // an earlier job also counts here.
                    if (cancelled || ((playlistLoader != null)  && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null)  && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlistFileName, playlist);
                    } else {
                        // The status sent is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(playlistFileName, null);
                    }
                } else {
                    // Reached when the file name extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static cache, so a setCurrentPlaylist call during
                // the job does not change the playlist being expanded.
                Playlist pl = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (pl != null) {
                    String playlistId = pl.id;
                    // Each id defaults to 0 when its extra is missing, and getStringArray needs a
                    // real string-array resource id, so callers must supply all four.
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty file name turns off the save. A null name passes this test, so with
                    // the flag set savePlaylist runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before the expander is built returns at once and skips the
                    // result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (playlistExpander != null) {
                                String files[] = resources.getStringArray(filesResourceId);
                                String titles[] = resources.getStringArray(titlesResourceId);
                                String descriptions[] = resources.getStringArray(descriptionsResourceId);
                                String trackTypes[] = resources.getStringArray(trackTypesResourceId);
                                // The expander starts from the cached playlist's id, name and
                                // track lists, and addTracks then adds the four resource arrays
                                // before build makes the new playlist.
                                playlistExpander.tracks = pl.tracks;
                                playlistExpander.trackTitles = pl.trackTitles;
                                playlistExpander.trackDescriptions = pl.trackDescriptions;
                                playlistExpander.trackTypes = pl.trackTypes;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority even if build has already returned a
                    // playlist.
                    if ((playlistExpander != null ) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told first, then the broadcast also replaces
                        // currentPlaylist, and only then does the optional save run; the save's
                        // SAVED or ERROR_SAVING status then replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(playlistId, expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no cached playlist there is no id to report, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null cache makes it report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a cancel can
     * reach a job the worker is still running. The intent is still passed to super, so it is
     * queued and then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // stopSelf() without a start id stops the service even when intents are still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * The status extra lets receivers tell why nothing was loaded, for example STALE as against
     * NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The cache is updated here, just before receivers are told, so getCurrentPlaylist already
     * returns the new playlist when they react.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The cache is replaced with the expanded playlist before the broadcast goes out, so a SAVE
     * queued afterwards writes the expanded version.
     */
    private void broadcastPlaylistExpanded(String id, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
