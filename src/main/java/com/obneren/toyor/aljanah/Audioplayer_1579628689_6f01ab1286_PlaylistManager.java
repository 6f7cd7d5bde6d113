/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records its progress both in a volatile
 * field and, under the key "STATUS", in private SharedPreferences; the static query methods read
 * only the stored copy. Results and failures go out as local broadcasts. A loaded or expanded
 * playlist is kept in a static field, and expand and save both start from it, so one of them must
 * be set before those requests arrive. A cancel request is handled on the main thread in
 * onStartCommand: it sets flags that the worker checks after loading and expanding.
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
public class Audioplayer_1579628689_6f01ab1286_PlaylistManager extends IntentService {
  // ACTION NAMES

  private static final String ACTION_CANCEL = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.action.CANCEL";
  private static final String ACTION_LOAD = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.action.SAVE";

  // BROADCAST NAMES

  public static final String BROADCAST_PLAYLIST_LOADED = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_ERROR = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager.broadcast.ERROR";

  // EXTRA NAMES

  public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_TITLES_RES_ID = "com.example.toyor.aljanah.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.toyor.aljanah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "com.example.toyor.aljanah.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.toyor.aljanah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = "com.example.toyor.aljanah.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.toyor.aljanah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.example.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.example.toyor.aljanah.PlaylistManager.extra.STATUS";

  /**
   * Preferences file holding the persisted status, so getStatus and the is... helpers can answer
   * from any ContextWrapper without the running service.
   */
  private static String PREFERENCES_NAME = "com.example.toyor.aljanah.Audioplayer_1579628689_6f01ab1286.PlaylistManager";

  /** Current playlist. */

  private static Playlist currentPlaylist;

  /** Storage used for the current load or save. */

  private volatile Playlist.PlaylistLoader fileStore;

  /** Expander used for the current expansion. */

  private volatile Playlist.PlaylistExpander expander;

  /** When cancelled is true, the manager will stop what it's doing as soon as possible. It is
   *  possible that it may continue running until its next check of cancelled. */

  private volatile boolean cancelled;

  /** Broadcaster for the manager's local broadcasts. */

  private LocalBroadcastManager broadcaster;

  /** The past or current status of the manager. */

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Creates the service with a named worker thread. */
  public Audioplayer_1579628689_6f01ab1286_PlaylistManager() {
    super("Audioplayer_1579628689_6f01ab1286_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist skip the staleness check. A load intent without this extra
   * gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent (Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579628689_6f01ab1286_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the playlist.
   *
   * @param filename the filename of the playlist to load.
   * @param maxAgeMillis the maximum age of the stored playlist; 0 or less accepts any age.
   *
   * @return the loaded playlist, or null if a playlist could not be loaded. (eg, because it cannot
   *   be found or because of other errors.)
   */

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Returns null on cancellation, failure, staleness or a missing file. The cause is left in
    // status, except that cancellation leaves it as set by the caller.
    Playlist result = null;

    // A new loader replaces the field on each load, so onStartCommand and onDestroy cancel the
    // loader now in use.
    fileStore = new Playlist.PlaylistLoader();
    if (fileStore != null) {
      try {
        // The time is taken before the load, so age is measured from the request. Example:
        // timestamp 1000, now 5000 gives an age of 4000, which is stale with a max of 3000. A
        // timestamp later than now gives a negative age, which is also treated as stale when a max
        // is set.
        long now = System.currentTimeMillis();
        fileStore.load(this, filename);

        // A cancelled load returns null without changing status. onHandleIntent then sees
        // isCancelled and records CANCELLED_LOADING.
        if (fileStore.isCancelled() || fileStore.hasFailed()) {
          if (fileStore.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result;
        }
        long ageMillis = now - fileStore.timestamp;
        if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return result;
        }
        // The playlist is read only once the freshness check passes. AudioService is told before
        // onHandleIntent sends the loaded broadcast.
        result = fileStore.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      }
      catch (FileNotFoundException e) {
        // NOT_FOUND stays in status, and onHandleIntent copies it into the NOT_LOADED broadcast.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when no status has been written yet. Otherwise it returns the last value
   * stored by setStatus, which may belong to work that has already ended.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
      Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  public static String getPreferencesName() {
    // The file name used for the status.
    return PREFERENCES_NAME;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename reports ERROR_SAVING with no playlist id. A valid
   * request wraps the playlist in a fresh loader held in fileStore, so onStartCommand can mark it
   * cancelled. onDestroy leaves it alone while status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      fileStore = new Playlist.PlaylistLoader(playlist);
      if (fileStore != null) {
        try {
          fileStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Keeps both copies in step. The field feeds the EXTRA_STATUS of broadcasts, and the stored copy
   * feeds the static queries.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void putStatus(String name, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
      Context.MODE_PRIVATE);
    if (preferences != null){
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(name,status.name());
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // usually follows.
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS carries the current status field, so every caller sets the status first. The
   * filename and id extras are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  /**
   * These checks reflect the last status written to preferences, not live thread state.
   */
  static boolean isExpanding (ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding (ContextWrapper context) {
    boolean result;
    PlaylistStatus status = getStatus(context);
    result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    return result;
  }

  static boolean isSavingOrExpanding (ContextWrapper context) {
    boolean result;
    PlaylistStatus status = getStatus(context);
    result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this, so it must be set before any intent is handled; the
    // service lifecycle calls onCreate before onHandleIntent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancels a loader that is still running or pending unless a save is under way. Any active
    // expander is cancelled either way.
    if (status != PlaylistStatus.SAVING && fileStore != null
      && (fileStore.isRunning() || fileStore.isPending())) {
      fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * @see IntentService
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is recorded even for a request that then fails the filename check.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist;

          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loadPlaylist returns, from three sources: the service
          // flag, the loader and the expander. Any one of them turns the result into
          // CANCELLED_LOADING, even if a playlist was read.
          if (cancelled || (fileStore != null && fileStore.isCancelled())
            || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Here status holds whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
      }

      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Intent broadcastIntent;
        Playlist playlist;
        Resources resources;
        String playlistId = null;
        int titlesResId, descriptionsResId, filesResId, trackTypesResId;
        String filename;
        boolean saveAfterExpanding;

        // Expansion builds on the current playlist. Without one it reports ERROR_EXPANDING with
        // neither filename nor id.
        Playlist seedPlaylist = getCurrentPlaylist();
        if (seedPlaylist != null) {
          playlistId = seedPlaylist.id;
          // The four string arrays are read by these resource ids, so a request must supply all of
          // them.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving. A null filename passes this test, but savePlaylist
          // then reports ERROR_SAVING. Example: filename null with save true leads to EXPANDED,
          // then ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before expansion begins ends the request here.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, seedPlaylist.id);
            playlist = null;
            return;
          }
          else if (seedPlaylist != null) {
            resources = getResources();
            if (resources != null) {
              // The expander is seeded with the current playlist's id, name and track data.
              // addTracks then takes the resource arrays, and build produces the new playlist.
              expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.name);
              if (expander != null) {
                playlistId = seedPlaylist.id;
                String[] files, titles, descriptions, trackTypes;
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                expander.tracks = seedPlaylist.tracks;
                expander.trackTitles = seedPlaylist.trackTitles;
                expander.trackDescriptions = seedPlaylist.trackDescriptions;
                expander.trackTypes = seedPlaylist.trackTypes;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else {
                playlist = null;
              }
            }
            else { // Couldn't get resources.
              playlist = null;
            }
          }
          else {
            playlist = null;
          }

          // A cancel that lands during the build overrides the result, and nothing is stored or
          // broadcast as expanded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            playlist = null;
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first, then the expanded broadcast goes out. Any save comes
            // last, so PLAYLIST_EXPANDED always precedes PLAYLIST_SAVED.
            AudioService.onPlaylistExpanded(playlist);
            // Send a broadcast that says the playlist was expanded.
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current at the moment this request is handled; that may be
        // null, which ends in ERROR_SAVING.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = this.getCurrentPlaylist();
        savePlaylist(playlist, filename);
      }

      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread while onHandleIntent runs on the worker, which is why the shared
   * fields are volatile. The cancel intent still goes to super, so it is queued and later reaches
   * onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // A cancel request stops the current work and the service.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // The flag is never reset, so after a cancel this instance treats later load and expand
        // requests as cancelled.
        cancelled = true;
        if (fileStore != null) {
          fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander.
        if (expander != null) {
          expander.cancel();
        }
        // Stops the service. onDestroy then repeats the loader and expander cancellation for work
        // still running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
