/*
 * Runs each player activity in turn with its own playlist manager and checks three things. First,
 * with no saved playlist, a launch ends with three manager broadcasts, a SAVED status and the
 * resource titles in the list. Second, after a playlist file is written and the player is launched
 * again, clicking a track that cannot be downloaded shows the load message. Third, clicking a
 * track served by a loopback HTTP server plays it from the cache, and the track info dialog shows
 * its metadata. Every constructor call starts its own server and tearDown stops it. Each step that
 * acts on the player is followed by services.run() before its results are checked.
 */
package com.obneren.toyor.aljanah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the nine other players lists its playlist through its own manager, plays a track, keeps
 * and shows its load message, and shows track info from its own fields in dialog 2.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayersTest {

	/** Player, its manager with the org and tag of that manager's strings, and dialog 2's lines ("%s" the track's address). */
	@Parameters(name = "{0}")
	public static List<Object[]> players() {
		// The fifth column is a format pattern: each "|" becomes a newline and %s becomes the
		// track address. For example, "Genre|%s" ends the dialog text with "Genre\n" followed by
		// the track address. For 6dd739672f the pattern "Genre|0" has no %s, so String.format
		// ignores the address and the last line is 0.
		return Arrays.asList(new Object[][] {
			{Audioplayer_1579628200_e828b9962a.class, Audioplayer_1579628200_e828b9962a_PlaylistManager.class, "obneren", "1579628200_e828b9962a", "Genre|%s"},
			{Audioplayer_1579628274_51d11322f5.class, Audioplayer_1579628274_51d11322f5_PlaylistManager.class, "exampledev", "1579628274_51d11322f5", "Genre|%s"},
			{Audioplayer_1579628422_7e6b403802.class, Audioplayer_1579628422_7e6b403802_PlaylistManager.class, "obneren", "1579628422_7e6b403802", "1999|%s"},
			{Audioplayer_1579628492_9564182173.class, AudioplayerPlaylistManager.class, "example", "1579628492_9564182173", "1999|%s"},
			{Audioplayer_1579628689_6f01ab1286.class, Audioplayer_1579628689_6f01ab1286_PlaylistManager.class, "example", "1579628689_6f01ab1286", "Genre|%s"},
			{Audioplayer_1579628775_4ca494d23b.class, Audioplayer_1579628775_4ca494d23b_PlaylistManager.class, "obneren", "1579628775_4ca494d23b", "1999|%s"},
			{Audioplayer_1579628838_6dd739672f.class, Audioplayer_1579628838_6dd739672f_PlaylistManager.class, "example", "1579628838_6dd739672f", "Genre|0"},
			{Audioplayer_1579628965_7b6a35fe33.class, PlaylistManager.class, "appmaker", "1579628965_7b6a35fe33", "Genre|%s"},
			{Audioplayer_1579629082_a07aaec249.class, Audioplayer_1579629082_a07aaec249_PlaylistManager.class, "sampledev", "1579629082_a07aaec249", "Genre|%s"},
		});
	}

	/**
	 * The activity class that is launched, built through Robolectric.
	 */
	private final Class<? extends AudioplayerActivity> type;
	private final PlaylistManagerDriver manager;
	/**
	 * The tail of dialog 2's expected message: a format pattern with "|" as its line separator.
	 */
	private final String info;
	/**
	 * Created anew for each test instance, like the server, so no state carries over between
	 * players.
	 */
	private final AppServices services = new AppServices();
	private final HttpServer server;
	private final String track;

	public PlayersTest(Class<? extends AudioplayerActivity> type, Class<? extends IntentService> manager, String org, String tag, String info)
			throws Exception {
		this.type = type;
		this.manager = new PlaylistManagerDriver(manager, org, tag);
		this.info = info;
		// Port 0 lets the system choose any free port on the loopback address. A backlog of 0
		// selects the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			// The declared length of 4 matches the four bytes written next, so a client reads the
			// whole body and finds its end.
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("ID3a".getBytes());
			exchange.close();
		});
		server.start();
		// Built from the port that was actually bound, since that port is only known after create.
		track = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		// Static Robolectric state: every data source the shadow player gets reports a duration of
		// 1000 ms and no preparation delay, so preparing never waits.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, without waiting for exchanges still open.
		server.stop(0);
	}

	@Test
	public void listsItsPlaylistPlaysATrackAndShowsItsOwnTrackInfo() throws Exception {
		// setup() creates, starts and resumes the activity. No playlist file exists yet at this
		// point.
		ActivityController<? extends AudioplayerActivity> first = Robolectric.buildActivity(type).setup();
		services.run();
		assertEquals(3, manager.received.size()); // not loaded, expanded from the arrays, saved
		assertEquals(PlaylistStatus.SAVED, manager.status());
		// A fresh start should end with a playlist whose titles equal the resource array, in the
		// same order.
		assertEquals(Arrays.asList(manager.current().trackTitles), Arrays.asList(manager.context.getResources().getStringArray(R.array.audioplayer_track_titles)));
		assertEquals(manager.current().trackTitles.length, first.get().getListAdapter().getCount());
		// Destroying the first player and clearing the broadcasts means the only() check after the
		// relaunch sees just that launch's broadcasts.
		first.destroy();
		manager.received.clear();

		// Track 0 is the served address and track 1 is a bare file name. The file is saved as the
		// player's simple class name plus ".playlist", which is the name this test expects the
		// relaunched player to load.
		new Playlist.PlaylistLoader(new Playlist("mine", "Test", new String[] {track, "c.mp3"}, new String[] {"A", "C"},
				new String[] {"First", "Third"}, new String[] {"audio", "audio"})).save(manager.context, type.getSimpleName() + ".playlist");
		AudioplayerActivity player = Robolectric.buildActivity(type).setup().get();
		services.run();
		// Having found its saved file, the player should get a single PLAYLIST_LOADED broadcast,
		// with no expansion or save after it.
		manager.only("PLAYLIST_LOADED");
		ListAdapter list = player.getListAdapter();
		assertArrayEquals(manager.current().trackTitles, new Object[] {list.getItem(0), list.getItem(1)});

		// Position 1 is "c.mp3". The expected message is R.string.unable_to_start_download
		// formatted with that name.
		player.getListView().performItemClick(null, 1, 1);
		services.run();
		assertEquals(manager.context.getString(R.string.unable_to_start_download, "c.mp3"),
				((TextView) player.findViewById(R.id.load_message)).getText().toString());

		player.getListView().performItemClick(null, 0, 0);
		services.run();
		// The file path is the one the cache service maps the served address to. The player's data
		// source must be that file, not the address, so playback comes from the downloaded copy.
		String file = services.get(AudioCacheService.class).getFilePath(track);
		assertEquals(DataSource.toDataSource(file), shadowOf(services.get(AudioService.class).player).getDataSource());

		// The metadata is registered under the cached file's path, because that is the source the
		// track info request is expected to read.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		shadowOf(player).clickMenuItem(R.id.track_info);
		// Waits for the background request to finish. Idling the main looper afterwards runs
		// whatever it posted, so the dialog exists before it is read.
		player.trackInfoRequest.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The expected message is the title, artist, album and then the player's own pattern. For
		// example, for "Genre|%s" the last two lines are Genre and the track address.
		assertEquals(String.format("A|Artist|Album|" + info, track).replace('|', '\n'),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
