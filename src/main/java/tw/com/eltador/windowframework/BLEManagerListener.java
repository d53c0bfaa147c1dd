/*
 * Callbacks BLEManager makes when the Bluetooth adapter turns on or off.
 */
package tw.com.eltador.windowframework;

// 只管狀態的變化 不管內容
public interface BLEManagerListener {
    public void blePoweredOn();
    public void blePoweredOff();
}
