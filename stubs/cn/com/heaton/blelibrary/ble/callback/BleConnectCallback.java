package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

/** Stand-in for the cn.com.heaton BLE library's BleConnectCallback (not served by the registry). */
public abstract class BleConnectCallback<T> {
    public abstract void onConnectionChanged(T device);
    public void onConnectFailed(T device, int errorCode) {}
    public void onConnectCancel(T device) {}
    public void onServicesDiscovered(T device, BluetoothGatt gatt) {}
    public void onReady(T device) {}
}
