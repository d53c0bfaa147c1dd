/*
 * Labelled confirm entry that sends a fixed protocol string, then clears the scan dialog
 * reference, and reports the selection handled.
 */
package tw.com.eltador.remote.views.remote

import ui.dialog.MenuEntry

internal class ConfirmDialogAction(
    private val callback: RemoteEventCallback,
    confirm: String,
) : MenuEntry(
    confirm
) {
    override fun onSelected(): Boolean {
        callback.activity.sendProtocol("53060000004510")
        callback.activity.setScanDisposable(null)
        return true
    }
}
