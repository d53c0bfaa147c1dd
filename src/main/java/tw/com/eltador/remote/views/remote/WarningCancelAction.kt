/*
 * Callable that clears the activity's connect dialog reference; WarningRunnable uses it as every
 * warning's cancel action.
 */
package tw.com.eltador.remote.views.remote

internal class WarningCancelAction(
    private val callback: RemoteEventCallback,
) : () -> Unit {
    private fun dismissDialog() {
        callback.activity.setConnectDisposable(connectDisposable = null)
    }
    override fun invoke() {
        dismissDialog()
    }

}
