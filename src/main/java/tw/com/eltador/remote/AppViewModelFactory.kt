package tw.com.eltador.remote

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import tw.com.eltador.remote.data.DataModule
import tw.com.eltador.remote.views.adddevice.DeviceViewModel
import tw.com.eltador.remote.views.options.SettingsViewModel
import tw.com.eltador.remote.views.remote.RemoteViewModel

/**
 * The view-model factory that Hilt binds for activities and fragments (see
 * DaggerEltadorApplication_HiltComponents_SingletonC): each view model gets its use case and its
 * SavedStateHandle, seeded with the screen's extras or arguments.
 */
class AppViewModelFactory(private val context: Context, owner: SavedStateRegistryOwner, defaultArgs: Bundle?) :
    AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T = when (modelClass) {
        DeviceViewModel::class.java -> DeviceViewModel(DataModule.deviceUseCase(context), handle)
        SettingsViewModel::class.java -> SettingsViewModel(DataModule.settingsUseCase(context), handle)
        // Shares the settings use case with SettingsViewModel.
        RemoteViewModel::class.java -> RemoteViewModel(DataModule.settingsUseCase(context), handle)
        else -> throw IllegalArgumentException("No view model ${modelClass.name}")
    } as T
}
