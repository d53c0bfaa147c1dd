package tw.com.eltador.remote.util

import android.bluetooth.BluetoothDevice
import tw.com.eltador.remote.Logger

object BondUtils {
    /**
     * Asks to unpair the device; false when the request fails or throws. removeBond is hidden in
     * the SDK, so it is called through reflection.
     */
    @JvmStatic
    fun removeBond(device: BluetoothDevice): Boolean {
        return try {
            // The result is the hidden method's own boolean; a missing method throws and gives
            // false.
            device.javaClass.getMethod("removeBond").invoke(device) as Boolean
        } catch (e: Exception) {
            Logger.error(e)
            false
        }
    }
}
