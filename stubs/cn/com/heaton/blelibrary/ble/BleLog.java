package cn.com.heaton.blelibrary.ble;

import android.util.Log;

/** Stand-in for the cn.com.heaton BLE library's BleLog (not served by the registry): logcat. */
public class BleLog {
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
