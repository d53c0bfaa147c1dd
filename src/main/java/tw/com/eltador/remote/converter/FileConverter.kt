package tw.com.eltador.remote.converter

import com.dalrino.nuoneex.MainActivity
import java.io.File
import tw.com.eltador.remote.Logger

/** Decodes a .nuo voice from the robot into 16-bit mono PCM. */
class FileConverter {
    /** Leaves no outFile when the conversion fails (logged). */
    fun convert(inFile: File, outFile: File) {
        // Deleted first, so a failed decode never leaves an older output behind.
        outFile.delete()
        try {
            decode(inFile, outFile)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    private fun decode(inFile: File, outFile: File) {
        val nuo = inFile.readBytes()
        // Bytes 8-9 (little endian) are the bits of a frame after the 12-byte header; each frame
        // decodes to 320 samples, 640 bytes.
        val bytesPerFrame = ((nuo[9].toInt() and 0xff) * 256 + (nuo[8].toInt() and 0xff)) / 8
        // A trailing partial frame is dropped. With 160 bits, a frame is 20 bytes, so a 1012-byte
        // file holds 50 frames, or 32000 PCM bytes.
        val frames = (nuo.size - HEADER) / bytesPerFrame
        val pcm = ByteArray(frames * SAMPLES_PER_FRAME * 2)
        val length = MainActivity().DecodeFile(nuo, nuo.size, pcm)
        check(length == pcm.size) { "DecodeFile gave $length bytes, ${pcm.size} expected" }
        outFile.writeBytes(pcm)
    }

    companion object {
        private const val HEADER = 12
        private const val SAMPLES_PER_FRAME = 320
    }
}
