/*
 * Labelled menu entry that runs the given onConfirm callback and reports the selection handled.
 */
package tw.com.eltador.remote.views.remote

import ui.dialog.MenuEntry

internal class LabelledWarningAction(
    private val onConfirm: () -> Unit,
    confirm: String,
) : MenuEntry(
    confirm
) {
    override fun onSelected(): Boolean {
        onConfirm()
        return true
    }
}
