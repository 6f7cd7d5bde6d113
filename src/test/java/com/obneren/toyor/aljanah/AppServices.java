/*
 * Keeps one instance of each service class, created on first use, and registers
 * AudioCacheService's binder so that a bindService call connects to that instance. run alternates
 * between idling the main looper and delivering the next started intent, so its work happens on
 * the test thread.
 */
package com.obneren.toyor.aljanah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: each service is created once,
 * AudioCacheService answers binds, and the intents that the app starts are run in turn (an
 * IntentService's on the calling thread).
 */
final class AppServices {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Declared after app, which it uses, because field initializers run in order before the
	 * constructor body.
	 */
	private final Intent bind = new Intent(app, AudioCacheService.class);

	AppServices() {
		// each test's application gets its own LocalBroadcastManager, as a new process would
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Creates AudioCacheService here, so binds and later started intents all reach the same
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), get(AudioCacheService.class).onBind(bind));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		// Keyed by class name, so a started intent, resolved through its component's class name,
		// finds the instance made earlier.
		return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
	}

	/** Runs the main looper and the started services until neither has anything left. */
	@SuppressWarnings("unchecked")
	void run() throws Exception {
		// onHandleIntent is protected, so it is looked up once and made accessible for invoke.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (;;) {
			// Idling first runs main-thread work, which may start more services, before the queue
			// of started intents is checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (intent.filterEquals(bind)) {
				continue; // Robolectric keeps a bind among the started services too
			}
			Service service = get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
			if (service instanceof IntentService) {
				handle.invoke(service, intent);
			} else {
				// Plain services get flags 0 and start id 1 for every intent.
				service.onStartCommand(intent, 0, 1);
			}
		}
	}
}
