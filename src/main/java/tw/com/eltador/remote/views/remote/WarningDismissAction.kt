/*
 * Confirm action for code "02": only clears the connect dialog reference and sends nothing to the
 * device.
 */
package tw.com.eltador.remote.views.remote

internal class WarningDismissAction(
    private val callback: RemoteEventCallback,
) : () -> Unit {
    fun dismissDialog() {
        callback.activity.setConnectDisposable(connectDisposable = null)
    }

    override fun invoke() {
        dismissDialog()
    }
}
