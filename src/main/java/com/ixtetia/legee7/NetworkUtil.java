/*
 * Maps the active network to three constants: Wi-Fi, any other connected type, or none.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's connection as NetworkChangeReceiver reports it: Wi-Fi, mobile or none.
 */
public class NetworkUtil {
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_NOT_CONNECTED = 0;

    @SuppressWarnings("deprecation")
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both read as not connected.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) return TYPE_WIFI;
            // Every connected type other than Wi-Fi, Ethernet included, is reported as mobile.
            return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
}
