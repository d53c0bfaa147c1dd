package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/** Stand-in for the cn.com.heaton BLE library's BleWriteCallback (not served by the registry). */
public abstract class BleWriteCallback<T> {
    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);
    public void onWriteFailed(T device, int failedCode) {}
}
