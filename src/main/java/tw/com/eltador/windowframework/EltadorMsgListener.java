/*
 * Callback interface: one background-state query plus three no-argument notifications.
 */
package tw.com.eltador.windowframework;

public interface EltadorMsgListener {

    public boolean isOnBackground();

    public void showJobFinished();

    public void showJobStop();

    public void showPowerCableDisconnect();
}
