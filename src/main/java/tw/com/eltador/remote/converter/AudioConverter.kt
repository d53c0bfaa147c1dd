package tw.com.eltador.remote.converter

import com.dalrino.nuoneex.MainActivity
import java.io.File
import tw.com.eltador.remote.Logger

/** Encodes a recording (16-bit mono PCM, or a WAV file of it) into the robot's .nuo voice format. */
class AudioConverter {
    /** Leaves no outFile when the conversion fails (logged). */
    fun convert(sampleRate: Int, inFile: File, outFile: File) {
        // Deleted first so a failed run leaves no stale file from an earlier one.
        outFile.delete()
        try {
            encode(sampleRate, inFile, outFile)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    private fun encode(sampleRate: Int, inFile: File, outFile: File) {
        var pcm = inFile.readBytes()
        // A WAV file's 44-byte header is not audio.
        if (pcm.size >= WAV_HEADER && String(pcm, 0, 4, Charsets.US_ASCII) == "RIFF") {
            pcm = pcm.copyOfRange(WAV_HEADER, pcm.size)
        }
        // A 12-byte header, then 40 bytes for each started frame of 320 samples.
        val frames = (pcm.size / 2 + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME
        val nuo = ByteArray(HEADER + frames * BYTES_PER_FRAME)
        // pcm.size counts bytes; 320 bits per frame are the 40 BYTES_PER_FRAME times 8.
        val length = MainActivity().EncodeFile(pcm, pcm.size, BITS_PER_FRAME, nuo, sampleRate)
        // Any other length throws before writing, which convert logs, leaving no outFile.
        check(length == nuo.size) { "EncodeFile gave $length bytes, ${nuo.size} expected" }
        outFile.writeBytes(nuo)
    }

    companion object {
        private const val WAV_HEADER = 44
        private const val HEADER = 12
        private const val SAMPLES_PER_FRAME = 320
        private const val BITS_PER_FRAME: Short = 320
        private const val BYTES_PER_FRAME = 40
    }
}
