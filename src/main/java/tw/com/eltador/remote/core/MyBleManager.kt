/*
 * Connects to a BLE peripheral through the Nordic BleManager library and accepts a device only if
 * its service has a read characteristic that can notify and a write characteristic that can be
 * written. The inner callback looks up both characteristics during service discovery and stores
 * them in the outer class's public fields. It then queues an MTU request and enables
 * notifications, and it clears the fields when the services become invalid.
 */
package tw.com.eltador.remote.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import java.util.UUID

import no.nordicsemi.android.ble.BleManager

import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.ble.EltadorGattAttributes

class MyBleManager(context: Context) : BleManager(context) {
    var readCharacteristic: BluetoothGattCharacteristic? = null
    var writeCharacteristic: BluetoothGattCharacteristic? = null

    override fun getGattCallback(): BleManagerGattCallback {
        return MyManagerGattCallback()
    }

    private inner class MyManagerGattCallback : BleManager.BleManagerGattCallback() {

        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            val eltadorService = gatt.getService(UUID.fromString(EltadorGattAttributes.ELTADOR_SERVICE))
            if (eltadorService != null) {
                readCharacteristic = eltadorService.getCharacteristic(UUID.fromString(EltadorGattAttributes.ELTADOR_CHARACTERISTIC_READ))
                // If the read characteristic is missing, the safe call yields null and null != 0
                // is true, so this flag alone does not reject the device; the null check on the
                // return line does.
                val hasNotifyProperty: Boolean = readCharacteristic?.getProperties()?.and(BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0

                writeCharacteristic = eltadorService.getCharacteristic(UUID.fromString(EltadorGattAttributes.ELTADOR_CHARACTERISTIC_WRITE))
                val hasWriteProperty: Boolean = writeCharacteristic?.getProperties()?.and(BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                // The default write type asks the peripheral to acknowledge each write.
                writeCharacteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                // The device is accepted only when both characteristics exist and have their
                // properties; otherwise the library treats it as unsupported.
                return readCharacteristic != null && writeCharacteristic != null && hasNotifyProperty && hasWriteProperty
            }
            return false
        }

        override fun isOptionalServiceSupported(gatt: BluetoothGatt): Boolean {
            return true
        }

        override fun initialize() {
            // An atomic queue keeps other requests from running between the MTU change and
            // enabling notifications.
            beginAtomicRequestQueue()
                .add(requestMtu(512)
                    .with { device, mtu -> Logger.log("mut changed $mtu") }
                    .fail{ device, status -> Logger.log("mut change failed $status")}
                )
                .add(enableNotifications(readCharacteristic))
                .done {
                    Logger.log("Target initialized")
                }
                .enqueue()
            setNotificationCallback(readCharacteristic)
        }

        /**
         * Discovery fills these fields again, so nulling them here means stale characteristics are
         * never used after the services change.
         */
        override fun onServicesInvalidated() {
            // Release resources
            readCharacteristic = null
            writeCharacteristic = null
        }
    }
}
