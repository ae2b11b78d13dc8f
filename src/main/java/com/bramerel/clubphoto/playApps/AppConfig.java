/*
 * Keeps the linked-apps list URL in a static field that callers may reassign before fetching, and
 * checks connectivity before a link is opened.
 */
package com.bramerel.clubphoto.playApps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Where the linked-apps list comes from, and the connectivity check for opening its links.
 */
public class AppConfig {
    /**
     * The apps list. Its default is the replacement server in stubs/ on this machine; a test may
     * point it elsewhere.
     */
    public static String appsUrl = "http://localhost:8765/apps.json";

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means there is no active network at all, so it reads as offline.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
