/*
 * Keeps one target device, held in windowEltador, found and connected over BLE, and reconnects it
 * after it drops. setActiveDevice binds the device. startActiveDevice then either connects at once
 * or scans, and starts a timer. Each second the timer calls updateDeviceStatus, which moves state
 * from searching to connecting to connected, and back to searching when the device asks for a
 * rescan. The scan callback matches results by MAC address, starts an auto-connect and posts
 * FOUND_DEVICE to the handler; the handler sets bFoundDevice for the next timer tick to act on.
 * Bluetooth adapter on/off changes go to the listener set by setListener.
 */
package tw.com.eltador.windowframework;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

// BLEManager只管第一次的連線跟斷線重連線測試
public class BLEManager {
    public static final String LOGCAT = "BLEManager";
    /**
     * The device being managed. While it is null, timer ticks do nothing, and the scan callback
     * ignores every result.
     */
    public WindowEltador windowEltador = null;
    /**
     * BLEManager_None is only the starting value. updateDeviceStatus cycles through the other
     * three states, going back to BLEManager_Search_Device after a disconnect.
     */
    public enum BLEManager_State {
        BLEManager_None,
        BLEManager_Search_Device,
        BLEManager_Device_connecting,
        BLEManager_Device_Connected
    }
    /**
     * Messages carry a key's ordinal in msg.what, and the handler maps it back with values(), so
     * reordering these constants changes which message means what.
     */
    private enum handler_key {
        UPDATE_UI,
        FOUND_DEVICE,
        DEVICE_DISCONNECT,
        DEVICE_CONNECT
    }
    /**
     * Non-null while monitoring is running. It is created and cleared only under dataLock, so at
     * most one monitor timer exists at a time.
     */
    Timer deviceMonitorTimer =null;
    Object dataLock = new Object();
    public Context mContext;
    BLEManagerListener mListener = null;
    /**
     * Set on the handler's thread after a scan result matches the target MAC. startScanDevice
     * clears it, so a match from an earlier scan does not count.
     */
    boolean bFoundDevice = false;
    boolean bFirstTimeAlert = true;

    /**
     * Eager singleton: the private constructor runs when the class is first used, so the Ble
     * instance is fetched and the status callback registered before any caller can set a listener.
     */
    private static BLEManager instance = new BLEManager();
    private Ble<BleDevice> ble;
    public static BLEManager getInstance(){
        return instance;
    }
    BLEManager_State state = BLEManager_State.BLEManager_None;
    private  BLEManager() {
        ble = Ble.getInstance();
        initBleStatus();
    }
    /**
     * mListener is read at each event, so adapter changes that happen before setListener is called
     * are logged but not reported.
     */
    private void initBleStatus(){
        ble.setBleStatusCallback(new BleStatusCallback() {
            @Override
            public void onBluetoothStatusChanged(boolean enabled) {
                BleLog.i("BLEManager", "onBluetoothStatusOn: 蓝牙是否打开>>>>:" + enabled);
                if (enabled) {
                    if (mListener != null) {
                        mListener.blePoweredOn();
                    }
                } else {
                    if (mListener != null) {
                        mListener.blePoweredOff();
                    }
                }
            }
        });
    }

     public void setListener(BLEManagerListener listener){
        mListener = listener;
    }
    /**
     * windowEltador is cleared even when the device could not be controlled and no disconnect was
     * sent. The monitor timer keeps running, but its ticks become no-ops.
     */
    public void disconnectFromCurrentDevice(){
        if (windowEltador != null){
            if (windowEltador.isDeviceCanBeControlled()){
                windowEltador.disconnectDevice(ble);
            }windowEltador = null;
        }
    }
    /**
     * Calling this again while a timer exists does nothing. The first tick runs 1000 ms after
     * scheduling, then one tick follows every 1000 ms, on the Timer's own thread.
     */
    public void startMonitorDevice(){
        Log.d(LOGCAT,"startMonitorDevice<<");
        synchronized (dataLock){
            if (deviceMonitorTimer != null) {
                Log.d(LOGCAT,"已經有deviceMonitorTimer != null");
                return;
            }
            if(deviceMonitorTimer ==null) {
                Log.d(LOGCAT,"開始心跳startHeartbeat heartBeatTimer.schedule ");
            }
            deviceMonitorTimer = new Timer();
            deviceMonitorTimer.schedule(new TimerTask() {
                @Override
                public void run() {onDeviceMonitorTimer();}
            }, 1000, 1000);
        }
    }
    /**
     * Calling it when no timer is running only logs.
     */
    public void stopMonitorDevice(){
        synchronized (dataLock) {
            Log.d(LOGCAT,"stopMonitorDevice<<");
            if (deviceMonitorTimer != null) {
                deviceMonitorTimer.cancel();
                deviceMonitorTimer = null;
            }
        }
    }
    /**
     * Runs on the Timer thread every second. It skips the state machine while no device is set.
     */
    public void onDeviceMonitorTimer(){
        if (windowEltador != null){
            updateDeviceStatus();
        }
    }
    /**
     * Must be called before startActiveDevice, which reads windowEltador without a null check.
     * bFirstTimeAlert is re-armed so the not-found message shows once per new device.
     */
    public void setActiveDevice(WindowEltador  device){
        synchronized (dataLock){
            windowEltador = device;
            windowEltador.bleDevice = getDevicePeripheral();
            windowEltador.ble = ble;
            bFirstTimeAlert = true;
        }
    }
    /**
     * bleDevice is non-null only if setActiveDevice found the MAC among the Ble library's known
     * devices. In that case the device is started at once; otherwise a scan is started. The
     * monitor starts in both cases and drives the rest.
     */
    public void startActiveDevice(){
        if (windowEltador.bleDevice == null) {
            startScanDevice();
        }else{
            windowEltador.startDevice(ble);
            state = BLEManager_State.BLEManager_Device_connecting;
        }
        startMonitorDevice();
    }
    /**
     * Stops scanning and monitoring before stopping the device, so no timer tick can restart a
     * scan or connection afterward. windowEltador must be set.
     */
    public  void stopActiveDevice(){
        stopScanDevice();
        stopMonitorDevice();
        windowEltador.stopDevice();
    }
    /**
     * Bonds of devices named ELTADOR are removed before each scan. bFoundDevice is reset so only a
     * match from this scan counts.
     */
    public void startScanDevice(){
        state = BLEManager_State.BLEManager_Search_Device;
        removeAllBond();
        bFoundDevice = false;
        ble.startScan(scanCallback);
    }
    /**
     * Only an active scan is stopped, and the scan callback is cancelled only then.
     */
    public void stopScanDevice(){
        if(ble.isScanning()){
            ble.stopScan();
            ble.cancelCallback(scanCallback);
        }
    }
    /**
     * Advances one step per timer tick. Example: searching, no match and no scan running leads to
     * the not-found message (first time only) and a new scan. The scan callback then posts
     * FOUND_DEVICE, so on the next tick startDevice runs and the state becomes connecting. On a
     * later tick isDeviceCanBeControlled is true and the state becomes connected. If
     * isNeedScanDevice later returns true, it goes back to searching with a new scan.
     */
    public void updateDeviceStatus(){
        switch (state) {
            case BLEManager_Search_Device: {
                if (bFoundDevice){
                    Log.d(LOGCAT,"掃描到device,開始連線");
                    windowEltador.startDevice(ble);
                    state = BLEManager_State.BLEManager_Device_connecting;
                }else{
                    // Without a scan match, the library's device cache is checked by MAC, which
                    // lets a device known from elsewhere be connected without scanning.
                    BleDevice device = getDevicePeripheral();
                    if (device != null) {
                        Log.d(LOGCAT,"getDevicePeripheral拿到device,開始連線");
                        windowEltador.bleDevice = device;
                        windowEltador.startDevice(ble);
                        state = BLEManager_State.BLEManager_Device_connecting;
                    }else if (!ble.isScanning()) {
                        Log.d(LOGCAT,"繼續掃描Device");
                        // bFirstTimeAlert is re-armed only by setActiveDevice, so the message
                        // appears at most once per device set, however many scans fail.
                        if (bFirstTimeAlert)
                        {
                            if (windowEltador != null) {
                                windowEltador.showNotFoundDeviceMsg();
                            }
                            bFirstTimeAlert = false;
                        }
                        startScanDevice();
                    }
                }
            }
            break;
            case BLEManager_Device_connecting: {
                if (windowEltador != null && windowEltador.isDeviceCanBeControlled()){
                    Log.d(LOGCAT,"連線成功");
                    state = BLEManager_State.BLEManager_Device_Connected;
                }
            }
            break;
            case BLEManager_Device_Connected: {
                if (windowEltador != null && windowEltador.isNeedScanDevice()){
                    Log.d(LOGCAT,"斷線需要重新掃描");
                    // Moving back to searching lets the next ticks repeat the search path;
                    // startScanDevice also sets this state and removes bonds again.
                    state = BLEManager_State.BLEManager_Search_Device;
                    startScanDevice();
                }
            }
            break;
        }
    }
    /**
     * Looks the target MAC up in the Ble library's device list. Returns null when no device is set
     * or the library holds no device with that address.
     */
    public BleDevice getDevicePeripheral() {
        BleDevice device = null;
        if (windowEltador != null) {
            device = ble.getBleDevice(windowEltador.macAddress);
            if (device != null){
                Log.d(LOGCAT,"getDevicePeripheral 找到device ");
            }
            return ble.getBleDevice(windowEltador.macAddress);
        }
        return device;
    }
    public boolean isBLEUnavailable(){
        return !ble.isBleEnable();
    }
    public boolean isBLEReady(){
        return ble.isBleEnable();
    }
    /**
     * Moves scan results onto the thread that owns this Handler's looper. Only FOUND_DEVICE has an
     * effect; UPDATE_UI and every other key are ignored.
     */
    Handler handler = new Handler(){
        private AlertDialog myDialog;
        private TextView dialog_name;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BLEManager.handler_key key = BLEManager.handler_key.values()[msg.what];
            switch (key) {
                case FOUND_DEVICE:
                    processFoundDevice();
                    break;
                case UPDATE_UI:
                    break;
                default:
                    break;
            }
        }
    };
    public void processFoundDevice(){
        bFoundDevice = true;
    }
    /**
     * Scan results arrive here from the Ble library; only a result whose address equals the target
     * MAC, ignoring case, is used.
     */
    BleScanCallback<BleDevice> scanCallback = new BleScanCallback<BleDevice>() {

        @Override
        public void onLeScan(final BleDevice bleDevice, int rssi, byte[] scanRecord) {
            // windowEltador is copied once, so the null check and the later uses see the same
            // object even if the field is cleared meanwhile.
            final WindowEltador eltador = windowEltador;
            if (eltador != null && bleDevice.getBleAddress().compareToIgnoreCase(eltador.macAddress) == 0) {
                // A match that is still connected is only disconnected and the scan goes on, so a
                // later result for the same device, once disconnected, can be taken.
                if (bleDevice.isConnected()) {
                    Log.d(LOGCAT," 找到但是連著, 先斷線");
                    ble.disconnect(bleDevice);
                } else {
                    Log.d(LOGCAT," 找到沒連著, 直接用");
                    // The scan is stopped and its callback cancelled before connecting, so no
                    // further results reach this method for this scan.
                    ble.stopScan();
                    ble.cancelCallback(scanCallback);
                    ble.autoConnect(bleDevice, false);
                    eltador.bleDevice = bleDevice;
                    Log.d(LOGCAT,"找到device ");
                    // bFoundDevice is set through the handler instead of here, so the flag changes
                    // on the handler's thread; the timer reads it on its next tick.
                    handler.sendEmptyMessage(handler_key.FOUND_DEVICE.ordinal());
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
            Log.e(LOGCAT,"onScanFailed: "+errorCode);
        }
    };
    /**
     * Only bonded devices whose name is ELTADOR, ignoring case, are unpaired; devices with no name
     * are skipped.
     */
    public void removeAllBond(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            Log.d(LOGCAT,"removeAllBond removeAllBond.name="+device.getName());
            if (device.getName() != null && device.getName().compareToIgnoreCase("ELTADOR") == 0){
                removeBond(device);
            }
        }
    }
    /**
     * Returns the result of the hidden call, or false if the method cannot be found or invoking it
     * throws.
     */
    public boolean removeBond(BluetoothDevice device) {
        try {
            // removeBond is hidden in the SDK, so it is called through reflection
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            boolean b = (boolean) m.invoke(device, (Object[]) null);
            if (b) {
                Log.i(LOGCAT, "Successfully removed bond");
            }
            return b;
        } catch (Exception e)
        {
            Log.e(LOGCAT,"ERROR: could not remove bond");
            e.printStackTrace();
            return false;
        }
    }

}
