package cn.com.heaton.blelibrary.ble.callback;

/** Stand-in for the cn.com.heaton BLE library's BleScanCallback (not served by the registry). */
public abstract class BleScanCallback<T> {
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);
    public void onStart() {}
    public void onStop() {}
    public void onScanFailed(int errorCode) {}
}
