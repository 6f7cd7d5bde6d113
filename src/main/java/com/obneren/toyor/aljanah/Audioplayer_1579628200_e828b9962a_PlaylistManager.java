/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keyed by the intent action, and reports each outcome as a local broadcast. Every status change
 * is written both to a field and to private SharedPreferences, so the static helpers can report
 * progress from any component holding a ContextWrapper. A successful load or expansion replaces
 * the static current playlist, which later EXPAND and SAVE requests read. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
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

public class Audioplayer_1579628200_e828b9962a_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance; EXPAND and SAVE operate on whatever was last
   * loaded, expanded or set here.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
   * hence volatile; the same applies to the two workers below, which onDestroy and onStartCommand
   * touch.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistStorage;
  /**
   * In-memory copy of the last persisted status, used for error broadcast extras and the SAVING
   * check in onDestroy.
   */
  private volatile PlaylistStatus status;
  
  public Audioplayer_1579628200_e828b9962a_PlaylistManager()
  {
    super("Audioplayer_1579628200_e828b9962a_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * A max age of 0 turns the staleness check off, because loadPlaylist only compares ages when the
   * limit is positive, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1579628200_e828b9962a_PlaylistManager.class);
    localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed; all but a
   * cancelled load also set the matching status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist localPlaylist = null;
    this.playlistStorage = new Playlist.PlaylistLoader();
    if (this.playlistStorage == null) {
      return null;
    }
    PlaylistStatus localPlaylistStatus;
    try
    {
      // Taken before loading, so age is measured from the start of this request rather than after
      // a slow read.
      long startTimestamp = System.currentTimeMillis();
      this.playlistStorage.load(this, filename);
      if ((!this.playlistStorage.isCancelled()) && (!this.playlistStorage.hasFailed()))
      {
        // Example: start 100,000,000 and file timestamp 10,000,000 give age 90,000,000, which
        // exceeds a one-day limit of 86,400,000, so the result is STALE.
        long age = startTimestamp - this.playlistStorage.timestamp;
        // a positive maximum age rejects files that are too old or dated in the future
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // AudioService is notified before onHandleIntent sends its PLAYLIST_LOADED broadcast.
        localPlaylist = this.playlistStorage.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      // Checked outside the success branch so a failure reported without an exception still
      // records ERROR_LOADING; a cancelled load leaves the status at LOADING for the caller to
      // replace.
      if (this.playlistStorage.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      localPlaylistStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(localPlaylistStatus);
    return localPlaylist;
  }
  
  /**
   * Reads the persisted value, so it works outside the service; returns UNKNOWN when no status has
   * been stored, and Enum.valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as busy for both loading and saving, so callers treat an expansion as
   * blocking either operation.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
   * broadcast; an IOException during save ends on the same path.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStorage = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistStorage == null) {
        return;
      }
      try
      {
        this.playlistStorage.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        // Sent only after SAVED is persisted, so a receiver calling readStatus sees the final
        // state.
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit writes synchronously, so the status is stored before any broadcast that follows it.
   */
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Every status change goes through here to keep the field and the stored preference in step.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Either identifier may be null, in which case its extra is left out; the STATUS extra tells
   * receivers which kind of failure occurred.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path depends on this being set before the first onHandleIntent call.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while SAVING, so destroying the service does not interrupt a save
    // in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null) && ((this.playlistStorage.isRunning()) || (this.playlistStorage.isPending()))) {
      this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if ("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.action.LOAD".equals(action))
    {
      // Persisted before any work, so isLoadingOrExpanding reports true from here on.
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME");
      // The one-day default of 86,400,000 ms applies only when the extra is absent;
      // createLoadIntent always sends 0.
      long maxAgeMillisecs = paramIntent.getLongExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancellation from any of three sources overrides whatever status loadPlaylist set,
      // including FRESH.
      if ((this.cancelled) || ((this.playlistStorage != null) && (this.playlistStorage.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      Intent localIntent = new Intent();
      if (localPlaylist != null)
      {
        localIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Updated before the broadcast so receivers calling getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
        localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      localIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // The status, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why no playlist
      // came back.
      localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.STATUS", this.status.name());
      localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on a local snapshot, so a setCurrentPlaylist call during expansion does not change
      // what is expanded.
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = localPlaylist.id;
      // All four resource ids default to 0, so the caller must supply each one for getStringArray
      // to find an array.
      int filesResId = paramIntent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = paramIntent.getStringExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME");
      // A null filename passes this check because "".equals(null) is false; savePlaylist then
      // rejects it and reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (paramIntent.getBooleanExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist localExpandedPlaylist = null;
      // A CANCEL received before expansion starts ends the request here, without building an
      // expander.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
          if (this.playlistExpander != null)
          {
            String[] arrayOfFiles = localResources.getStringArray(filesResId);
            String[] arrayOfTitles = localResources.getStringArray(titlesResId);
            String[] arrayOfDescriptions = localResources.getStringArray(descriptionsResId);
            String[] arrayOfTrackTypes = localResources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
            // The expander is seeded with the current playlist's four track lists, and the four
            // resource arrays are then passed to addTracks before build.
            localPlaylistExpander.tracks = localPlaylist.tracks;
            localPlaylistExpander.trackTitles = localPlaylist.trackTitles;
            localPlaylistExpander.trackDescriptions = localPlaylist.trackDescriptions;
            localPlaylistExpander.trackTypes = localPlaylist.trackTypes;
            localExpandedPlaylist = localPlaylistExpander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
          }
        }
      }
      // Checked before the null result so a cancelled expansion reports CANCELLED_EXPANDING rather
      // than ERROR_EXPANDING.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (localExpandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // The order is status, AudioService, static playlist, broadcast, then the optional save,
      // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(localExpandedPlaylist);
      Intent localIntent = new Intent();
      localIntent.setAction("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = localExpandedPlaylist;
      localIntent.putExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
      this.broadcastManager.sendBroadcast(localIntent);
      if (saveAfterExpanding) {
        savePlaylist(localExpandedPlaylist, filename);
      }
      return;
    }
    if ("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again itself; a null current playlist or a missing filename ends
      // in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.obneren.toyor.aljanah.PlaylistManager.extra.FILENAME"));
    }
    // the CANCEL action is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as soon as the intent arrives, unlike onHandleIntent,
    // which waits in the queue, so a CANCEL can reach work that is already running.
    if ((paramIntent != null) && ("com.obneren.toyor.aljanah.Audioplayer_1579628200_e828b9962a.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStorage != null) {
        this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // The CANCEL intent is still passed to super below, so onHandleIntent may later receive it,
      // and none of its branches matches that action.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
