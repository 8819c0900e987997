package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the platform's connectivity service about the active network.
 */
public final class NetworkUtils {
    /**
     * Only static members, so no instances are made.
     */
    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; both checks below test for that first.
        return connectivityManager.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo networkInfo = activeNetwork();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** True when the connected network is Wi-Fi, the one the players download queued tracks on. */
    public static boolean isWifiConnected() {
        NetworkInfo networkInfo = activeNetwork();
        // A connected mobile network gives false here, while isAvailable gives true.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
