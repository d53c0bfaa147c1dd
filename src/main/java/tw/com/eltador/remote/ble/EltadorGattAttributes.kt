package tw.com.eltador.remote.ble

/**
 * The robot's GATT UUIDs (as the Java app's WindowEltador names them) and their display names.
 */
object EltadorGattAttributes {
    /**
     * All five use the Bluetooth base UUID and differ only in their 16-bit part.
     */
    const val ELTADOR_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
    const val ELTADOR_CHARACTERISTIC_READ = "0000fff1-0000-1000-8000-00805f9b34fb"
    const val ELTADOR_CHARACTERISTIC_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb"
    const val BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb"
    const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"

    /**
     * Keys are lower case, matching UUID.toString(); an upper-case string finds no name.
     */
    private val attributes = hashMapOf(
        ELTADOR_SERVICE to "ELTADOR Control Service",
        ELTADOR_CHARACTERISTIC_READ to "ELTADOR Read",
        ELTADOR_CHARACTERISTIC_WRITE to "ELTADOR Write",
        BATTERY_LEVEL to "Battery Level"
    )

    /** The name of a lower-case UUID string, or defaultName when it is not one of the robot's. */
    @JvmStatic
    fun lookup(uuid: String, defaultName: String): String = attributes[uuid] ?: defaultName
}
