package tw.com.eltador.remote.views.remote

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Same as ViewModelStoreProvider: returns the activity's store when invoked.
 */
internal class ViewModelStoreProvider2(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
