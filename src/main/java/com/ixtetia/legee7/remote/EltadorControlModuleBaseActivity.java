/*
 * Base activity for screens that control the one device held by the application object. It binds
 * this activity as the device's listener, keeps the current step in view_state, and moves work
 * onto the main thread by posting ActionKey ordinals to handlerNice. The usual path is
 * recheckDeviceState to Check_Phone_BLE_Status, then doCheckBLEStatus, getStatusOfDevice,
 * deviceIsReadyForControl, doGetDeviceStatus and getStatusFinish, and finally doMainJob. Device
 * callbacks in deviceStateUpdate either mark the device offline or restart that path. Pause and
 * stop park view_state at Exit_Activity, and resume restores it; the empty hooks are left for
 * subclasses.
 */
package com.ixtetia.legee7.remote;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.MainActivity;
import com.ixtetia.legee7.R;

import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import pub.devrel.easypermissions.EasyPermissions;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;

/**
 * Subclasses react to the flow driven here by overriding the empty hooks: initDevice,
 * updateUIByDevice, processDeviceOffline, doMainJob and deviceDisconnected.
 */
public class EltadorControlModuleBaseActivity extends EltadorControlBase {

    public static  final int Handshake_Interval = 5;
    public static  final int Handshake_Timeout_Times = 4;
    public  static final String LOGCAT = "Nice7";

    //定位權限的請求碼
    private static final int REQUEST_PERMISSION_LOCATION = 124;
    /**
     * Runtime Bluetooth permissions introduced with Android 12; openBluetooth requests them with
     * request code 2.
     */
    public static final String BLUETOOTH_PERMISSIONS_S[] = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Checked in onActivityResult after request code 16061 returns; only when it is granted are
     * the Bluetooth permissions requested.
     */
    private static String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Steps of the control flow. processViewState starts work for only three of them
     * (Check_Phone_BLE_Status, Get_Device_Status, Do_Main_Job); the other states only record where
     * the flow stopped, and deviceStateUpdate reads them.
     */
    public enum Eltador_Control_View_State {
        Eltador_Control_State_None,
        Eltador_Control_Device_Offline,
        Eltador_Control_Device_Online,
        Eltador_Control_Check_Phone_BLE_Status,
        Eltador_Control_Subscibe_Device,
        Eltador_Control_Waiting_Device_Ready,
        Eltador_Control_Get_Device_Status,
        Eltador_Control_Do_Main_Job,
        Eltador_Get_Voice_List,
        Eltador_Get_Voice_Data,
        Eltador_Enter_Create_Voice_Page,
        Eltador_Exit_Create_Voice_Page,
        Eltador_Get_Machine_Startup_Log,
        Eltador_Get_Manufacture_Log,
        Eltador_Get_PowerOn_Log,
        Eltador_Get_VF_Log,
        Eltador_Get_Server_Log,
        Eltador_Get_Open_Realtime_Log,
        Eltador_Get_Close_Realtime_Log,
        Eltador_Control_Init_Done,
        Eltador_Control_Exit_Activity,
        Eltador_Control_Query_Audio_Control,
    };

    /**
     * Message codes for handlerNice. The ordinal travels as Message.what and is turned back with
     * values()[what], so sender and receiver must use this same enum. Keys that have no case in
     * the handler are dropped.
     */
    protected enum ActionKey {
        DISCONNECT,
        SUBSCRIBE_DEVICE,
        PULL_TO_REFRESH,
        DEVICE_IS_READY_CONTROL,
        DEVICE_NOT_READY_CONTROL,
        UPDATE_UI_BY_DEVICE,
        CHECK_DEVICE_CONTROL,
        RETRY_CONNECT_TIMEOUT,

        SHOW_GOTO_OFFLINE,
        SHOW_MSG,
        SHOW_HEARTBEAT_BREAK,
        SHOW_DISCONNECT,
        SHOW_NONE_NETWORK,
        DO_CHECK_NETWORK_STATUS,
        RETRY_CONNECT,
        CHECK_DEVICE_RECONNECT,
        RETRY_GET_MAP_ACTION,
        DEVICE_DISCONNECT,
        SUBSCRIBE_DEVICE_FOR_HEART,
        SHOW_HOTSPOT_OFFLINE,
        DEVICE_IS_IN_USE,
        DEVICE_IS_GET_OWNER_FAIL,
        DEVICE_IS_GET_STATUS_FAIL,
        PROCESS_VIEW_STATE,
        CHECK_MAIN_JOB_TICK,
        RECHECK_DEVICE_STATUS
    }

    boolean bAskStaticMapData = false;
    /**
     * Read by processViewState, deviceStateUpdate and onResume. It is written both on the main
     * thread and from device callbacks.
     */
    Eltador_Control_View_State view_state = Eltador_Control_View_State.Eltador_Control_State_None;
    boolean bRetryConnect = false;
    Dialog dialog = null;
    /**
     * Stop flag for the polling thread in checkDeviceNetState. That method clears it before it
     * starts, and onStop sets it to end a poll that is still running.
     */
    boolean m_done = false;
    Timer disconnectTimer = null;
    Timer heartBeatTimer = null;
    int nLastCleanMode = -1;
    boolean bGetDeviceStatusFirstTime = true;
    boolean bGetStatusOK = false;
    int nGetStatusCount = 0;
    String sShowMsg = "";
    boolean bFirstDisconnect = true;
    boolean bFromDisconnect = false;
    int nGetMapRetry = 0;
    int nMaxRetryCount = 2;
    Object lockDataPoint = new Object();
    boolean bEnterBackground = false;
    /**
     * Set in onStop only when the whole app goes to the background; onResume uses it to log how
     * long the app was away.
     */
    long lastBackgroundTime = 0;
    boolean bGotoAskBlePermission = false;
    Boolean bGotoSettingPage = false;
    /**
     * Saved by onPause so that onResume can undo the Exit_Activity marker.
     */
    Eltador_Control_View_State viewStateBeforePause = null;

    protected void initDevice()
    {

    }


    /**
     * Subclasses override this; the base version only stops the disconnect timer.
     */
    protected void onDisconnectTimeout()
    {
        Log.d(LOGCAT, " onDisconnectTimeout");
        cancelDisconnectTimer();
    }

    /**
     * Idempotent: the field is set to null, so a second call does nothing.
     */
    public void cancelDisconnectTimer() {
        if (disconnectTimer != null) {
            Log.d(LOGCAT, " cancelDisconnectTimer");
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // m_app must be assigned before the device is read from it below. FLAG_KEEP_SCREEN_ON
        // keeps the display awake while this screen is in front.
        super.onCreate(savedInstanceState);
        m_app = (EltadorApplication) getApplication();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bPhoneOnline = checkNetwork(this); // 檢查網路是否在線

        // The device is shared through the application object; if it is null only a log is written
        // and later calls that use mEltadorDevice without a check will fail.
        mEltadorDevice = m_app.activeEltadorDevice;

        if (mEltadorDevice == null) {
            SDKLog.c("有問題 onCreate mEltadorDevice == null");
        }
        // Both listener hooks point at this activity so that device events such as
        // deviceStateUpdate and didReceiveData are delivered to its overrides.
        if (mEltadorDevice != null) {
            mEltadorDevice.setListener(eltadorDeviceListener);
            mEltadorDevice.mMsgListener = this;
        } else {
            SDKLog.c("Audi initDevice mEltadorDevice == null");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(LOGCAT, "6666 EltadorControlModuleBaseActivity:: onResume");
        super.onResume();
        // The saved state is restored only if nothing changed view_state while the screen was
        // paused. For example, if an Eltador_Disconnect arrives during the pause it sets
        // Device_Offline, and that value is kept.
        if (view_state == Eltador_Control_View_State.Eltador_Control_Exit_Activity && viewStateBeforePause != null) {
            view_state = viewStateBeforePause;
        }
        bFromDisconnect = false;
        SDKLog.c(" onResume m_app.bEnterBackground=" + m_app.bEnterBackground);
        if (m_app.bEnterBackground) {
            long m_delay = System.currentTimeMillis() - lastBackgroundTime;
            SDKLog.c(" onResume m_app.bEnterBackground=" + m_delay);
        }

        // The listener is registered again on every resume because the device is shared through
        // the application object and another screen may have replaced it.
        if (mEltadorDevice != null) {
            mEltadorDevice.setListener(eltadorDeviceListener);
            // The foreground notice is sent once: clearing the app flag stops later resumes from
            // sending it again.
            if (m_app.bEnterBackground) {
                Log.d(LOGCAT, " m_app.bEnterBackground");
                mEltadorDevice.onWillEnterForeground();
                m_app.bEnterBackground = false;
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOGCAT, "6666 EltadorControlModuleBaseActivity::onStop");
        Log.d(LOGCAT, "6666 onStop m_app.bEnterBackground=" + m_app.bEnterBackground);
        // The state is marked as exited and m_done is set, so a checkDeviceNetState poll that is
        // still running leaves its loop without posting anything.
        view_state = Eltador_Control_View_State.Eltador_Control_Exit_Activity;
        if (!m_done) {
            m_done = true;
        }
        // The device is told it is entering the background only when the whole app has gone there;
        // the app flag set here is consumed by the next onResume.
        if (isBackground(this)) {
            Log.d(LOGCAT, " onStop isBackground=" + isBackground(this));
            bEnterBackground = true;
            lastBackgroundTime = System.currentTimeMillis();
            if (mEltadorDevice != null) {
                Log.d(LOGCAT, " onStop m_app.bEnterBackground");
                mEltadorDevice.onWillEnterBackground();
                m_app.bEnterBackground = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOGCAT, "6666 EltadorControlModuleBaseActivity::onPause");
        // The state is saved before it is overwritten, so onResume can bring it back.
        viewStateBeforePause = view_state;
        view_state = Eltador_Control_View_State.Eltador_Control_Exit_Activity;
    }

    @Override
    protected void backMainPage() {
        Log.d(LOGCAT, " EltadorControlModuleBaseActivity::backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings the existing MainActivity to the front and
        // finishes the screens above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Returns false when no device is bound; otherwise the answer comes from the device's own
     * controllability check.
     */
    protected boolean isDeviceReady() {
        if (mEltadorDevice == null)
        {
            return false;
        }
        return mEltadorDevice.isDeviceCanBeControlled();
    }

    protected void updateUIByDevice() {

    }

    public void processDeviceOffline()
    {

    }

    /**
     * Moves on only when the device reports that it is ready.
     */
    protected void getStatusOfDevice()
    {
        Log.d(LOGCAT, " getStatusOfDevice >>");
        if (mEltadorDevice == null)
        {
            return;
        }

        if (mEltadorDevice.isDeviceReady()) {
            Log.d(LOGCAT, " getStatusOfDevice sendEmptyMessage DEVICE_IS_READY_CONTROL");
            // On the main thread it hides the progress dialog and proceeds at once. From a worker
            // thread it posts DEVICE_IS_READY_CONTROL, and the handler then calls
            // deviceIsReadyForControl on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                progressDialog.cancel();
                deviceIsReadyForControl();
            }
            else
            {
                handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
            }
        }
        else
        {
            // Not ready yet: deviceStateUpdate watches for this state and, on Eltador_Init_Done,
            // posts RECHECK_DEVICE_STATUS to restart the check from the Bluetooth step.
            view_state = Eltador_Control_View_State.Eltador_Control_Waiting_Device_Ready;
        }
    }

    /**
     * Worked example with nMillSec = 1000: the loop checks the device, adds 200 ms, and sleeps
     * while the total is under 1000. The fifth check brings the total to 1000, so the loop posts
     * DEVICE_NOT_READY_CONTROL, giving five checks over about 800 ms. With 200 or less there is
     * one check and then an immediate failure. Readiness is tested before status failure on each
     * pass.
     */
    protected void checkDeviceNetState(int nMillSec) {
        Log.d(LOGCAT, " checkDeviceNetState");
        m_done = false;
        // Polls the device every 200 ms until it is ready, fails, or nMillSec elapses
        Thread mThread = new Thread((new Runnable() {
            public void run() {
                int nCount = 0;
                while (!m_done) {
                    // mEltadorDevice is not null-checked here, so callers must only start this poll
                    // once a device has been bound in onCreate.
                    if (mEltadorDevice.isDeviceReady()) {
                        Log.d(LOGCAT, " checkDeviceNetState isDeviceReady()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_READY_CONTROL.ordinal());
                        return;
                    }
                    if (mEltadorDevice.isDeviceGetStatusFail())
                    {
                        Log.d(LOGCAT, " isDeviceGetStatusFail()=>>");
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_IS_GET_STATUS_FAIL.ordinal());
                        return;
                    }
                    nCount += 200;
                    if (nCount < nMillSec) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handlerNice.sendEmptyMessage(ActionKey.DEVICE_NOT_READY_CONTROL.ordinal());
                        return;
                    }
                }
            }
        }));
        // Maximum priority is set so the checks run with little delay while the UI waits.
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
    }


    /**
     * Moves to Get_Device_Status and runs processViewState synchronously, which leads straight
     * into doGetDeviceStatus.
     */
    protected void deviceIsReadyForControl() {
        Log.d(LOGCAT, " EltadorControlModuleBaseActivity:deviceIsReadyForControl");
        view_state = Eltador_Control_View_State.Eltador_Control_Get_Device_Status;
        processViewState();
    }


    /**
     * Only marks the device offline; the handler pairs this with processDeviceOffline for
     * DEVICE_IS_GET_STATUS_FAIL.
     */
    protected void deviceNotReadyForControl() {
        Log.d(LOGCAT, " EltadorControlModuleBaseActivity:deviceNotReadyForControl");
        view_state = Eltador_Control_View_State.Eltador_Control_Device_Offline;
    }

    protected void showMessage() {
        Log.d(LOGCAT, " showRebootFail");
        // The dialog is shown before its window is reached, and setContentView then replaces the
        // builder's content with alert_msg_d8. A full-width, transparent window lets the layout
        // draw its own frame, and only llSure closes the dialog.
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.err_message);
        tvTitle.setText(sShowMsg);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Works from any thread: the text is stored and the dialog is built later on the main thread.
     * If it is called twice before the handler runs, both dialogs show the second message, because
     * sShowMsg holds only the latest text.
     */
    protected void showFailMsg(String sMsg)
    {
        sShowMsg = sMsg;
        handlerNice.sendEmptyMessage(ActionKey.SHOW_MSG.ordinal());
    }




    /**
     * Dispatches on view_state; any state without a case does nothing. Do_Main_Job clears
     * bEnterBackground before doMainJob runs.
     */
    public void processViewState()
    {
        Log.d(LOGCAT, " processViewState=" + view_state);
        switch (view_state)
        {
            case Eltador_Control_Check_Phone_BLE_Status:
                doCheckBLEStatus();
                break;
            case Eltador_Control_Subscibe_Device:
                break;
            case Eltador_Control_Get_Device_Status:
                Log.d(LOGCAT, " doGetDeviceStatus=" + view_state);
                doGetDeviceStatus();
                break;
            case Eltador_Control_Do_Main_Job:
                bEnterBackground = false;
                doMainJob();
                break;

            default:
                break;
        }
    }

    /**
     * Resets the status flags and counter for a new query. mEltadorDevice is used without a null
     * check, so a device must be bound before the flow reaches this step.
     */
    public void doGetDeviceStatus()
    {
        Log.d(LOGCAT, " doGetDeviceStatus");
        bGetDeviceStatusFirstTime = true;
        nGetStatusCount = 0;
        bGetStatusOK = false;
        // Status is only marked OK when getDeviceStatus returns true; on false the flow stays in
        // Eltador_Control_Get_Device_Status with no retry from this class.
        if (mEltadorDevice.getDeviceStatus())
        {
            bGetStatusOK = true;
            updateUIByDevice();
            getStatusFinish();
        }
    }

    /**
     * PROCESS_VIEW_STATE is posted rather than processViewState being called directly, so
     * doMainJob runs on a later pass of the main loop, after the current call stack has unwound.
     */
    public void getStatusFinish()
    {
        doHideProgress();
        bGetStatusOK = true;
        view_state = Eltador_Control_View_State.Eltador_Control_Do_Main_Job;
        handlerNice.sendEmptyMessage(ActionKey.PROCESS_VIEW_STATE.ordinal());
    }

    /**
     * When Bluetooth is unavailable it only shows the enable prompt; the flow then resumes from
     * onActivityResult. Otherwise an online device continues to getStatusOfDevice, and an offline
     * one is marked Device_Offline and ends in processDeviceOffline through the handler.
     */
    public void doCheckBLEStatus()
    {
        Log.d(LOGCAT, " doCheckDeviceNetworkStatus");
        mEltadorDevice.setListener(eltadorDeviceListener);
        // BLEManager's view of the phone's Bluetooth decides this branch, before the device itself
        // is queried.
        if (BLEManager.getInstance().isBLEUnavailable())
        {
            Log.d(LOGCAT, "[BLEMAN isBLEUnavailable");
            showOpenBluetoothMesasage();
        }
        else
        {
            bPhoneOnline = true;
            bEnterBackground = false;
            if (mEltadorDevice.isDeviceOnline()) {
                Log.d(LOGCAT, " mEltadorDevice.isDeviceOnline()");
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    getStatusOfDevice();
                }
                else
                {
                    handlerNice.sendEmptyMessage(ActionKey.CHECK_DEVICE_CONTROL.ordinal());
                }
            } else {
                view_state = Eltador_Control_View_State.Eltador_Control_Device_Offline;
                handlerNice.sendEmptyMessage(ActionKey.DEVICE_NOT_READY_CONTROL.ordinal());
                Log.d(LOGCAT, " !mEltadorDevice.isDeviceOnline()");
            }
            // Runs after both the online and the offline branch, but not when Bluetooth is
            // unavailable.
            updateUIByDevice();
        }
    }

    public void doMainJob()
    {
        Log.d(LOGCAT, " doMainJob");
    }

    @Override
    public void doProcessJobTimeout()
    {
        SDKLog.c("Nice7 EltadorControlModuleBaseActivity:doProcessJobTimeout");
    }

    public void getMapRetry()
    {
        handlerNice.sendEmptyMessage(ActionKey.RETRY_GET_MAP_ACTION.ordinal());
    }

    public void retryGetMapAction()
    {
        Log.d(LOGCAT, " ControlModuleBase::retryGetMapAction");
    }



    @Override
    public void didReceiveData(WindowEltador device, ConcurrentHashMap<String, Object> dataMap, int packetType) {

    }

    /**
     * Each outcome is posted to handlerNice, so the follow-up work runs on the main thread no
     * matter which thread delivers the callback.
     */
    @Override
    public void deviceStateUpdate(WindowEltador device, WindowEltador.Eltador_State _deviceState) {

        SDKLog.c("deviceStateUpdate deviceState=" + _deviceState);
        switch (_deviceState) {
            // A failed init and a disconnect are handled the same way: the device is marked
            // offline and DEVICE_DISCONNECT is posted, which runs updateUIByDevice and then
            // deviceDisconnected.
            case Eltador_Init_Fail:
                view_state = Eltador_Control_View_State.Eltador_Control_Device_Offline;
                Log.d(LOGCAT, "Eltador_Init_Fail]");
                handlerNice.sendEmptyMessage(ActionKey.DEVICE_DISCONNECT.ordinal());
                break;
            case Eltador_Init_Done:
                Log.d(LOGCAT, "Eltador_Init_Done]");
                // A finished init restarts the flow only from Device_Offline or
                // Waiting_Device_Ready. For example, during Do_Main_Job an Eltador_Init_Done is
                // ignored, so a flow that is already running is not started again.
                if (view_state == Eltador_Control_View_State.Eltador_Control_Device_Offline
                || view_state == Eltador_Control_View_State.Eltador_Control_Waiting_Device_Ready) {
                    handlerNice.sendEmptyMessage(ActionKey.RECHECK_DEVICE_STATUS.ordinal());
                }
                break;
            case Eltador_Disconnect:
                Log.d(LOGCAT, "Eltador_Disconnect]");
                view_state = Eltador_Control_View_State.Eltador_Control_Device_Offline;
                handlerNice.sendEmptyMessage(ActionKey.DEVICE_DISCONNECT.ordinal());
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for the control flow. It restarts from the Bluetooth check, and the work runs on
     * the main thread through the posted message.
     */
    public void recheckDeviceState()
    {
        view_state = Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
        handlerNice.sendEmptyMessage(ActionKey.PROCESS_VIEW_STATE.ordinal());
    }

    public void deviceDisconnected()
    {

    }

    /** The robot's link is lost: when the phone's Bluetooth is the cause, the prompt to turn it on. */
    @Override
    public void showBLEPoweredOffAlert()
    {
        if (BLEManager.getInstance().isBLEUnavailable()) showOpenBluetoothMesasage();
    }

    /**
     * Debounces taps and rejects all of them while a progress dialog is showing. Example: a tap at
     * 5000 ms is accepted and stored; a tap at 5800 (a gap of 800) is rejected and leaves the
     * stored time unchanged; a tap at 6001 (a gap of 1001) is accepted.
     */
    public boolean isValidClick()
    {
        if (isProgress())
        {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 1000) {
            lastClickTime = currentTime;
            Log.d(LOGCAT, "perform click!!!");
            return true;
        } else {
            Log.d(LOGCAT, "click twices!!!");
            return false;
        }
    }

    void showOpenBluetoothMesasage()
    {
        // Uses the same custom-window dialog pattern as showMessage, with alert_confirm_d8. The
        // title is blanked, and the message text comes from the application's string table.
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView tvMessage = (TextView) window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("A601T05"));

        initOkCancel(window);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Declining leaves the control screen, since the flow cannot go on without
                // Bluetooth.
                dialog.cancel();
                backMainPage();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                // Accepting asks the system to turn Bluetooth on; a successful result restarts the
                // flow in onActivityResult.
                dialog.cancel();
                openBluetoothSetting();
              }
        });
    }

    void openBluetooth()
    {
        // The flag records that the permission request is in flight; the request code is 2.
        bGotoAskBlePermission = true;
        ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S,2);
    }

    void openBluetoothSetting()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system enable-Bluetooth request is started with request code 1, which
            // onActivityResult matches.
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
        } else {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable request restarts the flow. If the user cancels, view_state stays
        // where it was.
        if(requestCode == 1 && resultCode == RESULT_OK)
        {
            recheckDeviceState();
        }

        // On return with code 16061 the settings flag is cleared, and the Bluetooth permissions
        // are requested only if location is now granted.
        if(requestCode == 16061) {
            bGotoSettingPage = false;
            if(EasyPermissions.hasPermissions(this, PERMISSION_LOCATION)) {
                openBluetooth();
            }
        }
    }

    public void stopHeartbeat()
    {
        Log.d(LOGCAT, "Nice stopHeartbeat");
    }

    public void startHeartbeat()
    {
        Log.d(LOGCAT, "Nice startHeartbeat");
    }

    public void showWorkModeAlert()
    {
        // Uses the same custom-window dialog pattern as showMessage, with the
        // alert_msg_manager_mode layout.
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_manager_mode);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvMessage = (TextView) window.findViewById(R.id.err_message);
        tvMessage.setText(m_app.getString("C301A10"));
        ImageView imgIcon = (ImageView) window.findViewById(R.id.alert_icon);
        // The icon depends on the device's isCircle result; mEltadorDevice must not be null here.
        if (mEltadorDevice.isCircle()) {
            imgIcon.setImageResource(R.drawable.image_popup_info_3s);
        } 
        else{
            imgIcon.setImageResource(R.drawable.image_popup_info);
        }
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
    }

    public void swapToMainControlPage()
    {
        Log.d(LOGCAT, " swapToMainControlPage");
        Intent intent = new Intent(this, EltadorMainControlActivity.class);
        // CLEAR_TOP reuses any existing main control screen, and finish removes this one, so
        // pressing back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    //----------------------------------------------UI threadmessage---------------------------------------//
    Handler handlerNice = new Handler() {
        // Runs on the main thread: the no-argument Handler binds to the looper of the thread that
        // creates the activity.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Maps the what value back to its key; a value outside the enum's range throws here.
            ActionKey action = ActionKey.values()[msg.what];
            switch (action)
            {
                case UPDATE_UI_BY_DEVICE:
                    updateUIByDevice();
                    break;
                case DEVICE_IS_READY_CONTROL:
                    deviceIsReadyForControl();
                    break;
                case DEVICE_NOT_READY_CONTROL:
                    processDeviceOffline();
                    break;
                case DEVICE_IS_GET_STATUS_FAIL:
                    // A failed status read first marks the device offline, and then the subclass
                    // hook reacts to it.
                    deviceNotReadyForControl();
                    processDeviceOffline();
                    break;
                case CHECK_DEVICE_CONTROL:
                    getStatusOfDevice();
                    break;
                case SHOW_MSG:
                    showMessage();
                    break;
                case DEVICE_DISCONNECT:
                    updateUIByDevice();
                    deviceDisconnected();
                    break;
                case PROCESS_VIEW_STATE:
                    processViewState();
                    break;
                case RECHECK_DEVICE_STATUS:
                    recheckDeviceState();
                    break;
                // Keys with no case, such as RETRY_GET_MAP_ACTION, are silently dropped.
                default:
            }
        }
    };
}
