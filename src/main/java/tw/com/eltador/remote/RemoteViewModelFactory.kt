/*
 * One process-wide factory that builds RemoteViewModel from the settings use case, for screens
 * outside Hilt injection.
 */
package tw.com.eltador.remote

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import tw.com.eltador.remote.data.DataModule
import tw.com.eltador.remote.views.remote.RemoteViewModel

/** Makes the RemoteViewModel of the screens that are not Hilt entry points (EltadorOptionsActivity). */
class RemoteViewModelFactory private constructor(private val context: Context) : ViewModelProvider.Factory {

    /**
     * Ignores modelClass and always builds a RemoteViewModel with an empty SavedStateHandle; a
     * request for any other class fails at the caller with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RemoteViewModel(DataModule.settingsUseCase(context), SavedStateHandle()) as T

    companion object {
        private var instance: RemoteViewModelFactory? = null

        /**
         * The first caller's application context is kept for all later calls.
         */
        @JvmStatic
        fun getInstance(context: Context): RemoteViewModelFactory =
            instance ?: RemoteViewModelFactory(context.applicationContext).also { instance = it }
    }
}
