package tw.com.eltador.remote.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import tw.com.eltador.remote.Logger

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into a file, up to 10 s. record blocks until
 * stop is called or the time is up, then reports the file and its length in milliseconds.
 */
class AudioRecorder(context: Context) {
    interface Listener {
        fun onRecordDone(recordedFile: File, duration: Long)
        fun onRecordProgressChanged(progress: Long, total: Long)
    }

    private var listener: Listener? = null
    private var audioRecord: AudioRecord? = null
    private var bufferSize = 0

    /**
     * Volatile lets a stop called on another thread end the loop in record.
     */
    @Volatile
    private var recording = false

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getListener(): Listener? = listener

    fun isRecording(): Boolean = recording

    /** Needs the RECORD_AUDIO permission, which the callers ask for first. */
    @SuppressLint("MissingPermission")
    fun prepare() {
        // Any earlier recorder is released before it is replaced, so it is not left open.
        audioRecord?.release()
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
    }

    fun record(file: File) {
        // The recorder is released after each recording, so a later one prepares a new one.
        if (audioRecord == null) prepare()
        val record = audioRecord ?: return
        val buffer = ByteArray(bufferSize)
        // 2 bytes a sample: the bytes of 10 s.
        val maxBytes = SAMPLE_RATE * 2 * DURATION_MAX / 1000
        var written = 0L
        recording = true
        try {
            record.startRecording()
            FileOutputStream(file).use { out ->
                while (recording && written < maxBytes) {
                    // Each read is capped at what is left of the limit, so the file never passes
                    // 10 s: 16000 × 2 × 10 / 1000 = 320000 bytes.
                    val read = record.read(buffer, 0, minOf(bufferSize.toLong(), maxBytes - written).toInt())
                    // A negative count is an AudioRecord error code; it ends the recording with
                    // what was written so far.
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    written += read
                    listener?.onRecordProgressChanged(toMillis(written), DURATION_MAX)
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        } finally {
            recording = false
            if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
            record.release()
            if (audioRecord === record) audioRecord = null
        }
        // This is reported even after a failure, with the length actually written, which may be 0.
        listener?.onRecordDone(file, toMillis(written))
    }

    fun stop() {
        // Only the flag is cleared; record sees it after its current read and finishes the file
        // there.
        recording = false
    }

    /**
     * Bytes become milliseconds at 32000 bytes a second, so 16000 bytes give 500 ms.
     */
    private fun toMillis(bytes: Long): Long = bytes * 1000 / (SAMPLE_RATE * 2)

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val DURATION_MAX = 10_000L
    }
}
