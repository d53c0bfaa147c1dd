package cn.com.heaton.blelibrary.ble.model;

/**
 * Stand-in for the cn.com.heaton BLE library's ScanRecord (not served by the registry): keeps the
 * advertisement's raw bytes.
 */
public class ScanRecord {
    private final byte[] bytes;

    private ScanRecord(byte[] bytes) { this.bytes = bytes; }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        return scanRecord == null ? null : new ScanRecord(scanRecord);
    }

    public byte[] getBytes() { return bytes; }
}
