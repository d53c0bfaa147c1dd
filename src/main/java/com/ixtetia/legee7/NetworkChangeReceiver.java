/*
 * Turns each connectivity broadcast into a phoneOnline or phoneOffline call on the listener set
 * through setNetworkListener, classifying it with NetworkUtil.getConnectivityStatus.
 */
package com.ixtetia.legee7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** @noinspection ALL*/
public class NetworkChangeReceiver extends BroadcastReceiver {
    NetworkListener mListener = null;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        int status = NetworkUtil.getConnectivityStatus(context);
        // Any status other than TYPE_NOT_CONNECTED counts as online; with no listener set, the
        // broadcast is dropped.
        if (NetworkUtil.TYPE_NOT_CONNECTED == status) {
            if (null != mListener)
                mListener.phoneOffline();
        } else {
            if (null != mListener)
                mListener.phoneOnline();
        }
    }

    public void setNetworkListener(NetworkListener listener) {
        mListener = listener;
    }
}
