/*
 * Reports whether the active network is connected, and answers false when there is no
 * ConnectivityManager or no active network info.
 */
package com.dorvavex.ssshaifai;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * Whether the device has a connected network.
     */
    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
