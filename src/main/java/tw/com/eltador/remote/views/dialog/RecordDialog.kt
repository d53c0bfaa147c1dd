/*
 * Lets the user record a short voice clip, play it back, and send a converted copy to the
 * connected device, all inside one dialog fragment. Tapping the record image toggles
 * AudioRecorder, whose listener callbacks drive the progress bar and time text, while
 * RecordHandler runs a frame animation on the main looper. Confirming converts the saved PCM file,
 * shows a non-cancelable progress dialog and hands the converted file to EltadorDevice, whose
 * progress and stop callbacks update that dialog. A repeating ten-second check shows an error if
 * the upload bar stops moving, and the OTA-done event closes everything.
 */
package tw.com.eltador.remote.views.dialog

import android.Manifest
import android.content.Context
import android.content.DialogInterface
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
import androidx.lifecycle.lifecycleScope
import com.eltador.remote.cloudlang.LocalizeManager
import com.jakewharton.rxbinding3.view.clicks
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.eltador.databinding.DialogVoiceBinding
import tw.com.eltador.remote.BaseDialogFragment
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.R
import tw.com.eltador.remote.converter.AudioConverter
import tw.com.eltador.remote.core.EltadorDataProcessor
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.core.OtaHandler
import tw.com.eltador.remote.core.ResultParser
import tw.com.eltador.remote.dialog.DialogHelper
import tw.com.eltador.remote.recorder.AudioRecorder
import tw.com.eltador.remote.util.TextViewHelper

class RecordDialog : BaseDialogFragment<DialogVoiceBinding>(), AudioRecorder.Listener, OtaHandler.OnProgressChangeListener {
    /**
     * Runs on the main looper so both message kinds can touch views: ACTION_ANIMATION steps the
     * record image, and ACTION_OTA_PROGRESS watches the upload for stalls.
     */
    private inner class RecordHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                ACTION_ANIMATION -> {

                    // Frames cycle from 0 through LAST_ANIMATION_INDEX, 75 frames in all, then
                    // wrap back to 0.
                    imageIndex++
                    if (imageIndex > LAST_ANIMATION_INDEX) {
                        imageIndex = 0
                    }
                    Logger.debug("update img $imageIndex, isRecording= ${recorder.isRecording()}")
                    try {
                        binding.ivRecord.setBackgroundResource(getAnimationRes(imageIndex))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Reposts itself every 16 ms only while recording, so the loop ends on its own
                    // once the recorder stops.
                    if (recorder.isRecording()) {
                        sendEmptyMessageDelayed(ACTION_ANIMATION, 16L)
                    }
                }

                ACTION_OTA_PROGRESS -> {
                    // Compares the bar now with the value saved at the previous check; if
                    // unchanged, the upload counts as stalled and rescheduling stops. A bar still
                    // at 0 on the first check equals the initial progressValue of 0 and raises the
                    // error.
                    val previousValue = progressValue
                    if (previousValue == progressBar?.progress) {
                        showErrorDialog()
                    } else {
                        progressValue = progressBar?.progress ?: 0
                        sendEmptyMessageDelayed(
                            ACTION_OTA_PROGRESS,
                            PROGRESS_TIMEOUT
                        )
                    }
                }
            }
        }
    }

    private val timeFormat = DecimalFormat("00")
    private lateinit var recorder: AudioRecorder

    private var imageIndex = 0

    private val audioConverter = AudioConverter()

    private val dateFormat = SimpleDateFormat("yyyy-M-d-H-m")

    private val handler = RecordHandler()

    private var otaCompleted: Boolean = false

    /**
     * Supplies macAddress, voiceId and title; lazy so requireArguments() runs only on first use.
     */
    private val args by lazy {
        RecordDialogArgs.fromBundle(requireArguments())
    }

    /**
     * Bar value seen at the previous stall check, compared with the live bar on the next one.
     */
    private var progressValue = 0

    /**
     * Latest recording, used by the voice-test and confirm buttons; null until a recording
     * finishes.
     */
    private var recordFile: File? = null
    private lateinit var rxPermission: RxPermissions

    /**
     * Shows the progress dialog, then works on the IO dispatcher. If EltadorDevice.get() returns
     * null nothing is sent, so the dialog stays until the stall check shows the error.
     */
    private fun convertToNuo(input: File, output: File) {
        showProgressDialog()
        lifecycleScope.launch(Dispatchers.IO) {
            audioConverter.convert(SAMPLE_RATE, input, output)
            Logger.debug("${output.path} is exist? ${output.exists()}")
            val eltadorDevice = EltadorDevice.get()
            eltadorDevice?.let {
                eltadorDevice.addOnProgressChangedListener(this@RecordDialog)
                val parent = requireContext().filesDir
                // The PCM file gets a fresh name from the MAC address with colons turned into
                // dashes, the voice id and a minute-resolution timestamp, and recordFile follows
                // it so playback still finds the file.
                val inputFile = File(parent, (args.macAddress.replace(":", "-") + "-" + args.voiceId + "-" + dateFormat.format(
                    System.currentTimeMillis()
                ) + ".pcm"))
                input.renameTo(inputFile)
                Logger.debug("Rename to ${inputFile.name}, exist? ${inputFile.exists()}")
                recordFile = inputFile
                // The listener is registered before sending so progress from this upload reaches
                // onProgressChanged.
                eltadorDevice.sendVoiceFile(output, args.voiceId)
            }
        }
    }

    /**
     * Clearing the view references turns later onProgressChanged calls into no-ops.
     */
    private fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
        progressBar = null
        progressText = null
    }

    /**
     * Its button only hides the progress dialog; the record dialog stays open. Exceptions, such as
     * requireContext() throwing when detached, are caught and printed.
     */
    private fun showErrorDialog() {
        try {
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage(LocalizeManager.getString("A3-100A06"))
            builder.setPositiveButton(
                LocalizeManager.getString("A100T08")
            ) { _, _ -> hideProgressDialog() }
            builder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resolves a frame by name, so index 7 gives creative_voice_animation_07; getIdentifier
     * returns 0 when no such drawable exists.
     */
    private fun getAnimationRes(i:Int): Int {
        val drawableName = String.format("creative_voice_animation_%02d", i)
        return drawableName.bindDrawableIdByResName(requireContext())
    }

    fun String.bindDrawableIdByResName(context: Context): Int {
        return context.resources.getIdentifier(this, "drawable", context.packageName)
    }

    /**
     * Plays the raw file as 16 kHz mono 16-bit PCM from a static buffer sized to the whole file.
     */
    private fun playFile(file: File) {
        Logger.debug("afterRecordDone")
        val aTrack = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, file.length().toInt(), AudioTrack.MODE_STATIC)
        val bytes = file.inputStream().readBytes()
        aTrack.write(bytes, 0, bytes.size)
        aTrack.play()
        // Polls on the Default dispatcher, posting elapsed milliseconds to the bar and time text
        // on Main, and stops the track once elapsed time reaches the bar's max, which onRecordDone
        // set to the recorded duration; the track is released after playing ends.
        lifecycleScope.launch(Dispatchers.Default) {
            val start = System.currentTimeMillis()
            while (aTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                val progressing = System.currentTimeMillis() - start
                this.launch(Dispatchers.Main) {
                    binding.progress.progress = progressing.toInt()
                    updateTimeText(progressing)
                }
                Logger.debug("progressing = $progressing")
                if (progressing >= binding.progress.max) {
                    aTrack.stop()
                }
            }
            aTrack.release()
        }
        Logger.debug("Play audio")
    }

    /**
     * Attaches this dialog as listener before prepare(), the same pairing the click handler uses
     * on the no-permission path.
     */
    private fun initRecorder() {
        recorder = AudioRecorder(requireContext())
        recorder.setListener(this@RecordDialog)
        recorder.prepare()
    }

    /**
     * Progress dialog and its bar and label, set by showProgressDialog and cleared by
     * hideProgressDialog.
     */
    private var progressDialog: AlertDialog? =null
    private var progressBar: ProgressBar? = null
    private var progressText: AppCompatTextView? = null

    private fun showProgressDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setCancelable(false)
        builder.setMessage(LocalizeManager.getString("A3-100A04"))
        builder.setView(R.layout.view_progressing)
        progressDialog = builder.show()
        progressBar = progressDialog?.window?.decorView?.findViewById(R.id.progressBar)
        progressText = progressDialog?.window?.decorView?.findViewById(R.id.tvProgress)
        // Starts the ten-second stall check only if none is pending, so repeated confirms don't
        // stack checks.
        if (!handler.hasMessages(ACTION_OTA_PROGRESS)) {
            handler.sendEmptyMessageDelayed(ACTION_OTA_PROGRESS, PROGRESS_TIMEOUT)
        }
    }

    /**
     * Confirm stays disabled while recording until onRecordDone re-enables it.
     */
    private fun startRecord() {
        binding.btnConfirm.isEnabled = false
        binding.ivConfirm.isEnabled = false
        TextViewHelper.show(binding.tvProgress)
        updateTimeText(0)
        TextViewHelper.hide(binding.btnVoiceTest)
        // The bar counts milliseconds up to AUDIO_DURATION_MAX until the recorder reports its own
        // total.
        binding.progress.max = AUDIO_DURATION_MAX.toInt()
        binding.progress.progress = 0
        // Recording runs on the IO dispatcher; the file name follows the same pattern used when
        // renaming in convertToNuo.
        lifecycleScope.launch(Dispatchers.IO) {
            recorder.record(
                File(
                    requireContext().filesDir,
                    args.macAddress.replace(":", "-") + "-" + args.voiceId + "-" + dateFormat.format(
                        System.currentTimeMillis()
                    ) + ".pcm"
                )
            )
        }
    }

    private fun stopRecord() {
        recorder.stop()
    }

    /**
     * Splits milliseconds into two-digit minutes and seconds, dropping the remainder; 75,500 gives
     * 01:15.
     */
    private fun updateTimeText(milliseconds: Long) {
        val min = milliseconds / 60_000
        val sec = (milliseconds - min * 60_000) / 1000
        binding.tvProgress.text = "${timeFormat.format(min)}:${timeFormat.format(sec)}"
    }


    override fun onRecordDone(recordedFile: File, duration: Long) {
        // 錄音完成回傳執行時間(毫秒)
        lifecycleScope.launch(Dispatchers.Main) {
            binding.btnConfirm.isEnabled = true
            binding.btnCancel.isEnabled = true
            binding.ivConfirm.isEnabled = true
            binding.ivCancel.isEnabled = true
            binding.ivRecord.setBackgroundResource(R.drawable.btn_creative_voice_normal)
            // Setting both max and progress to the duration shows a full bar and gives playFile
            // its stop point.
            binding.progress.max = duration.toInt()
            binding.progress.progress = duration.toInt()
            TextViewHelper.show(binding.btnVoiceTest)
            recordFile = recordedFile
        }
    }

    /**
     * Posts to Main before touching views; progress is in milliseconds, as updateTimeText treats
     * it.
     */
    override fun onRecordProgressChanged(progress: Long, total: Long) {
        lifecycleScope.launch(Dispatchers.Main) {
            binding.progress.max = total.toInt()
            binding.progress.progress = progress.toInt()
            updateTimeText(progress)
        }
    }

    /**
     * Registers for device events, then asks for RECORD_AUDIO; the record and voice-test handlers
     * are wired only once the permission answer arrives.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        isCancelable = false
        EltadorDevice.get()?.addOnEventCallback(eventCallback)
        rxPermission = RxPermissions(this)
        rxPermission.request(Manifest.permission.RECORD_AUDIO)
            .subscribe { granted ->
                if (granted) {
                    initRecorder()
                } else {
                    // Without permission the recorder is still created, with no listener, so the
                    // lateinit field is set for the cancel button's isRecording() check.
                    recorder = AudioRecorder(requireContext())
                }
                // Each tap re-checks the permission; a recorder created without permission gets
                // its listener and prepare() on the first granted tap.
                binding.ivRecord.clicks().compose(rxPermission.ensure(Manifest.permission.RECORD_AUDIO)).subscribe { isGranted ->
                    if (isGranted) {
                        if (recorder.getListener() == null) {
                            recorder.setListener(this@RecordDialog)
                            recorder.prepare()
                        }
                        // A tap toggles: start the animation and recording, or stop both and reset
                        // the image to frame 0.
                        if (!recorder.isRecording()) {
                            handler.sendEmptyMessageDelayed(ACTION_ANIMATION, 16L)
                            startRecord()
                        } else {
                            handler.removeMessages(ACTION_ANIMATION)
                            imageIndex = 0
                            binding.ivRecord.setBackgroundResource(getAnimationRes(imageIndex))
                            stopRecord()
                        }
                    } else {
                        DialogHelper.showDialog(requireContext(), "A3-200A05", false, { dialog, i -> })
                    }
                }
                binding.btnVoiceTest.setOnClickListener {
                    recordFile?.run {
                        playFile(this)
                    }
                }
            }

        // Stops an active recording before dismissing so the recorder is not left running.
        binding.btnCancel.setOnClickListener {
            if (recorder.isRecording()) {
                stopRecord()
            }
            this.dismiss()
        }
        binding.btnConfirm.setOnClickListener {
            recordFile?.run {
                if (exists()) {
                    // The converted output has one fixed name per voice id.
                    val nuoFile = File(requireContext().filesDir, "UserNuoRecord_${args.voiceId}.nuo")
                    convertToNuo(this, nuoFile)
                }
            }
        }
        binding.tvTitle.append(args.title)
        binding.ivConfirm.isEnabled = false
    }

    /**
     * Handles the upload-finished event: stops stall checks, removes the progress listener, hides
     * the progress dialog and shows a non-cancelable notice whose button closes this dialog.
     */
    private val eventCallback = object : EltadorDataProcessor.SimpleOnEventCallback() {

        override fun onOtaDone(result: ResultParser.Result) {
            otaCompleted = false
            handler.removeMessages(ACTION_OTA_PROGRESS)
            lifecycleScope.launch(Dispatchers.Main) {
                EltadorDevice.get()?.removeOnProgressChangedListener(this@RecordDialog)
                hideProgressDialog()
                val buildier = AlertDialog.Builder(requireContext())
                buildier.setMessage(LocalizeManager.getString("A3-100A05"))
                buildier.setCancelable(false)
                buildier.setPositiveButton(
                    LocalizeManager.getString("A100T08")
                ) { dialog, i -> dismiss() }
                buildier.show()
            }
        }
    }

    /**
     * Unregisters the event callback added in onViewReady.
     */
    override fun onDismiss(dialog: DialogInterface) {
        EltadorDevice.get()?.unregisterOnEventCallback(eventCallback)
        super.onDismiss(dialog)
    }

    /**
     * Shows progress as a whole percentage, so 30 of 120 gives 25%; progress above total resets to
     * 0%.
     */
    override fun onProgressChanged(progress: Long, total: Long) {
        Logger.debug("RecordDialog onProgressChanged progress: $progress, total: $total")
        progressBar?.max = total.toInt()
        if (total >= progress) {
            progressBar?.progress = progress.toInt()
            progressText?.text = "${(progress.toFloat() / total.toFloat() * 100).toInt()}%"
        } else {
            progressBar?.progress = 0
            progressText?.text = "0%"
        }
    }

    /**
     * A stopped upload shows the same error dialog as a stall.
     */
    override fun onProgressStop(reason: Int) {
        showErrorDialog()
    }

    override fun initObservers() {}

    companion object {
        /**
         * Last frame index, stall interval in ms, PCM sample rate and maximum recording length in
         * ms.
         */
        private const val LAST_ANIMATION_INDEX = 74
        private const val ACTION_ANIMATION = 1

        private const val ACTION_OTA_PROGRESS = 2
        private const val PROGRESS_TIMEOUT = 10_000L

        private const val SAMPLE_RATE = 16000
        private const val AUDIO_DURATION_MAX = 10_000L
    }

}
