/*
 * Answers whether the active network is connected. AudioplayerApplication.context must be set
 * before the first call.
 */
package com.obneren.toyor.aljanah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected, using the context that AudioplayerApplication keeps.
 */
public class ConnectivityUtil {
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network at all, and that counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
