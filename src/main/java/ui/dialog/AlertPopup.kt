package ui.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** A popup with a title, a message and one or two choices; cancelling it runs the cancel entry. */
class AlertPopup(private val activity: Activity) {
    private var cancelEntry: MenuEntry? = null
    private var dialog: AlertDialog? = null

    fun setCancelEntry(entry: MenuEntry) {
        cancelEntry = entry
    }

    fun setContent(title: String, message: String, positive: MenuEntry, negative: MenuEntry?) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive.label) { _, _ -> positive.onSelected() }
            .setOnCancelListener { cancelEntry?.onSelected() }
        negative?.let { entry -> builder.setNegativeButton(entry.label) { _, _ -> entry.onSelected() } }
        dialog = builder.create()
    }

    fun show() {
        dialog?.show()
    }
}
