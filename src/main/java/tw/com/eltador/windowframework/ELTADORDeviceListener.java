/*
 * Empty callbacks, so a subclass overrides only the device events it needs.
 */
package tw.com.eltador.windowframework;

import java.util.concurrent.ConcurrentHashMap;

public class ELTADORDeviceListener {
    public void didReceiveData(WindowEltador device, ConcurrentHashMap<String, Object> cData,int packetType){}
    public void deviceStateUpdate(WindowEltador device, WindowEltador.Eltador_State state){}
    public void showPowerCableDisconnect(){}
    public void showJobStop(){}
    public void showJobFinished(){}
}
