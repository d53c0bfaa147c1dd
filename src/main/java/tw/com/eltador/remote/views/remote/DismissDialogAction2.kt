/*
 * Callable that clears the activity's connect dialog reference; WarningRunnable uses it for
 * unrecognized codes.
 */
package tw.com.eltador.remote.views.remote

internal class DismissDialogAction2(
    private val callback: RemoteEventCallback,
) : () -> Unit {
    private fun dismissDialog() {
        callback.activity.setConnectDisposable(connectDisposable = null)
    }
    override fun invoke() {
        dismissDialog()
    }
}
