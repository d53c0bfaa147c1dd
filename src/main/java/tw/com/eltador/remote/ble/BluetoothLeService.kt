/*
 * Runs a Bluetooth LE GATT client inside a bound service. A caller binds through LocalBinder,
 * calls initialize() and then connect(address), and afterwards reads, writes and subscribes
 * through the held BluetoothGatt. Callback events go out as package-restricted broadcasts:
 * connection changes, discovered services, each reported write, and incoming data. After
 * connecting, the service asks for a 512-byte MTU and starts service discovery only once that
 * request is answered or refused, so by ACTION_GATT_SERVICES_DISCOVERED the value of getMtu() is
 * settled.
 */
package tw.com.eltador.remote.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import java.util.UUID
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.widget.asHexUpper

/**
 * Holds the GATT link to one robot. Link changes and received data go out as broadcasts of the
 * app's package (the tw.com.eltador.ACTION_* that EltadorDevice listens for); received bytes travel
 * as upper-case hex in EXTRA_DATA.
 */
class BluetoothLeService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): BluetoothLeService = this@BluetoothLeService
    }

    /**
     * Returned by every onBind, so all clients share this one service instance.
     */
    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Address passed to the last connect() that opened a GATT; a match lets connect reuse
     * bluetoothGatt.
     */
    private var bluetoothDeviceAddress: String? = null
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Set to CONNECTING by connect() and later updated by the callback and close(); read through
     * getConnectionState().
     */
    private var connectionState = BluetoothProfile.STATE_DISCONNECTED
    /**
     * ATT MTU of the current link; it starts at 23 and returns to 23 on disconnect.
     */
    private var mtu = DEFAULT_MTU

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED
                broadcastUpdate(ACTION_GATT_CONNECTED)
                // The larger MTU is asked for first; services are discovered once it is settled.
                if (!gatt.requestMtu(MAX_MTU)) {
                    gatt.discoverServices()
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED
                // Reset so the next link does not start with a payload size the old link
                // negotiated.
                mtu = DEFAULT_MTU
                broadcastUpdate(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Logger.debug("MTU changed to $mtu, status=$status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On failure the field keeps its earlier value, and discovery goes ahead anyway.
                this@BluetoothLeService.mtu = mtu
            }
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED)
            } else {
                Logger.debug("onServicesDiscovered received: $status")
            }
        }

        // The two read and two changed callbacks cover platforms before and from API 33. The older
        // callbacks take the bytes from characteristic.value, the newer ones receive them as a
        // parameter.
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.value)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, value)
            }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, value)
        }

        /** Reported whatever the status, so the sender's queue of packets keeps moving. */
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.debug("onCharacteristicWrite status: $status")
            }
            broadcastUpdate(ACTION_GATT_DATA_WRITED)
        }
    }

    private fun broadcastUpdate(action: String, data: ByteArray? = null) {
        // setPackage keeps the broadcast inside this app; null or empty data sends the intent
        // without EXTRA_DATA.
        val intent = Intent(action).setPackage(packageName)
        if (data != null && data.isNotEmpty()) {
            intent.putExtra(EXTRA_DATA, data.asHexUpper)
        }
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onUnbind(intent: Intent): Boolean {
        // Closing here means a later connect() builds a new GATT, because bluetoothGatt is then
        // null.
        close()
        return super.onUnbind(intent)
    }

    /** False when the device has no Bluetooth adapter. */
    fun initialize(): Boolean {
        // The adapter is looked up once; later calls only report whether it was found.
        if (bluetoothAdapter == null) {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            bluetoothAdapter = bluetoothManager?.adapter
        }
        return bluetoothAdapter != null
    }

    /**
     * Connects to the device at address, reusing the link of the last device when it is the same;
     * the result arrives as ACTION_GATT_CONNECTED.
     */
    fun connect(address: String?): Boolean {
        val adapter = bluetoothAdapter
        if (adapter == null || address == null) {
            Logger.debug("BluetoothAdapter not initialized or unspecified address.")
            return false
        }
        val gatt = bluetoothGatt
        // For the same address with a live GATT, the link is reopened on that GATT rather than a
        // second one; a false from connect() returns before the state changes.
        if (address == bluetoothDeviceAddress && gatt != null) {
            if (!gatt.connect()) {
                return false
            }
        } else {
            val device = adapter.getRemoteDevice(address)
            // The old GATT is closed first so that only one link stays open.
            gatt?.close()
            bluetoothGatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the LE transport is requested explicitly for the link.
                device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                device.connectGatt(this, false, gattCallback)
            }
            bluetoothDeviceAddress = address
        }
        // Stays CONNECTING until onConnectionStateChange reports the outcome.
        connectionState = BluetoothProfile.STATE_CONNECTING
        return true
    }

    fun disconnect() {
        // Keeps bluetoothGatt, so connect() with the same address can reopen the link.
        bluetoothGatt?.disconnect()
    }

    private fun close() {
        bluetoothGatt?.close()
        // Cleared so connect() never reuses a closed GATT.
        bluetoothGatt = null
        connectionState = BluetoothProfile.STATE_DISCONNECTED
    }

    /**
     * Empty before the first connect() and after close(); complete only after
     * ACTION_GATT_SERVICES_DISCOVERED.
     */
    fun getSupportedGattServices(): List<BluetoothGattService> = bluetoothGatt?.services ?: emptyList()

    /** One of BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED. */
    fun getConnectionState(): Int = connectionState

    /** Bytes one write may carry: the MTU less the three bytes of the ATT header. */
    fun getMtu(): Int = mtu - 3

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic) {
        // Does nothing without a GATT; a successful read comes back as ACTION_DATA_AVAILABLE.
        bluetoothGatt?.readCharacteristic(characteristic)
    }

    /** Writes the value already set on the characteristic. */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        // False when there is no GATT or the platform refuses the write; ACTION_GATT_DATA_WRITED
        // follows each write the callback reports.
        return bluetoothGatt?.writeCharacteristic(characteristic) ?: false
    }

    /** Turns notifications (or indications) on or off, locally and in the device's CCC descriptor. */
    fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
        val gatt = bluetoothGatt ?: return
        gatt.setCharacteristicNotification(characteristic, enabled)
        // Without the CCC descriptor, only the local switch changes.
        val descriptor = characteristic.getDescriptor(UUID.fromString(EltadorGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)) ?: return
        descriptor.value = when {
            !enabled -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            // A characteristic with NOTIFY gets notifications even if it also has INDICATE; any
            // characteristic without NOTIFY gets the indication value.
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        gatt.writeDescriptor(descriptor)
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "tw.com.eltador.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "tw.com.eltador.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "tw.com.eltador.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "tw.com.eltador.ACTION_DATA_AVAILABLE"
        const val ACTION_GATT_DATA_WRITED = "tw.com.eltador.ACTION_GATT_DATA_WRITED"
        const val EXTRA_DATA = "tw.com.eltador.EXTRA_DATA"

        /**
         * With the default 23, getMtu() gives 20; once 512 is granted, it gives 509.
         */
        private const val DEFAULT_MTU = 23
        private const val MAX_MTU = 512
    }
}
