/*
 * Shows six voice slots reported by the connected device and lets the user toggle, record or play
 * each one. On view creation `eventCallback` is registered with `EltadorDevice` and the voice list
 * is requested, and the list reply binds the rows. A play tap first looks for a local `.pcm` or
 * `.nuo` file in `filesDir`. If neither exists, it asks the device for the file and schedules a
 * retry. The callback then streams the chunks into a `.nuo.tmp` file, renames it on completion,
 * converts it to PCM and plays it through `AudioTrack`. `voiceFile`, `tempFile`, the progress
 * views, `canShowProgress` and `audioTrack` are shared between the main thread, IO coroutines and
 * device callbacks, and `onDestroy` unregisters the callback and stops playback.
 */
package tw.com.eltador.remote.views.voice

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.eltador.remote.cloudlang.LocalizeManager
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tw.com.eltador.databinding.FragmentVoiceListBinding
import tw.com.eltador.databinding.LayoutVoiceItemBinding
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import tw.com.eltador.remote.converter.FileConverter
import tw.com.eltador.remote.core.EltadorCommand
import tw.com.eltador.remote.core.EltadorDataProcessor
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.ResultParser.Result
import tw.com.eltador.remote.data.dto.Voice
import tw.com.eltador.remote.extensions.setEnabledWhen
import tw.com.eltador.remote.extensions.setThrottledClick
import tw.com.eltador.remote.views.dialog.PlayerProgressDialog
import tw.com.eltador.remote.views.options.SettingsViewModel

@AndroidEntryPoint
class VoiceListFragment :
    Hilt_VoiceListFragment<FragmentVoiceListBinding>() {

    /**
     * Target `.nuo` path of the most recent play tap. It is set on an IO coroutine and read by the
     * callback both when a download starts and when it finishes, so a second tap during a download
     * changes where the rename goes.
     */
    private var voiceFile: File? = null
    /**
     * Sibling of `voiceFile` that receives the chunks. It is renamed to `voiceFile` only when the
     * received length equals the total.
     */
    private var tempFile: File? = null
    /**
     * `progressBar`, `progressText` and `progressDialog` exist together only while the download
     * dialog is shown, and they are all nulled together on completion or failure.
     */
    private var progressBar: ProgressBar? = null
    private var progressText: AppCompatTextView? = null
    private var progressDialog: AlertDialog? = null
    /**
     * Current playback track. The polling loop in `playPcmFile` keeps reading this field, so
     * clearing it in `stopPlayback` ends that loop.
     */
    private var audioTrack: AudioTrack? = null

    private var playerDialog: PlayerProgressDialog? = null
    private var handler: Handler? = null
    /**
     * Set when the device accepts a download, and cleared at completion or failure.
     * `showProgressDialog` refuses to open a dialog while it is false.
     */
    private var canShowProgress = false
    private val viewModel: SettingsViewModel by activityViewModels()

    private val formatter = SimpleDateFormat("yyyy-M-dd-H-m")

    override fun onViewCreatedInternal(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // A `what == 1` message carries a voice index in `arg1`. It is posted 2799 ms after a file
        // request and re-sends the request only if no download dialog has appeared by then.
        // `showProgressDialog` and the play button remove pending messages.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // 下載對話框未顯示時重新請求語音檔
                if (msg.what == 1) {
                    val id = msg.arg1
                    if (progressDialog == null) {
                        EltadorDevice.get()?.send(EltadorCommand.currentModel(viewModel.lastFwVersion).requestVoiceFile(id))
                    }
                }
            }
        }
        binding.toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
        setupRowLabels()

        // The callback is registered before the list request so the reply is not missed.
        EltadorDevice.get()?.addOnEventCallback(eventCallback)
        requestVoiceList()
    }

    private fun requestVoiceList() {
        EltadorDevice.get()?.send(EltadorCommand.currentModel(viewModel.lastFwVersion).requestVoiceList)
    }

    override fun onReleaseViews() {
    }

    private val converter = FileConverter()

    /**
     * Each row gets a fallback text and then a lookup key through `displayString`. There are
     * exactly six rows, matching the fixed indices used in `bindVoices`.
     */
    private fun setupRowLabels() {
        binding.row1.tvTitle.defaultText = "您好，我是玻妞"
        binding.row1.tvTitle.displayString("A3-201A01")
        binding.row2.tvTitle.defaultText = "開始清潔"
        binding.row2.tvTitle.displayString("A3-201A02")
        binding.row3.tvTitle.defaultText = "停止清潔"
        binding.row3.tvTitle.displayString("A3-201A03")
        binding.row4.tvTitle.defaultText = "清潔完成"
        binding.row4.tvTitle.displayString("A3-201A04")
        binding.row5.tvTitle.defaultText = "開啟噴水功能"
        binding.row5.tvTitle.displayString("A3-201A05")
        binding.row6.tvTitle.defaultText = "關閉噴水功能"
        binding.row6.tvTitle.displayString("A3-201A06")
    }

    /**
     * Device events may arrive off the main thread, so UI work here is moved onto Main through
     * `lifecycleScope`.
     */
    private val eventCallback = object : EltadorDataProcessor.SimpleOnEventCallback() {
        // Opened when a download is accepted, written once per chunk, and closed once the current
        // length reaches the total.
        private var outputStream: FileOutputStream? = null
        override fun onVoiceListResult(
            voiceList: List<Voice>,
            data: Result
        ) {
            super.onVoiceListResult(voiceList, data)
            // The voices are tagged with the MAC address before they are bound to rows.
            viewModel.applyMacAddressToVoices(voiceList)
            Logger.log("voice list result = $voiceList")

            lifecycleScope.launch(Dispatchers.Main) {
                bindVoices(voiceList)
            }
        }

        override fun onUnknownCommandReceived(data: Result) {
            super.onUnknownCommandReceived(data)
            // Only command code `"20030001"` is handled. It logs success and re-requests the list
            // so the rows show the device's new state.
            when (data.fetchCmd()) {
                "20030001" -> {
                    Logger.log("設定創意語音成功!")
                    requestVoiceList()
                }
            }
        }

        override fun onVoiceFileRequestResult(
            canDownload: Boolean,
            totalLength: Int,
            data: Result
        ) {
            // When `canDownload` is false, or no play tap has set `voiceFile`, nothing happens
            // here, and the delayed handler message may re-send the request.
            if (canDownload) {
                canShowProgress = true
                voiceFile?.let {
                    showProgressDialog()
                    // `replace` changes every occurrence of `".nuo"`, so `a.nuo` becomes
                    // `a.nuo.tmp` in the same directory.
                    tempFile = File(
                        it.parent,
                        it.name.replace(".nuo", ".nuo.tmp")
                    )
                    // Both files are registered for deletion when the VM exits.
                    it.deleteOnExit()
                    tempFile?.deleteOnExit()
                    tempFile?.createNewFile()
                    // A new `FileOutputStream` truncates any earlier temp content, so an
                    // interrupted download restarts from empty.
                    outputStream = FileOutputStream(tempFile)
                }
            }
        }

        override fun onFileDataReceived(
            dataIndex: Int,
            currentDataLength: Int,
            totalDataLength: Int,
            dataBytes: ByteArray,
            data: Result
        ) {
            // `UNDISPATCHED` runs the write and close immediately on the calling thread up to the
            // first suspension at `withContext`. This keeps chunks written in arrival order, and
            // the remainder resumes on IO.
            lifecycleScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
                try {
                    outputStream?.write(dataBytes)
                    // Chunks that arrive after the close would write to a closed stream and land
                    // in the outer `catch`.
                    if (totalDataLength <= currentDataLength) {
                        outputStream?.close()
                    }
                    Logger.log("接收檔案中....$currentDataLength / $totalDataLength")
                    withContext(Dispatchers.Main) {
                        progressBar?.max = totalDataLength
                        progressBar?.progress = currentDataLength
                        // For example, 512 of 2048 bytes gives `0.25 * 100 = 25`, shown as
                        // `"25%"`.
                        progressText?.text = "${(currentDataLength.toFloat() / totalDataLength * 100).toInt()}%"
                        if (totalDataLength <= currentDataLength) {
                            progressDialog?.dismiss()
                            progressDialog = null
                            progressBar = null
                            progressText = null
                            canShowProgress = false
                        }
                    }
                    // The rename and playback require exact equality, while the dismissal above
                    // uses `<=`. An overshooting total closes and dismisses but neither renames
                    // nor plays.
                    if (totalDataLength == currentDataLength) {
                        canShowProgress = false
                        // 可以命名檔案了
                        try {
                            if (tempFile != null && voiceFile != null) {
                                // `renameTo` reports failure through its Boolean result rather
                                // than by throwing.
                                tempFile!!.renameTo(voiceFile!!)
                                tempFile?.deleteOnExit()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // 直接播放聲音
                        convertToPcmAndPlay(voiceFile)
                    }
                } catch (e: Exception) {
                    // Any exception from writing, closing, UI updates or conversion resets the
                    // dialog state, so the next accepted download can open a fresh dialog.
                    e.printStackTrace()
                    progressDialog?.dismiss()
                    progressDialog = null
                    progressBar = null
                    progressText = null
                    canShowProgress = false
                }
            }
        }

        override fun onMotorStatusResult(enable: Boolean, success: Boolean, result: Result) {
            super.onMotorStatusResult(enable, success, result)
            Logger.log("onMotorStatusResult enable:$enable , success:$success")
        }

        override fun onOtaDone(result: Result) {
            super.onOtaDone(result)
            requestVoiceList()
        }
    }

    /**
     * A dialog opens only when none is showing and a download was accepted. Removing message 1
     * cancels the pending retry because the transfer has begun.
     */
    private fun showProgressDialog() {
        // 不允許顯示進度時不顯示
        if (progressDialog == null && canShowProgress) {
            handler?.removeMessages(1)

            // 沒有在載入,才顯示
            val mBuilder = AlertDialog.Builder(requireContext())
            mBuilder.setCancelable(false)
            mBuilder.setTitle(LocalizeManager.getWord("A3-200A01"))
            mBuilder.setView(R.layout.view_progressing)

            progressDialog = mBuilder.show()
            // The custom layout is inflated only once the dialog is shown, so its views are looked
            // up after `show()`.
            progressBar = progressDialog?.window?.decorView?.findViewById(R.id.progressBar)
            progressText = progressDialog?.window?.decorView?.findViewById(R.id.tvProgress)
        } else {
            Logger.log("showProgress on VoiceListFragment, progressDialog is null? $progressDialog" +
                ", canShowProgress: $canShowProgress")
        }
    }

    /**
     * The list must hold at least six voices, because shorter lists throw on the fixed indices.
     * Entries past the sixth are ignored.
     */
    private fun bindVoices(list: List<Voice>) {
        bindVoiceItem(0, binding.row1, list[0])
        bindVoiceItem(1, binding.row2, list[1])
        bindVoiceItem(2, binding.row3, list[2])
        bindVoiceItem(3, binding.row4, list[3])
        bindVoiceItem(4, binding.row5, list[4])
        bindVoiceItem(5, binding.row6, list[5])
    }

    private fun bindVoiceItem(
        index: Int,
        item: LayoutVoiceItemBinding,
        currentVoice: Voice
    ) {
        // Recording navigates with the row index as `voiceId`. When no local device is known, the
        // fixed fallback address is passed instead of a MAC.
        compositeDisposable.add(item.ivRecord.setThrottledClick {
            findNavController()
                .navigate(
                    VoiceListFragmentDirections.actionVoiceListFragmentToVoiceRecordFragment(
                        voiceId = index,
                        title = item.tvTitle.text.toString(),
                        macAddress = viewModel.currentLocalDevice?.macAddress ?: "00:00:00:00:00"
                    )
                )
        }!!)
        // The switch and the play button are enabled only for voices the device reports as
        // existing.
        item.switchView.setEnabledWhen {
            currentVoice.exist
        }

        item.btnPlay.setEnabledWhen {
            currentVoice.exist
        }

        // The checked state is set before this call replaces the listener.
        item.switchView.setChecked(currentVoice.enable)
        // The device encodes enable as 1 and disable as 2.
        item.switchView.setOnCheckedChangeListener { _, isChecked ->
            if (currentVoice.exist) {
                EltadorDevice.get()
                    ?.send(
                        EltadorCommand.currentModel(viewModel.lastFwVersion).setVoiceEnable(
                            index = index,
                            enable = if (isChecked) 1 else 2
                        )
                    )
            }
        }

        // A play tap cancels any retry, stops the current clip and opens the player dialog before
        // the file lookup runs on IO.
        compositeDisposable.add(item.btnPlay.setThrottledClick {
            handler?.removeMessages(1)
            stopPlayback() // 如果需要可以停止上一首，讓使用者切換另一首切到另一邊
            showPlayerDialog(item.tvTitle.text.toString())

            // 開始檢查
            lifecycleScope.launch(Dispatchers.IO) {
                // 先檢查有沒有voiceFile
                voiceFile = File(
                    requireContext().filesDir,
                    "${viewModel.currentLocalDevice?.macAddress?.replace(":", "-")}-$index-${currentVoice.year}-${currentVoice.month}-${currentVoice.date}-${currentVoice.hour}-${currentVoice.minutes}.nuo"
                )
                // With MAC `AA:BB:CC:DD:EE:FF` and index 2, the name starts `AA-BB-CC-DD-EE-FF-2-`
                // followed by the voice's time fields. With no device, that part reads `null`.
                val pcmFile = File(
                    requireContext().filesDir,
                    "${viewModel.currentLocalDevice?.macAddress?.replace(":", "-")}-$index-${currentVoice.year}-${currentVoice.month}-${currentVoice.date}-${currentVoice.hour}-${currentVoice.minutes}.pcm"
                )
                Logger.log("tempFile exist= ${voiceFile?.exists()}, path= ${voiceFile?.path}")
                Logger.log("pcmFile exist= ${pcmFile.exists()}, path= ${pcmFile.path}")
                // There are three outcomes. If neither file exists, the file is requested from the
                // device and a retry is scheduled. If the PCM file exists, it plays directly. If
                // only the `.nuo` file exists, it is converted first.
                if (voiceFile?.exists() == false &&
                    !pcmFile.exists()
                ) {
                    Logger.log("requestVoiceFile: $index")
                    EltadorDevice.get()?.send(
                        EltadorCommand.currentModel(viewModel.lastFwVersion).requestVoiceFile(index)
                    )

                    val message = Message.obtain()
                    message.what = 1
                    message.arg1 = index
                    // After 2799 ms the handler re-sends the request only if `progressDialog` is
                    // still null.
                    handler?.sendMessageDelayed(
                        message,
                        2799
                    )
                } else if (voiceFile?.exists() == true ||
                    pcmFile.exists()
                ) {
                    if (pcmFile.exists()) {
                        Logger.log("play file: $index")
                        playPcmFile(pcmFile)
                    } else {
                        launch(Dispatchers.IO) {
                            Logger.log("play file after convert: $index")
                            convertToPcmAndPlay(voiceFile)
                        }
                    }
                }
            }
        }!!)
    }

    /**
     * A new player dialog is created on each tap. Dismissing it clears the `progressDialog`
     * reference and stops playback.
     */
    private fun showPlayerDialog(name: String) {
        try {
            playerDialog = PlayerProgressDialog()
            playerDialog?.arguments = Bundle().apply {
                putString("title", "${LocalizeManager.getWord("A3-200A06")}:$name")
            }
            playerDialog?.setOnDismissListener {
                progressDialog = null
                stopPlayback()
            }
            playerDialog?.isCancelable = false
            playerDialog?.show(childFragmentManager, "PlayerProgressDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clearing `audioTrack` before stopping also ends the polling loop in `playPcmFile` on its
     * next check.
     */
    private fun stopPlayback() {
        try {
            // stop() is called only while the track is playing. Any track is then released and
            // its reference cleared.
            val track = audioTrack
            if (track != null) {
                audioTrack = null
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop()
                }
                track.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updatePlayerDialogProgress(progress: Long, totalTime: Long) {
        // Milliseconds are narrowed to `Int` for the dialog.
        playerDialog?.updateProgress(progress.toInt(), totalTime.toInt())
    }

    /**
     * Writes the PCM file into `filesDir` under the voice name with `".nuo"` replaced, so later
     * taps find it and skip conversion. A null input does nothing.
     */
    suspend fun convertToPcmAndPlay(inputFile: File?) {
        if (inputFile != null) {
            // 先轉完 pcm 再開播
            val outputFile = File(
                requireContext().filesDir,
                inputFile.name.replace(".nuo", ".pcm")
            )
            converter.convert(inputFile, outputFile)
            playPcmFile(outputFile)
        }
    }

    private fun playPcmFile(pcmFile: File) {
        // 16 kHz mono 16-bit audio takes 32000 bytes per second, so a 64000-byte file gives 2000
        // ms.
        val pcmAudioDurationMillis = (pcmFile.length() / (16000 * 2).toFloat()) * 1000
        Logger.log("afterRecordDone")

        // `MODE_STATIC` with a buffer equal to the file length holds the whole clip, which is
        // written once before `play()`.
        audioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC,
            16000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            pcmFile.length().toInt(),
            AudioTrack.MODE_STATIC
        )
        val fis = FileInputStream(pcmFile)
        val bytes = fis.readBytes()
        fis.close()

        audioTrack?.write(bytes, 0, bytes.size)
        audioTrack?.play()

        // The dialog is updated only when the whole elapsed second changes, not on every loop
        // pass.
        var lastPlayingSecond = 0

        lifecycleScope.launch(
            Dispatchers.Default
        ) {
            val playbackStartTime = System.currentTimeMillis()

            // Progress is measured by wall-clock time since `play()`, not by the track's playback
            // head. The loop polls until the track stops or the field is cleared.
            while (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
                val playedMillis = System.currentTimeMillis() - playbackStartTime
                withContext(Dispatchers.Main) {
                    if ((playedMillis / 1000).toInt() != lastPlayingSecond) {
                        updatePlayerDialogProgress(playedMillis, pcmAudioDurationMillis.toLong())
                        lastPlayingSecond = (playedMillis / 1000).toInt()
                        Logger.log("progressing = $playedMillis, total= $pcmAudioDurationMillis")
                    }
                }

                // Once the elapsed time reaches the computed duration (2000 ms in the example
                // above), the progress is forced to full and the track is stopped, which ends the
                // loop.
                if (playedMillis.toFloat() >= pcmAudioDurationMillis) {
                    updatePlayerDialogProgress(
                        pcmAudioDurationMillis.toLong(),
                        pcmAudioDurationMillis.toLong()
                    )
                    audioTrack?.stop()
                }
            }
        }
        Logger.log("Play audio")
    }

    /**
     * The callback is unregistered so device events no longer reach this fragment's views, and any
     * playing track is released.
     */
    override fun onDestroy() {
        EltadorDevice.get()?.unregisterOnEventCallback(eventCallback)
        stopPlayback()
        super.onDestroy()
    }
}
