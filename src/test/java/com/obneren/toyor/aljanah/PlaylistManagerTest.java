/*
 * Checks PlaylistManager's rules through the driver. Loading depends on the file's age and
 * contents; expansion appends the resource tracks and can save afterwards; a save needs both a
 * playlist and a file name. A CANCEL sent in the same start stops a load or an expansion. The
 * stored status string is mapped to enum values and flags. Each test works on the Robolectric
 * application's files and preferences and uses the driver's static current playlist.
 */
package com.obneren.toyor.aljanah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** The rules of loading, expanding, saving and cancelling, on PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final PlaylistManagerDriver driver = new PlaylistManagerDriver(PlaylistManager.class, "appmaker", "1579628965_7b6a35fe33");
	private final Playlist playlist = new Playlist("mine", "My list", new String[] {"first.mp3"}, new String[] {"First"},
			new String[] {"The first"}, new String[] {"audio"});

	/**
	 * The current playlist is cleared after saving, so a later load has to supply it from the
	 * file.
	 */
	private void save(String filename) {
		driver.setCurrent(playlist);
		driver.start(driver.intent("SAVE", "FILENAME", filename));
		assertEquals(PlaylistStatus.SAVED, driver.status());
		driver.setCurrent(null);
	}

	/**
	 * Asserts that nothing became current and that the only broadcast is PLAYLIST_NOT_LOADED.
	 * Returns that broadcast's STATUS extra.
	 */
	private String notLoaded(Intent load) {
		driver.start(load);
		assertNull(driver.current());
		return driver.extra(driver.only("PLAYLIST_NOT_LOADED"), "STATUS");
	}

	@Test
	public void loadsByAge() throws Exception {
		save("list");
		// Cleared so that assertSame below shows the load itself set the service's playlist.
		AudioService.playlist = null;
		// The file was just written, so it is well under 60000 ms old and should load with status
		// FRESH.
		driver.start(driver.intent("LOAD", "FILENAME", "list", "MAX_AGE_MILLISECS", 60000L));
		Intent loaded = driver.only("PLAYLIST_LOADED");
		assertEquals("list", driver.extra(loaded, "FILENAME"));
		assertEquals("mine", driver.extra(loaded, "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, driver.status());
		assertEquals("My list", driver.current().name);
		assertArrayEquals(playlist.trackDescriptions, driver.current().trackDescriptions);
		assertSame(driver.current(), AudioService.playlist);

		driver.setCurrent(null);
		assertEquals("NOT_FOUND", notLoaded(driver.intent("LOAD", "FILENAME", "none")));
		// After 20 ms the file is older than the 10 ms limit used next, so it reads as STALE.
		Thread.sleep(20);
		assertEquals("STALE", notLoaded(driver.intent("LOAD", "FILENAME", "list", "MAX_AGE_MILLISECS", 10L)));
		// A limit of 0 still loads the same file that failed with 10.
		driver.start(driver.intent("LOAD", "FILENAME", "list", "MAX_AGE_MILLISECS", 0L));
		driver.only("PLAYLIST_LOADED");

		driver.setCurrent(null);
		// Text that is not in the playlist format should be read as ERROR_LOADING, not as
		// NOT_FOUND.
		try (FileOutputStream out = driver.context.openFileOutput("text", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		assertEquals("ERROR_LOADING", notLoaded(driver.intent("LOAD", "FILENAME", "text")));
		driver.start(driver.intent("LOAD", "FILENAME", ""));
		assertEquals("ERROR_LOADING", driver.extra(driver.only("ERROR"), "STATUS"));
	}

	@Test
	public void expandsAndSaves() {
		driver.setCurrent(playlist);
		AudioService.playlist = playlist;
		// With no FILENAME extra, expansion only appends and does not save. The one track already
		// there stays first.
		driver.start(driver.expand());
		assertEquals("mine", driver.extra(driver.only("PLAYLIST_EXPANDED"), "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.EXPANDED, driver.status());
		Playlist expanded = driver.current();
		assertEquals("My list", expanded.name);
		assertArrayEquals(new String[] {"first.mp3", "https://example.com/audio/morning_recitation.mp3", "https://example.com/audio/evening_recitation.mp3"}, expanded.tracks);
		assertArrayEquals(new String[] {"First", "Morning recitation", "Evening recitation"}, expanded.trackTitles);
		assertArrayEquals(new String[] {"The first", "Recited in the morning", "Recited in the evening"}, expanded.trackDescriptions);
		assertArrayEquals(new String[] {"audio", "audio", "audio"}, expanded.trackTypes);
		assertSame(expanded, AudioService.playlist);

		// This expands the already expanded playlist and saves it. The save's broadcast is the
		// second one received, after the expansion's, and carries the file name.
		driver.start(driver.expand("FILENAME", "list", "SAVE_AFTER_EXPANDING", true));
		assertEquals("list", driver.extra(driver.received.get(1), "FILENAME"));
		driver.setCurrent(null);
		driver.start(driver.intent("LOAD", "FILENAME", "list"));
		// 5 = the 3 tracks from the first expansion + 2 more from the second, so the saved file
		// holds both expansions.
		assertEquals(5, driver.current().trackTitles.length);
		assertEquals("Evening recitation", driver.current().trackTitles[4]);

		driver.setCurrent(null);
		// Expanding with no current playlist fails as ERROR_EXPANDING rather than starting from an
		// empty one.
		driver.start(driver.expand());
		assertEquals("ERROR_EXPANDING", driver.extra(driver.only("ERROR"), "STATUS"));
	}

	@Test
	public void refusesToSaveWithoutPlaylistOrFilename() {
		driver.start(driver.intent("SAVE", "FILENAME", "list"));
		assertEquals("ERROR_SAVING", driver.extra(driver.only("ERROR"), "STATUS"));
		driver.setCurrent(playlist);
		driver.start(driver.intent("SAVE"));
		assertEquals("ERROR_SAVING", driver.extra(driver.only("ERROR"), "STATUS"));
		// Neither refused save left a file in the app's files directory.
		assertEquals(0, driver.context.fileList().length);
	}

	@Test
	public void cancelsLoadAndExpansion() {
		save("list");
		// Both start commands run before the worker handles the load, so the cancel already
		// applies when the load is handled and nothing becomes current.
		driver.start(driver.intent("LOAD", "FILENAME", "list"), driver.intent("CANCEL"));
		assertEquals("CANCELLED_LOADING", driver.extra(driver.only("ERROR"), "STATUS"));
		assertNull(driver.current());

		driver.setCurrent(playlist);
		driver.start(driver.expand(), driver.intent("CANCEL"));
		assertEquals("CANCELLED_EXPANDING", driver.extra(driver.only("ERROR"), "STATUS"));
		// A cancelled expansion leaves the very same playlist instance current.
		assertSame(playlist, driver.current());
	}

	@Test
	public void readsStoredStatus() {
		// With nothing stored yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(driver.context));
		String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
		// Rows follow stored, and columns are isLoadingOrExpanding, isSavingOrExpanding and
		// isExpanding. For example, EXPANDING gives true in all three and SAVED gives false in all
		// three.
		boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
		for (int i = 0; i < stored.length; i++) {
			// The preferences name is the action prefix without its trailing dot. commit() writes
			// synchronously, so the read that follows sees the new value.
			driver.context.getSharedPreferences("com.appmaker.toyor.aljanah.Audioplayer_1579628965_7b6a35fe33.PlaylistManager",
					Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
			assertEquals(stored[i], PlaylistManager.getStatus(driver.context).name());
			assertEquals(expected[i][0], PlaylistManager.isLoadingOrExpanding(driver.context));
			assertEquals(expected[i][1], PlaylistManager.isSavingOrExpanding(driver.context));
			assertEquals(expected[i][2], PlaylistManager.isExpanding(driver.context));
		}
	}
}
