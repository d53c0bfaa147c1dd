package tw.com.eltador.remote.utils

import android.bluetooth.BluetoothDevice

/** The robot that the pairing screen is connecting to. */
object PairedDeviceManager {
    /**
     * This is one process-wide value, so setting it replaces the earlier device.
     */
    var current: BluetoothDevice? = null
}
