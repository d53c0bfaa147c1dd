package com.eltador.remote.cloudlang

import java.io.File
import java.io.InputStream

/** Reads and writes the cloud-text files as UTF-8. */
object TextFiles {

    /** The file's text, or null when it can't be read. */
    fun readText(file: File): String? = try {
        // Any failure, such as a missing file, a denied read or bad input, gives null instead of
        // throwing.
        file.readText(Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    /** Writes the stream to the file, replacing it, and closes the stream. */
    fun copyToFile(input: InputStream, file: File) {
        // Both streams close even when opening the file or copying throws. An existing file is
        // truncated first.
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
    }
}

/** The file's text as UTF-8, or null when it can't be read. */
fun File.readContent(): String? = TextFiles.readText(this)
