/*
 * Writes every message to Android's Log under the one tag "Eltador". log and info both go to info
 * level, d forwards to debug, and logException forwards to error.
 */
package tw.com.eltador.remote

import android.util.Log

/** The app's log, under one tag. */
object Logger {
    private const val TAG = "Eltador"

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun d(message: String) = debug(message)

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun verbose(message: String) {
        Log.v(TAG, message)
    }

    @JvmStatic
    fun error(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }

    @JvmStatic
    fun logException(exception: Exception) = error(exception)
}
