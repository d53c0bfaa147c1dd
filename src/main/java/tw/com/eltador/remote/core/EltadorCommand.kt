/*
 * Holds the hex command strings sent to Eltador devices and the result codes matched against
 * replies. currentModel maps a device to one of two Model objects. Above388 gives fixed strings
 * for the first twelve commands (ok through spray) and for the model-number and firmware requests,
 * and null for the rest. NewDevice fills all twenty-three fields, some of them as printf
 * templates. Its template methods fill a template and append the checksum from
 * ResultParser.convertToChecksum. Callers must handle null, which Above388 returns for every
 * command it lacks.
 */
package tw.com.eltador.remote.core

object EltadorCommand {
    const val CALLBACK = "00"
    const val DONE = "01"
    const val WARNING_2 = "02"
    const val WARNING_3 = "03"
    const val PREFIX = "53"
    const val HEALTH = "0F"
    const val PREFIX_NEW = "55"
    const val HEALTH_NEW = "3F"
    const val ACTION_RESPONSE = "BB"
    const val ACTION_REQUEST = "AA"
    /**
     * Each eight-character NEW_RESULT value has the width of the four command bytes that
     * EltadorNewResult.fetchCmd joins, as "10000000" sits inside the request "55AA000410000000EB".
     */
    const val NEW_RESULT_SETUP_LANGUAGE_INFO_SUCCESS = "20020000"
    const val NEW_RESULT_CMD_LANGUAGE_INFO = "20000000"
    const val NEW_RESULT_VOICE_LIST = "20010000"
    /**
     * Unlike its neighbours, this holds a whole framed message rather than a four-byte command
     * code.
     */
    const val ORDER_DOWNLOAD_SUCCESS = "55AA0004E111020009"
    const val NEW_RESULT_SETUP_VOICE_ENABLE_SUCCESS = "20030001"
    const val NEW_RESULT_VOICE_UPLOAD = "E1000200"
    const val NEW_RESULT_VOICE_DOWNLOAD_CONFIRM = "E1100000"
    const val NEW_RESULT_VOICE_FILE_DATA = "E1110000"
    const val NEW_RESULT_OTA_FW_SUCCESS = "D0020100"
    const val NEW_RESULT_FW_UPLOAD = "D0000000"
    const val NEW_RESULT_OTA_LANG_SUCCESS = "E0020100"
    const val NEW_RESULT_OTA_VOICE_SUCCESS = "E1020100"
    const val NEW_RESULT_RESET_SUCCESS = "100F0000"
    const val NEW_RESULT_MOTOR_ENABLE = "E1000100"
    const val NEW_RESULT_MOTOR_DISABLE = "E1000000"
    const val NEW_RESULT_CMD_SYSINFO = "10000000"

    /**
     * Only ELTADOR2S uses the new protocol. Every other model falls back to Above388.
     */
    fun currentModel(deviceName: EltadorDevice.DeviceName): Model {
        return if (deviceName == EltadorDevice.DeviceName.ELTADOR2S)
            Model.NewDevice
        else
            Model.Above388
    }

    /**
     * The match is case-insensitive, so "eltador-2s" also selects NewDevice. Any other string
     * selects Above388.
     */
    fun currentModel(device: String): Model {
        return if (device.toUpperCase() == "ELTADOR-2S")
            Model.NewDevice
        else
            Model.Above388

    }


    /**
     * Each field holds a hex string to send, or null when the model lacks that command. The first
     * twelve are identical in both models.
     */
    sealed class Model(
        val ok: String?,
        val left: String?,
        val top: String?,
        val right: String?,
        val bottom: String?,
        val stop: String?,
        val water: String?,
        val twice: String?,
        val autoRight: String?,
        val autoLeft: String?,
        val autoUp: String?,
        val spray: String?,
        val requestModelNumber: String?,
        val requestFirworkVersion: String?,
        val requestVolume: String?,
        val setupVolumeAndCurrentLanguage: String?,
        val requestVoiceList: String?,
        val setVoiceEnable: String?,
        val requestVoiceFile: String?,
        val requestVoiceFileData: String?,
        val reset: String?,
        val requestMotorDisable: String?,
        val requestMotorEnable: String?
    ) {
        /**
         * Each formatter returns null when its template field is null. That makes every result
         * null for Above388 and never null for NewDevice.
         */
        abstract fun setVoiceEnable(index: Int , enable:Int):String?
        abstract fun requestVoiceFile(index: Int):String?
        abstract fun requestVoiceFileData(index: Int):String?
        abstract fun setupVolumeAndCurrentLanguage(volume:Int, currentLanguage:Int):String?


        object Above388 : Model(
            "53060000004510",
            "5309000000451F",
            "53070000004511",
            "530A000000451C",
            "5308000000451E",
            "53040000004512",
            "530B000000451D",
            "53050000004513",
            "53030000004515",
            "53020000004514",
            "53010000004517",
            "530C000000451A",
            "53F100000045E7",
            "53F000000045E6",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        ) {
            // All four overrides return null, matching the null templates passed above.
            override fun setVoiceEnable(index: Int , enable:Int): String? {
                return null
            }

            override fun requestVoiceFile(index: Int): String? {
                return null
            }

            override fun requestVoiceFileData(index: Int): String? {
                return null
            }

            override fun setupVolumeAndCurrentLanguage(volume:Int, currentLanguage:Int): String?{
                return null
            }

        }

        /**
         * Uses the same first twelve strings as Above388. The remaining fields start with "55AA",
         * and those holding %02x or %04x are templates that must go through the formatter methods.
         */
        object NewDevice : Model(
            //OK
            "53060000004510",
            //LEFT
            "5309000000451F",
            //TOP 向上
            "53070000004511",
            //RIGHT
            "530A000000451C",
            //bottom
            "5308000000451E",
            //stop
            "53040000004512",
            //water
            "530B000000451D",
            //twice
            "53050000004513",
            //auto right
            "53030000004515",
            //auto left
            "53020000004514",
            //auto up
            "53010000004517",
            //spray
            "530C000000451A",
            //request model number
            "55AA000410000000EB",
            //request firmware version
            "55AA000410000000EB",
            "55AA000420000000DB",
            "55AA000720020000%02x00%02x",
            "55AA000420010000DA",
            "55AA000620030000%02x%02x",
            "55AA0005E1100000%02x",
            "55AA0006E1110000%04x",
            "55AA0004100F0000E4",
            "55AA0004E10000001A",
            "55AA0004E10001001B"
        ) {

            /**
             * setVoiceEnable(3, 1) turns the template into "55AA0006200300000301" and appends the
             * checksum. %02x gives lowercase hex and stays two digits only for 0 to 255.
             */
            override fun setVoiceEnable(index: Int , enable:Int): String? {
                return setVoiceEnable?.run {
                    val pre = String.format(this, index, enable)
                    val checksum = ResultParser.convertToChecksum(pre)
                    "$pre$checksum"
                }
            }

            /**
             * requestVoiceFile(10) yields "55AA0005E11000000a" plus checksum. The lowercase digit
             * comes from %x.
             */
            override fun requestVoiceFile(index: Int): String? {
                return requestVoiceFile?.run {
                    val pre = String.format(this, index)
                    val checksum = ResultParser.convertToChecksum(pre)
                    "$pre$checksum"
                }
            }

            /**
             * %04x takes a two-byte index: 258 becomes "0102", giving "55AA0006E11100000102"
             * before the checksum.
             */
            override fun requestVoiceFileData(index: Int): String? {
                return requestVoiceFileData?.run {
                    val pre = String.format(this, index)
                    val checksum = ResultParser.convertToChecksum(pre)
                    "$pre$checksum"
                }
            }

            /**
             * Volume and language fill the two %02x slots around a fixed "00", so (5, 2) gives
             * "55AA000720020000050002" before the checksum.
             */
            override fun setupVolumeAndCurrentLanguage(volume: Int, currentLanguage: Int):String? {
                return setupVolumeAndCurrentLanguage?.run {
                    val pre = String.format(this, volume, currentLanguage)
                    val checksum = ResultParser.convertToChecksum(pre)
                    "$pre$checksum"
                }
            }

        }
    }


}
