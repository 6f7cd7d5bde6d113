/*
 * Drives a player screen through three asynchronous channels: local broadcasts from its playlist
 * manager, a binding to AudioCacheService, and a worker thread that reads tags. onCreate registers
 * playlistReceiver before starting the load. A PLAYLIST_NOT_LOADED reply starts an expand, and
 * either of the other replies fills the list. A chosen track goes through ItemLoader to
 * AudioService. The tag read posts one of three helper runnables back to the UI thread unless it
 * was interrupted, and each of those helpers removes dialog 3.
 */
package com.obneren.toyor.aljanah;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The app's start and the base of the other players. It lists the playlist that its playlist
 * manager loads, or on the first start expands from the track arrays and saves; a chosen track is
 * loaded into the download cache and handed to AudioService to play; "Track info" reads the
 * chosen track's tags off the main thread and shows them in dialog 2 (dialog 3 shows meanwhile).
 * The other players override the methods that make its four helpers (AudioplayerLoadListener and
 * the like), name the playlist manager and give the fields that the screen shows.
 */
public class AudioplayerActivity extends ListActivity implements ServiceConnection {

	/**
	 * Lines for dialog 2, filled by the track-info helpers and read by getTrackInfoFields.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	String infoUrl;
	boolean showingTrackInfo;
	boolean infoRequested;
	/**
	 * The message of a failed load, kept by AudioplayerLoadListener for codes -3 and -1.
	 */
	String loadErrorMessage;
	String failedTitle;
	/**
	 * The background read of the tags, null when none runs.
	 */
	Thread trackInfoRequest;

	private ItemLoader itemLoader;
	/**
	 * Null until onServiceConnected and again after a disconnect; while null, requestTrackInfo
	 * treats every track as not downloaded.
	 */
	private AudioCacheService cacheService;
	private String playlistFileName;
	/**
	 * Set only by playlistReceiver together with the list adapter, so clicks arrive only once it
	 * is set.
	 */
	private Playlist playlist;
	private AudioItem chosenItem;
	private String trackInfoText;
	/**
	 * Kept because dialog 2 is created once and reused, so later text has to be set on it
	 * directly.
	 */
	private AlertDialog trackInfoDialog;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Index 0 is PLAYLIST_NOT_LOADED, meaning nothing is saved yet, so the playlist is
			// expanded from resources. The filter admits only LOADED and EXPANDED besides it, and
			// both of those show the manager's current playlist.
			if (getPlaylistBroadcasts()[0].equals(intent.getAction())) {
				startService(newExpandIntent(playlistFileName));
			} else {
				playlist = getCurrentPlaylist();
				setListAdapter(new ArrayAdapter<String>(AudioplayerActivity.this,
					android.R.layout.simple_list_item_1, playlist.trackTitles));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		itemLoader = new ItemLoader(this);
		// For example "AudioplayerActivity.playlist"; each subclass gets its own file through
		// getSimpleName.
		playlistFileName = getClass().getSimpleName() + ".playlist";
		String[] broadcasts = getPlaylistBroadcasts();
		IntentFilter filter = new IntentFilter(broadcasts[0]);
		filter.addAction(broadcasts[1]);
		filter.addAction(broadcasts[2]);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts so that a fast reply cannot arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(newLoadIntent(playlistFileName));
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The tag thread checks this interrupt before posting, so a read that finishes later posts
		// nothing to this activity.
		stopTrackInfoRequest();
		itemLoader.release();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
		// For example "AudioplayerActivity.cache": one cache file per player class, in the same
		// way as the playlist file.
		cacheService.setCurrentFile(getClass().getSimpleName() + ".cache");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheService = null;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		chosenItem = new AudioItem(playlist, position);
		final ItemLoader.LoadListener listener = newLoadListener(chosenItem);
		// The wrapper adds updateViews after an error, so the message the listener has just stored
		// shows at once.
		itemLoader.load(chosenItem.path, new ItemLoader.LoadListener() {
			@Override
			public void onLoaded(DownloadResult result) {
				listener.onLoaded(result);
			}

			@Override
			public void onError(String message, int code) {
				listener.onError(message, code);
				updateViews();
			}
		});
	}

	/**
	 * Hands the loaded file to AudioService, which plays it.
	 */
	void onItemLoaded(AudioItem item, DownloadResult result) {
		// The file goes out as a file: URI, and AudioService reads its path back with
		// getData().getPath().
		startService(new Intent(this, AudioService.class).setData(Uri.fromFile(result.file)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.track_info && chosenItem != null) {
			requestTrackInfo(chosenItem);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Posts the no-track-info runnable for a track not downloaded yet, else the track info callback
	 * with the tags read, or the error runnable when reading fails.
	 */
	private void requestTrackInfo(AudioItem item) {
		showDialog(3);
		// The path is looked up on the UI thread before the thread starts. A null path, from an
		// uncached file or an unbound service, leads to the not-downloaded runnable.
		final String filePath = cacheService != null && cacheService.isFileCached(item.path)
			? cacheService.getFilePath(item.path) : null;
		// The helpers are created here on the UI thread through the overridable factories; the
		// worker only picks which one to post.
		final TrackInfoCallback callback = newTrackInfoCallback(item);
		final Runnable notDownloaded = newNoTrackInfoRunnable(item);
		final Runnable failed = newTrackInfoErrorRunnable();
		trackInfoRequest = new Thread() {
			@Override
			public void run() {
				Runnable result = notDownloaded;
				if (filePath != null) {
					try {
						final TrackInfo trackInfo = new TrackInfo(filePath);
						result = new Runnable() {
							@Override
							public void run() {
								callback.onTrackInfo(trackInfo);
							}
						};
					} catch (IOException | RuntimeException e) {
						// RuntimeException is caught as well, so a malformed file posts the error
						// runnable instead of ending the thread silently.
						result = failed;
					}
				}
				if (!isInterrupted()) {
					runOnUiThread(result);
				}
			}
		};
		trackInfoRequest.start();
		// trackInfoRequest is now set, so this disables the list until a helper clears it.
		updateViews();
	}

	void stopTrackInfoRequest() {
		if (trackInfoRequest != null) {
			// interrupt only sets the flag the thread checks before posting. Setting the field to
			// null marks that no read is running, which updateViews turns into an enabled list.
			trackInfoRequest.interrupt();
			trackInfoRequest = null;
		}
	}

	void updateTrackInfo() {
		String[] fields = getTrackInfoFields();
		setTitle(fields[0]);
		// Example: fields {"Song", "Artist", "", "", "Notes"} give the window title "Song" and the
		// text "Song\nArtist\n\n\nNotes".
		trackInfoText = TextUtils.join("\n", fields);
		if (trackInfoDialog != null) {
			// onCreateDialog runs only for the first showDialog(2), so a dialog that already
			// exists gets its new text here.
			trackInfoDialog.setMessage(trackInfoText);
		}
	}

	/**
	 * The list takes choices again once no track info is being read; the kept load message shows
	 * above it.
	 */
	void updateViews() {
		getListView().setEnabled(trackInfoRequest == null);
		((TextView) findViewById(R.id.load_message)).setText(getLoadMessage());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity keeps dialog 2 after creating it. Every outcome helper removes dialog 3, so
		// it is rebuilt on each request.
		if (id == 2) {
			trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null).create();
			return trackInfoDialog;
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	// Each player overrides the methods below with its own helpers, fields and playlist manager
	// (its load intent and current playlist; the other strings are made like the load intent's).

	ItemLoader.LoadListener newLoadListener(AudioItem item) {
		return new AudioplayerLoadListener(this, item);
	}

	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new AudioplayerTrackInfoCallback(this, item);
	}

	Runnable newNoTrackInfoRunnable(AudioItem item) {
		return new AudioplayerNoTrackInfoRunnable(this, item);
	}

	Runnable newTrackInfoErrorRunnable() {
		return new AudioplayerTrackInfoErrorRunnable(this);
	}

	/**
	 * Dialog 2's lines, the title first.
	 */
	String[] getTrackInfoFields() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoDescription};
	}

	String getLoadMessage() {
		return loadErrorMessage;
	}

	Intent newLoadIntent(String filename) {
		return AudioplayerPlaylistManager.newLoadIntent(this, filename);
	}

	Playlist getCurrentPlaylist() {
		return AudioplayerPlaylistManager.getCurrentPlaylist();
	}

	void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * One of its playlist manager's strings, made like its load intent's: kind "action." or
	 * "broadcast." as in "com.<org>.toyor.aljanah.Audioplayer_<time>_<hash>.PlaylistManager.action.LOAD",
	 * "extra." as in "com.<org>.toyor.aljanah.PlaylistManager.extra.FILENAME".
	 */
	private String playlistManagerString(String kind, String name) {
		// Example: a load action "p.X.PlaylistManager.action.LOAD" gives start "p.X", so
		// ("broadcast.", "PLAYLIST_LOADED") becomes
		// "p.X.PlaylistManager.broadcast.PLAYLIST_LOADED". For "extra." the last segment is cut as
		// well, giving "p.PlaylistManager.extra.FILENAME". The load action must contain
		// ".PlaylistManager.", or substring throws.
		String load = newLoadIntent(playlistFileName).getAction();
		String start = load.substring(0, load.indexOf(".PlaylistManager."));
		if (kind.equals("extra.")) {
			start = start.substring(0, start.lastIndexOf('.'));
		}
		return start + ".PlaylistManager." + kind + name;
	}

	/**
	 * The manager that loads the playlist expands the one it holds, which on a first start is an
	 * empty one.
	 */
	private Intent newExpandIntent(String filename) {
		String[] none = new String[0];
		// The manager's current playlist is reset to an empty one, named after this class and
		// titled with the screen's title, before the expand fills it.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString(), none, none, none, none));
		// The load intent's component is reused so the expand goes to the same manager service.
		Intent intent = new Intent(playlistManagerString("action.", "EXPAND")).setComponent(newLoadIntent(filename).getComponent());
		intent.putExtra(playlistManagerString("extra.", "FILES_RES_ID"), R.array.audioplayer_tracks);
		intent.putExtra(playlistManagerString("extra.", "TITLES_RES_ID"), R.array.audioplayer_track_titles);
		intent.putExtra(playlistManagerString("extra.", "DESCRIPTIONS_RES_ID"), R.array.audioplayer_track_descriptions);
		intent.putExtra(playlistManagerString("extra.", "TRACK_TYPES_RES_ID"), R.array.audioplayer_track_types);
		intent.putExtra(playlistManagerString("extra.", "SAVE_AFTER_EXPANDING"), true);
		intent.putExtra(playlistManagerString("extra.", "FILENAME"), filename);
		return intent;
	}

	/**
	 * The manager's PLAYLIST_NOT_LOADED, PLAYLIST_LOADED and PLAYLIST_EXPANDED, in that order.
	 */
	private String[] getPlaylistBroadcasts() {
		// Rebuilt on every call from the current load intent; playlistReceiver depends on this
		// order.
		return new String[] {playlistManagerString("broadcast.", "PLAYLIST_NOT_LOADED"),
			playlistManagerString("broadcast.", "PLAYLIST_LOADED"), playlistManagerString("broadcast.", "PLAYLIST_EXPANDED")};
	}
}
