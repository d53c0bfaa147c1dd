package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/** Stand-in for the cn.com.heaton BLE library's BleNotifyCallback (not served by the registry). */
public abstract class BleNotifyCallback<T> {
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);
    public void onNotifySuccess(T device) {}
    public void onNotifyCanceled(T device) {}
}
