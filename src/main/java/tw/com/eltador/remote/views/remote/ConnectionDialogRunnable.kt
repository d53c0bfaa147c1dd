/*
 * Shows a connection alert for a parse result. In the foreground it builds a single scan popup
 * whose confirm and cancel entries both clear it again. In the background it posts a notification
 * instead.
 */
package tw.com.eltador.remote.views.remote

import com.eltador.remote.cloudlang.LocalizeManager
import tw.com.eltador.remote.EltadorApplication
import tw.com.eltador.remote.core.ResultParser
import ui.dialog.AlertPopup

internal class ConnectionDialogRunnable(
    private val callback: RemoteEventCallback,
    private val result: ResultParser.Result,
) : Runnable {
    override fun run() {
        val message = LocalizeManager.getString("A100T07")
        val title = LocalizeManager.getString("A100T15")
        val activity = callback.activity
        if (EltadorApplication.getInstance().isForeground()) {
            // The scan dialog slot acts as a guard: while a popup is stored there, later runs show
            // nothing until one of its entries clears it.
            if (activity.getScanDisposable() == null) {
                val dialog = AlertPopup(activity).apply {
                    setCancelEntry(
                        ClearDialogAction(
                            callback = callback,
                        )
                    )
                    setContent(
                        title,
                        message,
                        ConfirmDialogAction(
                            callback = callback,
                            confirm = LocalizeManager.getString("A100T08")
                        ),
                        null
                    )
                }
                activity.setScanDisposable(dialog)
                activity.getScanDisposable()?.show()
            }
        } else {
            // The background path sends the same title and message, along with the result's raw
            // data.
            activity.showNotificationOf(title, message, result.fetchRawData())
        }
    }

}
