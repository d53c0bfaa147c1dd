/*
 * Cancel entry that clears the activity's scan dialog reference and reports the selection handled.
 */
package tw.com.eltador.remote.views.remote

import ui.dialog.MenuEntry

internal class ClearDialogAction(
    private val callback: RemoteEventCallback,
) : MenuEntry() {
    override fun onSelected(): Boolean {
        callback.activity.setScanDisposable(null)
        return true
    }
}
