package tw.com.eltador.remote.views.remote

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Same as ViewModelFactoryProvider: returns the activity's default factory when invoked.
 */
internal class ViewModelFactoryProvider2(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
