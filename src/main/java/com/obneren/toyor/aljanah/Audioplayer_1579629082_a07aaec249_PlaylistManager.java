/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the work by intent action. LOAD goes through
 * loadPlaylist. EXPAND adds string-array resources to the static currentPlaylist through a
 * PlaylistExpander. SAVE writes currentPlaylist through a PlaylistLoader. Every status change goes
 * through setStatus, which also persists it to shared preferences so the static status queries can
 * read it from other components. A CANCEL request is acted on in onStartCommand on the main
 * thread, which flags the service and cancels whichever loader or expander the volatile fields
 * hold.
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
public class Audioplayer_1579629082_a07aaec249_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. It is only ever set to true here.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus. The not-loaded and error broadcasts copy it into
     * EXTRA_STATUS, and onDestroy checks it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, so that onStartCommand and onDestroy on the
     * main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance. The loaded and expanded broadcasts and
     * setCurrentPlaylist set it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Shared prefix of the request actions and the broadcast actions, so receivers must register
     * with names built from it.
     */
    public static String getActionPrefix() {
        return "com.sampledev.toyor.aljanah.Audioplayer_1579629082_a07aaec249.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.sampledev.toyor.aljanah.Audioplayer_1579629082_a07aaec249.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.sampledev.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.toyor.aljanah.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.toyor.aljanah.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.toyor.aljanah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.toyor.aljanah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.toyor.aljanah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.sampledev.toyor.aljanah.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID";

    private final static String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private final static String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Builds an explicit LOAD intent. The max age of 0 turns off the age check in loadPlaylist,
     * which overrides the 24-hour default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579629082_a07aaec249_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        // load only if filename modification time is no older than maxFileAgeMillis
        long maxFileAgeMillis = 0L; // ignore modification time
        startIntent.putExtra(EXTRA_MAX_AGE, maxFileAgeMillis);
        return startIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable. It also returns null if the
     * loader reports cancellation, when status stays LOADING, or an error after open, when it is
     * ERROR_LOADING. The loader is kept in a field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        Playlist playlist = null;
        // load playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured against the time the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE. A negative
                    // age, meaning a timestamp after now, is also stale. With a max age of 0 any
                    // age passes.
                    long age = now - loader.timestamp;
                    if (maxFileAgeMillis > 0L && (age < 0L || age > maxFileAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Returns the status last persisted by setStatus from any instance, or UNKNOWN if none was
     * ever written. If the stored string is not a PlaylistStatus name, valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579629082_a07aaec249_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * IntentService needs a no-argument constructor so the system can instantiate it. The name
     * passed up is used for the worker thread.
     */
    public Audioplayer_1579629082_a07aaec249_PlaylistManager() {
        super("Audioplayer_1579629082_a07aaec249_PlaylistManager");
    }

    /**
     * Only a successful save returns early, with SAVED and a saved broadcast. A null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     * The loader field is set before writing so that onDestroy sees it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String newFilename) {
        if (playlist != null) {
            if (newFilename != null && !"".equals(newFilename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, newFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(newFilename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(newFilename,null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance to send local broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so a write in progress is not cut off. The
        // expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to a 24-hour limit only when the extra is missing.
                final long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L); // 24 hrs
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
                    // Checked after loading because a cancel can arrive while the load runs. The
                    // expander field may still hold one from an earlier EXPAND in this instance.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                        return;
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist,filename);
                        } else {
                            // With no cancel, a null playlist means the status is STALE, NOT_FOUND
                            // or ERROR_LOADING, and the broadcast carries that status.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the static playlist. If it is null, the result is
                // ERROR_EXPANDING with an error broadcast that carries no id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Missing resource ids default to 0, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException for them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename other than "". A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {// expand
                                    String[] srcFiles = resources.getStringArray(filesResId);
                                    String[] srcTitles = resources.getStringArray(titlesResId);
                                    String[] srcDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] srcTrackTypes = resources.getStringArray(trackTypesResId);

                                    // set the current playlist's tracks on expander
                                    expander.tracks = playlist.tracks;
                                    // The expander is seeded with the current playlist's track
                                    // data before addTracks takes the resource arrays.
                                    expander.trackTitles = playlist.trackTitles;
                                    expander.trackDescriptions = playlist.trackDescriptions;
                                    expander.trackTypes = playlist.trackTypes;

                                    expandedPlaylist = expander.addTracks(srcFiles, srcTitles, srcDescriptions, srcTrackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during addTracks is only noticed here, after build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            // The order here is: status EXPANDED, AudioService notified, broadcast
                            // (which also replaces currentPlaylist), then the optional save. After
                            // a save, the persisted status is SAVED or ERROR_SAVING, not EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, newFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                            return;
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it stands. savePlaylist sets SAVING again or switches
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist,newFilename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so the stored
     * status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS",status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the enum name under the key. readStatus reads the "STATUS" key back through valueOf.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Also makes the loaded playlist the current one for later EXPAND and SAVE requests. playlist
     * must be non-null because its id is read.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * As with loading, the expanded playlist becomes the current one before receivers hear about
     * it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when non-null. The persisted status tells
     * receivers which operation failed and how.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null) intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These status queries read the persisted status, so they report the last status written, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
