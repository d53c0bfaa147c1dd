/*
 * Read request that reads a characteristic only when its UUID equals
 * EltadorGattAttributes.BATTERY_LEVEL. onDataReceive ignores any result.
 */
package tw.com.eltador.remote.core

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import tw.com.eltador.remote.ble.BluetoothLeService
import tw.com.eltador.remote.ble.EltadorGattAttributes

class BatteryLevelReadRequest() : ReadRequest() {

    override fun action(
        device: EltadorDevice,
        mBluetoothLeService: BluetoothLeService,
        characteristic: BluetoothGattCharacteristic
    ) {
        // Any other characteristic is skipped, so a caller may offer each characteristic in turn.
        if (characteristic.uuid == UUID.fromString(EltadorGattAttributes.BATTERY_LEVEL)) {
            mBluetoothLeService.readCharacteristic(characteristic)
        }
    }

    override fun onDataReceive(result: String) {}
}
