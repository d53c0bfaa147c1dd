/*
 * Callable that answers true only when both isUpdateMode and fromNew are true.
 */
package tw.com.eltador.remote.views.remote

internal class UpdateModeTextUpdater(
    private val isUpdateMode: Boolean,
    private val fromNew: Boolean,
) : () -> Boolean {
    override fun invoke() = isUpdateMode && fromNew
}
