/*
 * Turns the hex-string chunks a device delivers into complete frames and routes each one to
 * registered listeners. onDataReceive rebuilds 55AA/55BB frames from their length field, splitting
 * chunks that hold more than one frame and buffering frames split across chunks, then passes each
 * whole frame to handleNewCommand; chunks starting with 53 follow an older path with a checksum
 * check and doCheckNormalRule. handleNewCommand sends 55BB replies to OnEventCallback methods and
 * 55AA device requests through handleRequestFromDevice to the EltadorDevice. A voice-file download
 * is driven from here: once the device allows it, packets are requested by index, checked for
 * order and counted against the announced total, while main-looper Handler messages resend any
 * request that gets no answer.
 */
package tw.com.eltador.remote.core

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.UUID
import kotlin.math.abs
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.Voice

/**
 * Reassembly state (totalLength, dataBuffer) and download state (currentIndex, currentDataLength,
 * totalVoiceDataLength, requestingData) live across calls, so chunks must be fed in arrival order;
 * the Handler below reads and writes the same fields on the main looper's thread.
 */
class EltadorDataProcessor(val eltadorDevice: EltadorDevice) {
    /**
     * One parser is reused for every frame: each use calls setResult and then parse before reading
     * the result.
     */
    private val parser = ResultParser()
    /**
     * Parsed once on first access from the same literal that onDataReceive treats as a standalone
     * heartbeat chunk; it is passed to onFakeHeartbeatReceived for every voice data packet.
     */
    val heartbeat by lazy {
        parser.setResult("53403F00004569").parse()
    }
    /**
     * Every event is delivered to each registered callback in the order they were added.
     */
    private val callbacks = ArrayList<OnEventCallback>()
    /**
     * Bytes still missing from the frame being assembled; 0 means no frame is pending or its
     * length is not yet known, and a negative value after subtracting means the chunk held more
     * than one frame.
     */
    private var totalLength = 0
    /**
     * Hex text of the frame being assembled; after a frame is handled it keeps that frame until
     * the next 55AA/55BB start replaces it.
     */
    private var dataBuffer = ""

    /**
     * Index of the voice packet last requested or accepted; arg1 of the retry messages is taken
     * from it.
     */
    private var currentIndex = 0
    /**
     * Running sum of payload bytes from accepted voice packets, compared with totalVoiceDataLength
     * to detect the end of the download.
     */
    private var currentDataLength = 0
    /**
     * Byte total the device announced in its E1100000 reply.
     */
    private var totalVoiceDataLength = 0

    /**
     * Set true when a download starts and false when the byte count matches; a what=1 retry does
     * nothing while it is false.
     */
    var requestingData = false

    /**
     * Listener contract for every decoded frame. The Result parameter is nullable only in
     * onUpdateModeReceived and onCommandError; onCommandError gets null for a chunk with an
     * invalid prefix.
     */
    interface OnEventCallback {
        /**
         * 接收到警告訊息
         */
        fun onWarningReceived(type: String, data: ResultParser.Result)

        /**
         * 裝置回應還在工作中，請繼續等待
         */
        fun onHeartbeatReceived(type: String, data: ResultParser.Result)

        /**
         * 裝置完成工作
         */
        fun onJobDoneReceived(data: ResultParser.Result)

        /**
         * 不明的指令
         */
        fun onUnknownCommandReceived(data: ResultParser.Result)

        /**
         * 長資料傳輸時暫存資料
         */
        fun onFileDataReceived(
            dataIndex: Int,
            currentDataLength: Int,
            totalDataLength: Int,
            dataBytes: ByteArray,
            data: ResultParser.Result
        )

        /**
         * 裝置名稱回復
         */
        fun onDeviceNameReceived(deviceName: String, data: ResultParser.Result)

        /**
         * 韌體版本回復
         */
        fun onFwVersionReceived(version: String, data: ResultParser.Result)

        /**
         * 語音版本回復
         */
        fun onVoiceVersionReceived(version: String, data: ResultParser.Result)

        /**
         * 是否進入 OTA 回復
         */
        fun onUpdateModeReceived(isUpdateMode: Boolean, supportCommand: Boolean, data: ResultParser.Result?)

        /**
         * 取得各種語系資訊
         */
        fun onLanguageInfoReceived(volume: Int, currentLanguage: Int, languageCount: Int, list: List<LanguagePackage>, data: ResultParser.Result)

        /**
         * 設定語系回復
         */
        fun onSetupLanguageInfoResult(data: ResultParser.Result)

        /**
         * 取得錄好的語音狀態
         */
        fun onVoiceListResult(voiceList: List<Voice>, data: ResultParser.Result)

        /**
         * 要求將指令輸入在裝置上 結果
         */
        fun onSendRequestResult(data: ResultParser.Result)

        /**
         * 搬語音檔到裝置上結果
         */
        fun onVoiceFileRequestResult(canDownload: Boolean, totalLength: Int, data: ResultParser.Result)

        /**
         * 裝置偶發回復，功能相當於HeartBeat
         */
        fun onFakeHeartbeatReceived(data: ResultParser.Result)

        /**
         * 檢查指令錯誤
         */
        fun onCommandError(data:String, result: ResultParser.Result?, reason: CommandError)

        /**
         * OTA結束
         */
        fun onOtaDone(result: ResultParser.Result)

        /**
         * 是否可動閉馬達 結果
         */
        fun onMotorStatusResult(enable:Boolean, success: Boolean, result: ResultParser.Result)

        /**
         * 重啟 結果
         */
        fun onResetDeviceResult(result: ResultParser.Result)
    }

    /**
     * No-op implementation of every method, so a listener subclass overrides only the events it
     * needs.
     */
    open class SimpleOnEventCallback : OnEventCallback {
        /**
         * A random id per instance; equals compares only this id, so registerCallback's duplicate
         * check and unregisterCallback's removal match an instance by it.
         */
        val id = UUID.randomUUID()

        override fun equals(other: Any?): Boolean {
            return (other as? SimpleOnEventCallback)?.id == id
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }

        override fun onWarningReceived(type: String, data: ResultParser.Result) {}
        override fun onHeartbeatReceived(type: String, data: ResultParser.Result) {}
        override fun onJobDoneReceived(data: ResultParser.Result) {}
        override fun onUnknownCommandReceived(data: ResultParser.Result) {}
        override fun onFileDataReceived(
            dataIndex: Int,
            currentDataLength: Int,
            totalDataLength: Int,
            dataBytes: ByteArray,
            data: ResultParser.Result
        ) {}
        override fun onDeviceNameReceived(deviceName: String, data: ResultParser.Result) {}
        override fun onFwVersionReceived(version: String, data: ResultParser.Result) {}
        override fun onVoiceVersionReceived(version: String, data: ResultParser.Result) {}
        override fun onUpdateModeReceived(isUpdateMode: Boolean, supportCommand: Boolean, data: ResultParser.Result?) {}
        override fun onLanguageInfoReceived(volume: Int, currentLanguage: Int, languageCount: Int, list: List<LanguagePackage>, data: ResultParser.Result) {}
        override fun onSetupLanguageInfoResult(data: ResultParser.Result) {}
        override fun onVoiceListResult(voiceList: List<Voice>, data: ResultParser.Result) {}
        override fun onSendRequestResult(data: ResultParser.Result) {}
        override fun onVoiceFileRequestResult(canDownload: Boolean, totalLength: Int, data: ResultParser.Result) {}
        override fun onFakeHeartbeatReceived(data: ResultParser.Result) {}
        override fun onCommandError(data:String, result: ResultParser.Result?, reason: CommandError) {}
        override fun onOtaDone(result: ResultParser.Result) {}
        override fun onMotorStatusResult(enable: Boolean, success: Boolean, result: ResultParser.Result) {}
        override fun onResetDeviceResult(result: ResultParser.Result) {}
    }

    /**
     * Reasons passed to onCommandError for old-format chunks: PrefixInvalid when data does not
     * start with 53, CheckSumInvalid when protocolIsValid returns false.
     */
    sealed class CommandError {
        object PrefixInvalid: CommandError()
        object CheckSumInvalid: CommandError()
    }

    /**
     * Retry timer on the main looper. what=2 carries the index to request and resends exactly that
     * index; what=1 carries the last accepted index and resends index + 1, but only while
     * requestingData is true. Both reschedule themselves every 1720 ms, so a retry repeats until
     * handleNewCommand removes messages 1 and 2.
     */
    private var handler: Handler? = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                val index = msg.arg1
                if (requestingData) {
                    Logger.debug("請求語音資料超時，重新要求資料 next index:$index")
                    // A new message is queued before sending, so if this request also goes
                    // unanswered the same index is requested again.
                    val msg = Message.obtain()
                    msg.what = 1
                    msg.arg1 = index

                    handler?.sendMessageDelayed(msg,
                        1720L
                    )
                    // Example: arg1 = 4 after packet 4 was accepted, so packet 5 is asked for
                    // again.
                    eltadorDevice.send(EltadorCommand.Model.NewDevice.requestVoiceFileData(index + 1))
                }
            } else if (msg.what == 2) {
                // Unlike what=1 this branch does not check requestingData; it is only queued for
                // the first packet, index 0.
                val index = msg.arg1
                val msg = Message.obtain()
                msg.what = 2
                msg.arg1 = index

                handler?.sendMessageDelayed(msg,
                    1720L
                )
                eltadorDevice.send(EltadorCommand.Model.NewDevice.requestVoiceFileData(index))
            }
        }
    }

    /**
     * Drops every listener; later events reach nobody until registerCallback is called again.
     */
    fun clearCallback() {
        callbacks.clear()
    }

    fun registerCallback(callback: OnEventCallback?) {
        // A null callback or one already present by equals is ignored, so the same listener is not
        // added twice.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun unregisterCallback(callback: OnEventCallback) {
        callbacks.remove(callback)
    }

    /**
     * Maps an old-format command code to a callback: 01 is job done, 02 and 03 are warnings, 0F
     * and 3F are heartbeats, the last two groups passing the code as type; any other code is
     * reported as unknown.
     */
    private fun doCheckNormalRule(eltadorResult: ResultParser.Result) {
        when (eltadorResult.fetchCmd()) {
            "01" -> callbacks.forEach { it.onJobDoneReceived(eltadorResult) }
            "02" -> callbacks.forEach { it.onWarningReceived(eltadorResult.fetchCmd(), eltadorResult) }
            "03" -> callbacks.forEach { it.onWarningReceived(eltadorResult.fetchCmd(), eltadorResult) }
            "0F" -> callbacks.forEach { it.onHeartbeatReceived(eltadorResult.fetchCmd(), eltadorResult) }
            "3F" -> callbacks.forEach { it.onHeartbeatReceived(eltadorResult.fetchCmd(), eltadorResult) }
            else -> callbacks.forEach { it.onUnknownCommandReceived(eltadorResult) }
        }
    }

    /**
     * Handles frames the device starts with 55AA. Data requests carry the wanted packet index as a
     * hex payload and are forwarded to the matching EltadorDevice method for voice, firmware or
     * language data; the three end-of-transfer codes notify callbacks with onOtaDone before
     * calling eltadorDevice.onOtaDone. Any other command code is ignored.
     */
    private fun handleRequestFromDevice(eltadorResult: ResultParser.Result) {

        if (eltadorResult.fetchCmd() == "E1010000") {
            // 語音資料傳送要求
            val indexHex = eltadorResult.fetchDataPayload()
            // The whole payload is read as one hex number, e.g. 000A gives packet 10.
            val requestIndex = indexHex.toInt(16)
            eltadorDevice.onSendingVoiceDataResult(requestIndex, eltadorResult)

        } else if (eltadorResult.fetchCmd() == "D0010000") {
            // 韌體資料傳送要求
            val indexHex = eltadorResult.fetchDataPayload()
            val requestIndex = indexHex.toInt(16)
            eltadorDevice.onSendingFwDataResult(requestIndex, eltadorResult)
        } else if (eltadorResult.fetchCmd() == "E0010000") {
            // 語系資料傳送要求
            val indexHex = eltadorResult.fetchDataPayload()
            val requestIndex = indexHex.toInt(16)
            eltadorDevice.onSendingLangPackDataResult(requestIndex, eltadorResult)
        } else if (eltadorResult.fetchCmd() == "E1020100") {
            // 語音資料OTA結束
            callbacks.forEach { it.onOtaDone(eltadorResult) }
            // Listeners hear of the end before the device object does.
            eltadorDevice.onOtaDone()
        } else if (eltadorResult.fetchCmd() == "D0020100") {
            // 韌體資料OTA結束
            callbacks.forEach { it.onOtaDone(eltadorResult) }
            eltadorDevice.onOtaDone()
        } else if (eltadorResult.fetchCmd() == "E0020100") {
            // 語系資料OTA結束
            callbacks.forEach { it.onOtaDone(eltadorResult) }
            eltadorDevice.onOtaDone()
        }

    }

    /**
     * Dispatches one complete frame. The start of the raw data decides the path: 55BB is a reply
     * to a command this app sent, 55AA a request from the device, anything else is reported as
     * unknown. The branches compare the cmd value the parser extracts.
     */
    fun handleNewCommand(data: String) {

        // 新版指令開頭為 55AA 或 55BB，cmd + dataLength + dataPayload + checkSum
        val eltadorResult = parser.setResult(data).parse()
        val cmd = eltadorResult.fetchCmd()
        val fetchDataPayload = eltadorResult.fetchDataPayload()

        Logger.debug("New Command cmd= " + cmd + ", dataPayload=" + fetchDataPayload.chunked(2))

        // The full raw frame; only its start is tested here.
        val prefix = eltadorResult.fetchRawData()
        if (prefix.startsWith("55BB")) {
            if (eltadorResult.fetchCmd() == "10000000") {
                // 系統資訊
                // 格式 <codeA>\n<codeB>\n<codeC>\n<UpdateMode>
                val fetchDataPayload = eltadorResult.fetchDataPayload()
                // Each hex pair becomes one byte, the bytes are decoded as UTF-8 text and split on
                // newlines into name, firmware version, voice version and an optional update-mode
                // flag.
                val sysInfo = fetchDataPayload.chunked(2).map {
                    val hex = it.uppercase()
                    val value = hex.toInt(16)
                    value.toByte()
                }.toByteArray().decodeToString().split("\n")
                Logger.debug("sysInfo=" + sysInfo)
                callbacks.forEach {
                    it.onDeviceNameReceived(sysInfo[0], eltadorResult)
                    it.onFwVersionReceived(sysInfo[1], eltadorResult)
                    it.onVoiceVersionReceived(sysInfo[2], eltadorResult)
                    // A fourth line means the device reports update mode, so supportCommand is
                    // true and the mode is on only for the text 1; with three lines both flags are
                    // false.
                    if (sysInfo.size >= 4) {
                        it.onUpdateModeReceived((sysInfo[3] == "1"), true, eltadorResult)
                    } else {
                        it.onUpdateModeReceived(false, false, eltadorResult)
                    }
                }
            } else if (eltadorResult.fetchCmd() == "20000000") {
                val fetchDataPayload = eltadorResult.fetchDataPayload()
                val chunked = fetchDataPayload.chunked(2)
                // Payload layout by byte: 0 volume, 2 current language index, 3 language count,
                // then one name byte and one version byte per language from byte 4. Byte 1 is not
                // read.
                val sysVol = chunked.first().toInt(16)
                val currentLanIndex = chunked[2].toInt(16)
                val lanCount = chunked[3].toInt(16)
                val listOfLanPkg = ArrayList<LanguagePackage>()
                for (i in 0 until lanCount) {
                    try {
                        // For language i the pair sits at bytes 4+2i and 5+2i; e.g. a count of 2
                        // reads bytes 4,5 and 6,7.
                        val pkgName = chunked[3 + (i * 2 + 1)]
                        val pkgVersion = chunked[3 + (i * 2 + 2)]
                        listOfLanPkg.add(LanguagePackage(pkgName, pkgVersion))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                callbacks.forEach {
                    it.onLanguageInfoReceived(sysVol, currentLanIndex, lanCount, listOfLanPkg, eltadorResult)
                }
            } else if (eltadorResult.fetchCmd() == "20020000") {
                // send language info
                callbacks.forEach { it.onSetupLanguageInfoResult(eltadorResult) }
            } else if (eltadorResult.fetchCmd() == "20010000") {
                // 有幾種語音
                val fetchDataPayload = eltadorResult.fetchDataPayload()
                val voiceCount = fetchDataPayload.substring(0, 2)
                val voiceCountInt = voiceCount.toInt(16)
                // After the count byte, each 9-byte (18 hex character) record describes one voice:
                // exist flag, id, enable flag, two year bytes, month, day, hour and minute.
                val listOfVoices = fetchDataPayload.substring(2).chunked(18).map {
                    val chunked = it.chunked(2)
                    // Flags are true only for the exact byte 01.
                    val exist = chunked[0] == "01"
                    val voiceId = chunked[1].toInt(16)
                    val enable = chunked[2] == "01"
                    // The year is little-endian: byte 4 is the high byte. E.g. E9 then 07 gives
                    // "07E9" = 2025.
                    val year = (chunked[4] + chunked[3]).toInt(16)
                    val month = chunked[5].toInt(16)
                    val date = chunked[6].toInt(16)
                    val hour = chunked[7].toInt(16)
                    val minutes = chunked[8].toInt(16)

                    // The last argument is always an empty string here.
                    Voice(exist, voiceId, enable, year, month, date, hour, minutes, "")
                }
                callbacks.forEach { it.onVoiceListResult(listOfVoices, eltadorResult) }
            } else if (eltadorResult.fetchCmd() == "E1000200") {
                // 裝置回應是否可處裡輸入語音
                val s = eltadorResult.fetchDataPayload()
                // The payload is only logged; listeners get the raw result and must read it
                // themselves.
                Logger.debug("裝置回應是否可以寫入語音:" + s.toInt(16))
                callbacks.forEach { it.onSendRequestResult(eltadorResult) }
            } else if (eltadorResult.fetchCmd() == "D0000000") {
                // 裝置回應是否可處裡輸入FW
                val s = eltadorResult.fetchDataPayload()
                Logger.debug("裝置回應是否可以寫入FW:" + s.toInt(16))
                callbacks.forEach { it.onSendRequestResult(eltadorResult) }
            } else if (eltadorResult.fetchCmd() == "E1100000") {
                // 機器允許下載資料配置
                val fetchDataPayload = eltadorResult.fetchDataPayload()
                val chunked = fetchDataPayload.chunked(2)
                // Byte 0 equal to 01 allows the download; bytes 1 to 4 form the total length
                // big-endian, e.g. 00 00 10 00 gives 4096.
                val canDownload = chunked[0] == "01"
                // 該封包接收總byte數
                totalVoiceDataLength = (chunked[1] + chunked[2] + chunked[3] + chunked[4]).toInt(16)
                // Listeners are told first, then the first request goes out.
                callbacks.forEach {
                    it.onVoiceFileRequestResult(
                        canDownload,
                        totalVoiceDataLength,
                        eltadorResult
                    )
                }
                if (canDownload) {
                    // Resetting the counters starts a new download; a what=2 timer is queued
                    // before the send so that packet 0 is asked for again every 1720 ms until a
                    // packet arrives and clears it.
                    requestingData = true
                    currentIndex = 0
                    currentDataLength = 0
                    Logger.info("開始要求第 0 包資料")
                    val msg = Message.obtain()
                    msg.what = 2
                    msg.arg1 = currentIndex

                    handler?.sendMessageDelayed(msg,
                        1720L
                    )
                    eltadorDevice.send(EltadorCommand.Model.NewDevice.requestVoiceFileData(currentIndex))
                }
            } else if (eltadorResult.fetchCmd() == "E1110000") {
                // 取得語音檔
                var dataValid = false
                val fetchDataPayload = eltadorResult.fetchDataPayload()
                // 取得機器回傳的index，前兩byte
                val fetchCurrentIndexHex = fetchDataPayload.substring(0, 4)
                val newIndex = fetchCurrentIndexHex.toInt(16)
                // A packet with an unexpected index is dropped and its data not counted.
                // currentIndex moves back one so the request below, which increments it, asks for
                // the expected packet again; e.g. expecting 5 and receiving 7 sets it to 4, arms
                // what=1 with 4 and requests 5.
                if (newIndex != currentIndex) {
                    handler?.removeMessages(1)
                    handler?.removeMessages(2)
                    Logger.debug("機器錯包 index= $newIndex, 預期為: $currentIndex")
                    // 還原機器該回順序
                    currentIndex--
                } else {
                    // index 未被踢掉，校正index，進行後處理
                    dataValid = true
                    currentIndex = newIndex
                }

                if (dataValid) {
                    // 語音資料array
                    val dataHex = fetchDataPayload.substring(4)
                    // Each hex pair becomes a byte; currentDataLength is the running total passed
                    // with every chunk, so listeners see progress against totalVoiceDataLength.
                    val dataBytes = dataHex.chunked(2).map {
                        it.uppercase().toInt(16).toByte()
                    }.toByteArray()
                    currentDataLength += dataBytes.size
                    callbacks.forEach {
                        it.onFileDataReceived(
                            currentIndex,
                            currentDataLength,
                            totalVoiceDataLength,
                            dataBytes,
                            eltadorResult
                        )
                    }
                }

                // While bytes are still missing, old timers are removed, a what=1 retry for the
                // index just handled is armed and the next index is requested; ++currentIndex both
                // sends and stores that next index.
                if (totalVoiceDataLength != currentDataLength) {
                    handler?.removeMessages(1)
                    handler?.removeMessages(2)
                    val index = currentIndex + 1
                    Logger.debug("準備接收下一包資料 index= $index" )
                    val msg = Message.obtain()
                    msg.what = 1
                    msg.arg1 = currentIndex

                    handler?.sendMessageDelayed(msg,
                        1720L
                    )
                    eltadorDevice.send(EltadorCommand.Model.NewDevice.requestVoiceFileData(++currentIndex))
                } else {
                    // 需求資料到齊
                    requestingData = false
                    handler?.removeMessages(1)
                    handler?.removeMessages(2)
                    Logger.debug("準備接收資料完成")
                    eltadorDevice.send("55AA0004E111020009")
                }
                // 每收到一包資料即視為一次心跳
                callbacks.forEach { it.onFakeHeartbeatReceived(heartbeat) }
            } else if (eltadorResult.fetchCmd() == "E1000000" || eltadorResult.fetchCmd() == "E1000100") {
                // 是否可動閉馬達
                val fetchDataPayload = eltadorResult.fetchDataPayload()
                // Success needs the payload to be exactly 01; the command code tells which request
                // this answers, E1000100 giving enable = true.
                val success = fetchDataPayload == "01"

                callbacks.forEach {
                    it.onMotorStatusResult(
                        eltadorResult.fetchCmd() == "E1000100",
                        success,
                        eltadorResult
                    )
                }
            } else if (eltadorResult.fetchCmd() == "100F0000") {
                callbacks.forEach { it.onResetDeviceResult(eltadorResult) }
            }
        } else if (eltadorResult.fetchRawData().startsWith("55AA")) {
            // 裝置要求上傳資料
            handleRequestFromDevice(eltadorResult)
        } else {
            // A frame starting with neither 55BB nor 55AA is still parsed and then reported as
            // unknown.
            callbacks.forEach { it.onUnknownCommandReceived(eltadorResult) }
        }
    }

    /**
     * Entry point for each received hex chunk; a null chunk is ignored. It rebuilds 55AA/55BB
     * frames using totalLength and dataBuffer, calls itself on any leftover part of a chunk and
     * handles old 53 chunks directly. A frame's byte size is its length field value plus 5, which
     * is the count compared here.
     */
    fun onDataReceive(data: String?) {
        if (data == null) return
        Logger.debug("Received: " + data + ", length:" + data.length / 2)

        if ((data.startsWith("55BB")) || (data.startsWith("55AA"))) {
            // Fewer than 8 hex characters means the 2-byte length field after the prefix has not
            // fully arrived, so the fragment is kept for the append branch below.
            if (data.length < 8) {
                // 代表 cmd還未到，這邊不進行拼裝
                dataBuffer = data
                totalLength = 0  // 代表還不知道資料總長
                return
            } else {
                dataBuffer = data
                // Characters 4 to 8 hold the length value. Example: a length field of 0006 and 22
                // received characters (11 bytes) leave 6 - (11 - 5) = 0, so the frame is complete.
                val dataLengthHex = data.substring(4, 8)
                val totalDataLength = dataLengthHex.toInt(16)
                totalLength = totalDataLength
                Logger.debug("新指令, Data長度:" + totalLength*2)
                totalLength = totalLength - (data.length / 2 - 5)
                Logger.debug("當前剩餘接收資料長度:" + totalLength)
                if (totalLength == 0) {
                    Logger.debug("Long data received done: $dataBuffer")
                    handleNewCommand(dataBuffer)
                } else if (totalLength < 0) {
                    Logger.debug("此次接收的資料與其他指令混合, 現在進行切分, totalLenghth: $totalLength, data.length:${data.length}")
                    val imcomingDataIndex = abs(totalLength) * 2
                    val firstCommand = data.substring(0, data.length - imcomingDataIndex)
                    handleNewCommand(firstCommand)
                    val secondCommand = data.substring(data.length - imcomingDataIndex)
                    onDataReceive(secondCommand)
                }
                // A positive remainder returns with the start kept in dataBuffer; later chunks are
                // appended by the branch below.
                return
            }
        }

        // Continuation chunks are appended until totalLength reaches 0. The heartbeat literal is
        // excluded, so a heartbeat arriving mid-frame is not glued into the buffered frame and
        // goes on to the old-format handling instead.
        if (totalLength > 0 && data != "53403F00004569") {
            // 長資料合成模式
            if (totalLength < (data.length) / 2) {
                val s = data.substring(0, totalLength * 2)
                dataBuffer = dataBuffer + s
                totalLength = 0
                Logger.debug("Long data received done: $dataBuffer")
                handleNewCommand(dataBuffer)
                onDataReceive(data.substring(s.length))
                return
            } else {
                dataBuffer = dataBuffer + data
                totalLength = totalLength - (data.length) / 2
            }
            Logger.debug("當前剩餘接收資料長度:" + totalLength)
            if (totalLength == 0) {
                // Long data received done
                Logger.debug("Long data received done: $dataBuffer")

                handleNewCommand(dataBuffer)
            }
            return
        } else if (data.startsWith("53403F00004569") && (data.length > 14)) {
            val first = "53403F00004569"
            onDataReceive(first)
            val second = data.substring(14)
            onDataReceive(second)
            return
        } else if (totalLength == 0 && (dataBuffer.length > 0) && (dataBuffer.length < 8) && (dataBuffer.startsWith("55BB")) && data != "53403F00004569") {
            Logger.debug("append data on databuffer")
            dataBuffer += data
            onDataReceive(dataBuffer)
            return
        }

        // 舊格式
        // 取得裝置名稱
        if (data.startsWith("53F1")) {
            // Old-format device name reply, reported through onDeviceNameReceived; this branch
            // returns without a protocolIsValid check.
            val result = parser.setResult(data).parse()
            // For a EltadorResult the name is built from fields a2 and a3. Otherwise it is the first
            // line of the decoded payload.
            val ascii = if (result is ResultParser.EltadorResult) {
                ("ELTADOR" + result.a2.substring(1, 2) + result.a3)
            } else {
                val fetchDataPayload = result.fetchDataPayload()
                val sysInfo = fetchDataPayload.chunked(2).map {
                    val hex = it.uppercase()
                    val value = hex.toInt(16)
                    value.toByte()
                }.toByteArray().decodeToString().split("\n")[0]
                sysInfo
            }
            callbacks.forEach { it.onDeviceNameReceived(ascii, result) }
            return
        } else if (data.startsWith("53F0")) {
            // 取得機器板 fw 資訊
            val result = parser.setResult(data).parse()
            // For an EltadorResult the payload is the version as is; otherwise it is the second
            // line of the UTF-8 decoded payload. This branch also skips protocolIsValid.
            val fwVersion = if (result is ResultParser.EltadorResult) {
                result.fetchDataPayload()
            } else {
                val fetchDataPayload = result.fetchDataPayload()
                val sysInfo = fetchDataPayload.chunked(2).map {
                    val hex = it.uppercase()
                    val value = hex.toInt(16)
                    value.toByte()
                }.toByteArray().decodeToString().split("\n")[1]
                sysInfo
            }

            Logger.info("FirmworkVersion found: " + fwVersion)
            callbacks.forEach { it.onFwVersionReceived(fwVersion, result) }

        } else if (!data.startsWith("53")) {

            // 無效指令
            callbacks.forEach {
                // A chunk not starting with 53 is rejected without parsing, so result is null.
                it.onCommandError(data, null, CommandError.PrefixInvalid)
            }
        } else {

            val result = parser.setResult(data).parse()

            // Remaining 53 chunks must pass protocolIsValid before doCheckNormalRule maps their
            // command code.
            if (!result.protocolIsValid()) {
                Logger.debug("CheckSum 失敗:" + data)
                callbacks.forEach {
                    it.onCommandError(data, result, CommandError.CheckSumInvalid)
                }
                return
            }

            doCheckNormalRule(result)
        }

    }
}
