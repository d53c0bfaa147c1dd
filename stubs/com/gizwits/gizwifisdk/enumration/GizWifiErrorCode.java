package com.gizwits.gizwifisdk.enumration;

/** Stand-in for the Gizwits SDK's GizWifiErrorCode (not served by the registry). */
public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS
}
