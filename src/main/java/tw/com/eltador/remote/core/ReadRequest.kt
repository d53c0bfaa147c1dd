/*
 * Base for requests whose action does nothing; subclasses supply onDataReceive to handle a
 * returned string.
 */
package tw.com.eltador.remote.core

import android.bluetooth.BluetoothGattCharacteristic
import tw.com.eltador.remote.ble.BluetoothLeService

abstract class ReadRequest : BleRequest {
    override fun action(device: EltadorDevice, mBluetoothLeService: BluetoothLeService, characteristic: BluetoothGattCharacteristic) {
    }

    abstract fun onDataReceive(result: String)
}
