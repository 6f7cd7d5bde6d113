/*
 * Runs the same save, load and expand sequence, and the same failed-load and cancelled-expansion
 * checks, against each of the twelve playlist managers. Each manager is driven only through the
 * action and extra names made from its own org and tag. Passing shows every manager takes the
 * names it is given, sends its broadcasts under them and stores its status where its reader finds
 * it.
 */
package com.obneren.toyor.aljanah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Each of the twelve playlist managers saves, loads and expands a playlist through its own strings. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Tests are named by tag, because several managers share an org.
	 */
	@Parameters(name = "{2}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{PlaylistManager.class, "appmaker", "1579628965_7b6a35fe33"},
			{AudioplayerPlaylistManager.class, "example", "1579628492_9564182173"},
			{Audioplayer_1579628103_c6c28a308f_PlaylistManager.class, "obneren", "1579628103_c6c28a308f"},
			{Audioplayer_1579628200_e828b9962a_PlaylistManager.class, "obneren", "1579628200_e828b9962a"},
			{Audioplayer_1579628274_51d11322f5_PlaylistManager.class, "exampledev", "1579628274_51d11322f5"},
			{Audioplayer_1579628422_7e6b403802_PlaylistManager.class, "obneren", "1579628422_7e6b403802"},
			{Audioplayer_1579628611_a0ab5750d4_PlaylistManager.class, "obneren", "1579628611_a0ab5750d4"},
			{Audioplayer_1579628689_6f01ab1286_PlaylistManager.class, "example", "1579628689_6f01ab1286"},
			{Audioplayer_1579628775_4ca494d23b_PlaylistManager.class, "obneren", "1579628775_4ca494d23b"},
			{Audioplayer_1579628838_6dd739672f_PlaylistManager.class, "example", "1579628838_6dd739672f"},
			{Audioplayer_1579629006_a72b445a57_PlaylistManager.class, "sampledev", "1579629006_a72b445a57"},
			{Audioplayer_1579629082_a07aaec249_PlaylistManager.class, "sampledev", "1579629082_a07aaec249"},
		});
	}

	private final PlaylistManagerDriver driver;

	public PlaylistManagersTest(Class<? extends IntentService> manager, String org, String tag) {
		driver = new PlaylistManagerDriver(manager, org, tag);
	}

	@Test
	public void savesLoadsAndExpands() {
		driver.setCurrent(new Playlist("mine", "My list", new String[] {"first.mp3"}, new String[] {"First"},
				new String[] {"The first"}, new String[] {"audio"}));
		// A successful save should answer only with PLAYLIST_SAVED, carrying the file name.
		driver.start(driver.intent("SAVE", "FILENAME", "list"));
		assertEquals("list", driver.extra(driver.only("PLAYLIST_SAVED"), "FILENAME"));

		driver.setCurrent(null);
		driver.start(driver.intent("LOAD", "FILENAME", "list"));
		assertEquals("mine", driver.extra(driver.only("PLAYLIST_LOADED"), "PLAYLIST_ID"));
		assertArrayEquals(new String[] {"first.mp3"}, driver.current().tracks);

		// An expansion with SAVE_AFTER_EXPANDING sends two broadcasts, the expansion's then the
		// save's, and leaves the status SAVED.
		driver.start(driver.expand("FILENAME", "list", "SAVE_AFTER_EXPANDING", true));
		assertEquals(2, driver.received.size());
		assertEquals("mine", driver.extra(driver.received.get(0), "PLAYLIST_ID"));
		assertEquals("list", driver.extra(driver.received.get(1), "FILENAME"));
		// The one loaded track comes first, followed by the two from the resource arrays.
		assertArrayEquals(new String[] {"first.mp3", "https://example.com/audio/morning_recitation.mp3", "https://example.com/audio/evening_recitation.mp3"}, driver.current().tracks);
		assertSame(driver.current(), AudioService.playlist);
		assertEquals(PlaylistStatus.SAVED, driver.status());
	}

	@Test
	public void reportsAFailedLoadAndACancelledExpansionOnce() throws Exception {
		try (FileOutputStream out = driver.context.openFileOutput("other", Context.MODE_PRIVATE)) {
			out.write(new byte[] {0, 1, 'x'}); // "x" where the header should be: the loader fails without throwing
		}
		driver.start(driver.intent("LOAD", "FILENAME", "other"));
		assertEquals("ERROR_LOADING", driver.extra(driver.only("PLAYLIST_NOT_LOADED"), "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, driver.status());

		// A playlist with no tracks is enough for the expansion to have something to cancel.
		driver.setCurrent(new Playlist("mine", "My list", new String[0], new String[0], new String[0], new String[0]));
		// Here CANCEL comes before EXPAND, the reverse of PlaylistManagerTest. The expansion is
		// still reported as cancelled, and only once.
		driver.start(driver.intent("CANCEL"), driver.expand());
		assertEquals("CANCELLED_EXPANDING", driver.extra(driver.only("ERROR"), "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, driver.status());
	}
}
