package tw.com.eltador.remote

/** The servers' addresses (as the Java app's WindowEltador names them) and the app's log. */
object Config {
    /** Host of the app, firmware and voice documents; the Retrofit base URL. */
    const val HOST = "https://www.cleaner-vendor.example/"
    const val BASE_URL = HOST

    /** Firmware folder of a model (its DeviceName). */
    const val PATH_FW = "app_document/%s/FW_OTA"

    /** Voice-pack folder of a model and a pack's folder name. */
    const val PATH_AUDIO = "app_document/%s/AUDIO_OTA/%s"

    fun log(message: String) = Logger.log(message)

    fun logDebug(message: String) = Logger.debug(message)

    fun logInfo(message: String) = Logger.info(message)
}
