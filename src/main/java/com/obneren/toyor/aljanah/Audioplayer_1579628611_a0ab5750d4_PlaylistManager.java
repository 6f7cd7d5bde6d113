/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The current status is kept in a volatile
 * field and also written to private shared preferences, so the static helpers can read it without
 * a service instance. A load reads a file through a PlaylistLoader, checks its age and makes the
 * result the static current playlist. An expand builds a new playlist from the current one plus
 * string-array resources, makes it current and can save it, and a save writes the current
 * playlist. A cancel intent is handled in onStartCommand on the main thread, where it flags the
 * running loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class  Audioplayer_1579628611_a0ab5750d4_PlaylistManager extends IntentService {
    /**
     * Last value written by setStatus; broadcastError reads it, so an error broadcast carries the
     * state that was set just before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and the static accessors, and it outlives a
     * destroyed service while the process lives; a successful load or expand sets it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Only ever set to true in this class, so once a cancel arrives, later load and expand
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
    private static final String PACKAGE = "com.obneren.toyor.aljanah";
    /**
     * Used as the shared preferences file name and as the base of the action strings.
     */
    private static final String CLASS = PACKAGE + ".Audioplayer_1579628611_a0ab5750d4.PlaylistManager";

    /**
     * Actions of the local broadcasts sent to receivers; each is sent with CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = PACKAGE + ".Audioplayer_1579628611_a0ab5750d4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PACKAGE + ".Audioplayer_1579628611_a0ab5750d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = PACKAGE + ".Audioplayer_1579628611_a0ab5750d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PACKAGE + ".Audioplayer_1579628611_a0ab5750d4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = PACKAGE + ".Audioplayer_1579628611_a0ab5750d4.PlaylistManager.broadcast.ERROR";
    
    private static final String ACTION_PREFIX = CLASS + ".";
    // extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.";
    
    /**
     * Request actions matched in onHandleIntent, and for cancel in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Resource ids of string arrays; an intent without them yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age a load intent gets when it lacks the
     * age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    
    /**
     * Key under which setStatus stores the enum name in preferences.
     */
    private static final String STATUS = "STATUS";
    
    /**
     * These helpers read the persisted status, so they reflect the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Creates an {@link Intent} to load a playlist. 
     * 
     * @param context The context with which to associate the {@link Intent}.
     * @param filename The filename with which to load the playlist into.
     * @return The {@link Intent}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Maximum age 0 disables the age check, so a load started through this intent accepts a
        // file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579628611_a0ab5750d4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(CLASS, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    public Audioplayer_1579628611_a0ab5750d4_PlaylistManager() {
        super("Audioplayer_1579628611_a0ab5750d4_PlaylistManager");
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id extras are optional and left out when null; the status extra is
     * always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is stored before setStatus returns and the
     * next step runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(CLASS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }
    
    /**
     * Every status change in this class goes through here, keeping the field and the stored value
     * in step.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        putStatus(STATUS, this.status);
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is young enough.
     * When the loader reports cancelled without throwing, the status stays as the caller set it.
     * When it reports failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader on each call replaces the previous one in the field, so a cancel from
        // onStartCommand reaches the load in progress.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before loading, so read time does not count toward the age. With a limit
                // of 86,400,000, now = 90,000,000 and timestamp = 4,000,000, the age is 86,000,000
                // and the playlist is FRESH; a timestamp later than now gives a negative age and
                // STALE.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = now - playlistStorage.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets the current playlist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; a successful save returns early so it never reaches them.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistStorage while status is SAVING, so onDestroy leaves this loader's
            // state alone.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) return;
            try {
                playlistStorage.save(this, filename);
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
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the broadcast helpers use it, and onCreate runs
        // before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load (not a save) and a pending or running expansion before
        // the service goes away.
        if (this.status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))  {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();			
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so isLoadingOrExpanding is true for the whole
                // request, including one that fails validation.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means a one-day limit, unlike createLoadIntent, which always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even when a playlist was read; an expander left from an
                // earlier request counts too.
                if (cancelled || playlistStorage != null && playlistStorage.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        setCurrentPlaylist(playlist);
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename with the flag set passes
                // here, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The new expander is given the current playlist's id, name and track
                            // arrays, then the four resource arrays are passed to addTracks before
                            // build.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistBuilder == null) {
                                expandedPlaylist = null;
                            } else {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not exist, including the 0 default.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.tracks = playlist.tracks;
                                playlistBuilder.trackTitles = playlist.trackTitles;
                                playlistBuilder.trackDescriptions = playlist.trackDescriptions;
                                playlistBuilder.trackTypes = playlist.trackTypes;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }                            
                }
                // Checked first, so an expansion cancelled during the build reports
                // CANCELLED_EXPANDING whatever build returned.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, which becomes current just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                    // Saving sets SAVING and then SAVED or ERROR_SAVING, so the final status after
                    // a save is not EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } 
            } else if (ACTION_SAVE.equals(action)) {
                // Set here even when savePlaylist will reject the input and switch straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request that onHandleIntent is still working on. The intent is still passed to super
        // and queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;				
            if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null) playlistBuilder.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
