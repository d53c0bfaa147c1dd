/*
 * Turns a warning code into either a connect popup or a notification. The code picks the title,
 * message and confirm action, while cancel always clears the dialog reference. In the foreground
 * the result is also handed to the activity.
 */
package tw.com.eltador.remote.views.remote

import com.eltador.remote.cloudlang.LocalizeManager
import tw.com.eltador.remote.EltadorApplication
import tw.com.eltador.remote.core.ResultParser
import ui.dialog.AlertPopup

/**
 * Shows a warning popup for codes "02" and "03"; any other code gets an empty title and message.
 */
internal class WarningRunnable(
    private val callback: RemoteEventCallback,
    private val code: String,
    private val result: ResultParser.Result,
) : Runnable {
    override fun run() {
        val activity = callback.activity

        val onCancel = WarningCancelAction(callback)

        val message: String
        // title is a var that defaults to empty because only codes "02" and "03" set it; message
        // is assigned on every branch.
        var title = ""
        if (code == "02") {
            message = LocalizeManager.getString("A100T10")
            title = LocalizeManager.getString("A100T14")
        } else if (code == "03") {
            message = LocalizeManager.getString("A100T11")
            title = LocalizeManager.getString("A100T14")
        } else {
            message = ""
        }
        // Each confirm action clears the connect dialog reference; only the "03" action also sends
        // a protocol string first.
        val onConfirmInDialog = if (code == "02") {
            WarningDismissAction(callback)
        } else if (code == "03") {
            WarningConfirmAction(callback)
        } else {
            DismissDialogAction2(callback)
        }
        if (EltadorApplication.getInstance().isForeground()) {
            // handleResult runs on every foreground warning, even when a popup is already stored
            // and no new one is built.
            activity.handleResult(
                result = result
            )
            // A stored connect popup blocks new ones until one of its actions clears it.
            if (activity.getConnectDisposable() == null) {
                val dialog = AlertPopup(activity).apply {
                    setCancelEntry(
                        WarningAction(
                            onCancel = onCancel
                        )
                    )
                    setContent(
                        title,
                        message,
                        LabelledWarningAction(
                            onConfirm = onConfirmInDialog,
                            confirm = LocalizeManager.getString("A100T08")
                        ),
                        null
                    )
                }
                activity.setConnectDisposable(dialog)
                activity.getConnectDisposable()?.show()
            }
        } else {
            activity.showNotificationOf(title, message, result.fetchRawData())
        }
    }
}
