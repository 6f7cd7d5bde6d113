/*
 * Drives the audio player screen end to end against a loopback HTTP server that serves one short
 * track and counts requests for it. The player's playlist file is written first, the activity is
 * built, and a chosen track is played. `services.run()` is called after each start or choice so
 * that the work started has finished before anything is asserted. Track info is read in the
 * background through `trackInfoRequest`, and its result reaches the screen only once the main
 * looper is idled. The media shadows give every source a one-second length, so tests can run a
 * track to its end by advancing the clock.
 */
package com.obneren.toyor.aljanah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Counts hits on `/a.mp3`, so a test can tell a cached replay from a second download.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private AppServices services;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port, so `base` is read back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 4);
			// The four bytes written match the declared length of 4; a mismatch would make the
			// exchange fail.
			exchange.getResponseBody().write("ID3a".getBytes());
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		services = new AppServices();
		// Duration 1000 ms and no preparation delay for every source, so playback starts at once
		// and ends after one simulated second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private AudioplayerActivity start() throws Exception {
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		services.run();
		return activity;
	}

	/** The player's playlist file as a first start leaves it, with tracks that the test server serves, misses and can't reach. */
	private AudioplayerActivity startWithServedTracks() throws Exception {
		// The second URL has no handler on the server and gets 404; the third is a relative path
		// with no host.
		new Playlist.PlaylistLoader(new Playlist("AudioplayerActivity", "Test",
				new String[] {base + "/a.mp3", base + "/b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
				new String[] {"First", "Second", "Third"}, new String[] {"audio", "audio", "audio"}))
				.save(context, "AudioplayerActivity.playlist");
		return start();
	}

	private List<Object> listed(AudioplayerActivity activity) {
		List<Object> titles = new ArrayList<>();
		// The adapter items are compared with `Object` lists of titles, so whatever `getItem`
		// returns must equal the title strings.
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			titles.add(activity.getListAdapter().getItem(i));
		}
		return titles;
	}

	private void choose(AudioplayerActivity activity, int position) throws Exception {
		// No view is passed; the position doubles as the item id.
		activity.getListView().performItemClick(null, position, position);
		services.run();
	}

	/** Asks for track info and waits for the read; the message of dialog 2. */
	private CharSequence trackInfo(AudioplayerActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.track_info);
		// The read runs off the main thread; `join` waits for it, then idling the looper lets the
		// dialog be shown before its message is read.
		activity.trackInfoRequest.join();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
	}

	@Test
	public void firstStartExpandsTheArraysAndSavesThemNextStartLoadsTheFile() throws Exception {
		// The string array is the expected list both times: first as read from resources, then as
		// loaded back from the saved file.
		List<Object> titles = Arrays.asList((Object[]) context.getResources().getStringArray(R.array.audioplayer_track_titles));
		ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		services.run();
		assertEquals(titles, listed(first.get()));
		// Status goes from SAVED after the first start to FRESH after the second, so the second
		// start must read the saved file, not the resource arrays.
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(context));
		first.destroy();

		AudioplayerActivity next = start();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(context));
		assertEquals(titles, listed(next));
	}

	@Test
	public void choosingATrackDownloadsItAndPlaysItThenPlaysItFromTheCache() throws Exception {
		AudioplayerActivity activity = startWithServedTracks();
		choose(activity, 0);
		String file = services.get(AudioCacheService.class).getFilePath(base + "/a.mp3");
		assertTrue(new File(file).exists());
		MediaPlayer player = services.get(AudioService.class).player;
		assertEquals(DataSource.toDataSource(file), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		// Choosing again builds a new player on the same cached file, and the request count stays
		// at 1.
		choose(activity, 0);
		MediaPlayer again = services.get(AudioService.class).player;
		assertNotSame(player, again);
		assertEquals(DataSource.toDataSource(file), shadowOf(again).getDataSource());
		assertEquals(1, requests.get());

		// the one-second track ends and the service stops itself
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(services.get(AudioService.class)).isStoppedBySelf());
	}

	@Test
	public void trackInfoShowsTagsOfADownloadedTrackTheItemAloneOfAnotherAndAToastWhenReadingFails() throws Exception {
		AudioplayerActivity activity = startWithServedTracks();
		choose(activity, 2);
		// Lines are title, artist, album, genre and description; the unreachable track has no
		// file, so the three tag lines stay empty.
		assertEquals("C\n\n\n\nThird", trackInfo(activity).toString());

		choose(activity, 0);
		String file = services.get(AudioCacheService.class).getFilePath(base + "/a.mp3");
		// The shadow answers per path, so the tags must be added for the cache path that the read
		// opens.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
		assertEquals("A\nArtist\nAlbum\nGenre\nFirst", trackInfo(activity).toString());
		assertTrue(activity.getListView().isEnabled());

		// Any read of this source now throws, which must end in the toast instead of a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
		shadowOf(activity).clickMenuItem(R.id.track_info);
		activity.trackInfoRequest.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failingLoadKeepsAndShowsItsMessageForCodesMinusOneAndMinusThreeOnly() throws Exception {
		AudioplayerActivity activity = startWithServedTracks();
		TextView shown = activity.findViewById(R.id.load_message);
		choose(activity, 1);
		// The message text is the assertion's failure message, so a mismatch shows what was kept.
		assertTrue(activity.loadErrorMessage, activity.loadErrorMessage.contains("404"));
		assertEquals(activity.loadErrorMessage, shown.getText().toString());

		choose(activity, 2);
		String message = context.getString(R.string.unable_to_start_download, "c.mp3");
		assertEquals(message, activity.loadErrorMessage);
		assertEquals(message, shown.getText().toString());

		// a cancelled download (code -2) leaves the kept message as it was
		activity.getListView().performItemClick(null, 0, 0);
		services.get(AudioCacheService.class).setItemStatus(base + "/a.mp3", CacheItem.Status.CANCELLED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message, activity.loadErrorMessage);
		assertEquals(message, shown.getText().toString());
	}
}
