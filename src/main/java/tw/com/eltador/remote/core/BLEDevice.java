/*
 * Contract for binding, connecting, pausing and sending string or byte commands to a device.
 */
package tw.com.eltador.remote.core;

public interface BLEDevice {
    void bindService();

    void connect();

    void disconnect();

    boolean send(String command);

    boolean send(byte[] command, boolean withResponse);

    void pause();

    boolean isConnecting();
}
