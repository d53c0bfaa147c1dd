/*
 * Callable that returns the activity's ViewModelStore, looked up at each invocation rather than at
 * construction.
 */
package tw.com.eltador.remote.views.remote

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
