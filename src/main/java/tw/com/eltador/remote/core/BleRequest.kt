/*
 * Contract for one BLE operation run with a device, the service and a characteristic.
 */
package tw.com.eltador.remote.core

import android.bluetooth.BluetoothGattCharacteristic
import tw.com.eltador.remote.ble.BluetoothLeService

interface BleRequest {
    fun action(
        device: EltadorDevice,
        mBluetoothLeService: BluetoothLeService,
        characteristic: BluetoothGattCharacteristic
    )
}
