/*
 * Confirm action for code "03": sends a fixed protocol string, then clears the connect dialog
 * reference.
 */
package tw.com.eltador.remote.views.remote

internal class WarningConfirmAction(
    private val callback: RemoteEventCallback,
) : () -> Unit {
    fun confirmAndDismiss() {
        callback.activity.sendProtocol(
            protocol = "53060000004510"
        )
        callback.activity.setConnectDisposable(connectDisposable = null)
    }

    override fun invoke() {
        confirmAndDismiss()
    }

}
