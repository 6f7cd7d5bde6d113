/*
 * Runs playlist jobs (load, expand with tracks from string-array resources, save) one intent at a
 * time on a background service thread. Results go out as app-local broadcasts, and the loaded or
 * expanded playlist is kept in a static field that other code reads through the static getter.
 * Each step records a status in private SharedPreferences, so the static status checks can report
 * progress to callers outside the service. A CANCEL intent is caught in onStartCommand on the main
 * thread. It sets volatile flags and cancels the loader and expander, and the worker checks these
 * after each job finishes.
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

public class Audioplayer_1579629006_a72b445a57_PlaylistManager extends IntentService {
    /**
     * Serves both as the SharedPreferences file name for the status and as the start of every
     * action name, so receivers can match actions using getActionPrefix.
     */
    private static final String PREFIX = "com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager";
    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent; the load and expand paths check it after their work and report
     * a cancelled status instead of a result.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    /**
     * The maximum age is set to 0, which turns off the staleness check in loadPlaylist because
     * that check needs a positive maximum.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.action.LOAD", null, context, Audioplayer_1579629006_a72b445a57_PlaylistManager.class);
        intent.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1579629006_a72b445a57_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the status last committed by setStatus, or UNKNOWN when no status has been stored yet;
     * any process component can call it without a running service.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audioplayer_1579629006_a72b445a57_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            unknown = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise it
     * returns null. The cases are cancel, failure, stale file, missing file and I/O error. Each
     * sets a matching status, except cancel, which leaves LOADING for the caller to replace with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        final Playlist playlist = null;
        Playlist playlist2 = null;
        loading: {
            PlaylistStatus playlistStatus;
            try {
                this.loader = new Playlist.PlaylistLoader();
                playlist2 = playlist;
                if (this.loader == null) {
                    break loading;
                }
                // The time is taken before loading, so the age is measured from the start of the
                // load rather than its end.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    playlist2 = playlist;
                    break loading;
                }
                if (this.loader.hasFailed()) {
                    playlist2 = playlist;
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    break loading;
                }
                // The timestamp is read from the loader only after load has completed without
                // cancel or failure.
                final long savedAt = this.loader.timestamp;
                // Example: maxAgeMillisecs = 86400000 and a file saved 25 hours ago gives age = 90000000,
                // so the file is stale. A timestamp in the future gives a negative age.
                final long age = currentTimeMillis - savedAt;
                // With a positive maximum age, files that are too old or dated in the future are stale
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    // The playlist body is never read for a stale file; the caller then sends
                    // PLAYLIST_NOT_LOADED carrying the STALE status.
                    return playlist;
                }
                playlist2 = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent swaps the current playlist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist2);
                return playlist2;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(playlistStatus);
            playlist2 = playlist;
        }
        return playlist2;
    }

    /**
     * commit writes synchronously, so loadStatus sees the new value as soon as this returns.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Audioplayer_1579629006_a72b445a57_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status field, so callers set the status first. A
     * null filename or playlist id is simply left out of the intent.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1579629006_a72b445a57_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Keeps the in-memory status and the stored status in step; the broadcasts read the field and
     * the static checks read the stored copy.
     */
    private void setStatus(final PlaylistStatus status) {
        this.saveStatus("STATUS", this.status = status);
    }

    /**
     * The name is given to the worker thread; the status starts as UNKNOWN until the first action
     * sets one.
     */
    public Audioplayer_1579629006_a72b445a57_PlaylistManager() {
        super("Audioplayer_1579629006_a72b445a57_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. An IOException
     * during save falls through to the same error status and broadcast. Only a completed save
     * reports SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result path sends through it; its
        // broadcasts stay inside the app.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is missing; newLoadIntent
                // always supplies 0.
                final long longExtra = intent.getLongExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    final Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                    // Cancellation is checked after loading and wins over the result, so a
                    // playlist already read is dropped if CANCEL arrived meanwhile.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(stringExtra, null);
                    }
                    else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Audioplayer_1579629006_a72b445a57_PlaylistManager.currentPlaylist = loadPlaylist;
                            intent2.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME", stringExtra);
                            intent2.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                            this.broadcaster.sendBroadcast(intent2);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra tells receivers whether it was STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcaster.sendBroadcast(intent3);
                    }
                    return;
                }
                // A null or empty filename never reaches loadPlaylist.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendErrorBroadcast(stringExtra, null);
                return;
            }
            if ("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding needs a current playlist; without one the job ends with
                // ERROR_EXPANDING and an error broadcast with no filename or id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1579629006_a72b445a57_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four array ids.
                    final int intExtra = intent.getIntExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it. Example: flag true and no
                    // filename extra gives ERROR_SAVING after the expand succeeds.
                    final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, currentPlaylist.id);
                        expanded = null;
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                // The four arrays are passed to addTracks in the order files,
                                // titles, descriptions, types.
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // The expander is built with only the id and name, so the rest of
                                // the tracks are copied from the current playlist.
                                expander.tracks = currentPlaylist.tracks;
                                expander.trackTitles = currentPlaylist.trackTitles;
                                expander.trackDescriptions = currentPlaylist.trackDescriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                expanded = expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // A cancel that lands while the expander is building makes the built result
                    // get dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here. It replaces the current one only
                        // below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1579629006_a72b445a57_PlaylistManager.currentPlaylist = expanded;
                            intent4.putExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(intent4);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, stringExtra2);
                        }
                    }
                    else {
                        // Reached when resources or the expander were unavailable, so nothing was
                        // built.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, null);
            }
            else {
                if ("com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever playlist is currently static; savePlaylist sets SAVING again
                    // itself, so this line only marks the status earlier.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audioplayer_1579629006_a72b445a57_PlaylistManager.currentPlaylist, intent.getStringExtra("com.sampledev.toyor.aljanah.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // CANCEL is handled in onStartCommand
                "com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of the queued work, so
        // CANCEL can reach a job that is still running. stopSelf then leads to onDestroy, which
        // cancels any loader or expander still pending.
        if (intent != null && "com.sampledev.toyor.aljanah.Audioplayer_1579629006_a72b445a57.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
