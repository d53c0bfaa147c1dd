/*
 * Serves as a base for device-control screens. It holds the current device in mEltadorDevice and
 * exposes eltadorDeviceListener. That listener forwards state and data callbacks straight to
 * overridable no-op methods, and posts three alert events through a Handler so the matching
 * show... hooks run on the handler's thread. getSystmInfo builds a plain-text report from
 * localized labels, fields of mEltadorDevice, the phone's manufacturer and model, and the Android
 * SDK level.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.eltador.windowframework.ELTADORDeviceListener;
import tw.com.eltador.windowframework.EltadorMsgListener;
import tw.com.eltador.windowframework.WindowEltador;

public class EltadorControlBase extends WindowEltadorBaseActivity implements EltadorMsgListener {
    public static final String LOGCAT = "EltadorControlBase";
    protected WindowEltador mEltadorDevice;

    private Toast mToast;
    /**
     * Message.what carries one of these ordinals, and handleMessage turns it back with
     * values()[what]. Any what outside 0–2 throws ArrayIndexOutOfBoundsException.
     */
    private enum handler_key {
        SHOW_JOB_FINISHED,
        SHOW_JOB_STOP,
        SHOW_POWER_CABLE_DISCONNECT;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this activity,
     * normally the main thread. The show... hooks therefore run there even when the listener is
     * called from another thread.
     */
    Handler handler = new Handler(){
        private AlertDialog myDialog;
        private TextView dialog_name;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case SHOW_JOB_FINISHED:
                    showJobFinished();
                    break;
                case SHOW_JOB_STOP:
                    showJobStop();
                    break;
                case SHOW_POWER_CABLE_DISCONNECT:
                    showPowerCableDisconnect();
                    break;
            }
        }
    };

    public boolean isOnBackground() {
        return m_app.bEnterBackground;
    }

    /**
     * Empty hooks for subclasses to override. The listener reaches them only through handler.
     */
    public void showPowerCableDisconnect() {}
    public void showJobFinished(){}
    public void showJobStop(){}

    /**
     * deviceStateUpdate and didReceiveData run on whatever thread calls the listener. The three
     * show... events are queued on handler instead.
     */
    public ELTADORDeviceListener eltadorDeviceListener = new ELTADORDeviceListener() {

        @Override
        public void deviceStateUpdate(WindowEltador windowEltador, WindowEltador.Eltador_State state) {
            EltadorControlBase.this.deviceStateUpdate(windowEltador, state);
        }

        @Override
        public void didReceiveData(WindowEltador windowEltador, ConcurrentHashMap<String, Object> dataMap, int packetType) {
            EltadorControlBase.this.didReceiveData(windowEltador, dataMap, packetType);
        }

        @Override
        public void showPowerCableDisconnect() {
            handler.sendEmptyMessage(handler_key.SHOW_POWER_CABLE_DISCONNECT.ordinal());
        }

        @Override
        public void showJobFinished() {
            handler.sendEmptyMessage(handler_key.SHOW_JOB_FINISHED.ordinal());
        }

        @Override
        public void showJobStop() {
            handler.sendEmptyMessage(handler_key.SHOW_JOB_STOP.ordinal());
        }
    };

    /**
     * Empty by default. Subclasses override it to react to state changes.
     */
    public void deviceStateUpdate(WindowEltador windowEltador, WindowEltador.Eltador_State state) {

    }

    /**
     * Empty by default. Subclasses override it to read the data map of each packet.
     */
    public void didReceiveData(WindowEltador windowEltador, ConcurrentHashMap<String, Object> dataMap, int packetType) {

    }

    /**
     * The prefix check is case-sensitive. For example, manufacturer "samsung" with model
     * "SM-G960F" gives "Samsung SM-G960F", while "Google" with model "Google Pixel" gives just
     * "Google Pixel". In the second branch the model is not capitalized.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace, and returns null or
     * empty input unchanged. A leading non-letter keeps the flag set, so "lg 9abc" becomes "Lg
     * 9Abc".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Builds the report text from localized labels with device, phone and app versions;
     * mEltadorDevice must be set before this is called.
     */
    public String getSystmInfo() {
        // Each entry ends with "\n ", so every line after the first starts with a space. The
        // heading is followed by four line breaks.
        String mSystemInfoString = "";

        mSystemInfoString += String.format(Locale.ENGLISH, "%s \n\n\n\n ", m_app.getString("A5-300A67"));

        //app info
        mSystemInfoString += String.format(Locale.ENGLISH, "%s \n ", m_app.getString("A5-300A68"));
        mSystemInfoString += String.format(Locale.ENGLISH, "%s : %s \n ", m_app.getString("C301T01"), mEltadorDevice.name);
        mSystemInfoString += String.format(Locale.ENGLISH, "%s : %s \n ", m_app.getString("C300T02"), WindowEltador.getFullModelString(mEltadorDevice.eltadorModel));
        mSystemInfoString += String.format(Locale.ENGLISH, "%s : %s \n ", m_app.getString("A5-300A70"), getDeviceName());
        mSystemInfoString += String.format(Locale.ENGLISH, "%s : %s \n ", m_app.getString("A5-300A71"), Build.VERSION.SDK_INT);

        //robot info
        mSystemInfoString += String.format(Locale.ENGLISH, "%s : %s \n ", m_app.getString("C301T06"), mEltadorDevice.hardwareVersion);
        mSystemInfoString += String.format(Locale.ENGLISH, "%s : %s \n ", m_app.getString("C301T07"), mEltadorDevice.voiceRevision);

        //app version
        mSystemInfoString += String.format(Locale.ENGLISH, "%s : %s \n ", m_app.getString("A300T02"), "2.820");

        return mSystemInfoString;
    }
}
