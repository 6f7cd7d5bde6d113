/*
 * Stores the application context in a static field during onCreate, which runs before any activity
 * or service is created, so classes without a context of their own can reach app files.
 */
package com.obneren.toyor.aljanah;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: it keeps the application context for the helpers that have none of
 * their own (ConnectivityUtil, AudioCacheMap).
 */
public class AudioplayerApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
