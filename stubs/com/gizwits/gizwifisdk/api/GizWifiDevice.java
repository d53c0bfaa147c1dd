package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

/**
 * Stand-in for the Gizwits SDK's GizWifiDevice (the SDK is not served by the registry). The app's
 * cloud flow is gone: nothing makes one, and a device keeps only its listener and subscription.
 */
public class GizWifiDevice {
    private GizWifiDeviceListener listener;
    private boolean subscribed;

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    public void setSubscribe(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
