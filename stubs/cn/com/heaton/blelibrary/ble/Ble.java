/*
 * Unlike the library, whose autoConnect makes a dropped device reconnect, this stub only stores
 * that flag on the device (autoConnect below), so a device that disconnects stays down until
 * connect is called again.
 */
package cn.com.heaton.blelibrary.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

/**
 * Stand-in for the cn.com.heaton BLE library's Ble (cn.com.superLei:blelibrary, not served by the
 * registry), the members the app calls, on Android's own Bluetooth LE API: scans with
 * BluetoothLeScanner, connects with connectGatt, discovers services, enables notification on the
 * read characteristic (its CCC descriptor) and writes to the write characteristic of
 * options()' service. Callbacks run on the main looper, as the library delivers them.
 */
@SuppressLint("MissingPermission")
public class Ble<T extends BleDevice> {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Ble<?> INSTANCE = new Ble<>();
    private static final Options OPTIONS = new Options();

    private final Object locker = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, T> devices = new HashMap<>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, BleConnectCallback<T>> connectCallbacks = new HashMap<>();
    private final Map<String, BleNotifyCallback<T>> notifyCallbacks = new HashMap<>();
    private final Map<String, BleWriteCallback<T>> writeCallbacks = new HashMap<>();
    private Context context;
    private BleScanCallback<T> scanCallback;
    private boolean scanning;
    private BroadcastReceiver statusReceiver;

    public static class Options {
        public UUID uuidService, uuidWriteCha, uuidReadCha;
        BleFactory<? extends BleDevice> factory;

        public Options setUuidService(UUID uuid) { uuidService = uuid; return this; }
        public Options setUuidWriteCha(UUID uuid) { uuidWriteCha = uuid; return this; }
        public Options setUuidReadCha(UUID uuid) { uuidReadCha = uuid; return this; }
        public Options setFactory(BleFactory<? extends BleDevice> factory) { this.factory = factory; return this; }

        public <T extends BleDevice> Ble<T> create(Context context) {
            Ble<T> ble = getInstance();
            if (ble.context != context.getApplicationContext()) {
                // another application, as after a new start of the process: no devices known yet
                ble.devices.clear();
                ble.gatts.clear();
                ble.connectCallbacks.clear();
                ble.notifyCallbacks.clear();
                ble.writeCallbacks.clear();
                ble.statusReceiver = null;
            }
            ble.context = context.getApplicationContext();
            return ble;
        }
    }

    public static Options options() { return OPTIONS; }

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() { return (Ble<T>) INSTANCE; }

    public Object getLocker() { return locker; }

    private BluetoothAdapter adapter() { return BluetoothAdapter.getDefaultAdapter(); }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setBleStatusCallback(final BleStatusCallback callback) {
        if (context == null) return;
        if (statusReceiver != null) context.unregisterReceiver(statusReceiver);
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    callback.onBluetoothStatusChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        context.registerReceiver(statusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @SuppressWarnings("unchecked")
    private T device(String address, String name) {
        synchronized (locker) {
            T device = devices.get(address);
            if (device == null) {
                device = OPTIONS.factory != null ? (T) OPTIONS.factory.create(address, name) : (T) new Device(address, name);
                devices.put(address, device);
            } else if (name != null) {
                device.setBleName(name);
            }
            return device;
        }
    }

    private static class Device extends BleDevice {
        Device(String address, String name) { super(address, name); }
    }

    public T getBleDevice(String address) {
        synchronized (locker) {
            return address == null ? null : devices.get(address);
        }
    }

    private final ScanCallback platformScan = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleScanCallback<T> callback = scanCallback;
            if (callback == null) return;
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) name = result.getDevice().getName();
            T device = device(result.getDevice().getAddress(), name);
            callback.onLeScan(device, result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            if (scanCallback != null) scanCallback.onScanFailed(errorCode);
        }
    };

    public void startScan(BleScanCallback<T> callback) {
        BluetoothLeScanner scanner = isBleEnable() ? adapter().getBluetoothLeScanner() : null;
        scanCallback = callback;
        if (scanner == null) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        if (scanning) scanner.stopScan(platformScan);
        scanning = true;
        callback.onStart();
        scanner.startScan(platformScan);
    }

    public void stopScan() {
        if (!scanning) return;
        scanning = false;
        BluetoothLeScanner scanner = adapter() != null ? adapter().getBluetoothLeScanner() : null;
        if (scanner != null) scanner.stopScan(platformScan);
        if (scanCallback != null) scanCallback.onStop();
    }

    public boolean isScanning() { return scanning; }

    /** Forgets a callback given earlier: the scan's, or a device's connect callback. */
    public void cancelCallback(Object callback) {
        if (callback == scanCallback) scanCallback = null;
        connectCallbacks.values().remove(callback);
    }

    public void autoConnect(T device, boolean autoConnect) {
        device.setAutoConnect(autoConnect);
    }

    public void connect(final T device, BleConnectCallback<T> callback) {
        final String address = device.getBleAddress();
        connectCallbacks.put(address, callback);
        if (device.isConnected() || device.isConnecting()) return;
        if (!isBleEnable() || context == null) {
            callback.onConnectFailed(device, BluetoothGatt.GATT_FAILURE);
            return;
        }
        device.setConnectionState(BleDevice.CONNECTING);
        callback.onConnectionChanged(device);
        BluetoothGatt gatt = adapter().getRemoteDevice(address).connectGatt(context, false, new GattCallback(device));
        gatts.put(address, gatt);
    }

    public void disconnect(T device) {
        close(device, false);
    }

    public void cancelConnecting(T device) {
        close(device, true);
    }

    private void close(T device, boolean cancel) {
        String address = device.getBleAddress();
        BluetoothGatt gatt = gatts.remove(address);
        boolean wasDown = device.isDisconnected();
        device.setConnectionState(BleDevice.DISCONNECT);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        BleConnectCallback<T> callback = connectCallbacks.get(address);
        if (callback != null && !wasDown) {
            if (cancel) callback.onConnectCancel(device);
            callback.onConnectionChanged(device);
        }
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(OPTIONS.uuidService);
        return service == null || uuid == null ? null : service.getCharacteristic(uuid);
    }

    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        BluetoothGatt gatt = gatts.get(device.getBleAddress());
        BluetoothGattCharacteristic read = characteristic(gatt, OPTIONS.uuidReadCha);
        if (read == null) return;
        notifyCallbacks.put(device.getBleAddress(), callback);
        gatt.setCharacteristicNotification(read, enable);
        BluetoothGattDescriptor ccc = read.getDescriptor(CCC);
        if (ccc == null) {
            callback.onNotifySuccess(device);
            return;
        }
        ccc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(ccc);
    }

    public boolean write(T device, byte[] data, BleWriteCallback<T> callback) {
        BluetoothGatt gatt = gatts.get(device.getBleAddress());
        BluetoothGattCharacteristic write = characteristic(gatt, OPTIONS.uuidWriteCha);
        if (write == null || !device.isConnected()) {
            callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
            return false;
        }
        writeCallbacks.put(device.getBleAddress(), callback);
        write.setValue(data);
        boolean ok = gatt.writeCharacteristic(write);
        if (!ok) callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
        return ok;
    }

    private class GattCallback extends BluetoothGattCallback {
        final T device;

        GattCallback(T device) { this.device = device; }

        private void run(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else handler.post(r);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            run(() -> {
                if (gatts.get(device.getBleAddress()) != gatt) return; // a connection closed since
                BleConnectCallback<T> callback = connectCallbacks.get(device.getBleAddress());
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    device.setConnectionState(BleDevice.CONNECTED);
                    if (callback != null) callback.onConnectionChanged(device);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean connecting = device.isConnecting();
                    gatts.remove(device.getBleAddress());
                    gatt.close();
                    device.setConnectionState(BleDevice.DISCONNECT);
                    if (callback != null) {
                        if (connecting && status != BluetoothGatt.GATT_SUCCESS) callback.onConnectFailed(device, status);
                        callback.onConnectionChanged(device);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            run(() -> {
                BleConnectCallback<T> callback = connectCallbacks.get(device.getBleAddress());
                if (callback == null) return;
                callback.onServicesDiscovered(device, gatt);
                callback.onReady(device);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            run(() -> {
                BleNotifyCallback<T> callback = notifyCallbacks.get(device.getBleAddress());
                if (callback != null && CCC.equals(descriptor.getUuid())) callback.onNotifySuccess(device);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] copy = value.clone();
            run(() -> {
                BleNotifyCallback<T> callback = notifyCallbacks.get(device.getBleAddress());
                if (callback == null) return;
                characteristic.setValue(copy);
                callback.onChanged(device, characteristic);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            run(() -> {
                BleWriteCallback<T> callback = writeCallbacks.get(device.getBleAddress());
                if (callback == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) callback.onWriteSuccess(device, characteristic);
                else callback.onWriteFailed(device, status);
            });
        }
    }
}
