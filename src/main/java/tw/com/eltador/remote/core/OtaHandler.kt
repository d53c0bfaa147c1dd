/*
 * Builds the packet queue for sending firmware, language or voice data to the device and tracks
 * send progress for registered listeners. Each byte-array prepare method resets progress and turns
 * the payload into one 55AA start header followed by 55BB data packets. Each packet is first built
 * as hex text with a checksum from ResultParser appended, then parsed back into bytes and stored
 * in list, and totalLength is set. Callers read packets through hasNext, next and get, and report
 * progress with updateProgress, which recomputes progress and pushes it to every listener.
 * clearData or stopOTA empties the queue, and stopOTA also tells listeners the send was canceled.
 */
package tw.com.eltador.remote.core

import java.io.File
import java.util.Calendar
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.widget.asHexUpper
import tw.com.eltador.remote.widget.chunk

object OtaHandler {
    /**
     * 若有尚未發送完的資料, 則臨時存放於此
     */
    private val list = arrayListOf<ByteArray>()
    private var listeners = arrayListOf<OnProgressChangeListener>()

    /**
     * This object only ever sets it to false, in clearData.
     */
    var isOtaing = false
    /**
     * True while a byte-array prepare method runs; each of them sets it back to false before
     * returning normally.
     */
    var preparing = false
    /**
     * Piece count times the piece size (1044, or 1024 for voice), so a short last piece is counted
     * as full.
     */
    var totalLength = 0L
    var progress = 0L
    /**
     * Sent to onProgressStop by stopOTA.
     */
    const val REASON_CANCELED = 1
    const val REASON_ERROR = 2


    /**
     * Returns false with an empty list for an empty array, otherwise true once the header and
     * every data packet are stored.
     */
    fun prepareSendFWPackage(bytes: ByteArray): Boolean {
        preparing = true
        progress = 0L
        list.clear()
        if (bytes.isNotEmpty()) {
            // The formatted size only feeds the debug log; a failure here is printed and
            // preparation continues.
            try {
                val imageSizeHex = String.format("%06x", bytes.size)
                Logger.debug("Data length: $imageSizeHex")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Fixed prefix plus the image size as eight hex digits, e.g. 5000 bytes gives
            // 00001388; the checksum of this text is appended.
            var headerForState0 = "55AA0008D0000000${String.format("%08x", bytes.size)}"
            headerForState0 += ResultParser.convertToChecksum(headerForState0)
            // Every two characters become one byte, so the header and checksum text must be hex of
            // even length; toInt(16) accepts either case.
            val byteArray = headerForState0.chunked(2).map {
                it.uppercase().toInt(16).toByte()
            }.toByteArray()
            // The header goes first, so data packets start at list index 1.
            val packets = mutableListOf(byteArray)

            // The piece size given to chunk is the same 1044 used for totalLength below.
            val dataList = chunk(bytes, 1044)
            Logger.debug("Split data size: ${dataList.size}")
            /**
             * 產生header
             */
            dataList.forEachIndexed { index, ary ->
                val length = String.format("%04x", ary.size + 6).uppercase()
                // Length is piece size plus 6, e.g. 1044 bytes gives 041A; position is the
                // zero-based piece number, e.g. piece 10 gives 000A.
                val position = String.format("%04x", index).uppercase()
                // Layout: 55BB, length, D0010000, position, payload as uppercase hex, then the
                // checksum over all of that text.
                var packet = "55BB${length}D0010000${position}${ary.asHexUpper}"
                packet += ResultParser.convertToChecksum(packet)
                Logger.debug("[OTAing]第${index}筆資料header:${"55BB"}${length}D0010000${position}, checksum:${packet.substring(packet.length - 2, packet.length)}\n${packet}")
                packets += packet.chunked(2).map {
                    it.uppercase().toInt(16).toByte()
                }.toByteArray()
            }

            // E.g. three pieces give 3132, even when the image holds fewer bytes.
            totalLength = (dataList.size * 1044).toLong()
            list.addAll(packets)
            preparing = false
            return true
        }
        // Empty input leaves list empty while totalLength keeps its previous value.
        preparing = false
        return false
    }

    /**
     * Same framing as the firmware path, with E0000000 in the start header and E0010000 in each
     * data packet instead of D0000000 and D0010000.
     */
    fun prepareSendLanguagePackage(bytes: ByteArray): Boolean {
        preparing = true
        progress = 0L
        list.clear()
        if (bytes.isNotEmpty()) {
            try {
                val imageSizeHex = String.format("%06x", bytes.size)
                Logger.debug("Data length: $imageSizeHex")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            var headerForLanguage = "55AA0008E0000000${String.format("%08x", bytes.size)}"
            headerForLanguage += ResultParser.convertToChecksum(headerForLanguage)
            val byteArray = headerForLanguage.chunked(2).map {
                it.uppercase().toInt(16).toByte()
            }.toByteArray()
            val packets = mutableListOf(byteArray)

            val dataList = chunk(bytes, 1044)
            Logger.debug("Split data size: ${dataList.size}")
            /**
             * 產生header
             */
            dataList.forEachIndexed { index, ary ->
                val length = String.format("%04x", ary.size + 6).uppercase()
                val position = String.format("%04x", index).uppercase()
                var packet = "55BB${length}E0010000${position}${ary.asHexUpper}"
                packet += ResultParser.convertToChecksum(packet)
                Logger.debug("[OTAing]第${index}筆資料header:${"55BB"}${length}E0010000${position}, checksum:${packet.substring(packet.length - 2, packet.length)}\n${packet}")
                packets += packet.chunked(2).map {
                    it.uppercase().toInt(16).toByte()
                }.toByteArray()
            }

            totalLength = (dataList.size * 1044).toLong()
            list.addAll(packets)
            preparing = false
            return true
        }
        preparing = false
        return false
    }

    /**
     * The start header also carries index and the current local time, and the payload is cut with
     * 1024 instead of 1044.
     */
    fun prepareSendVoicePackage(bytes: ByteArray, index: Int): Boolean {
        preparing = true
        progress = 0L
        list.clear()
        if (bytes.isNotEmpty()) {
            try {
                val imageSizeHex = String.format("%06x", bytes.size)
                Logger.debug("Data length: $imageSizeHex")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            val cal = Calendar.getInstance()
            // After the fixed prefix: index as two hex digits, size as eight, year as four, then
            // month, day, hour and minute as two each; Calendar months start at 0, hence the +1.
            val headerForVoice =
                "55AA000FE1000200${String.format("%02x", index).uppercase()}${
                    String.format(
                        "%08x",
                        bytes.size
                    ).uppercase()
                }" +
                        "${String.format("%04x", cal.get(Calendar.YEAR))}" +
                        "${String.format("%02x", cal.get(Calendar.MONTH) + 1)}" +
                        "${String.format("%02x", cal.get(Calendar.DAY_OF_MONTH))}" +
                        "${String.format("%02x", cal.get(Calendar.HOUR_OF_DAY))}" +
                        "${String.format("%02x", cal.get(Calendar.MINUTE))}"
            val ary = (headerForVoice + ResultParser.convertToChecksum(headerForVoice)).chunked(2).map {
                it.uppercase().toInt(16).toByte()
            }.toByteArray()
            val packets = mutableListOf(ary)
            /**
             * 產生header
             */
            val dataList = chunk(bytes, 1024)
            Logger.debug("Split data size: ${dataList.size}")
            // This lambda index is the piece number and hides the function's index, so data
            // packets carry the piece position only.
            dataList.forEachIndexed { index, vary ->
                val length = String.format("%04x", vary.size + 6)
                val position = String.format("%04x", index)
                var packet = "55BB${length}E1010000${position}${vary.asHexUpper}"
                packet += ResultParser.convertToChecksum(packet)
                Logger.debug("[OTAing]第${index}筆資料header:${"55BB"}${length}E1010000${position}, checksum:${packet.substring(packet.length - 2, packet.length)}\n${packet}")
                packets += packet.chunked(2).map {
                    it.uppercase().toInt(16).toByte()
                }.toByteArray()
            }

            totalLength = (dataList.size * 1024).toLong()
            list.addAll(packets)
            preparing = false
            return true
        }
        preparing = false
        return false
    }

    /**
     * A missing file returns false without touching list, preparing or progress, whereas an empty
     * array clears list.
     */
    fun prepareSendFWPackage(file: File): Boolean {
        return if (file.exists()) {
            prepareSendFWPackage(file.readBytes())
        } else {
            false
        }
    }

    fun prepareSendLanguagePackage(file: File): Boolean {
        return if (file.exists()) {
            prepareSendLanguagePackage(file.readBytes())
        } else {
            false
        }
    }

    fun prepareSendVoicePackage(file: File, index: Int): Boolean {
        return if (file.exists()) {
            prepareSendVoicePackage(file.readBytes(), index)
        } else {
            false
        }
    }

    /**
     * True whenever any prepared packet is still held.
     */
    fun hasNext() = list.size > 0

    /**
     * Returns the start header without removing it; throws IndexOutOfBoundsException when list is
     * empty.
     */
    fun next() = list[0]

    operator fun get(index: Int) = list[index]

    /**
     * The formula treats index as the list position of the packet being sent, so index-1 counts
     * finished data packets, and childProgress as the fraction of the current one.
     */
    fun updateProgress(index: Int, childProgress: Float) {
        if (list.size == 0) {
            return
        }
        // E.g. header plus 4 data packets (size 5), totalLength 4176, index 3, childProgress 0.5
        // gives 512 + 2/4 * 4176 = 2600.
        progress = (1024 * childProgress + (index - 1).toFloat() / (list.size - 1).toFloat() * totalLength).toLong()
        Logger.debug("[分包資料傳送中|ELTADOR Device write data:|FWLOOP] updateProgress index=${index}, totalPart=${list.size - 1}, childProgress:${childProgress}....${progress} / ${totalLength}")

        // Listeners run synchronously on the calling thread, in the order they were added.
        listeners.forEach { listener ->
            listener.onProgressChanged(progress, totalLength)
        }
    }

    fun resetProgress() {
        progress = 0L
    }

    /**
     * preparing and listeners are left unchanged.
     */
    fun clearData() {
        isOtaing = false
        totalLength = 0L
        progress = 0L
        list.clear()
    }

    fun clearListener() {
        listeners.clear()
    }

    fun addOnProgressChangedListener(listener: OnProgressChangeListener) {
        // Duplicates are judged by equals, so the same listener is notified once.
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

    fun removeOnProgressChangedListener(listener: OnProgressChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Clearing comes first, so progress and totalLength already read 0 inside onProgressStop.
     */
    fun stopOTA() {
        clearData()
        listeners.forEach {
            it.onProgressStop(REASON_CANCELED)
        }
    }

    /**
     * 此用於debug時
     */
    fun dumpListener() {
        listeners.forEach {
            Logger.debug("DUMP LISTENER: ${it}")
        }
    }

    interface OnProgressChangeListener {
        fun onProgressChanged(progress: Long, total: Long)
        fun onProgressStop(reason: Int)
    }
}
