/*
 * Lets tests drive any one of the playlist managers by building that manager's action and extra
 * names from an org and a tag. The constructor registers a local receiver that collects the
 * manager's five broadcasts into received, and clears the manager's current playlist. Tests build
 * intents with intent() or expand() and run them with start(), which clears received first. They
 * then read the results with only(), extra(), current() and status(). These readers reach the
 * manager's static methods by reflection, so every manager is read the same way regardless of
 * visibility.
 */
package com.obneren.toyor.aljanah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one of the playlist managers as Android does, with that manager's own action and extra
 * strings, and keeps the local broadcasts it sends.
 */
final class PlaylistManagerDriver {
	final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Holds every matching broadcast since the last start(). Tests may also clear it themselves.
	 */
	final List<Intent> received = new ArrayList<>();
	private final Class<? extends IntentService> manager;
	private final String actions;
	private final String extras;

	/** org and tag as in "com.<org>.toyor.aljanah.Audioplayer_<tag>.PlaylistManager.action.LOAD". */
	PlaylistManagerDriver(Class<? extends IntentService> manager, String org, String tag) {
		this.manager = manager;
		// For example, org "appmaker" and tag "1579628965_7b6a35fe33" give
		// "com.appmaker.toyor.aljanah.Audioplayer_1579628965_7b6a35fe33.PlaylistManager.", and the
		// suffixes "action." or "broadcast." are appended to that.
		actions = "com." + org + ".toyor.aljanah.Audioplayer_" + tag + ".PlaylistManager.";
		// The tag is not part of this name, so managers with the same org share extra names.
		extras = "com." + org + ".toyor.aljanah.PlaylistManager.extra.";
		IntentFilter filter = new IntentFilter();
		// A filter matches only intents whose categories it lists, so this category lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(actions + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The current playlist is static manager state, so it is cleared here to make each test
		// start with none.
		setCurrent(null);
	}

	/** An action (LOAD, EXPAND, SAVE, CANCEL) with extras given as name, value, name, value... */
	Intent intent(String action, Object... namesAndValues) {
		// An explicit intent to the manager class, with the full action name and no data.
		Intent intent = new Intent(actions + "action." + action, null, context, manager);
		// The arguments come in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		// Long, Integer and Boolean values are stored as primitives. Any other value is cast to
		// String, so other types throw ClassCastException. For example, ("FILENAME", "list",
		// "MAX_AGE_MILLISECS", 60000L) gives a string extra "list" and a long extra 60000.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String name = extras + namesAndValues[i];
			Object value = namesAndValues[i + 1];
			if (value instanceof Long) {
				intent.putExtra(name, (long) (Long) value);
			} else if (value instanceof Integer) {
				intent.putExtra(name, (int) (Integer) value);
			} else if (value instanceof Boolean) {
				intent.putExtra(name, (boolean) (Boolean) value);
			} else {
				intent.putExtra(name, (String) value);
			}
		}
		return intent;
	}

	Intent expand(Object... more) {
		// The first eight slots hold the four resource-id pairs. The caller's extra pairs are
		// copied after them.
		Object[] all = new Object[8 + more.length];
		System.arraycopy(new Object[] {"FILES_RES_ID", R.array.audioplayer_tracks, "TITLES_RES_ID", R.array.audioplayer_track_titles,
				"DESCRIPTIONS_RES_ID", R.array.audioplayer_track_descriptions, "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types}, 0, all, 0, 8);
		System.arraycopy(more, 0, all, 8, more.length);
		return intent("EXPAND", all);
	}

	/**
	 * Starts one service with the intents in turn while its worker waits, so each onStartCommand
	 * runs before the worker handles the first; then runs the worker and the main looper dry.
	 */
	void start(Intent... intents) {
		// Cleared first, so after start() returns the list holds only this run's broadcasts.
		received.clear();
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		// The worker looper is read from IntentService's private field, because the handler
		// messages for each intent are queued on it.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).pause();
		for (int i = 0; i < intents.length; i++) {
			// Start ids run 1, 2, 3 and so on, following Android's numbering.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// The worker runs first, then the main looper. The main looper has to run because
		// LocalBroadcastManager delivers to receivers from there; without that step received would
		// stay empty.
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
	}

	/** The broadcast with this last action part, checked to be the only one. */
	Intent only(String broadcast) {
		// Fails on zero broadcasts, on several, or on one with another action. The message lists
		// everything that was received.
		if (received.size() != 1 || !received.get(0).getAction().equals(actions + "broadcast." + broadcast)) {
			throw new AssertionError("expected only " + broadcast + ", got " + received);
		}
		return received.get(0);
	}

	String extra(Intent intent, String name) {
		// Returns null when the broadcast has no such string extra.
		return intent.getStringExtra(extras + name);
	}

	Playlist current() {
		return (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
	}

	void setCurrent(Playlist playlist) {
		call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, playlist);
	}

	/** The stored status through the manager's own reader (getStatus, readStatus or loadStatus). */
	PlaylistStatus status() {
		// getDeclaredMethods has no fixed order, so this calls the first method found that returns
		// PlaylistStatus, passing it a ContextWrapper. If that method has other parameter types,
		// call() fails with an AssertionError.
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getReturnType() == PlaylistStatus.class) {
				return (PlaylistStatus) call(method.getName(), new Class<?>[] {ContextWrapper.class}, context);
			}
		}
		throw new AssertionError("no status reader in " + manager);
	}

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			// Only methods declared on the manager class itself are found, not inherited ones.
			Method method = manager.getDeclaredMethod(name, types);
			method.setAccessible(true);
			// A null receiver works only for static methods. setAccessible lets private ones be
			// called too.
			return method.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			// Lookup and access failures, and exceptions thrown by the method itself, all fail the
			// test as AssertionError.
			throw new AssertionError(e);
		}
	}
}
