/*
 * Entry i of tracks, trackTitles, trackDescriptions and trackTypes describes the same track.
 * PlaylistLoader moves a playlist between this object and a private app file, and PlaylistExpander
 * grows one by appending. Both keep a LoaderState that the main thread may set to CANCELLED. Work
 * already under way still completes, and only the final state keeps the cancel.
 */
package com.obneren.toyor.aljanah;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: an id, a name and four parallel arrays holding each track's file, title, description
 * and type. PlaylistLoader reads and writes it in the app's files; PlaylistExpander appends tracks.
 */
public class Playlist {

	final String id;
	final String name;
	final String[] tracks;
	final String[] trackTitles;
	final String[] trackDescriptions;
	final String[] trackTypes;

	/**
	 * The arrays are stored as given, not copied, so the caller and this object share them.
	 */
	Playlist(String id, String name, String[] tracks, String[] trackTitles,
			String[] trackDescriptions, String[] trackTypes) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
		this.trackTitles = trackTitles;
		this.trackDescriptions = trackDescriptions;
		this.trackTypes = trackTypes;
	}

	/**
	 * Returns a new array holding first's entries and then second's. For example, lengths 2 and 3
	 * give length 5, with second's entries at indexes 2 to 4. Neither input is changed, and both
	 * must be non-null.
	 */
	private static String[] append(String[] first, String[] second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/**
	 * Loads a playlist file (load, then readPlaylist) or saves the playlist it was made with. The
	 * file holds a header, the time it was saved, the id, the name and the four arrays.
	 */
	static class PlaylistLoader {

		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Written first and checked first on load, so a file of another kind is turned away before
		 * anything else is read.
		 */
		private static final String HEADER = "Playlist";

		/** Set to CANCELLED by the managers from the main thread. */
		volatile LoaderState state = LoaderState.PENDING;

		/** When the file was saved, in ms. */
		long timestamp;

		/**
		 * Set by the one-argument constructor for save, or by a load that succeeds. It stays null
		 * after a failed load on a loader built without a playlist.
		 */
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file from the app's files; FileNotFoundException when there is none. A file
		 * without the header leaves the loader FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				if (!HEADER.equals(in.readUTF())) {
					state = LoaderState.FAILED;
					return;
				}
				timestamp = in.readLong();
				// Java evaluates arguments left to right, so these reads follow save's write
				// order: id, name, tracks, titles, descriptions, types.
				playlist = new Playlist(in.readUTF(), in.readUTF(), readArray(in), readArray(in), readArray(in), readArray(in));
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// Reached only after the stream is closed, and only when neither an exception nor a
			// missing header has ended the method.
			finish();
		}

		/**
		 * The context is not used. The call returns whatever the last load or the constructor
		 * left.
		 */
		Playlist readPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeUTF(HEADER);
				// The time is taken as writing begins, and it stays on the loader even if a later
				// write fails.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.name);
				writeArray(out, playlist.tracks);
				writeArray(out, playlist.trackTitles);
				writeArray(out, playlist.trackDescriptions);
				writeArray(out, playlist.trackTypes);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		// A cancel that came in while running stays.
		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		private static String[] readArray(DataInputStream in) throws IOException {
			// Each array is stored as an int count followed by that many UTF strings, so an empty
			// array is just a count of 0.
			String[] array = new String[in.readInt()];
			for (int i = 0; i < array.length; i++) {
				array[i] = in.readUTF();
			}
			return array;
		}

		private static void writeArray(DataOutputStream out, String[] array) throws IOException {
			// Entries must be non-null, and writeUTF refuses a string longer than 65535 bytes once
			// encoded.
			out.writeInt(array.length);
			for (String item : array) {
				out.writeUTF(item);
			}
		}
	}

	/**
	 * Builds the expansion of a playlist: the tracks it starts from (the current playlist's), then
	 * those that addTracks appends, under the given id and name.
	 */
	static class PlaylistExpander {

		private final String id;
		private final String name;
		/**
		 * These start as null. The caller must assign the four arrays of the starting playlist
		 * before addTracks, because append reads their lengths.
		 */
		String[] tracks;
		String[] trackTitles;
		String[] trackDescriptions;
		String[] trackTypes;

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Appends to all four arrays in one order, so matching entries stay aligned when the four
		 * inputs are equally long. Appending still happens after a cancel; only the state stays
		 * CANCELLED.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			moveTo(PlaylistLoader.LoaderState.RUNNING);
			this.tracks = append(this.tracks, files);
			this.trackTitles = append(this.trackTitles, titles);
			this.trackDescriptions = append(this.trackDescriptions, descriptions);
			this.trackTypes = append(this.trackTypes, trackTypes);
			return this;
		}

		/**
		 * The returned Playlist shares the expander's current arrays.
		 */
		Playlist build() {
			moveTo(PlaylistLoader.LoaderState.DONE);
			return new Playlist(id, name, tracks, trackTitles, trackDescriptions, trackTypes);
		}

		/**
		 * Synchronized with moveTo, so a cancel can't slip in between moveTo's check and its write
		 * and then be lost.
		 */
		synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		// A cancel, which comes from the main thread, stays.
		private synchronized void moveTo(PlaylistLoader.LoaderState next) {
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = next;
			}
		}
	}
}
