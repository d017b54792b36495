package com.dorbevex.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network through ConnectivityManager. A missing service counts as no network.
 */
public final class NetworkUtils {
    private NetworkUtils() { }

    /**
     * Return whether the network is available
     * @param context the context
     * @return if the active network is available
     */
    public static boolean isActiveNetworkAvailable(Context context) {
        return NetworkUtils.isActiveNetworkAvailable(
                NetworkUtils.getActiveNetwork(context));
    }

    /**
     * Return if the active network is available
     * @param networkInfo the active network info
     * @return if the active network is available
     */
    private static boolean isActiveNetworkAvailable(NetworkInfo networkInfo) {
        // A network that is present but not available counts as absent.
        return (networkInfo != null && networkInfo.isAvailable());
    }

    /**
     * Returns the active network info
     * @param context the context
     * @return the active network info or {@code null}
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * Get the type of the connection
     * @param context the context
     * @return "WWAN", "Wifi" or "none"
     */
    public static String getNetworkType(Context context) {
        NetworkInfo ni = NetworkUtils.getActiveNetwork(context);
        String type;

        if(!NetworkUtils.isActiveNetworkAvailable(ni)) {
            type = "none";
        } else {
            switch (ni.getType()) {
                // Ethernet is reported as "Wifi". Every other available type, such as mobile or
                // Bluetooth, is reported as "WWAN".
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    type = "Wifi";
                    break;
                default:
                    type = "WWAN";
            }
        }

        return type;
    }
}
