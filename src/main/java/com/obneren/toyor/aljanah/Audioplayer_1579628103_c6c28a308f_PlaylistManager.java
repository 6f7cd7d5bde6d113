/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static getStatus helpers can read progress from other
 * components without a service instance. The loaded or expanded playlist is kept in a static field
 * that broadcastLoaded and broadcastExpanded set just before sending, and EXPAND and SAVE work on
 * whatever that field holds. CANCEL is acted on in onStartCommand, on the main thread, by raising
 * a flag and cancelling the loader or expander held in the fields.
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

public class Audioplayer_1579628103_c6c28a308f_PlaylistManager extends IntentService
{
  /**
   * Written from the worker thread and read on the main thread in onDestroy, hence volatile; it
   * starts as UNKNOWN, which is not persisted until setStatus runs.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before an
   * expansion.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist;
   * it holds the last playlist broadcast as loaded or expanded.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Holds the loader from the latest load or save; onStartCommand and onDestroy reach into it from
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  /**
   * Assigned in onCreate, which the platform runs before any intent is handled, so every broadcast
   * method can use it.
   */
  private LocalBroadcastManager broadcastManager = null;

  public Audioplayer_1579628103_c6c28a308f_PlaylistManager() {
    // The name passed to IntentService labels its worker thread.
    super("Audioplayer_1579628103_c6c28a308f_PlaylistManager");

    status = PlaylistStatus.UNKNOWN;
  }

  public static String getPackagePrefix()
  {
    return "com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.";
  }

  /**
   * Reads the persisted status rather than the field; missing preferences or a missing key give
   * UNKNOWN, and the stored string is an enum constant name written by saveStatus, which valueOf
   * turns back into the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = ctx.getSharedPreferences("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, so the file is used however old
   * it is; without this extra onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context c, String filename)
  {
    Intent serviceIntent = new Intent("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.action.LOAD", null, c, Audioplayer_1579628103_c6c28a308f_PlaylistManager.class);
    serviceIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
    serviceIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return serviceIntent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is left alone while saving, since savePlaylist reuses this field for the write in
    // progress.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME");


        // The default of 86400000 ms, one day, applies only when the extra is absent.
        long maxAge = intent.getLongExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist pl = loadPlaylist(filename, maxAge);
          // Cancellation is tested before the result, so a CANCEL that arrives after loading
          // finished still reports CANCELLED_LOADING instead of a loaded broadcast.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (pl != null) {
            broadcastLoaded(pl, filename);
          } else {
            // Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra tells receivers
            // which.
            broadcastNotLoaded(filename);
          }
        }
      } else if ("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        boolean saveAfterExpanding = false;
        // Expansion works on the static playlist, so a LOAD or an earlier EXPAND must have
        // succeeded first.
        Playlist source = currentPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String sourceId = source.id;
        // All four resource ids default to 0 and each must name a string array, since
        // getStringArray is called with every one of them.
        int filesResId = intent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        int trackTypesResId = intent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME");

        // The save flag is read only when the filename is not empty; a null filename still passes
        // this test and later makes savePlaylist report ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }

        Playlist expandedPlaylist = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else if (source != null) {
          Resources res = getResources();
          if (res != null) {
            this.expander = new Playlist.PlaylistExpander(source.id, source.name);

            if (this.expander != null) {
              String[] filenames = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // The expander starts from the source playlist's own track arrays, then addTracks
              // adds the resource arrays before build produces the new playlist.
              this.expander.tracks = source.tracks;
              this.expander.trackTitles = source.trackTitles;
              this.expander.trackDescriptions = source.trackDescriptions;
              this.expander.trackTypes = source.trackTypes;
              expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }



        // A cancel that reached the expander takes precedence over a built result.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourceId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);


          // AudioService is given the expanded playlist. currentPlaylist changes to it only inside
          // broadcastExpanded.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          broadcastExpanded(expandedPlaylist);

          // Saving happens after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
          // PLAYLIST_SAVED or the save error.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourceId);
        }
      } else if ("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME");
        // Saves whatever the static playlist holds; a null playlist or filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      // CANCEL is handled in onStartCommand
      } else if ("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL can stop work already
    // running in onHandleIntent; the intent is still handed to super, which queues it, and
    // onHandleIntent then does nothing with it.
    if ((intent != null) && ("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;

      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist only when it loaded and is fresh, and null in every other case with the
   * reason in status, except a cancel, which leaves the status for onHandleIntent to set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist pl = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The clock is read before load, so time spent loading does not add to the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);


        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        {
          if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return pl;
        }

        // Example: with maxAge 86400000 and a timestamp two days old, age is 172800000 and the
        // result is STALE; a timestamp in the future gives a negative age, also STALE; a maxAge of
        // 0 skips both tests.
        long age = now - this.loader.timestamp;

        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          pl = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here, while currentPlaylist is only set later by
          // broadcastLoaded.
          AudioService.onPlaylistLoaded(pl);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException must be caught before IOException because it is a subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return pl;
  }

  /**
   * Replaces the loader field with one built around the playlist, writes it to the file and
   * broadcasts either SAVED or an error.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Persists each status with commit, a synchronous write, so getStatus callers see it at once.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent playlistLoadedIntent = new Intent();
      playlistLoadedIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");

      // Set before sending so receivers calling getCurrentPlaylist see the new playlist.
      currentPlaylist = playlist;
      playlistLoadedIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
      playlistLoadedIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(playlistLoadedIntent);
    }
  }

  private void broadcastNotLoaded(String filename) {
    Intent playlistNotLoadedIntent = new Intent();
    playlistNotLoadedIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");

    playlistNotLoadedIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.STATUS", status.name());
    playlistNotLoadedIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");

    // Carries the status set just before the call; filename and playlist id are added only when
    // known.
    errorIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      errorIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(errorIntent);
  }

  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent playlistExpandedIntent = new Intent();
      playlistExpandedIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");

      // Set before sending for the same reason as in broadcastLoaded, so receivers read the
      // expanded playlist.
      currentPlaylist = playlist;
      playlistExpandedIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(playlistExpandedIntent);
    }
  }

  private void broadcastSaved(String filename) {
    Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    playlistSavedIntent.addCategory("android.intent.category.DEFAULT");

    playlistSavedIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(playlistSavedIntent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences("com.obneren.toyor.aljanah.Audioplayer_1579628103_c6c28a308f.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }
}
