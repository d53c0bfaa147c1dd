/*
 * Packs the progress, player and record dialogs' arguments into Bundles and reads them back under
 * matching keys. Reading is lenient: a missing string becomes empty, a missing Boolean false and a
 * missing Int 0, so fromBundle does not throw on absent keys.
 */
package tw.com.eltador.remote.views.dialog

import android.os.Bundle

// The dialogs' arguments, written as Navigation's Safe Args plugin would make them.

data class ProgressDialogArgs(val message: String, val showButtons: Boolean) {
    fun toBundle() = Bundle().apply {
        putString("message", message)
        putBoolean("showButtons", showButtons)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ProgressDialogArgs(bundle.getString("message") ?: "", bundle.getBoolean("showButtons"))
    }
}

data class PlayerDialogArgs(val title: String) {
    fun toBundle() = Bundle().apply { putString("title", title) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = PlayerDialogArgs(bundle.getString("title") ?: "")
    }
}

/**
 * VoiceListFragmentDirections builds these args from the MAC address, voice id and title it is
 * given.
 */
data class RecordDialogArgs(val macAddress: String, val voiceId: Int, val title: String) {
    fun toBundle() = Bundle().apply {
        putString("macAddress", macAddress)
        putInt("voiceId", voiceId)
        putString("title", title)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            RecordDialogArgs(bundle.getString("macAddress") ?: "", bundle.getInt("voiceId"), bundle.getString("title") ?: "")
    }
}
