package com.gizwits.gizwifisdk.enumration;

/** Stand-in for the Gizwits SDK's GizWifiDeviceNetStatus (not served by the registry). */
public enum GizWifiDeviceNetStatus {
    GizDeviceOffline, GizDeviceOnline, GizDeviceControlled, GizDeviceUnavailable
}
