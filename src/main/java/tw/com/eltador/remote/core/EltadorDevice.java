/*
 * Wraps one Bluetooth LE device connected to the app: it binds a local BLE service, listens for
 * that service's GATT broadcasts, finds the read, write and battery-level characteristics, and
 * passes incoming data to a data processor and to listeners. Outgoing bytes go through send, which
 * writes them directly, splits anything longer than the service MTU into chunks sent one per write
 * confirmation, or holds a command in an order queue while an earlier write is still unconfirmed.
 * A separate request queue runs one read or write request at a time and starts the next one when
 * the matching broadcast arrives. A static holder keeps the current instance, and firmware,
 * language-pack and voice transfers step through OtaHandler's packets as the device acknowledges
 * each one. connect must register the receiver before any GATT broadcast is handled, while
 * bindService starts the connection itself.
 */
package tw.com.eltador.remote.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tw.com.eltador.remote.EltadorApplication;
import tw.com.eltador.remote.Logger;
import tw.com.eltador.remote.ble.BluetoothLeService;
import tw.com.eltador.remote.ble.EltadorGattAttributes;
import tw.com.eltador.remote.widget.ByteExtsKt;

/**
 * 本地端<br>
 * 代表每一台連接上APP的設備<br>
 * 每一個實體化的HobotDevice實體即代表一台此應用程式連接上的設備<br>
 */
public class EltadorDevice implements BLEDevice, LifecycleObserver {

    /**
     * Fired from the service connection and the broadcast receiver: onConnectFailed when the
     * service fails to initialize, onConnectSuccess on a GATT connect, onConnectionDisconnected
     * through notifyDeviceTimeout, and onDeviceReady once notifications on the read characteristic
     * are enabled.
     */
    public interface ConnectionListener {
        void onConnectionDisconnected();
        void onConnectSuccess();
        void onConnectFailed();
        void onDeviceReady();
    }

    /**
     * Gets each non-null data string from a data-available broadcast, after the data processor has
     * seen it.
     */
    public interface DeviceDataListener {
        public void onDataReceive(String data);
    }

    /**
     * Static listeners that create notifies with every new instance it builds.
     */
    public interface OnEltadorDeviceChangedListener {
        void onEltadorDeviceChanged(EltadorDevice device);
    }


    /**
     * Used to bind the service and to register and unregister the receiver, so it must stay valid
     * until disconnect.
     */
    private Context context;
    /** 儲存藍牙裝置參考 */
    private BluetoothDevice device;
    /** 儲存藍牙連線狀態 */
    private ConnectionState state;
    /** Connection changes listener. */
    private List<ConnectionListener> connectionListeners = new ArrayList<>();
    /** Connection change listener. */
    private static ArrayList<OnEltadorDeviceChangedListener> onEltadorDeviceChangedListeners = new ArrayList<>();

    /** 取來異步用 */
    private Handler handler;

    /** 此實作類別與 Service 的溝通介面 */
    private BluetoothLeService mBluetoothLeService;
    /** 指向本機當前連接上的每個藍牙GATT支援服務 */
    private List<BluetoothGattService> supportedGattServices;

    /** 指向裝置的 GATT Control Service */
    private BluetoothGattService eltadorGattService;
    /** 指向本機與裝置互動時寫入資料會用到的GATT Characteristic */
    private BluetoothGattCharacteristic characteristicWrite;
    /** 指向本機與裝置互動時讀取資料會用到的GATT Characteristic */
    private BluetoothGattCharacteristic characteristicRead;
    /**
     * Found by name during service discovery and null until then; readBatteryLevel and
     * BatteryLevelReadRequest both read through it.
     */
    private BluetoothGattCharacteristic characteristicReadBatteryLevel;

    //Data Processor
    private EltadorDataProcessor dataProcessor = null;

    //Device binary data receiver.
    private DeviceDataListener deviceDataListener;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Stores the bound service. If initialize fails, listeners get onConnectFailed, and the
        // delayed connect below is posted in either case.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Logger.debug("Unable to initialize Bluetooth");
                for (int i = 0; i < connectionListeners.size(); i++) {
                    connectionListeners.get(i).onConnectFailed();
                }
            }
            // Runs on the main-looper handler 300 ms after binding and connects to the stored
            // device's address.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Automatically connects to the device upon successful start-up initialization.
                    mBluetoothLeService.connect(device.getAddress());
                }
            }, 300);
        }

        // The disconnect call is wrapped so that any exception is only logged, and the service
        // reference is then dropped so later code sees no service.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try {
                mBluetoothLeService.disconnect();
            } catch (Exception e){
                Logger.error(e);
            }
            mBluetoothLeService = null;
        }
    };

    /**
     * Head is the command whose write is awaiting confirmation; later commands wait behind it. A
     * write-confirmed broadcast removes the head and sends the new head with fromQueue set, so it
     * is not added a second time.
     */
    private LinkedList<byte[]> mSendOrderQueue = new LinkedList<byte[]>();

    /**
     * Lets disconnect unregister the receiver only while it is registered, since unregistering a
     * receiver that is not registered throws.
     */
    private Boolean isReceiverregisted = false;

    /**
     *
     * 負責接收 Bluetooth LE Service 各series action
     * 接收後再觸發已註冊之BLE資料處理方法
     *
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        // Each branch handles one of the five actions that makeGattUpdateIntentFilter subscribes
        // to; any other action is only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("tw.com.eltador.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.debug("ACTION_GATT_CONNECTED");
                // GATT connect moves the state to Connecting, which isConnecting reports.
                // Listeners hear onConnectSuccess before services are discovered.
                state = ConnectionState.Connecting;
                for (int i = 0; i < connectionListeners.size(); i++) {
                    connectionListeners.get(i).onConnectSuccess();
                }

            } else if ("tw.com.eltador.ACTION_GATT_DISCONNECTED".equals(action)) {
                Logger.debug("ACTION_GATT_DISCONNECTED");
                Logger.debug("connectionListeners size: " + connectionListeners.size());
                // A disconnect broadcast takes the same path as a timeout: the state becomes
                // Disconnected and listeners are told.
                notifyDeviceTimeout();
            } else if ("tw.com.eltador.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Logger.debug("ACTION_GATT_SERVICES_DISCOVERED");
                // Without a bound service the characteristics cannot be fetched, so the whole
                // connection is torn down instead.
                if (mBluetoothLeService == null) {
                    disconnect();
                    return;
                }
                supportedGattServices = mBluetoothLeService
                        .getSupportedGattServices();
                // Every characteristic of every service is matched by a substring of its looked-up
                // name, not only those under the control service, and a later match overwrites an
                // earlier one.
                for (BluetoothGattService service : supportedGattServices) {
                    String name = EltadorGattAttributes.lookup(service.getUuid()
                            .toString(), "Unknow service");
                    if (name.equals("ELTADOR Control Service")) {
                        eltadorGattService = service;
                    }

                    if (service.getCharacteristics() != null) {
                        for (BluetoothGattCharacteristic c : service
                                .getCharacteristics()) {
                            name = EltadorGattAttributes.lookup(c.getUuid()
                                    .toString(), "Unknow characteristic");
                            if (name.contains("ELTADOR Read")) {
                                characteristicRead = c;
                                Logger.debug("Find ELTADOR Read characteristic");
                            }
                            if (name.contains("Battery Level")) {
                                characteristicReadBatteryLevel = c;
                                Logger.debug("Find Battery Level characteristic");
                            }
                            if (name.contains("ELTADOR Write")) {
                                characteristicWrite = c;
                                // WRITE_TYPE_DEFAULT asks for writes that the remote side
                                // acknowledges, rather than writes without response.
                                characteristicWrite
                                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                Logger.debug("Find ELTADOR Write characteristic");
                            }
                        }
                    }
                }
                // Reposts itself at once until the service reports STATE_CONNECTED, so it keeps
                // polling on the main thread; it stops silently if the service reference is
                // cleared.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothLeService == null) {
                            return;
                        }
                        Logger.info("\u9023\u7dda\u72c0\u614b:" + mBluetoothLeService.getConnectionState());
                        if (mBluetoothLeService.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
                            // onDeviceReady fires only when a read characteristic was found;
                            // otherwise listeners never hear it.
                            if (characteristicRead != null) {
                                mBluetoothLeService
                                        .setCharacteristicNotification(
                                                characteristicRead, true);
                                mBluetoothLeService
                                        .readCharacteristic(characteristicRead);

                                for (int i = 0; i < connectionListeners.size(); i++) {
                                    connectionListeners.get(i).onDeviceReady();
                                }
                            }
                        } else {
                            handler.post(this);
                        }
                    }
                });
            } else if ("tw.com.eltador.ACTION_DATA_AVAILABLE".equals(action)) {
                // The processor receives the string even when it is null, but the data listener
                // only receives non-null strings.
                String data = intent
                        .getStringExtra("tw.com.eltador.EXTRA_DATA");
                onDataReceive(data);
                if (deviceDataListener != null){
                    if (data != null)
                        deviceDataListener.onDataReceive(data);
                }
                // Checked once cheaply and again under the lock. A data broadcast completes the
                // head request whatever its type; only a ReadRequest gets the data. The next
                // request is then started.
                if(mRequestForResult){
                    synchronized (obj) {
                        if (mRequestForResult) {
                            BleRequest currentRequest = mRequestQueue.poll();
                            if (currentRequest instanceof ReadRequest) {
                                ((ReadRequest) currentRequest).onDataReceive(data);
                            }
                            mRequestForResult = false;
                            checkNextRequest();
                        }
                    }
                }
            } else if ("tw.com.eltador.ACTION_GATT_DATA_WRITED".equals(action)) {
                // In split mode each write confirmation sends the next chunk with fromQueue set.
                // Progress example: 5 chunks, the first already sent, so on the first confirmation
                // polling the second leaves 3, and (5 - 3) / 5 gives 0.4 because mQueueSize is a
                // float.
                if(mSplit){ //sending splited packages.
                    if(mSendQueue != null && mSendQueue.size()>0) { //sending data
                        byte [] mSending = mSendQueue.poll();
                        Logger.debug("\u5206\u5305\u8cc7\u6599\u50b3\u9001\u4e2d, \u958b\u982d: " + ByteExtsKt.toHexUpper(new byte[]{mSending[0]}));
                        int size = mSendQueue.size();
                        float percentage = (mQueueSize - size) / mQueueSize;
                        mOtaHandler().updateProgress(currentSendingIndex, percentage);
                        send(mSending,true);
                    }else{ //destroy queue transfer complete.
                        Logger.debug("\u5206\u5305\u8cc7\u6599\u50b3\u9001\u5b8c\u6210");
                        mOtaHandler().updateProgress(currentSendingIndex, 1.0f);
                        mSplit = false;
                        mSendQueue = null;
                    }
                }else{
                    // Outside split mode, the confirmed command is the order-queue head; it is
                    // removed and any next command is written with fromQueue true so it is not
                    // queued again.
                    if(!hasDataInQueue&&mSendOrderQueue.size()<=0){
                        Logger.debug("[2]\u56de\u6b78\u6b63\u5e38\u55ae\u50b3\u6a21\u5f0f");
                        hasDataInQueue = false;
                    }else{
                        mSendOrderQueue.poll();
                        Logger.debug("Order \u4f47\u5217\u6307\u4ee4\u6578 size=" +mSendOrderQueue.size() +", hasDataInQueue= "+hasDataInQueue);
                        if(mSendOrderQueue.size()>0){
                            hasDataInQueue = true;
                            send(mSendOrderQueue.peek(), true); //Send Order Queue
                        }else {
                            Logger.debug("[1]\u56de\u6b78\u6b63\u5e38\u55ae\u50b3\u6a21\u5f0f");
                            hasDataInQueue = false;
                        }
                    }
                }

                // A write confirmation completes the head request only when that head is a
                // WriteRequest; otherwise the head keeps waiting for a data broadcast.
                if(mRequestForResult) {
                    synchronized (obj) {
                        if (mRequestForResult && mRequestQueue.peek() instanceof WriteRequest) {
                            BleRequest currentRequest = mRequestQueue.poll();
                            if (currentRequest instanceof WriteRequest) {
                                ((WriteRequest) currentRequest).onDataWritten();
                            }
                            mRequestForResult = false;
                            checkNextRequest();
                        }
                    }
                }
            } else {
                Logger.debug("UNKNOW ACTION:" + action);
            }
        }
    };
    /**
     * True while a command sent through the order path awaits confirmation; while it is set, send
     * queues new commands instead of writing them.
     */
    private boolean hasDataInQueue = false;


    /**
     * Current instance, replaced by create, cleared by destroyInstance and restored from the
     * application object by get.
     */
    private static EltadorDevice mDevice = null;
    /**
     * Static lock guarding request completion inside the receiver. checkNextRequest is
     * synchronized on the instance, which is a different monitor.
     */
    private static final Object obj = new Object();


    /**
     * Constructor for EltadorDevice instance.
     */
    private EltadorDevice(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;

        // Stays Uninitialized until bindService sets it to Disconnected.
        state = ConnectionState.Uninitialized;
        // Bound to the main looper, so the delayed connect and the readiness poll run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        dataProcessor = new EltadorDataProcessor(this);
    }

    /**
     * Static list with duplicates rejected by equals; entries stay until removed explicitly.
     */
    public static void addOnEltadorDeviceChangedListener(OnEltadorDeviceChangedListener onEltadorDeviceChangedListener) {
        if (onEltadorDeviceChangedListeners.contains(onEltadorDeviceChangedListener))
            return;

        onEltadorDeviceChangedListeners.add(onEltadorDeviceChangedListener);
    }

    /**
     * Head is the running request while mRequestForResult is true; it is removed only by the
     * receiver when its result arrives.
     */
    private Queue<BleRequest> mRequestQueue = new LinkedList<>();
    private boolean mRequestForResult = false;

    /**
     * If a request is already running, the new one only waits; the receiver starts it later
     * through checkNextRequest.
     */
    public void addRequest(final BleRequest request) {
        mRequestQueue.offer(request);
        checkNextRequest();
    }

    /**
     * Peeks at the head without removing it and hands it the characteristic for its type, marking
     * it as running. A request of any other type is neither run nor removed.
     */
    private synchronized void checkNextRequest(){
        if(mRequestForResult){
            return;
        }
        if(mRequestQueue.size()>0) {
            BleRequest currentRequest = mRequestQueue.peek();
            if (currentRequest instanceof BatteryLevelReadRequest) {
                currentRequest.action(this, mBluetoothLeService, characteristicReadBatteryLevel);
                mRequestForResult = true;
            } else if (currentRequest instanceof ReadRequest) {
                currentRequest.action(this, mBluetoothLeService, characteristicRead);
                mRequestForResult = true;
            } else if (currentRequest instanceof WriteRequest) {
                currentRequest.action(this, mBluetoothLeService, characteristicWrite);
                mRequestForResult = true;
            }
        }
    }

    /**
     * Drops the current instance's processor callbacks and all OtaHandler listeners; the instance
     * and its connection are kept.
     */
    public static void clear(){
        if(mDevice!=null){
            mDevice.dataProcessor.clearCallback();
        }
        OtaHandler.INSTANCE.clearListener();
    }

    /**
     * The previous instance is simply replaced here; disconnecting it is left to the caller. Each
     * change listener receives the new instance.
     */
    public static EltadorDevice create(Context context, BluetoothDevice device){
        mDevice = new EltadorDevice(context, device);
        for (int i = 0; i < onEltadorDeviceChangedListeners.size(); i++) {
            onEltadorDeviceChangedListeners.get(i).onEltadorDeviceChanged(mDevice);
        }
        return mDevice;
    }

    /**
     * Clears both this holder and the copy kept by EltadorApplication so get cannot restore it.
     */
    public static void destroyInstance() {
        mDevice = null;
        EltadorApplication.getInstance().setEltadorDevice(null);
    }

    /**
     * Falls back to the instance kept by EltadorApplication when none is held here; may still return
     * null.
     */
    public static EltadorDevice get() {
        if(mDevice==null) {
            mDevice = EltadorApplication.getInstance().getEltadorDevice();
        }
        return mDevice;
    }

    /**
     * Duplicates are detected with equals and ignored.
     */
    public void addConnectionListener(ConnectionListener conListener) {
        Logger.debug("addConnectionListener: " + conListener);
        if (connectionListeners.contains(conListener)) {
            Logger.debug("contains: " + conListener);
            return;
        }

        connectionListeners.add(conListener);
    }

    public void addOnEventCallback(EltadorDataProcessor.OnEventCallback callback) {
        dataProcessor.registerCallback(callback);
    }

    public void addOnProgressChangedListener(final OtaHandler.OnProgressChangeListener listener) {
        mOtaHandler().addOnProgressChangedListener(listener);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the actual connect happens in
     * onServiceConnected once the binder arrives.
     */
    @Override
    public void bindService() {
        state = ConnectionState.Disconnected;

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);

        context.bindService(gattServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void connect() {
        // The receiver is registered on every call; isReceiverregisted lets disconnect unregister
        // it once.
        // Android 13+ asks whether the receiver is exported; it only hears the app's own service.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGattUpdateReceiver,
                    makeGattUpdateIntentFilter());
        }
        isReceiverregisted = true;
        // When the service is already bound, connect now; otherwise onServiceConnected connects
        // after binding.
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(device
                    .getAddress());
            Logger.info("Connect request result=" + result);
        }
    }

    /**
     * Only drops the service reference; the binding and the receiver are left as they are.
     */
    public void destroy() {
        mBluetoothLeService = null;
    }

    /**
     * 取消註冊 Receiver 並解除 Service 綁定
     */
    @Override
    public void disconnect() {
        // unbindService throws when not bound, so failures here are only printed. The state field
        // is not changed here.
        try {
            if(isReceiverregisted) {
                pause();
            }
            context.unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the shared OtaHandler.
     */
    public void dumpListener(){
        mOtaHandler().dumpListener();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public DeviceDataListener getDeviceDataListener() {
        return deviceDataListener;
    }

    public ConnectionState getState() {
        return state;
    }

    @Override
    public boolean isConnecting() {
        // True once the GATT link is up, which sets the state to Connecting.
        return state == ConnectionState.Connecting;
    }

    /**
     * Index of the last OTA packet sent, reported with split-chunk progress; reset by onOtaDone.
     */
    private int currentSendingIndex = 0;
    private Queue<byte[]> mSendQueue;//佇列儲存每一個分包


    /**
     * Chunk count when splitting began; a float so that the progress division in the receiver is
     * fractional.
     */
    private float mQueueSize;


    /**
     * 處理分包狀態值
     */
    private boolean mSplit = false;

    /**
     * Always the same singleton, so OTA state and progress listeners are shared by every instance.
     */
    public OtaHandler mOtaHandler() {
        return OtaHandler.INSTANCE;
    }

    /**
     * Called both on the disconnect broadcast and from outside; it sets Disconnected before
     * notifying listeners.
     */
    public void notifyDeviceTimeout() {
        state = ConnectionState.Disconnected;
        for (int i = 0; i < connectionListeners.size(); i++) {
            connectionListeners.get(i).onConnectionDisconnected();
        }
    }

    /**
     * Runs when an observed lifecycle owner is destroyed: it unregisters and unbinds first, then
     * drops the service reference.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        Logger.debug("EltadorDevice onDestroy");
        disconnect();
        destroy();
    }

    /**
     * Resets the packet index, clears the OTA flag and drops the prepared packets.
     */
    public void onOtaDone() {
        Logger.debug("Clear OTA DATA.");
        currentSendingIndex = 0;
        mOtaHandler().setOtaing(false);
        mOtaHandler().clearData();
    }

    /**
     * The device acknowledged packet previousPackSeq, so the next index is sent, for example an
     * acknowledgement of 3 sends packet 4. It is sent with fromQueue false, so it may wait in the
     * order queue. The return is false when no OTA is running.
     */
    public boolean onSendingFwDataResult(int previousPackSeq, ResultParser.Result result) {
        boolean sendResult = false;
        if (mOtaHandler().isOtaing()) {
            int index = previousPackSeq + 1;
            currentSendingIndex = index;
            byte[] sendingData = mOtaHandler().get(index);
            sendResult = send(sendingData, false);
            Logger.debug("[OTAing]..send " + index + " of pack data. result: " + sendResult + "\n" + ByteExtsKt.toHexUpper(sendingData));
            Logger.debug("FWLOOP: \u88dd\u7f6e\u8acb\u6c42\u767c\u9001\u7b2c " +index+ " \u5305\u8cc7\u6599, \u9577\u5ea6: " + sendingData.length);
        }
        return sendResult;
    }

    /**
     * Same stepping as the firmware path, sending packet previousPackSeq + 1 while OTA is active.
     */
    public boolean onSendingLangPackDataResult(int previousPackSeq, ResultParser.Result result) {
        boolean sendResult = false;
        if (mOtaHandler().isOtaing()) {
            int index = previousPackSeq + 1;
            currentSendingIndex = index;
            byte[] sendingData = mOtaHandler().get(index);
            sendResult = send(sendingData, false);
            Logger.debug("[OTAing]..send " + index + " of pack data. result: " + sendResult + "\n" + ByteExtsKt.toHexUpper(sendingData));
            Logger.debug("FWLOOP: \u88dd\u7f6e\u8acb\u6c42\u767c\u9001\u7b2c " +index+ " \u5305\u8cc7\u6599, \u9577\u5ea6: " + sendingData.length);
        }
        return sendResult;
    }

    /**
     * Voice packets are sent with fromQueue true, so they skip the order queue and are never added
     * to it; an exception from fetching or sending is printed and false is returned.
     */
    public boolean onSendingVoiceDataResult(int previousPackSeq, ResultParser.Result result) {
        boolean sendResult = false;
        if (mOtaHandler().isOtaing()) {
            int index = previousPackSeq + 1;
            currentSendingIndex = index;
            try {
                byte[] sendingData = mOtaHandler().get(index);
                sendResult = send(sendingData, true);
                Logger.debug("[OTAing]..send " + index + " of pack data. result: " + sendResult + "\n" + ByteExtsKt.toHexUpper(sendingData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sendResult;
    }

    /**
     * Throws when the receiver is not registered, which is why disconnect checks
     * isReceiverregisted first.
     */
    @Override
    public void pause() {
        context.unregisterReceiver(mGattUpdateReceiver);
        isReceiverregisted = false;
    }

    /**
     * 主動去讀取電池電量
     */
    public synchronized void readBatteryLevel() {
        // Skipped while OTA runs, while the processor is waiting for data, or before the battery
        // characteristic is found. It reads directly, bypassing the request queue.
        if (characteristicReadBatteryLevel!=null && !mOtaHandler().isOtaing()){
            if (!dataProcessor.getRequestingData()) {
                mBluetoothLeService.readCharacteristic(characteristicReadBatteryLevel);
            }
        }
    }

    public void removeConnectionListener(ConnectionListener conListener) {
        connectionListeners.remove(conListener);
    }

    public void removeOnProgressChangedListener(final OtaHandler.OnProgressChangeListener listener) {
        mOtaHandler().removeOnProgressChangedListener(listener);
    }
    /**
     * 將十六進位指令字串轉為位元組後送出
     *
     * @param command 欲送往硬體上之指令字串
     *
     * @return 送出資料的結果
     */

    @Override
    public synchronized boolean send(final String command) {
        Logger.debug("\u6e96\u5099\u50b3\u9001\u6307\u4ee4: " + command);
        // A null command sends nothing but still reports success.
        if(command == null){
            return true;
        }else {
            // Each pair of hex digits becomes one byte, so leading zero bytes are kept and no sign
            // byte is added. A non-hex string throws NumberFormatException.
            return send(hexToBytes(command), false);
        }
    }

    /**
     * Odd-length input gets a leading zero, for example "ABC" becomes "0ABC" and yields {0x0A,
     * 0xBC}; an empty string yields an empty array.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 用於發送指令的工具
     *
     * @param byteArray 資料array 形式, 可未分包
     * @return 資料是否進入佇列並成功發送中
     */
    @Override
    public synchronized boolean send(byte[] byteArray, boolean fromQueue) {
        // Starts as true so that the queued path and successful writes share one return; it is
        // false when discovery has not found the write characteristic.
        boolean result = true;
        if (supportedGattServices != null && characteristicWrite != null) {
            // A direct command arriving while another is unconfirmed is only queued, and true is
            // returned even though nothing was written yet.
            if(hasDataInQueue && !mSplit && !fromQueue){
                Logger.debug("Order into Queue: " + byteArray);
                mSendOrderQueue.offer(byteArray);
                hasDataInQueue = true;
                return true;
            }
            //判斷是否要分包
            if (byteArray.length <= mBluetoothLeService.getMtu()) {   //無需分包發送
                Logger.debug("ELTADOR Device write data:" + byteArray.length);
                characteristicWrite.setValue(byteArray);
            } else { //對資料進行分包處理
                // Split mode is entered before the first chunk is written; the remaining chunks go
                // out on later write confirmations.
                mSplit = true; //開啟分包模式
                mSendQueue = splitByte(byteArray, mBluetoothLeService.getMtu());
                mQueueSize = mSendQueue.size();
                Logger.debug("Split data size:" + mSendQueue.size() + ", protocol total length: " + byteArray.length);
                byte[] sending = mSendQueue.poll();  //取出佇列裡的第一包
                Logger.debug("ELTADOR Device write data:" + sending.length);
                characteristicWrite.setValue(sending);
            }
            // For a split payload this reports only the write of the first chunk.
            result = mBluetoothLeService.writeCharacteristic(characteristicWrite);
            // Only a successful unsplit direct write becomes the order-queue head that
            // confirmations track; split payloads are tracked by mSendQueue instead.
            if (result && !fromQueue && !mSplit) {
                mSendOrderQueue.offer(byteArray);
                hasDataInQueue = true;
            }
        } else {
            Logger.debug("send faild because supportedGattServices is null : " + (this.supportedGattServices == null) + " or characteristicWrite is null : " + !(characteristicWrite != null));
            result = false;
        }
        return result;
    }


    /**
     * Prepares the packets, sets the OTA flag and sends packet 0; later packets follow from
     * onSendingFwDataResult as the device acknowledges each one.
     */
    public void sendFWFile(byte[] fwFileBuffer) {
        //先把資料切割
        if(mOtaHandler().prepareSendFWPackage(fwFileBuffer)){
            mOtaHandler().setOtaing(true);
            if (mOtaHandler().hasNext()) {
                Logger.debug("[OTAing]..send command to device: " + ByteExtsKt.toHexUpper(mOtaHandler().get(0)));
                send(mOtaHandler().get(0), false);
            }
        }
    }

    /**
     * Same as the byte-array overload, with OtaHandler preparing the packets from the file.
     */
    public void sendFWFile(File file) {
        //先把資料切割
        if(mOtaHandler().prepareSendFWPackage(file)){
            mOtaHandler().setOtaing(true);
            if (mOtaHandler().hasNext()) {
                Logger.debug("[OTAing]..send command to device: " + ByteExtsKt.toHexUpper(mOtaHandler().get(0)));
                send(mOtaHandler().get(0), false);
            }
        }
    }

    /**
     * Language-pack packets are prepared and sent like firmware; onSendingLangPackDataResult sends
     * the later ones.
     */
    public void sendLanguagePackFile(File file) {
        //先把資料切割
        if(mOtaHandler().prepareSendLanguagePackage(file)){
            mOtaHandler().setOtaing(true);
            if (mOtaHandler().hasNext()) {
                Logger.debug("[OTAing]..send command to device: " + ByteExtsKt.toHexUpper(mOtaHandler().get(0)));
                send(mOtaHandler().get(0), false);
            }
        }
    }

    /**
     * The OTA flag is set only when packets remain, and the packet at position is sent only while
     * OTA is active.
     */
    public void sendOtaCommand(int position) {
        if (mOtaHandler().hasNext()) {
            mOtaHandler().setOtaing(true);
        }
        Logger.debug("sendOta Commnad by index=" + position + ", isOtaing=" + mOtaHandler().isOtaing());
        Logger.debug("FWLOOP: \u6307\u4ee4\u767c\u9001 " + position + ", isOtaing=" + mOtaHandler().isOtaing());
        if (mOtaHandler().isOtaing()) {
            Logger.debug("Sending....." + Arrays.toString(mOtaHandler().get(position)));
            send(mOtaHandler().get(position), false);
        }
    }

    /**
     * Voice packets are prepared with their file id; packet 0 goes out normally and later ones go
     * through onSendingVoiceDataResult.
     */
    public void sendVoiceFile(File file, final int fileId) {
        //先把資料切割
        if(mOtaHandler().prepareSendVoicePackage(file, fileId)){
            mOtaHandler().setOtaing(true);
            if (mOtaHandler().hasNext()) {
                Logger.debug("[OTAing]..send command to device: " + ByteExtsKt.toHexUpper(mOtaHandler().get(0)));
                send(mOtaHandler().get(0), false);
            }
        }
    }

    /**
     * Holds a single listener; setting a new one replaces the old.
     */
    public void setDeviceDataListener(DeviceDataListener deviceDataListener) {
        this.deviceDataListener = deviceDataListener;
    }

    /**
     * The exception is created only so its stack trace appears in the log. OtaHandler is told to
     * stop only during OTA, but prepared data is always cleared.
     */
    public void stopOTA() {
        Logger.debug("FWLOOP: Do Stop OTA , isOtaing: " + mOtaHandler().isOtaing());
        new RuntimeException("FWLOOP: Do Stop OTA").printStackTrace();
        if (mOtaHandler().isOtaing()) {
            Logger.debug("FWLOOP: \u57f7\u884cStop OTA");
            mOtaHandler().stopOTA();
        }
        mOtaHandler().clearData();
    }

    /**
     * Removes a callback added through addOnEventCallback.
     */
    public void unregisterOnEventCallback(EltadorDataProcessor.OnEventCallback callback) {
        dataProcessor.unregisterCallback(callback);
    }

    /**
     * Every data broadcast passes through here first, including null strings.
     */
    private void onDataReceive(String data) {
        dataProcessor.onDataReceive(data);
    }

    /**
     * Filters for various BLE transmission conditions.
     * @return IntentFilter returned containing different BLE connection states.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Holds exactly the five actions that onReceive handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.eltador.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tw.com.eltador.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("tw.com.eltador.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("tw.com.eltador.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("tw.com.eltador.ACTION_GATT_DATA_WRITED");
        return intentFilter;
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public static void removeOnEltadorDeviceChangedListener(OnEltadorDeviceChangedListener onEltadorDeviceChangedListener) {
        onEltadorDeviceChangedListeners.remove(onEltadorDeviceChangedListener);
    }


    /**
     * 分包程式, 依 packetSize 將資料切割成多個片段
     *
     * @param source     原始封包
     * @param packetSize 單一封包之大小
     * @return 已切割之片段
     */
    private static Queue<byte[]> splitByte(byte[] source, int packetSize) {
        // The chunk count is the ceiling of length over packetSize: 45 bytes at 20 gives 45 / 20 +
        // 1 = 3, and 40 at 20 gives 2. An empty source gives an empty queue, and a packetSize of 0
        // throws ArithmeticException.
        Queue<byte[]> separated = new LinkedList<>();
        // This only logs; the split goes ahead at any packet size.
        if (packetSize > 20) {
            Logger.info("Be careful: split count beyond 20! Ensure MTU higher than 23!");
        }
        int sum;
        if (source.length % packetSize == 0) {
            sum = (source.length / packetSize);
        } else {
            sum = Math.round(((source.length / packetSize) + 1));
        }
        byte[] sendText;
        if (sum > 0) {
            for (int i = 0; i < sum; i++) {
                int index = i * packetSize;
                // The last chunk takes the remainder, or a full packetSize when the length divides
                // evenly; for example, 45 at 20 ends with a 5-byte chunk.
                if (sum == 1 || i == sum - 1) {
                    int len;
                    if (source.length % packetSize == 0) {
                        len = packetSize;
                    } else {
                        len = source.length % packetSize;
                    }
                    sendText = new byte[len];

                    System.arraycopy(source, index, sendText, 0, len);

                } else {
                    sendText = new byte[packetSize];

                    System.arraycopy(source, index, sendText, 0, packetSize);
                }
                separated.offer(sendText);
            }
        }

        return separated;
    }

    /**
     * Uninitialized at construction, Disconnected after bindService or a disconnect broadcast, and
     * Connecting once the GATT link is up.
     */
    public enum ConnectionState {
        Uninitialized,
        Disconnected,
        Connecting
    }

    /**
     * Each model records whether it supports water and spray, plus an intro name and a default
     * display name; UNKNOW is the fallback returned by valueOfByName.
     */
    public enum DeviceName implements Serializable{
        ELTADOR198(true, false, "ELTADOR198", "ELTADOR-198"),
        ELTADOR288(true, false, "ELTADOR288", "ELTADOR-288"),
        ELTADOR298(true, false, "ELTADOR298", "ELTADOR-298"),
        ELTADOR368(true, true, "ELTADOR368", "ELTADOR-368"),
        ELTADOR388(true, true, "ELTADOR388", "ELTADOR-388"),
        ELTADOR2S(true, true, "ELTADOR-2S", "ELTADOR-2S"),
        UNKNOW(true, false, "UNKNOW", "UNKNOW");

        DeviceName(boolean isSupportWater, boolean isSupportSpray, String introName, String defaultName) {
            this.supportWater = isSupportWater;
            this.supportSpray = isSupportSpray;
            this.introName = introName;
            this.defaultName = defaultName;
        }

        private boolean supportWater;
        private boolean supportSpray;
        private String introName;
        private String defaultName;

        public String getDefaultName() {
            return defaultName;
        }

        public String getIntroName(){
            return introName;
        }

        public boolean isSupportSpray() {
            return supportSpray;
        }

        public boolean isSupportWater() {
            return supportWater;
        }

        /**
         * Null or empty names give UNKNOW. "ELTADOR-2S" is matched by intro name before the enum
         * lookup because valueOf cannot parse it; any other unknown name also gives UNKNOW.
         */
        public static DeviceName valueOfByName(String name){
            if (name == null || name.isEmpty())
                return UNKNOW;
            if (ELTADOR2S.getIntroName().equals(name))
                return ELTADOR2S;
            try {
                return valueOf(name);
            } catch (Exception e){
                return UNKNOW;
            }
        }

        public String toURLString(){
            // Replaces "HB" in the constant name with "ELTADOR"; none of the current constants
            // contain "HB", so they come back unchanged.
            return this.name().replace("HB", "ELTADOR");
        }
    }

}
