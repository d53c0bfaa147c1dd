package cn.com.heaton.blelibrary.ble.callback;

/** Stand-in for the cn.com.heaton BLE library's BleStatusCallback (not served by the registry). */
public interface BleStatusCallback {
    void onBluetoothStatusChanged(boolean isOn);
}
