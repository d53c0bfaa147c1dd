package cn.com.heaton.blelibrary.ble;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

/** Stand-in for the cn.com.heaton BLE library's BleFactory (not served by the registry). */
public interface BleFactory<T extends BleDevice> {
    T create(String address, String name);
}
