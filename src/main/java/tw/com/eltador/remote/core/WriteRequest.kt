/*
 * Request whose action passes its command string to device.send, ignoring the service and
 * characteristic; onDataWritten is empty.
 */
package tw.com.eltador.remote.core

import android.bluetooth.BluetoothGattCharacteristic
import tw.com.eltador.remote.ble.BluetoothLeService

class WriteRequest(val command: String) : BleRequest {
    override fun action(device: EltadorDevice, mBluetoothLeService: BluetoothLeService, characteristic: BluetoothGattCharacteristic) {
        device.send(command)
    }

    fun onDataWritten() {
    }
}
