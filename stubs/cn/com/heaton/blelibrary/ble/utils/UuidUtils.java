package cn.com.heaton.blelibrary.ble.utils;

/**
 * Stand-in for the cn.com.heaton BLE library's UuidUtils (the library is not served by the
 * registry): a 16-bit UUID in the Bluetooth base UUID.
 */
public class UuidUtils {
    public static String uuid16To128(String uuid16) {
        return "0000" + uuid16.toLowerCase() + "-0000-1000-8000-00805f9b34fb";
    }
}
