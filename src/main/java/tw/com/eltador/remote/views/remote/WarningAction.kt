/*
 * Unlabelled cancel entry that runs the given onCancel callback and reports the selection handled.
 */
package tw.com.eltador.remote.views.remote

import ui.dialog.MenuEntry

internal class WarningAction(
    private val onCancel: () -> Unit,
) : MenuEntry() {
    override fun onSelected(): Boolean {
        onCancel()
        return true
    }
}
