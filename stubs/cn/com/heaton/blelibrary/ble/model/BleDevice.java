package cn.com.heaton.blelibrary.ble.model;

/**
 * Stand-in for the cn.com.heaton BLE library's BleDevice (not served by the registry): a remote
 * device by address and name, with its connection state, which Ble keeps.
 */
public class BleDevice {
    public static final int DISCONNECT = 0, CONNECTING = 1, CONNECTED = 2;
    private final String bleAddress;
    private String bleName;
    int connectionState = DISCONNECT;
    boolean autoConnect;

    protected BleDevice(String address, String name) {
        bleAddress = address;
        bleName = name;
    }

    public String getBleAddress() { return bleAddress; }
    public String getBleName() { return bleName; }
    public void setBleName(String name) { bleName = name; }
    public int getConnectionState() { return connectionState; }
    public void setConnectionState(int state) { connectionState = state; }
    public boolean isConnected() { return connectionState == CONNECTED; }
    public boolean isConnecting() { return connectionState == CONNECTING; }
    public boolean isDisconnected() { return connectionState == DISCONNECT; }
    public boolean isAutoConnect() { return autoConnect; }
    public void setAutoConnect(boolean autoConnect) { this.autoConnect = autoConnect; }
}
