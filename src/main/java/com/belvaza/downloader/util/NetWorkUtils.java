/*
 * Reports whether the device currently has a usable network, fetching the ConnectivityManager from
 * the provider's static context on first use and keeping it for later calls.
 */
package com.belvaza.downloader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.belvaza.downloader.YsDownloadProvider;

public class NetWorkUtils {
    private ConnectivityManager manager = null;

    public boolean isNetworkAvailable() {
        if (manager == null) {
            manager = (ConnectivityManager) YsDownloadProvider.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (manager == null) {
            // Without a connectivity service the check reports the network as available.
            return true;
        }
        NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (networkCapabilities != null) {
            // When the active network's capabilities are known, only a validated network counts as
            // available.
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Capabilities are null when there is no active network or none are reported, so the
        // legacy connected flag decides.
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }
}
