/*
 * Walks the user from checking the phone's Bluetooth adapter and permissions, through a BLE scan
 * for devices advertising the name ELTADOR, to matching those devices one by one with the
 * strongest signal first. The Next button calls detectBluetooth, and the accepting paths of its
 * dialogs, permission request and enable-Bluetooth request lead to bluetoothReady, which starts
 * one scan. The scan callback fills bleRssiDevices in RSSI order. doProcessJobTimeout then rescans
 * once, reports nothing found, or stops the scan and starts matching. Matching builds a
 * WindowEltador for the head of the list, and a one-second Timer posts ticks through the main
 * handler until the device reports success or failure or its time runs out; success opens
 * EltadorConnectedActivity, and failure drops the head and tries the next device.
 */
package com.ixtetia.legee7.remote;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.R;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.BleRssiDevice;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

public class SearchBluetoothActivity extends WindowEltadorBaseActivity {

    public static final String LOGCAT = "SearchBluetoothActivity";
    /**
     * Timeout in milliseconds handed to showProgress for each scan window; 5*1000 is 5000 ms.
     */
    private static final int CONFIG_TIME_OUT = 5*1000;
    /**
     * Per-device match budget in seconds: connectNextDevice copies it into timeout, which onTimer
     * lowers by one per tick, and it is also the HUD's maximum progress.
     */
    private static final int MATCH_TIME_OUT = 30; // 30 second

    /**
     * Runtime permissions requested together with request code 2 on API 31 and above, from both
     * getBlePermission and openBluetoothSetting.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is not rebuilt; doRestart is called and onCreate returns before
        // super.onCreate and any view setup.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eltador_search_bluetooth);

        // Search starts at Init; detectBluetooth moves it to Check_BLE when the Next button is
        // pressed.
        detectEltadorState = Detect_Eltador_State.Detect_Eltador_None;
        searchEltadorState = Search_Eltador_State.Search_Eltador_Init;
        initView();
        initEvent();

        initLanguage();

        // 設定 BLE 服務與讀寫特徵
        Ble.options()
                .setUuidService(UUID.fromString(UuidUtils.uuid16To128("fff0")))
                .setUuidWriteCha(UUID.fromString(UuidUtils.uuid16To128("fff2")))
                .setUuidReadCha(UUID.fromString(UuidUtils.uuid16To128("fff1")));

        //取得操作類
        ble = Ble.getInstance();

    }

    protected void initLanguage(){
        toolbar_title.setText("ELTADOR");
        content.setText(m_app.getString("C000T05"));
    }

    /**
     * Message codes for handler: each message's what is the constant's ordinal, and handleMessage
     * maps it back through values(), so a what outside 0 to 5 would throw
     * ArrayIndexOutOfBoundsException.
     */
    private enum handler_key {
        SHOW_DEVICE_NOT_FOUND,
        START_MATCH_DEVICE,
        SHOW_ASK_BLUETOOTH_CONNECT,
        SEARCH_AGAIN,
        TICK_TIME,
        START_TIMER,
    }

    BluetoothAdapter bluetoothAdapter;
    ImageView btnNext;
    Button btnStep1;


    TextView content;
    /**
     * A scanned device's advertised name must equal this, ignoring case, for the device to be
     * collected; it also selects which bonds removeAllBond drops.
     */
    final String eltadorBleName = "ELTADOR";
    /**
     * Cleared on the first detectBluetooth call, so the adapter and enable checks run once; later
     * presses act only through bGotoAskBlePermission.
     */
    boolean bFirstDetectBluetooth = true;
    /**
     * Guards bluetoothReady so that one scan is started even if several result paths reach it.
     */
    boolean bStartSearchBluetooth = false;
    /**
     * Allows one extra scan window when the first one finds nothing; doProcessJobTimeout clears it
     * when it uses that window.
     */
    boolean bFirstTimeSearch = true;
    /**
     * Set whenever the permission request is issued, so a later Next press rechecks
     * BLUETOOTH_CONNECT instead of doing nothing.
     */
    boolean bGotoAskBlePermission = false;
    BleRssiDevice bleRssiDevice;
    /**
     * Candidates found by the scan, kept in descending RSSI order; index 0 is the device being
     * matched, and it is removed when that match fails.
     */
    private ArrayList<BleRssiDevice> bleRssiDevices = new ArrayList<>();
    private Ble<BleRssiDevice> ble = null;
    private Timer timer;
    private TimerTask timerTask;
    private View viewStep2, viewStep3;
    /**
     * Matcher for the current candidate, rebuilt by connectNextDevice and polled by onTimer.
     */
    WindowEltador windowEltador;


    LinearLayout search_layout;


    enum Detect_Eltador_State {
        Detect_Eltador_None,
        Detect_Eltador_Init,
        Detect_Eltador_Connect,
        Detect_Eltador_Discover_Services,
        Detect_Eltador_Discover_Characteristics,
        Detect_Eltador_Check_HeartBeat,
        Detect_Eltador_Check_Hardware_Modal,
        Detect_Eltador_Done,
    };
    Detect_Eltador_State detectEltadorState;


    enum Search_Eltador_State {
        Search_Eltador_None,
        Search_Eltador_Init,
        Search_Eltador_Check_BLE,
        Search_Eltador_BLE_Not_Ready,
        Search_Eltador_Discover_Device,
        Search_Eltador_ReDiscover_Device,
        Search_Eltador_Check_Device,
        Search_Eltador_Match_Device_Success,
        Search_Eltador_Match_Device_Fail,
        Search_Eltador_Done,
    };
    /**
     * doProcessJobTimeout acts only while this is Discover_Device or ReDiscover_Device, so the
     * move to Check_Device in connectNextDevice ends scan-timeout handling.
     */
    Search_Eltador_State searchEltadorState;

    /*
     *  配對時總共 nTotalTime 秒
     *  每秒會進到這邊來 timeout--
     *  每秒會更新 UI
     *  每秒會檢查 isCheckDeviceFinish()，只要裝置檢查結束，就判斷成功或換下一台
     *  直到 timeout 歸零仍未結束，才會換下一台繼續配對
     *
     * */

    /* 設定進度條 */
    KProgressHUD hud = null;
    /**
     * Replaced with MATCH_TIME_OUT before each match attempt; the 10 holds only until then.
     */
    int nTotalTime = 10;
    /**
     * Remaining seconds for the current device; when updateProgress finds it at 0, the device is
     * failed.
     */
    int timeout = 0;
    int progress = 0;
    /**
     * startTimer resets this to 0 before any tick is posted, so the 5*1000 start value never
     * reaches the HUD.
     */
    int secondsElapsed = 5*1000;

    /**
     * Built during activity construction on the UI thread, so messages posted from the Timer
     * thread run on the main looper, where dialogs and the HUD are touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            SearchBluetoothActivity.handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case START_TIMER:
                    startTimer();
                    break;
                case TICK_TIME:
                    onTimer();
                    break;
                case SHOW_DEVICE_NOT_FOUND:
                    showDeviceReadyPage();
                    break;
                case START_MATCH_DEVICE:
                    startMatchDevice();
                    break;
                case SHOW_ASK_BLUETOOTH_CONNECT:
                    askUserBluetoohConnect();
                    break;
                case SEARCH_AGAIN:
                    searchAgain();
                    break;
            }
        }
    };

    /**
     * Entry point for the START_MATCH_DEVICE message; the list is non-empty here because
     * doProcessJobTimeout posts that message only in that case.
     */
    void startMatchDevice()
    {
        connectNextDevice();
    }


    public void initView() {
        initToolbarView();
        content = findViewById(R.id.content);
        btnNext = findViewById(R.id.btnnext);
        search_layout = findViewById(R.id.search_layout);
    }

    private void initEvent()
    {
        initToolbarEvent();
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectBluetooth();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and is consumed; every other key returns false without
        // passing through the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return false;
    }

    /*
    *  下一步驟
    *  先檢查手機藍芽裝置
    * */
    public void detectBluetooth()
    {
        SDKLog.c("藍芽checkSelfPermission="+ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT));
        searchEltadorState = Search_Eltador_State.Search_Eltador_Check_BLE;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // First press: a missing adapter goes straight to the not-found dialog, a disabled one
        // asks to open Bluetooth, and an enabled one moves on to the permission check.
        if(bFirstDetectBluetooth) {
            bFirstDetectBluetooth = false;
            if (bluetoothAdapter == null) {
                showDeviceReadyPage();
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                showOpenBluetoothMesasage();
            } else {
                getBlePermission();
            }
        }else if(bGotoAskBlePermission){
            // On return from the permission request a denial shows the dialog that leads to the app
            // settings page.
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_DENIED){
                handler.sendEmptyMessage(handler_key.SHOW_ASK_BLUETOOTH_CONNECT.ordinal());
            }else {
                checkBLEOn();
            }
        }
    }

    public void showNotFoundDevice()
    {
        // The dialog is shown before its window content is replaced with alert_msg_d8, then
        // stretched to full width with a transparent background; outside touches do not close it,
        // and confirming returns to the main page.
        final Dialog alertDialogOk = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialogOk.setCanceledOnTouchOutside(false);
        alertDialogOk.show();
        Window window = alertDialogOk.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // set the custom dialog components - text and button
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("C000A06"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogOk.cancel();
                backMainPage();
            }
        });
    }

    void showDeviceConnectPage()
    {
        startActivity(new Intent(this, EltadorConnectedActivity.class));
    }

    void showOpenBluetoothMesasage()
    {
        // Same dialog setup with the confirm layout; No returns to the main page and Sure goes to
        // openBluetoothSetting.
        final Dialog alertDialogOk = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialogOk.setCanceledOnTouchOutside(false);
        alertDialogOk.show();
        Window window = alertDialogOk.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // set the custom dialog components - text and button
        TextView err_status = (TextView) window.findViewById(R.id.tvTitle);
        err_status.setText("");
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A601T05"));
        initOkCancel(window);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogOk.cancel();
                backMainPage();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogOk.cancel();
                openBluetoothSetting();
            }
        });
    }


    void openBluetoothSetting()
    {
        // API 31 and above ask for the scan and connect permissions first (code 2); older versions
        // ask the system to enable Bluetooth directly (code 1), and onActivityResult handles that
        // result.
        if(Build.VERSION.SDK_INT>=31){
            bGotoAskBlePermission = true;
            ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S, 2);
        }else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the enable-Bluetooth request: acceptance starts the scan and refusal shows the
        // not-found dialog. Code 2 matches the permission request code: OK rechecks the adapter
        // and cancel offers the app settings page.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
               bluetoothReady();
            } else if (resultCode == RESULT_CANCELED) {
                handler.sendEmptyMessage(handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
            }
        }else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                checkBLEOn();
            }else if (resultCode == RESULT_CANCELED) {
                handler.sendEmptyMessage(handler_key.SHOW_ASK_BLUETOOTH_CONNECT.ordinal());
            }
        }
    }

    public void checkBLEOn() {
        // Below API 31 the adapter is taken as ready; on 31 and above a disabled adapter triggers
        // the enable request with code 1, which returns to bluetoothReady on OK. This relies on
        // bluetoothAdapter having been set by detectBluetooth.
        if (Build.VERSION.SDK_INT < 31 || bluetoothAdapter.isEnabled()) {
            bluetoothReady();
        } else {
            // 如果蓝牙没开启，打开蓝牙
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
    }

    void getBlePermission(){
        // Only API 31 and above need runtime BLUETOOTH_CONNECT; if it is granted, or on older
        // versions, the scan starts at once.
        if(Build.VERSION.SDK_INT>=31){
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_DENIED){
                bGotoAskBlePermission = true;
                ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS_S, 2);
            }else {
                bluetoothReady();
            }
        }else {
            bluetoothReady();
        }
    }


    void bluetoothReady()
    {
        // Locked on the activity so the check and set of bStartSearchBluetooth cannot let two
        // callers of this method both start a scan.
        synchronized (this) {
            if (bStartSearchBluetooth)
                return;
            searchEltadorState = Search_Eltador_State.Search_Eltador_Discover_Device;
            bStartSearchBluetooth = true;
            // Opens a scan window of CONFIG_TIME_OUT ms; stopScan is called later from
            // doProcessJobTimeout.
            showProgress("startLeScan",CONFIG_TIME_OUT);
            // Existing bonds named "ELTADOR" are removed before scanning so matching starts without
            // stale system pairings.
            removeAllBond();
            ble.startScan(scanCallback);
        }
    }

    /**
     * Only reopens the timed progress window; the scan started by bluetoothReady was not stopped,
     * so it keeps collecting devices during the second window.
     */
    void searchAgain()
    {
        showProgress("startLeScan",CONFIG_TIME_OUT);
    }

    private BleScanCallback<BleRssiDevice> scanCallback = new BleScanCallback<BleRssiDevice>() {

        @Override
        public void onLeScan(final BleRssiDevice device, final int rssi, final byte[] scanRecord) {
            // Runs under the library's locker while it reads and reorders bleRssiDevices.
            synchronized (ble.getLocker()) {
                // Addresses that WindowEltadorManager reports as the same device are skipped
                // entirely.
                if(WindowEltadorManager.getInstance().isSameDevice(device.getBleAddress())){
                    SDKLog.c("裝置已經配對過..."+ device.getBleAddress());
                    return;
                }
                boolean bBreakScan = false;
                boolean bAdd = false;
                // A device already in the list is not added twice. Its RSSI is refreshed only when
                // the value changed and the last update is more than 1000 ms old, and the list is
                // not re-sorted afterwards.
                for (int i = 0; i < bleRssiDevices.size(); i++) {
                    BleRssiDevice bleRssiDevice = bleRssiDevices.get(i);
                    if (TextUtils.equals(bleRssiDevice.getBleAddress(), device.getBleAddress())) {
                        if (bleRssiDevice.getRssi() != rssi
                                && (System.currentTimeMillis()-bleRssiDevice.getRssiUpdateTime())>1000) {
                            bleRssiDevice.setRssiUpdateTime(System.currentTimeMillis());
                            bleRssiDevice.setRssi(rssi);

                        }
                        bBreakScan = true;
                        break;
                    }
                }
                if(bBreakScan)
                    return;
                SDKLog.c("onLeScan device.getBleName()=" + device.getBleName());
                // Only an exact, case-insensitive "ELTADOR" name qualifies; a null name or a longer
                // name with that prefix is ignored.
                if (device.getBleName() != null &&
                        device.getBleName().compareToIgnoreCase(eltadorBleName) == 0){
                    // The advertisement bytes are parsed into a ScanRecord and the RSSI is stored
                    // before insertion, since the ordering below compares device.getRssi().
                    device.setScanRecord(ScanRecord.parseFromBytes(scanRecord));
                    device.setRssi(rssi);

                    // autoConnect is requested with false, and a device that already reports
                    // connected is disconnected before it joins the list.
                    ble.autoConnect(device, false);

                    if(device.isConnected()){
                        Log.d(LOGCAT, " 找到但是連著, 先斷線");
                        ble.disconnect(device);
                    }

                    // 依訊號強度由強到弱排序插入
                    if(bleRssiDevices.size()>0) {
                        // A new device goes before the first entry with strictly lower RSSI. For
                        // example, with -50 and -70 listed, a new -60 lands at index 1; a new -70
                        // is not greater than any entry, so it is appended after the existing -70.
                        for(int i=0;i<bleRssiDevices.size();i++){
                            BleRssiDevice bleRssiDevice = bleRssiDevices.get(i);
                            if(device.getRssi()>bleRssiDevice.getRssi()){
                                bleRssiDevices.add(i,device);
                                bAdd = true;
                                break;
                            }
                        }
                    }
                    if(!bAdd)
                        bleRssiDevices.add(device);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(LOGCAT, "onScanFailed: " + errorCode);
        }

    };


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void doProcessJobTimeout()
    {
        SDKLog.c( " SearchBluetoothActivity:doProcessJobTimeout");
        // Acts only during the two discovery states; once matching begins, the state is
        // Match_Device_Fail and then Check_Device, so later calls do nothing.
        if(searchEltadorState==Search_Eltador_State.Search_Eltador_Discover_Device ||
                searchEltadorState==Search_Eltador_State.Search_Eltador_ReDiscover_Device) {
            // Nothing found: the first time, stale ELTADOR bonds are removed and another window
            // opens with the scan still running; the second time, the scan stops and the not-found
            // dialog is shown.
            if (bleRssiDevices.size() == 0) {
                /* 開始反覆搜尋, 只跟第一次搜尋呼叫，只能再刷 一次  */
                if(bFirstTimeSearch) {
                    bFirstTimeSearch = false;
                    removeAllBond();
                    searchEltadorState = Search_Eltador_State.Search_Eltador_ReDiscover_Device;
                    handler.sendEmptyMessage(handler_key.SEARCH_AGAIN.ordinal());
                }else {
                    ble.stopScan();
                    handler.sendEmptyMessage(handler_key.SHOW_DEVICE_NOT_FOUND.ordinal());
                }
            } else {
                // Candidates exist: the scan is stopped so the list no longer changes, then
                // matching starts from index 0.
                ble.stopScan();
                searchEltadorState = Search_Eltador_State.Search_Eltador_Match_Device_Fail;
                handler.sendEmptyMessage(handler_key.START_MATCH_DEVICE.ordinal());
            }
        }
    }


    public void showDeviceList() {
        int deviceNum = bleRssiDevices.size();
    }


    // 開啟本App的系統設定頁面
    public void gotoAppSettingPage()
    {
        // Opens this app's details page in system settings, addressed by a package URI built from
        // getPackageName.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void askUserBluetoohConnect()
    {
        // Same dialog setup with the alert_confirm layout; No returns to the main page and Sure
        // opens the app settings page.
        final Dialog alertDialogOk = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        alertDialogOk.setCanceledOnTouchOutside(false);
        alertDialogOk.show();
        Window window = alertDialogOk.getWindow();
        window.setContentView(R.layout.alert_confirm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // set the custom dialog components - text and button
        TextView err_status = (TextView) window.findViewById(R.id.tvTitle);
        err_status.setText("");
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A203A02"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogOk.cancel();
                backMainPage();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogOk.cancel();
                gotoAppSettingPage();
            }
        });

    }

    void showDeviceReadyPage()
    {
       showNotFoundDevice();
    }

    void connectNextDevice()
    {
        // Starts one match attempt on the strongest remaining candidate; bleRssiDevices must be
        // non-empty, or get(0) below throws IndexOutOfBoundsException.
        detectEltadorState = Detect_Eltador_State.Detect_Eltador_Connect;
        searchEltadorState = Search_Eltador_State.Search_Eltador_Check_Device;
        nTotalTime = MATCH_TIME_OUT;

        SDKLog.c("顯示 updateProgress  [SVProgressHUD showProgress] <<" );

        // The determinate HUD runs from 0 to MATCH_TIME_OUT, the same range as the secondsElapsed
        // values that updateProgress feeds it.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setMaxProgress(MATCH_TIME_OUT)
                .show();
        hud.setProgress(0);


        timeout = nTotalTime;
        // START_TIMER is posted before windowEltador is assigned, but the handler runs it only
        // after this method returns, and the first tick comes a second later, so onTimer sees the
        // new matcher.
        handler.sendEmptyMessage(handler_key.START_TIMER.ordinal());
        bleRssiDevice = bleRssiDevices.get(0);

        WindowEltadorManager.getInstance();
        // The matcher type comes from m_app.eltadorAddModel; its address and device are filled in
        // and bDoMatch is set before doMatchInitDevice starts matching.
        windowEltador = WindowEltadorManager.createWindowEltadorByModal(m_app.eltadorAddModel);
        windowEltador.macAddress = bleRssiDevice.getBleAddress();
        windowEltador.bleDevice = bleRssiDevice;
        windowEltador.bDoMatch = true;
        windowEltador.doMatchInitDevice();

        SDKLog.c("嘗試下一台 Mac= "+bleRssiDevice.getBleAddress()+
                "RSSI:"+bleRssiDevice.getRssi());
    }


    /**
     * secondsElapsed counts up from 0 and drives the HUD, whose max is MATCH_TIME_OUT; the first tick
     * arrives after one second, then every second.
     */
    public void startTimer() {
        secondsElapsed = 0;
        timer = new Timer();
        // Ticks run on the Timer's background thread, which only advances the counter and posts
        // TICK_TIME so that UI work happens in handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                secondsElapsed++;
                SDKLog.c(" timeLeft="+ secondsElapsed + " secondleft= "+ secondsElapsed);
                handler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
            }
        }, 1000, 1000);
    }

    public void onTimer()
    {
        // Each tick spends one second of timeout. A finished check decides success or failure at
        // once; otherwise updateProgress advances the HUD. With timeout at 30, an unfinished 30th
        // tick brings it to 0 and fails the device.
        timeout--;
        if(windowEltador.isCheckDeviceFinish()){
            if(windowEltador.isMatchDeviceSuccess()) {
                SDKLog.c("onTimer foundDevice<<");
                foundDevice();
            } else {
                SDKLog.c("onTimer failThisAndTryNext<<");
                failThisAndTryNext();
            }
        }else {
            updateProgress();
        }
    }

    public void foundDevice()
    {
        // The timer is cancelled first so it posts no further ticks for this matcher.
        cancelFoundTimer();

        if(hud.isShowing())
            hud.dismiss();

        // The matched WindowEltador is handed on through m_app.activeAddWindowEltador; it is
        // stopped and the BLEManager listener is cleared before EltadorConnectedActivity starts.
        m_app.activeAddWindowEltador = windowEltador;
        windowEltador.stopDevice();
        BLEManager.getInstance().setListener(null);
        showDeviceConnectPage();
    }

    public void failThisAndTryNext()
    {
        cancelFoundTimer();

        if(hud.isShowing())
            hud.dismiss();

        // Drops the failed head and stops its matcher, then tries the next strongest device, or
        // shows the not-found dialog when none remain.
        bleRssiDevices.remove(0);
        windowEltador.stopDevice();
        if(bleRssiDevices.size()>0){
            connectNextDevice();
        }else {
            SDKLog.c("全體配對失敗");
            showNotFoundDevice();
        }
    }

    public void updateProgress()
    {
        hud.setProgress(secondsElapsed);
        // At 0 the current device is abandoned the same way as when it reports failure.
        if(timeout==0){
            cancelFoundTimer();
            failThisAndTryNext();
        }
    }

    public void cancelFoundTimer()
    {
        // Null-checked and cleared, so the repeated call made through updateProgress and
        // failThisAndTryNext does nothing the second time.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    public void removeAllBond() {
        //獲取已經得到了的藍芽裝置物件的集合
        BluetoothAdapter bondAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reads the system's bonded set from the default adapter; removeBond is applied to each
        // entry named ELTADOR.
        final Set<BluetoothDevice> bondedDevices = bondAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            Log.d(LOGCAT, "removeAllBond removeAllBond.name="+device.getName() );
            // Only bonded devices named exactly "ELTADOR", case-insensitive, are unpaired; others
            // are left alone.
            if(device.getName()!=null && device.getName().compareToIgnoreCase(eltadorBleName)==0) {
                removeBond(device);
            }
        }
    }

    // 透過反射呼叫隱藏的 removeBond 解除配對
    public boolean removeBond(BluetoothDevice btDevice) {
        Method removeBondMethod = null;
        Boolean returnValue = null;
        try {
            // The method is looked up by name on the device's runtime class with getMethod, which
            // finds public methods only, and invoked with no arguments, and its Boolean result is
            // returned; any exception during lookup or invocation is logged and reported as false.
            removeBondMethod = btDevice.getClass().getMethod("removeBond");
            returnValue = (Boolean) removeBondMethod.invoke(btDevice);
            if (returnValue)
                Log.i(LOGCAT, "Successfully removed bond");
        } catch (Exception e) {
            Log.e(LOGCAT, "ERROR: could not remove bond");
            e.printStackTrace();
            return false;
        }
        return returnValue;
    }
}
