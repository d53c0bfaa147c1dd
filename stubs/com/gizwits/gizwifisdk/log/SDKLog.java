package com.gizwits.gizwifisdk.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the Gizwits SDK's SDKLog (the SDK's jar is not served by the registry): logs a line
 * to logcat and appends it to the SDK's client log file,
 * getFileCachePath()/GizSDKLog/Client/GizSDKClientLogFile.sys, which the app mails.
 */
public class SDKLog {
    private static final String TAG = "GizSDKClientLog";

    public static String getFileCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "GizWifiSDK").getPath();
    }

    public static void c(String msg) {
        Log.i(TAG, msg);
        write(msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
        write(msg);
    }

    private static synchronized void write(String msg) {
        File file = new File(getFileCachePath() + "/GizSDKLog/Client/GizSDKClientLogFile.sys");
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return;
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log file: " + e);
        }
    }
}
