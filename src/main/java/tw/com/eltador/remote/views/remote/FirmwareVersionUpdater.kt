/*
 * Applies a reported firmware version: it stores the version and decodes a voice version from
 * EltadorNewResult payloads. It then either shows a single settings prompt or starts the firmware
 * update check.
 */
package tw.com.eltador.remote.views.remote

import androidx.appcompat.app.AlertDialog
import com.eltador.remote.cloudlang.LocalizeManager
import tw.com.eltador.remote.EltadorApplication
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.core.EltadorNewResult
import tw.com.eltador.remote.core.ResultParser

internal class FirmwareVersionUpdater(
    private val callback: RemoteEventCallback,
    private val version: String,
    private val result: ResultParser.Result,
) : Runnable {
    override fun run() {
        val activity = callback.activity
        Logger.info("FirmworkVersion found: ${this.version}")
        // The version is stored before any decoding. For new results, each two hex digits become
        // one byte, so a 10-digit payload yields 5 bytes. Case does not matter, and a null payload
        // counts as empty. The UTF-8 text is split on newlines and the element at index 2 is kept.
        activity.getViewModelOf().setFirmwareVersion(
            version = this.version
        )
        // Only EltadorNewResult carries the voice version; other results leave it unchanged.
        if (this.result is EltadorNewResult) {
            // The payload is hex text; its third decoded line is used
            activity.getViewModelOf().setVoiceVersion(
                voiceVersion = this.result.fetchDataPayload().orEmpty()
                    .chunked(2)
                    .map { it.uppercase().toInt(radix = 16).toByte() }
                    .toByteArray().decodeToString()
                    .split("\n")[2]
            )
        }
        // A version starting with "B" prompts only in the foreground; every other case runs the
        // update check.
        if (EltadorApplication.getInstance().isForeground() && this.version.startsWith("B")) {
            // The dialog is kept on the callback, so a repeated report adds no second dialog while
            // one is showing; a dismissed dialog is replaced.
            val currentDialog = callback.dialog
            if (currentDialog == null || currentDialog.isShowing.not()) {
                val str = LocalizeManager.getString(
                    "A301A02"
                )
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setMessage(str)
                // The positive button opens settings with forceUpdate through
                // ConfirmClickListener.
                dialogBuilder.setPositiveButton(
                    LocalizeManager.getString(
                        "A100T08"
                    ),
                    ConfirmClickListener(
                        activity = activity
                    )
                )
                callback.dialog = dialogBuilder.show()
            }
        } else {
            activity.checkFirmwareUpdateOf()
        }
    }
}
